/*
 * Shows a game's online toplist and the dialog that submits a score, fetching the list in
 * AsyncTasks and keeping the last good one to rank scores against. Each background job goes
 * through Task, which records it in asyncTasks so that cancelAsyncTasks can stop it. A cancelled
 * job never hands on its result. The submit dialog passes its Callback on to the toplist dialog it
 * opens, so the caller gets one onDismiss for the pair.
 */
package se.valranor.pinball.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import se.valranor.pinball.lib.ScoreSubmitter;

/**
 * The online toplist of one game: the list dialog, the dialog that submits a score, and the rank a
 * score would take. The server is asked in the background.
 */
public class Leaderboard {

    /**
     * The resource ids of the package's leaderboard screens.
     */
    public static class LeaderboardLayout {
        /**
         * Theme id given to every Dialog this class creates.
         */
        public int OverlayDialog;
        public int id_finished_back;
        public int id_finished_ButtonSubmit;
        public int id_finished_rank;
        public int id_finished_score;
        public int id_finished_subtitle;
        public int id_finished_subtitle_res;
        public int id_finished_nameField;
        public int id_leaderboard_item_name;
        public int id_leaderboard_item_rank;
        public int id_leaderboard_item_score;
        /**
         * Text appearance set on all three texts of the highlighted row.
         */
        public int style_highlighted;
        public int layout_submit_score;
        public int layout_leaderboard;
        public int leaderboard_item;
        public int id_toplist;
        public int id_toplist_back;
        public int id_toplist_subtitle;
        public int id_toplist_subtitle_res;
        public int id_toplist_error;
        public int id_toplist_progress;
    }

    /**
     * Told when a dialog shows and when it closes.
     */
    public interface Callback {
        void onShow();
        void onDismiss();
    }

    private final Context context;
    private final LeaderboardLayout layout;
    private final String displayName;
    private final ScoreSubmitter scoreSubmitter;
    /**
     * Null until a fetch succeeds. A failed fetch leaves the previous list in place, so ranks keep
     * working on older data.
     */
    private ScoreSubmitter.Toplist recentToplist = null;
    /**
     * Tasks started and not yet finished: start adds them and onPostExecute removes them.
     */
    private final ArrayList<AsyncTask<Void, Void, ?>> asyncTasks = new ArrayList<AsyncTask<Void, Void, ?>>();

    public Leaderboard(Context context, LeaderboardLayout layout, String displayName,
            String toplistCategory, String toplistName) {
        this.context = context;
        this.layout = layout;
        this.displayName = displayName;
        this.scoreSubmitter = new ScoreSubmitter(toplistCategory, toplistName);
    }

    /**
     * Background work whose result is handed on in the UI thread, unless it was cancelled.
     */
    private abstract class Task<T> extends AsyncTask<Void, Void, T> {
        /**
         * The task is registered before execute, so cancelAsyncTasks reaches it from the moment it
         * runs. AsyncTask allows execute only once per instance.
         */
        Task<T> start() {
            asyncTasks.add(this);
            execute();
            return this;
        }
        /**
         * AsyncTask runs onPostExecute on the UI thread and skips it for a cancelled task, so done
         * never runs after cancelAsyncTasks.
         */
        @Override protected void onPostExecute(T result) {
            asyncTasks.remove(this);
            done(result);
        }
        abstract void done(T result);
    }

    private class ToplistTask extends Task<ScoreSubmitter.Toplist> {
        @Override protected ScoreSubmitter.Toplist doInBackground(Void... params) {
            return scoreSubmitter.toplist(context);
        }
        @Override void done(ScoreSubmitter.Toplist toplist) {
            // Only an error-free list replaces the recent one.
            if (toplist.error == null) {
                recentToplist = toplist;
            }
        }
    }

    public void refreshRecentToplist() {
        new ToplistTask().start();
    }

    public void cancelAsyncTasks() {
        for (AsyncTask<Void, Void, ?> task : asyncTasks) {
            // With true, cancel also interrupts the background thread if the task is running.
            task.cancel(true);
        }
        asyncTasks.clear();
    }

    /**
     * The rank the score would take in the recent toplist: one more than the entries with a higher
     * score. -1 when no toplist is known or the rank is beyond its size.
     */
    public int getRankForScore(long score) {
        if (recentToplist == null) {
            return -1;
        }
        // Counts entries with a strictly higher score, in any order, so a tie takes the better
        // rank. With scores 900, 500, 300 and maxSize 3: a score of 400 gives 3, 500 gives 2, and
        // 100 gives 4, which is beyond 3 and so returns -1.
        int rank = 1;
        for (ScoreSubmitter.ToplistEntry entry : recentToplist.entries) {
            if (entry.score > score) {
                rank++;
            }
        }
        return rank > recentToplist.maxSize ? -1 : rank;
    }

