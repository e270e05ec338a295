/*
 * Configures the lite Dino edition. setupPinballConfig fills the given PinballGameConfig with the
 * display name, toplist category and list, scene and game type. It then hands over this package's
 * resource ids in a LeaderboardLayout so the shared leaderboard code can find its dialogs and
 * views.
 */
package se.valranor.pinball.lite;

import java.io.IOException;

import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.common.Leaderboard;
import se.valranor.pinball.common.PinballActivity;

public class PinballAppLite extends PinballActivity {
	@Override
    public void setupPinballConfig(PinballGameConfig cfg) throws IOException {
        cfg.displayName = "Dino";
        cfg.toplistCategory = "dinomadness";
        cfg.toplistName = "android-lite";
        cfg.scene = "Dino";
        cfg.gameType = "lite";

        // The finished and toplist subtitles each pair a view id with a format string resource,
        // and the finished subtitle uses the finished_title3 view.
        Leaderboard.LeaderboardLayout ll = new Leaderboard.LeaderboardLayout();
		ll.OverlayDialog = R.style.OverlayDialog;
		ll.id_finished_back = R.id.finished_back;
		ll.id_finished_ButtonSubmit = R.id.finished_ButtonSubmit;
		ll.id_finished_rank = R.id.finished_rank;
		ll.id_finished_score = R.id.finished_score;
		ll.id_finished_subtitle = R.id.finished_title3;
		ll.id_finished_subtitle_res = R.string.finished_title3_fmt;
		ll.id_finished_nameField = R.id.finished_nameField;
		ll.id_leaderboard_item_name = R.id.leaderboard_item_name;
		ll.id_leaderboard_item_rank = R.id.leaderboard_item_rank;
		ll.id_leaderboard_item_score = R.id.leaderboard_item_score;
		ll.style_highlighted = R.style.Leaderboard_Item_Highlighted;
		ll.layout_submit_score = R.layout.submit_score;
		ll.layout_leaderboard = R.layout.leaderboard;
		ll.leaderboard_item = R.layout.leaderboard_item;
		ll.id_toplist = R.id.toplist;
		ll.id_toplist_back = R.id.toplist_back;
		ll.id_toplist_subtitle = R.id.toplist_title2;
		ll.id_toplist_subtitle_res = R.string.toplist_title2_fmt;
		ll.id_toplist_error = R.id.toplist_title_err;
		ll.id_toplist_progress = R.id.toplist_progress;
		cfg.layout = ll;
    }
}
