/*
 * Checks that mutes keep new tweets out of the timelines in two ways: through the long-press menu
 * of a Home row while seed accounts post live, and on a MuteFilter directly, to pin down which
 * rule wins. The live test posts after each group of mutes and waits for a tweet that must show.
 * It then asserts that the tweets posted before that one have no row. The direct test shows that
 * hide-retweet beats an exception, and that an exception beats user, client and word mutes. It
 * also shows that a fresh MuteFilter sees mutes added through another instance.
 */
package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.Status;
import twitter4j.Twitter;

/** Mutes leave new tweets out of the timelines; an exception user is always shown. */
@RunWith(RobolectricTestRunner.class)
public class MuteTest {

    @Test
    public void mutesFromTheLongPressMenuHideNewTweets() throws Exception {
        TimelineFragment home = (TimelineFragment) AppDriver.currentTab(AppDriver.signIn("mika_k"));
        TweetListAdapter rows = home.getAdapter();
        // The stream must be up, because the tweets below reach Home only through it and the test
        // waits for their rows.
        DrawerDriver.waitForStream(MainActivity.drawerFragment);
        String lenasText = "lena before the mutes " + System.nanoTime();
        long kenjis = AppDriver.KENJI.updateStatus("kenji before the mutes " + System.nanoTime()).getId();
        long lenas = AppDriver.LENA.updateStatus(lenasText).getId();
        // longPress looks rows up by id, so both must be listed first; a missing one would give
        // position -1.
        AppDriver.waitFor(() -> rows.findPosition(lenas) >= 0 && rows.findPosition(kenjis) >= 0);

        longPress(home, kenjis, 1);                   // mute the user kenji_s
        longPress(home, lenas, 4);                    // hide lena_w's retweets
        longPress(home, lenas, 3);                    // mute a word (the dialog starts with the text): cancelled
        button(DialogInterface.BUTTON_NEGATIVE);
        // The reopened dialog offers the tweet's text, which is replaced with a pattern that "a
        // seeecret7 ..." matches: e+ takes "eee" and \d the 7.
        longPress(home, lenas, 3);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextLayout)).setText("se+cret\\d");
        button(DialogInterface.BUTTON_POSITIVE);

        long deal = AppDriver.DEALBOT.updateStatus("deal " + System.nanoTime()).getId();
        // Three tweets that must stay out: a user-muted reply to the signed-in account, the
        // retweet of the deal (tracked by the original's id) and a word-muted one.
        long[] hidden = {AppDriver.KENJI.updateStatus("@mika_k muted " + System.nanoTime()).getId(), AppDriver.LENA.retweetStatus(deal).getRetweetedStatus().getId(),
                AppDriver.LENA.updateStatus("a seeecret7 " + System.nanoTime()).getId()};
        // This repeats the text the cancelled word dialog offered, so it shows only if cancelling
        // saved nothing; posted last, it marks when the others would have arrived.
        long shown = AppDriver.LENA.updateStatus("again: " + lenasText).getId();
        AppDriver.waitFor(() -> rows.findPosition(shown) >= 0);
        for (long id : hidden) assertEquals(-1, rows.findPosition(id));

        longPress(home, shown, 2);                    // mute its client, Divergence
        // The exception comes after the user mute on the same account and still lets its next
        // tweet through.
        longPress(home, kenjis, 5);                   // kenji_s as an exception
        long clientMuted = AppDriver.LENA.updateStatus("client muted " + System.nanoTime()).getId();
        long excepted = AppDriver.KENJI.updateStatus("excepted " + System.nanoTime()).getId();
        // Waiting for the later excepted tweet first gives the client-muted one time to arrive
        // before its absence is checked.
        AppDriver.waitFor(() -> rows.findPosition(excepted) >= 0);
        assertEquals(-1, rows.findPosition(clientMuted));
    }

    @Test
    public void hiddenRetweetsComeFirstAndExceptionsOverrideMutes() throws Exception {
        Twitter mika = AppDriver.MIKA;
        Status retweet = mika.showStatus(10011);  // kenji_s retweets mika_k's "Lunch: ramen again. ..."
        Status photo = mika.showStatus(10002);    // kenji_s via Twitter for Android
        MuteFilter filter = new MuteFilter(RuntimeEnvironment.getApplication());
        filter.addHideRt(retweet);                              // kenji_s's retweets
        filter.addExceptionMute(retweet.getRetweetedStatus());  // mika_k
        // Hidden although the original's author is an exception, because the hide-retweet rule is
        // checked first.
        assertTrue(filter.shouldHide(retweet));
        assertFalse(filter.shouldHide(photo));

        // A retweet is judged by its original tweet; word mutes are patterns.
        filter.removeHideRt("kenji_s");
        // Anchored at the start, this matches the original's "Lunch: ramen again", with a+ taking
        // the single a.
        filter.addWordMute("^Lunch: ra+men\\s+again");
        // The word mute now matches, but the exception on the original's author keeps the retweet.
        assertFalse(filter.shouldHide(retweet));
        filter.removeExceptionMute("mika_k");
        assertTrue(filter.shouldHide(retweet));
        assertFalse(filter.shouldHide(mika.showStatus(10001)));   // lena_w: "... a long run ..."

        filter.addUserMute(photo);
        filter.addClientMute(photo);
        filter.addExceptionMute(photo);
        // One exception outweighs a user mute and a client mute on the same tweet.
        assertFalse(filter.shouldHide(photo));
        filter.removeExceptionMute("kenji_s");
        filter.removeUserMute("kenji_s");
        // With only the client mute left, a newly built filter still hides the tweet, so the lists
        // live outside the instance.
        assertTrue(new MuteFilter(RuntimeEnvironment.getApplication()).shouldHide(photo));
        filter.removeClientMute("Twitter for Android");
        assertFalse(filter.shouldHide(photo));
    }

    /** Long-presses the row of the tweet and picks an item of TweetActionDialog. */
    private static void longPress(TimelineFragment tab, long id, int item) {
        ListView list = tab.getListView();
        int position = tab.getAdapter().findPosition(id);
        // The listener is called directly with a null view; the position doubles as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // The condition holds at once; the call is here only to let pending UI work run, so the
        // dialog opened by the long press can be read next.
        AppDriver.waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        AppDriver.waitFor(() -> true);
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppDriver.waitFor(() -> true);
    }
}