    private Dialog createDialog(int layoutId, int subtitleId, int subtitleRes, final Callback callback) {
        Dialog dialog = new Dialog(context, layout.OverlayDialog);
        // The subtitle resource is a format string filled with the display name; the tests read
        // "Dino high scores" from it.
        dialog.setContentView(layoutId);
        ((TextView) dialog.findViewById(subtitleId)).setText(context.getString(subtitleRes, displayName));
        // Show and dismiss both reach the callback, so it must not be null. Any dismiss, whether
        // by button or otherwise, reports onDismiss.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                callback.onShow();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                callback.onDismiss();
            }
        });
        return dialog;
    }

    private void setDismissButton(final Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the toplist, fetched anew when refresh is set, with the entry whose identifier is
     * highlight in the highlighted style.
     */
    public void showToplist(final Integer highlight, boolean refresh, Callback callback) {
        final Dialog dialog = createDialog(layout.layout_leaderboard, layout.id_toplist_subtitle,
                layout.id_toplist_subtitle_res, callback);
        setDismissButton(dialog, layout.id_toplist_back);
        // The dialog shows at once with the progress view and fills in when the fetch returns.
        // Through super.done, the same fetch also refreshes recentToplist.
        if (refresh) {
            dialog.findViewById(layout.id_toplist_progress).setVisibility(View.VISIBLE);
            new ToplistTask() {
                @Override void done(ScoreSubmitter.Toplist toplist) {
                    super.done(toplist);
                    fillToplist(dialog, toplist, highlight);
                }
            }.start();
        } else {
            // Without refresh the list may still be null, which fillToplist shows as "No toplist".
            fillToplist(dialog, recentToplist, highlight);
        }
        dialog.show();
    }

    private void fillToplist(Dialog dialog, ScoreSubmitter.Toplist toplist, Integer highlight) {
        // Progress is hidden on success and on error alike, and the tests take this as the sign
        // that the dialog is filled.
        dialog.findViewById(layout.id_toplist_progress).setVisibility(View.GONE);
        if (toplist == null || toplist.error != null) {
            TextView error = (TextView) dialog.findViewById(layout.id_toplist_error);
            error.setText(toplist == null ? "No toplist" : toplist.error);
            error.setVisibility(View.VISIBLE);
            return;
        }
        ViewGroup list = (ViewGroup) dialog.findViewById(layout.id_toplist);
        LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        // Ranks come from the position in the server's order, counted from 1, not from the scores.
        int rank = 1;
        for (ScoreSubmitter.ToplistEntry entry : toplist.entries) {
            View row = inflater.inflate(layout.leaderboard_item, list, false);
            String[] texts = { Integer.toString(rank++), entry.name, Long.toString(entry.score) };
            int[] ids = { layout.id_leaderboard_item_rank, layout.id_leaderboard_item_name, layout.id_leaderboard_item_score };
            for (int i = 0; i < ids.length; i++) {
                TextView text = (TextView) row.findViewById(ids[i]);
                text.setText(texts[i]);
                // A null highlight marks no row.
                if (highlight != null && highlight == entry.identifier) {
                    text.setTextAppearance(layout.style_highlighted);
                }
            }
            list.addView(row);
        }
    }

    /**
     * Asks for a name for the score and submits it, then shows the toplist with the new entry
     * highlighted. The callback goes on to that toplist.
     */
    public void showSubmitDialog(final long score, final String scoreText, final Callback callback) {
        // A one-element array lets the listeners set it. Once it is set, the dismiss that closes
        // this dialog for the submit is not reported, because the toplist that follows takes over
        // the callback.
        final boolean[] submitted = { false };
        final Dialog dialog = createDialog(layout.layout_submit_score, layout.id_finished_subtitle,
                layout.id_finished_subtitle_res, new Callback() {
                    @Override public void onShow() {
                        callback.onShow();
                    }
                    @Override public void onDismiss() {
                        if (!submitted[0]) {
                            callback.onDismiss();
                        }
                    }
                });
        ((TextView) dialog.findViewById(layout.id_finished_score)).setText(Long.toString(score));
        int rank = getRankForScore(score);
        // -1 means no list is known or the score falls beyond it, and the rank view is then left
        // as laid out.
        if (rank != -1) {
            ((TextView) dialog.findViewById(layout.id_finished_rank)).setText(Integer.toString(rank));
        }
        final EditText nameField = (EditText) dialog.findViewById(layout.id_finished_nameField);
        setDismissButton(dialog, layout.id_finished_back);
        dialog.findViewById(layout.id_finished_ButtonSubmit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String name = nameField.getText().toString();
                // Set before dismiss, so the wrapper's onDismiss already sees it.
                submitted[0] = true;
                dialog.dismiss();
                new Task<ScoreSubmitter.SubmitResult>() {
                    @Override protected ScoreSubmitter.SubmitResult doInBackground(Void... params) {
                        return scoreSubmitter.submit(context, name, Long.toString(score), scoreText);
                    }
                    @Override void done(ScoreSubmitter.SubmitResult result) {
                        // The new entry's identifier is highlighted in a freshly fetched list. The
                        // caller's callback gets onShow again, and its single onDismiss when that
                        // list closes.
                        showToplist(result.identifier, true, callback);
                    }
                }.start();
            }
        });
        dialog.show();
    }
}
