package se.valranor.pinball.lite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class style {
        public static final int ColorMonkey=0x7f070003;
        public static final int Fade=0x7f070000;
        public static final int Finished=0x7f070004;
        public static final int Finished_Button=0x7f07000b;
        public static final int Finished_Text=0x7f070008;
        public static final int Finished_TextInput=0x7f07000a;
        public static final int Finished_Text_Result=0x7f070009;
        public static final int Finished_Title1=0x7f070005;
        public static final int Finished_Title2=0x7f070006;
        public static final int Finished_Title3=0x7f070007;
        public static final int Leaderboard=0x7f07000c;
        public static final int Leaderboard_Item=0x7f070010;
        public static final int Leaderboard_Item_Highlighted=0x7f070011;
        public static final int Leaderboard_Title1=0x7f07000d;
        public static final int Leaderboard_Title2=0x7f07000e;
        public static final int Leaderboard_TitleError=0x7f07000f;
        public static final int OverlayDialog=0x7f070001;
        public static final int highlighted=0x7f070002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int app_name_dev=0x7f060002;
        public static final int app_name_rel=0x7f060001;
        public static final int finished_name_placeholder=0x7f060009;
        public static final int finished_publish=0x7f06000a;
        public static final int finished_rank=0x7f060008;
        public static final int finished_score=0x7f060007;
        public static final int finished_title2=0x7f060004;
        public static final int finished_title3_fmt=0x7f060006;
        public static final int finished_title3_tmpl=0x7f060005;
        public static final int toplist_title1=0x7f06000b;
        public static final int toplist_title2_fmt=0x7f06000d;
        public static final int toplist_title2_tmpl=0x7f06000c;
        public static final int xperiaplayoptimized_content=0x7f060003;
    }
    public static final class layout {
        public static final int leaderboard=0x7f030000;
        public static final int leaderboard_item=0x7f030001;
        public static final int main=0x7f030002;
        public static final int settings=0x7f030003;
        public static final int submit_score=0x7f030004;
    }
    public static final class id {
        public static final int finished_Bg=0x7f080000;
        public static final int finished_ButtonSubmit=0x7f080023;
        public static final int finished_back=0x7f080022;
        public static final int finished_nameField=0x7f080020;
        public static final int finished_place_label=0x7f08001e;
        public static final int finished_rank=0x7f08001c;
        public static final int finished_score=0x7f08001d;
        public static final int finished_score_label=0x7f08001f;
        public static final int finished_title2=0x7f08001a;
        public static final int finished_title3=0x7f08001b;
        public static final int leaderboard_item_name=0x7f080008;
        public static final int leaderboard_item_rank=0x7f080007;
        public static final int leaderboard_item_score=0x7f080009;
        public static final int nameLabel=0x7f080021;
        public static final int relativeLayout1=0x7f080010;
        public static final int settings_defaults=0x7f080019;
        public static final int settings_fps_meter=0x7f080014;
        public static final int settings_light_bar=0x7f08000e;
        public static final int settings_ok=0x7f080018;
        public static final int tableLayout1=0x7f080016;
        public static final int tableLayout2=0x7f08000a;
        public static final int tableRow1=0x7f08000d;
        public static final int tableRow3=0x7f080013;
        public static final int tableRow5=0x7f08000f;
        public static final int tableRow6=0x7f080015;
        public static final int tableRow7=0x7f080017;
        public static final int tableRow8=0x7f08000b;
        public static final int textView2=0x7f080012;
        public static final int textView3=0x7f08000c;
        public static final int textView4=0x7f080011;
        public static final int toplist=0x7f080004;
        public static final int toplist_back=0x7f080005;
        public static final int toplist_progress=0x7f080006;
        public static final int toplist_title=0x7f080001;
        public static final int toplist_title2=0x7f080002;
        public static final int toplist_title_err=0x7f080003;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon170=0x7f020001;
        public static final int nena_logo=0x7f020002;
        public static final int nena_monster=0x7f020003;
    }
    public static final class color {
        public static final int black=0x7f050000;
        public static final int red=0x7f050002;
        public static final int transparent=0x7f050004;
        public static final int white=0x7f050001;
        public static final int yellow=0x7f050003;
    }
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
    }
}
