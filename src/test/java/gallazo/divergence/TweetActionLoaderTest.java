/*
 * Runs TweetActionLoader, which picks its work from the "action" string in its Bundle, against a
 * signed-in session. The conversation test goes through the activity's LoaderManager, restarting
 * one loader id for each status of a reply chain and collecting every onLoadFinished result. The
 * other tests call loadInBackground directly on the test thread through load. In the cases shown,
 * write actions return a Bundle with a "toast" string and an integer "action" code, queries return
 * the fetched object or Bundle, and a failed look-up, a missing argument or an unknown action
 * gives null.
 */
package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.User;

/** TweetActionLoader: each action string gives its documented result. */
@RunWith(RobolectricTestRunner.class)
public class TweetActionLoaderTest {
    /**
     * Set by each test's sign-in; load and the loader callbacks take its application context.
     */
    private MainActivity main;

    @Test
    public void conversationLoadsEachParentUpTheChain() throws Exception {
        main = AppDriver.signIn("mika_k");
        Twitter kenji = AppDriver.KENJI;
        // One shared suffix ties the three chain texts to this run.
        long now = System.nanoTime();
        Status root = SessionState.twitter.updateStatus("loader root " + now);
        Status reply = kenji.updateStatus(new StatusUpdate("@mika_k loader reply " + now).inReplyToStatusId(root.getId()));
        Status last = SessionState.twitter.updateStatus(new StatusUpdate("@kenji_s loader last " + now).inReplyToStatusId(reply.getId()));

        // As ConversationFragment does it: one loader id, restarted for each parent.
        List<Object> results = new ArrayList<>();
        // Each result is the parent of the status passed in, so walking last, reply, root gives
        // reply, root, then null.
        for (Status status : new Status[]{last, reply, root}) {
            Bundle args = args("conversation");
            args.putSerializable("status", status);
            // The size before the restart lets the wait below end only once this round's result
            // has arrived.
            int before = results.size();
            // restartLoader on the same id 0 drops the previous loader and builds a new one with
            // the new args; initLoader would hand back the existing loader and its old result.
            main.getLoaderManager().restartLoader(0, args, new LoaderManager.LoaderCallbacks<Object>() {
                public Loader<Object> onCreateLoader(int id, Bundle bundle) {
                    return new TweetActionLoader(main.getApplicationContext(), bundle);
                }
                public void onLoadFinished(Loader<Object> loader, Object result) {
                    results.add(result);
                }
                public void onLoaderReset(Loader<Object> loader) {
                }
            });
            AppDriver.waitFor(() -> results.size() > before);
        }
        assertEquals(reply.getId(), ((Status) results.get(0)).getId());
        assertEquals(root.getId(), ((Status) results.get(1)).getId());
        // The root has no parent: the failed look-up gives null.
        assertNull(results.get(2));
    }

    @Test
    public void writeActionsReturnAToastAndAnActionCode() throws Exception {
        main = AppDriver.signIn("mika_k");
        String text = "loader tweet " + System.nanoTime();
        Bundle tweet = args("tweet");
        tweet.putSerializable("StatusUpdate", new StatusUpdate(text));
        // Posting gives code 0; the newest entry of the user's own timeline then shows the posted
        // text.
        assertResult("ツイートしました", 0, load(tweet));
        Status mine = SessionState.twitter.getUserTimeline().get(0);
        assertEquals(text, mine.getText());

        // Favorited through kenji_s's retweet of it, the toast names the tweet's author.
        Status retweet = AppDriver.KENJI.retweetStatus(mine.getId());
        Bundle favorite = args("favorite");
        favorite.putSerializable("status", retweet);
        Bundle faved = load(favorite);
        assertResult("Mika Kobayashiさんのツイートをお気に入りに登録しました", 1, faved);
        // The status given is passed back unchanged under "status", with the refreshed status
        // under "new_status".
        assertEquals(retweet, faved.getSerializable("status"));
        assertTrue(((Status) faved.getSerializable("new_status")).isFavorited());
        // Re-fetched from the server, the retweet now carries the favorited flag, so the same
        // action unfavorites it.
        favorite.putSerializable("status", SessionState.twitter.showStatus(retweet.getId()));
        Bundle unfaved = load(favorite);
        assertResult("Mika Kobayashiさんのツイートをお気に入りから削除しました", 1, unfaved);
        assertFalse(((Status) unfaved.getSerializable("new_status")).isFavorited());

        Bundle delete = args("delete");
        delete.putSerializable("status", mine);
        Bundle deleted = load(delete);
        // Deleting gives code 2 and returns the deleted status.
        assertResult("ツイートを削除しました", 2, deleted);
        assertEquals(mine, deleted.getSerializable("status"));
        // Deleting it again fails: a message only.
        assertResult("ツイートを削除できませんでした", 0, load(delete));
        favorite.putSerializable("status", mine);
        // Favoriting the deleted tweet fails with the generic error toast and code 0.
        assertResult("エラー", 0, load(favorite));
    }

    @Test
    public void queriesReturnTheResultAndFailuresOrUnknownActionsNull() throws Exception {
        main = AppDriver.signIn("mika_k");
        User kenji = SessionState.twitter.showUser(1002L);
        Bundle timeline = args("user_timeline");
        timeline.putSerializable("target", kenji);
        // Paging 1 asks for the first page of that user's tweets.
        timeline.putLong("paging", 1);
        ResponseList<?> tweets = (ResponseList<?>) load(timeline);
        assertTrue(tweets.size() > 1);
        // Every tweet's author is 1002, the user asked for.
        for (Object t : tweets) assertEquals(1002L, ((Status) t).getUser().getId());

        Bundle check = args("follow_check");
        check.putLong("userId", 1002L);
        Bundle relation = load(check);
        assertEquals("kenji_s", ((User) relation.getSerializable("target_user")).getScreenName());
        assertEquals("フォローされています", relation.getString("target"));
        check.putLong("userId", 999999L);                           // no such user, and no target at all
        assertNull(load(check));
        // A Bundle with no userId at all.
        assertNull(load(args("follow_check")));

        Bundle favorites = args("getFavorite");
        favorites.putLong("userId", 999999L);
        favorites.putLong("paging", 1);
        // A failed query returns null rather than a Bundle with a toast.
        assertNull(load(favorites));
        // An action string the loader has no branch for.
        assertNull(load(args("retweet_all")));
    }

    private Bundle args(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        return bundle;
    }

    /**
     * Runs the loader synchronously on the test thread, bypassing LoaderManager; the unchecked
     * cast lets callers take a Bundle, a Status or a ResponseList.
     */
    @SuppressWarnings("unchecked")
    private <T> T load(Bundle args) {
        return (T) new TweetActionLoader(main.getApplicationContext(), args).loadInBackground();
    }

    private static void assertResult(String toast, int action, Bundle result) {
        assertEquals(toast, result.getString("toast"));
        // The -1 default makes a missing "action" fail even an expected code of 0.
        assertEquals(action, result.getInt("action", -1));
    }
}
