/*
 * Stores the renderer quality level and user options in the private SharedPreferences file
 * "PinballDB" and pushes them into a PinballLib as messages. setRenderer picks a default level
 * from the GPU name, and getMetaLevel falls back to that default until the user stores a level.
 * applySettings expands the level into one row of configSets and sends that row with the FPS,
 * sound and camera values. showSettings opens a dialog whose seek bar and checkbox store
 * preferences and at once reapply them to the lib last passed to showSettings.
 */
package se.valranor.pinball.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class Settings {
	SharedPreferences prefs;
    /**
     * Holds the generic level 2 until setRenderer picks a GPU-specific value; it is read only as
     * the fallback when no META_LEVEL is stored.
     */
    private int defaultMetaLevel = genericDefaultVals;
	private Context context;
	private PinballLib pinballLib;  // FIXME: clean lib management up
	
	public Settings(Context ctx) {
		context = ctx;
		prefs = ctx.getSharedPreferences("PinballDB", Context.MODE_PRIVATE);
	}

	/**
	 * Matches the renderer string in this order: SGX 540, then Samsung with exactly "Mali-400 MP",
	 * then any other Mali, then Tegra 3, then Adreno by its last space-separated token. The
	 * Samsung check comes before the general Mali prefix so that device gets 4 rather than 3. For
	 * "Adreno (TM) 320" the split gives ["Adreno","(TM)","320"], the last token parses to 320, and
	 * the level becomes 3.
	 */
	public void setRenderer(String renderer) {
		String[] rs = renderer.split(" +");
		if (renderer.contains("SGX 540"))
			defaultMetaLevel = sgx540DefaultVals;
		else if ((Build.MANUFACTURER.compareToIgnoreCase("samsung") == 0) &&
				(renderer.equals("Mali-400 MP")))
			defaultMetaLevel = galaxyS2DefaultVals; // Mali-400 MP + Samsung == Galaxy S II
		else if (renderer.startsWith("Mali"))
			defaultMetaLevel = maliDefaultVals;
		else if (renderer.equals("NVIDIA Tegra 3"))
			defaultMetaLevel = tegra3DefaultVals;
		else if (rs[0].equalsIgnoreCase("adreno")) {
			// An Adreno revision missing from the switch leaves defaultMetaLevel at its previous
			// value, while a last token that is not a number drops it to level 1.
			try {
				int rev = Integer.parseInt(rs[rs.length - 1]);
				switch (rev) {
				case 200:
					defaultMetaLevel = adreno200DefaultVals;
					break;
				case 205:
					defaultMetaLevel = adreno205DefaultVals;
					break;
				case 220:
				case 225:
					defaultMetaLevel = adreno22XDefaultVals;
					break;
				case 320:
					defaultMetaLevel = adreno320DefaultVals;
					break;
				} // switch
			} catch (NumberFormatException e) {
				defaultMetaLevel = 1;
			}
		} else
			defaultMetaLevel = genericDefaultVals;
	}

	public static final String PREF_META_LEVEL = "META_LEVEL";
    public static final String PREF_FPS_METER = "FPS_METER";

    public static final String PREF_EFFECTS_VOLUME = "EFFECTS_VOLUME";
    public static final String PREF_MUSIC_VOLUME = "MUSIC_VOLUME";
    public static final String PREF_MUSIC_MUTED = "MUSIC_MUTED";
    public static final String PREF_CAMERA_WIDE = "CAMERA_WIDE";
    public static final String PREF_CAMERA_NARROW = "CAMERA_NARROW";
    
    private static final int galaxyS2DefaultVals = 4;
    private static final int genericDefaultVals = 2;
    private static final int tegra3DefaultVals = 3;
    private static final int adreno200DefaultVals = 1;
    private static final int adreno205DefaultVals = 3;
    private static final int adreno320DefaultVals = 3;
    private static final int adreno22XDefaultVals = 3;
    private static final int sgx540DefaultVals = 3;
    private static final int maliDefaultVals = 3;
    
    /**
     * Each row is one meta level, so the five rows allow levels 0 to 4; applySettings sends each
     * column index together with its value.
     */
    private static final int configSets[][] = new int[][] {
    			// ssao sm norm meta
		{  1,      0,   1,   0},
		{  1,      0,   1,   1},
		{  2,      1,   1,   2},
		{  3,      1,   1,   3},
		{  3,      1,   0,   2},
    };
    
	/**
	 * Sends one cfg:set message per column of the current level's row, so level 2 sends [0,2],
	 * [1,1], [2,1], [3,2]. It then sends the FPS flag as 1 or 0 and the stored sound and camera
	 * values, with defaults of 0.9 for both volumes, music unmuted, and zoom 1.7 wide and 0.3
	 * narrow.
	 */
	public void applySettings(PinballLib lib) {
		/* configSets[META_LEVEL][0] == SSAO_MODE */
		/* configSets[META_LEVEL][1] == SIMPLE_MATERIAL */
		/* configSets[META_LEVEL][2] == NORMAL_MAPPED_PIXELS */
		/* configSets[META_LEVEL][3] == META_BALLS_2_QUALITY */
		for (int i=0; i<configSets[getMetaLevel()].length; ++i)
			lib.writeMessage("cfg:set", new int[] {i, configSets[getMetaLevel()][i]});

		lib.writeMessage("cfg:fps-meter", new int[] {getFpsMeter() ? 1 : 0});

        lib.writeMessage("ui:sound:volume:effects", new float[] {prefs.getFloat(PREF_EFFECTS_VOLUME, 0.9f)});
        lib.writeMessage("ui:sound:volume:music", new float[] {prefs.getFloat(PREF_MUSIC_VOLUME, 0.9f)});
        lib.writeMessage("ui:sound:muted:music", new int[] {prefs.getBoolean(PREF_MUSIC_MUTED, false) ? 1 : 0});
        lib.writeMessage("ui:camera:zoom:wide", new float[] {prefs.getFloat(PREF_CAMERA_WIDE, 1.7f)});
        lib.writeMessage("ui:camera:zoom:narrow", new float[] {prefs.getFloat(PREF_CAMERA_NARROW, 0.3f)});
	}

    /**
     * Stores a float with a synchronous commit but sends nothing to the lib; the value reaches it
     * on the next applySettings.
     */
    public void updateSetting(String pref, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(pref, value);
        editor.commit();
    }

    public void updateSetting(String pref, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pref, value);
        editor.commit();
    }

    private int getMetaLevel() {
	    return prefs.getInt(PREF_META_LEVEL, defaultMetaLevel);
	}

    private boolean getFpsMeter() {
        return prefs.getBoolean(PREF_FPS_METER, false);
    }

	/**
	 * Commits the level, then reapplies every setting to the lib kept by showSettings.
	 */
	private void setMetaLevel(int value) {
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt(PREF_META_LEVEL, value);
	    editor.commit();
	    applySettings(pinballLib);
	}

    private void setFpsMeter(boolean visible) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_FPS_METER, visible);
        editor.commit();
        applySettings(pinballLib);
    }

	/**
	 * Resets the stored level to the renderer-based default and pushes the result to the lib.
	 */
	private void loadDefaults() {
		setMetaLevel(defaultMetaLevel);
		applySettings(pinballLib);
	}

	private void updateUI(Dialog dialog) {
		SeekBar sb = (SeekBar) dialog.findViewById(R.id.settings_light_bar);
		sb.setProgress(getMetaLevel());
	}
	
	/**
	 * Keeps lib for the listeners, then builds the dialog. The seek bar's progress is set before
	 * its listener is attached, so opening the dialog does not write the level back. Every later
	 * change, including setProgress from updateUI, stores and reapplies the level.
	 */
	public void showSettings(PinballLib lib) {
		pinballLib = lib; // FIXME: clean lib management up
		final Dialog dialog = new Dialog(context, R.style.OverlayDialog);
		dialog.setContentView(R.layout.settings);
		SeekBar sb = (SeekBar) dialog.findViewById(R.id.settings_light_bar);
		sb.setProgress(getMetaLevel());
		
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setMetaLevel(progress);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});
		
		// Restores the default level, then moves the seek bar to match the stored value.
		Button b1 = (Button) dialog.findViewById(R.id.settings_defaults);
		b1.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	loadDefaults();
		    	updateUI(dialog);
		    }
		});
		
		Button b2 = (Button) dialog.findViewById(R.id.settings_ok);
		b2.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	dialog.dismiss();
		    }
		});

        CheckBox cb = (CheckBox) dialog.findViewById(R.id.settings_fps_meter);
        cb.setChecked(getFpsMeter());
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFpsMeter(isChecked);
            }
        });

		b2.requestFocus();
		dialog.show();
	}
}
