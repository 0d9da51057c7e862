/*
 * Checks TwitterActions, which runs Twitter calls for an activity and reports each outcome to a
 * TwitterCallback. The callback here is a dynamic proxy that records every call as its method name
 * and first argument. await waits for the oldest record, removes it and checks its name and the
 * latest toast, so callbacks are consumed in arrival order. Each action is awaited before the next
 * starts, so one record is pending at a time.
 */
package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import twitter4j.Relationship;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.User;

/** TwitterActions: each action reports through its callback and a toast, an error to onError. */
@RunWith(RobolectricTestRunner.class)
public class TwitterActionsTest {
    /** The callbacks received, as {method name, argument}. */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * The proxy stands in for every callback method at once, recording the name and first argument
     * (null when there are none) and returning null.
     */
    private final TwitterActions.TwitterCallback callback = (TwitterActions.TwitterCallback) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{TwitterActions.TwitterCallback.class},
            (proxy, method, args) -> {
                calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
                return null;
            });

    @Test
    public void tweetFavoriteAndDeleteReportBackAndAnErrorGoesToOnError() throws Exception {
        MainActivity main = AppDriver.signIn("mika_k");
        TwitterActions actions = new TwitterActions(main, callback);
        String text = "actions tweet " + System.nanoTime();
        actions.updateStatus(new StatusUpdate(text));
        Status posted = await("onStatusUpdated", "ツイートしました");
        assertEquals(text, posted.getText());
        // The text matches both in the callback's status and on the server.
        assertEquals(text, SessionState.twitter.showStatus(posted.getId()).getText());

        actions.createFavorite(posted.getId());
        assertTrue(this.<Status>await("onFavoriteCreated", "お気に入りに登録しました").isFavorited());
        actions.destroyStatus(posted.getId());
        assertEquals(posted.getId(), this.<Status>await("onStatusDestroyed", "ツイートを削除しました").getId());

        actions.destroyStatus(posted.getId());
        // Deleting the same id again fails with 404, and the toast carries the server's error
        // message.
        TwitterException error = await("onError", "No status found with that ID.");
        assertEquals(404, error.getStatusCode());
    }

    @Test
    public void userActionsToastTheNameAndQueriesOnlyReport() throws Exception {
        MainActivity main = AppDriver.signIn("mika_k");
        TwitterActions actions = new TwitterActions(main, callback);
        actions.createMute(1004L);
        assertEquals("dealbot", this.<User>await("onMuteCreated", "ミュートしました：Deal Bot").getScreenName());
        actions.destroyMute(1004L);
        await("onMuteDestroyed", "ミュートを解除しました：Deal Bot");

        // Toast count before the queries; it must be unchanged at the end, since a null toast in
        // await checks nothing.
        int toasts = ShadowToast.shownToastCount();
        actions.showUser(1002L);
        assertEquals("kenji_s", this.<User>await("onUserShown", null).getScreenName());
        // Between any two users (in the seed kenji_s follows lena_w, not the other way).
        actions.showFriendship(1003L, 1002L);
        Relationship relationship = await("onFriendshipShown", null);
        // The source of the relationship is the first argument, 1003.
        assertEquals(1003L, relationship.getSourceUserId());
        assertTrue(relationship.isSourceFollowedByTarget() && !relationship.isSourceFollowingTarget());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Waits for the next callback, checks its name and the toast that came with it (null: none). */
    @SuppressWarnings("unchecked")
    private <T> T await(String method, String toast) {
        // Blocks until at least one callback has been recorded.
        AppDriver.waitFor(() -> !calls.isEmpty());
        Object[] call = calls.remove(0);
        assertEquals(method, call[0]);
        // A null toast skips the toast check for callbacks that come with none.
        if (toast != null) assertEquals(toast, ShadowToast.getTextOfLatestToast());
        return (T) call[1];
    }
}
