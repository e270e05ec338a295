package se.valranor.pinball.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The scores the game keeps on this device ("toplist-local"), stored in the preferences so that
 * they are sent to the game again at the next start.
 */
public class LocalToplist {

    private final SharedPreferences prefs;
    private int[] toplist = null;

    public LocalToplist(Context context) {
        prefs = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void update(int[] value) {
        toplist = value.clone();
    }

    /**
     * Writes the scores comma-separated, as Utils.parseLongArray reads them; nothing is written
     * before the game reported any.
     */
    public void storeLocalToplist() {
        if (toplist == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < toplist.length; i++) {
            sb.append(i > 0 ? "," : "").append(toplist[i]);
        }
        prefs.edit().putString("toplist-local", sb.toString()).commit();
    }
}
