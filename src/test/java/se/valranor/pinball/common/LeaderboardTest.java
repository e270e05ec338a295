/*
 * Checks the toplist and submit dialogs against the score server that GameHost starts, driving
 * them through the game callback as the engine would. Each flow ends by closing the dialog and
 * checking that the next frame sends the engine exactly one ui:activate.
 */
package se.valranor.pinball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import se.valranor.pinball.lib.ScoreSubmitter;
import se.valranor.pinball.lite.R;
import stubs.ScoreServer;

public class LeaderboardTest extends GameHost {

    /**
     * The ARGB text color the tests read as the highlighted style.
     */
    private static final int YELLOW = 0xFFFFFF00;

    private static Dialog shownToplist() throws InterruptedException {
        // fillToplist hides the progress view on success and on error alike. The null check passes
        // over a newest dialog that lacks that view, such as the submit dialog.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.toplist_progress) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.toplist_progress).getVisibility() == View.GONE);
        return ShadowDialog.getLatestDialog();
    }

    /** The name views of the list's rows. */
    private static List<TextView> names(Dialog dialog) {
        ViewGroup list = dialog.findViewById(R.id.toplist);
        List<TextView> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(list.getChildAt(i).findViewById(R.id.leaderboard_item_name));
        }
        return names;
    }

    private void closeAndExpectActivate(Dialog dialog, int button) throws InterruptedException {
        dialog.findViewById(button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Cleared after the click, so only the messages the next frame runs are counted.
        ShadowLog.clear();
        frame();
        assertEquals(1, engine().stream().filter(m -> m.equals("writeMessageInts ui:activate")).count());
    }

    @Test public void highScoreListShowsTheServersToplist() throws Exception {
        // Submitted straight through ScoreSubmitter, with no context and before start, so the list
        // the game fetches already holds Ann.
        new ScoreSubmitter("dinomadness", "android-lite").submit(null, "Ann", "500", "payload");
        start();
        pinball.gameCallback.showHighScoreList();
        idle();
        Dialog dialog = shownToplist();
        assertEquals("Dino high scores", dialog.<TextView>findViewById(R.id.toplist_title2).getText().toString());
        assertTrue(names(dialog).stream().anyMatch(name -> name.getText().toString().equals("Ann")));
        closeAndExpectActivate(dialog, R.id.toplist_back);
    }

    @Test public void reportedScoreIsSubmittedAndHighlightedInTheList() throws Exception {
        start();
        pinball.gameCallback.reportScore(777, "encrypted-777");
        idle();
        Dialog submit = ShadowDialog.getLatestDialog();
        assertEquals("Your Dino score", submit.<TextView>findViewById(R.id.finished_title3).getText().toString());
        assertEquals("777", submit.<TextView>findViewById(R.id.finished_score).getText().toString());
        // The '&' and '<' must come through the form post and the XML answer unchanged.
        submit.<EditText>findViewById(R.id.finished_nameField).setText("Rex & <Co>");
        submit.findViewById(R.id.finished_ButtonSubmit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != submit);
        Dialog list = shownToplist();
        for (TextView name : names(list)) {
            // Yellow on exactly the rows with the submitted name, and on at least one row, so the
            // highlight follows the returned identifier.
            assertEquals(name.getText().toString().equals("Rex & <Co>"), name.getCurrentTextColor() == YELLOW);
        }
        assertTrue(names(list).stream().anyMatch(name -> name.getCurrentTextColor() == YELLOW));
        closeAndExpectActivate(list, R.id.toplist_back);
    }

    @Test public void rankForScoreIsAnsweredUnderTheGamesKey() throws Exception {
        new ScoreSubmitter("dinomadness", "android-lite").submit(null, "Top", "2000000000", "payload");
        start();
        // The rank of the largest possible score becomes 1 only once the fetch made at start has
        // set the recent list.
        waitFor(() -> pinball.leaderboard.getRankForScore(Long.MAX_VALUE) == 1);
        // 2000000001 is above the top entry's 2000000000, so its rank is 1. 1999999999 has one
        // entry above it, so its rank is 2. The answers go out in request order on the next frame.
        pinball.gameCallback.requestRankForScore(2000000001L, "ui:rank-first");
        pinball.gameCallback.requestRankForScore(1999999999L, "ui:rank-second");
        ShadowLog.clear();
        frame();
        assertEquals(List.of("writeMessageInts ui:rank-first 1", "writeMessageInts ui:rank-second 2"), engine().subList(0, 2));
    }

    @Test public void unreachableServerShowsAnErrorAndGivesNoRank() throws Exception {
        ScoreServer.stop();
        try {
            start();
            pinball.gameCallback.requestRankForScore(100, "ui:rank");
            pinball.gameCallback.showHighScoreList();
            idle();
            Dialog dialog = shownToplist();
            TextView error = dialog.findViewById(R.id.toplist_title_err);
            assertEquals(View.VISIBLE, error.getVisibility());
            // The connection error's own text reaches the dialog.
            assertTrue(error.getText().toString().contains("refused"));
            frame();
            // With no list known the rank is -1, and no answer is sent.
            assertFalse(engine().stream().anyMatch(m -> m.contains("ui:rank")));
        } finally {
            // Restarted so that later tests find the server up even when an assertion failed.
            ScoreServer.start();
        }
    }
}
