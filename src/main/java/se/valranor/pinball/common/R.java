package se.valranor.pinball.common;

public final class R {
    public static final class drawable {
        public static final int nena_logo=0x7f020002;
        public static final int nena_monster=0x7f020003;
    }
    public static final class layout {
        public static final int main=0x7f030002;
        public static final int settings=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class color {
        public static final int transparent=0x7f050004;
        public static final int black=0x7f050000;
        public static final int white=0x7f050001;
        public static final int red=0x7f050002;
        public static final int yellow=0x7f050003;
    }
    public static final class style {
        public static final int Fade=0x7f070000;
        public static final int OverlayDialog=0x7f070001;
        public static final int highlighted=0x7f070002;
    }
    public static final class anim {
    	public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
    }
    public static final class id {
        public static final int tableRow7=0x7f080017;
        public static final int tableRow8=0x7f08000b;
        public static final int tableLayout2=0x7f08000a;
        public static final int tableRow5=0x7f08000f;
        public static final int tableRow1=0x7f08000d;
        public static final int relativeLayout1=0x7f080010;
        public static final int tableLayout1=0x7f080016;
        public static final int finished_Bg=0x7f080000;
        public static final int textView3=0x7f08000c;
        public static final int settings_light_bar=0x7f08000e;
        public static final int textView4=0x7f080011;
        public static final int settings_fps_meter=0x7f080014;
        public static final int tableRow6=0x7f080015;
        public static final int tableRow3=0x7f080013;
        public static final int textView2=0x7f080012;
        public static final int settings_defaults=0x7f080019;
        public static final int settings_ok=0x7f080018;
    }
}
