/*
 * Exercises live updates with the user stream on and off. Home receives others' tweets and
 * retweets, and History gets rows and toasts for events on the signed-in account. Mentions is
 * tested with its paging and pull-to-refresh, and History row taps must open profiles. Each test
 * calls start first, which fills main, drawer and home and waits for Home's first page and the
 * stream; stopStream runs after each test. Tab contents are compared with the service's timelines
 * as lists of tweet ids, and waitRows asserts History's exact row count after each event.
 */
package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;

/**
 * The user stream, the Mentions tab and the History tab, signed in as mika_k while
 * other seed accounts act through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawerDriver.PlatformBack.class)
public class StreamTest {
    private MainActivity main;
    private MainDrawerFragment drawer;
    /**
     * The Home tab of the signed-in session, set by start.
     */
    private HomeTimelineFragment home;

    /** Signs in as mika_k and waits for Home's first page and the user stream. */
    private void start() throws Exception {
        main = AppDriver.signIn("mika_k");
        drawer = MainActivity.drawerFragment;
        home = (HomeTimelineFragment) AppDriver.currentTab(main);
        // Home's first page must be in before the stream is awaited, so that streamed tweets land
        // on top of it.
        DrawerDriver.waitLoaded(home);
        DrawerDriver.waitForStream(drawer);
    }

    @After
    public void stopStream() {
        // Runs after each test, so a stream left on does not carry into the next test.
        DrawerDriver.stopStream(drawer);
    }

    // ---- User stream ----

    @Test
    public void anotherAccountsTweetAndFavoriteComeThroughTheStream() throws Exception {
        start();
        Status tweet = AppDriver.KENJI.updateStatus(DrawerDriver.text("Stream check from the station"));
        DrawerDriver.waitTop(home, tweet);
        // Row 0 is built from the adapter, so its texts can be read without a layout pass.
        View row = home.getAdapter().getView(0, null, home.getListView());
        assertEquals("@kenji_s", text(row, R.id.screen_name_));
        assertEquals(tweet.getText(), text(row, R.id.text_));
        // A followed account's retweet of a tweet Home shows takes that tweet's row.
        Status retweet = AppDriver.LENA.retweetStatus(tweet.getId());
        DrawerDriver.waitTop(home, retweet);

        DrawerDriver.tapGroup(main, 2);
        ListView history = historyList();
        Status mine = AppDriver.MIKA.updateStatus(DrawerDriver.text("A tweet for kenji to like"));
        AppDriver.KENJI.createFavorite(mine.getId());
        // The wait expects exactly one row, the favorite; the retweet above concerns another
        // account's tweet.
        AppDriver.waitFor(() -> history.getAdapter().getCount() == 1);
        View fav = history.getAdapter().getView(0, null, history);
        assertEquals("Kenji Sato", text(fav, R.id.history_name));
        assertEquals("あなたのツイートをお気に入りに登録しました", text(fav, R.id.history_action));
        assertEquals(mine.getText(), text(fav, R.id.history_text));
        // The toast reads the liker's name, the ADDED_TO_FAVORITES string, a newline and the tweet
        // text.
        assertTrue(ShadowToast.showedToast("Kenji Sato" + main.getString(R.string.ADDED_TO_FAVORITES) + "\n" + mine.getText()));
    }

    @Test
    public void aReplyToMeAlsoGoesToMentionsWithAToast() throws Exception {
        start();
        // Mentions is opened once (it loads), then Home is shown again when the reply comes.
        DrawerDriver.tapGroup(main, 1);
        MentionsTimelineFragment mentions = (MentionsTimelineFragment) AppDriver.currentTab(main);
        DrawerDriver.waitLoaded(mentions);
        DrawerDriver.toolbar(main).performClick();
        AppDriver.waitFor(() -> AppDriver.currentTab(main) == home);

        Status reply = AppDriver.KENJI.updateStatus(
                new StatusUpdate(DrawerDriver.text("@mika_k Yes, see you at the station")).inReplyToStatusId(10005));
        DrawerDriver.waitTop(home, reply);
        assertTrue(ShadowToast.showedToast("Kenji Sato" + main.getString(R.string.REPLIED_TO_YOU) + "\n" + reply.getText()));
        DrawerDriver.toolbar(main).performClick();
        // A second toolbar tap goes back to Mentions, where the reply must already be at the top.
        AppDriver.waitFor(() -> AppDriver.currentTab(main) == mentions);
        assertEquals(reply.getId(), mentions.getAdapter().getStatus(0).getId());
        // The whole Mentions list matches the service's first page of the same size, so the reply
        // added no duplicate and left no gap.
        assertEquals(ids(AppDriver.MIKA.getMentionsTimeline(new Paging(1, mentions.getAdapter().getCount()))), ids(mentions));
    }

    @Test
    public void withTheStreamOffAPullOnHomeFetchesNewerTweets() throws Exception {
        start();
        Status before = AppDriver.KENJI.updateStatus(DrawerDriver.text("Last one through the stream"));
        DrawerDriver.waitTop(home, before);

        DrawerDriver.setStream(main, false);
        assertFalse(DrawerDriver.streamToggle(main).isChecked());
        Status after = AppDriver.KENJI.updateStatus(DrawerDriver.text("Posted while the stream is off"));
        // The pause gives a tweet time to arrive if the stream were still on; pending UI work then
        // runs before Home's top is checked.
        Thread.sleep(1500);
        AppDriver.waitFor(() -> true);
        assertEquals("the stream is off", before.getId(), home.getAdapter().getStatus(0).getId());

        DrawerDriver.pull(home.getView().findViewById(R.id.swipe));
        DrawerDriver.waitTop(home, after);
        // The pull puts the newer tweet above the old top without dropping the old one.
        assertEquals(before.getId(), home.getAdapter().getStatus(1).getId());

        // The pull ended the touch on Home, so with the stream on again a tweet comes at once.
        DrawerDriver.setStream(main, true);
        Status streamed = AppDriver.LENA.updateStatus(DrawerDriver.text("Back on the stream"));
        DrawerDriver.waitTop(home, streamed);
    }

    // ---- Mentions ----

    @Test
    public void mentionsTabLoadsLoadsOlderAndRefreshes() throws Exception {
        // More mentions than a page, before the app starts.
        Twitter dealbot = AppDriver.DEALBOT;
        // 22 mentions from the bot, more than a first page of 20.
        for (int i = 0; i < 22; i++) dealbot.updateStatus(DrawerDriver.text("@mika_k Deal number " + i));
        start();

        DrawerDriver.tapGroup(main, 1);
        assertEquals(main.getString(R.string.mentions), DrawerDriver.toolbar(main).getTitle());
        MentionsTimelineFragment mentions = (MentionsTimelineFragment) AppDriver.currentTab(main);
        DrawerDriver.waitLoaded(mentions);
        // 60 covers both of the pages this test loads.
        List<Status> service = AppDriver.MIKA.getMentionsTimeline(new Paging(1, 60));
        assertEquals(ids(service.subList(0, 20)), ids(mentions));

        DrawerDriver.footerButton(mentions.getListView()).performClick();
        DrawerDriver.waitLoaded(mentions);
        // Two pages hold 40 at most; Math.min keeps the sublist inside a shorter service list, so
        // 30 mentions compare all 30.
        assertEquals(ids(service.subList(0, Math.min(40, service.size()))), ids(mentions));

        // With the stream off, the newer mention can come only through the pull.
        DrawerDriver.setStream(main, false);
        Status newer = dealbot.updateStatus(DrawerDriver.text("@mika_k One more deal"));
        DrawerDriver.pull(mentions.getView().findViewById(R.id.swipe));
        DrawerDriver.waitTop(mentions, newer);
        // The old top is now second, so the pull added on top without reloading.
        assertEquals(service.get(0).getId(), mentions.getAdapter().getStatus(1).getId());
    }

    @Test
    public void mentionsFirstOpenedWithTheStreamOffCanBePulled() throws Exception {
        start();
        DrawerDriver.setStream(main, false);
        DrawerDriver.tapGroup(main, 1);
        MentionsTimelineFragment mentions = (MentionsTimelineFragment) AppDriver.currentTab(main);
        DrawerDriver.waitLoaded(mentions);
        Status newer = AppDriver.LENA.updateStatus(DrawerDriver.text("@mika_k Are you still up for coffee?"));
        DrawerDriver.pull(mentions.getView().findViewById(R.id.swipe));
        DrawerDriver.waitTop(mentions, newer);
    }

    // ---- History ----

    @Test
    public void eventsOnMyTweetsAndAccountBecomeHistoryRows() throws Exception {
        start();
        DrawerDriver.tapGroup(main, 2);
        assertEquals(main.getString(R.string.history), DrawerDriver.toolbar(main).getTitle());
        ListView history = historyList();
        Twitter kenji = AppDriver.KENJI, dealbot = AppDriver.DEALBOT;
        Status mine = AppDriver.MIKA.updateStatus(DrawerDriver.text("Ramen review coming soon"));
        kenji.createFavorite(mine.getId());
        // Each event waits for exactly one more row before the next one, which keeps their order
        // fixed.
        waitRows(history, 1);
        kenji.destroyFavorite(mine.getId());
        waitRows(history, 2);
        kenji.retweetStatus(mine.getId());
        waitRows(history, 3);
        Status quote = kenji.updateStatus(DrawerDriver.text("Must read") + " https://twitter.com/mika_k/status/" + mine.getId());
        waitRows(history, 4);
        kenji.destroyFriendship("mika_k");
        waitRows(history, 5);
        kenji.createFriendship("mika_k");
        waitRows(history, 6);
        dealbot.createBlock("mika_k");
        waitRows(history, 7);
        dealbot.destroyBlock("mika_k");
        waitRows(history, 8);
        dealbot.createFriendship("mika_k");
        waitRows(history, 9);

        // Newest first: row 0 is the last event, the bot's follow, and row 8 is the first
        // favorite. Follow and block rows carry no text, and the quote's row shows the link in its
        // display form.
        String[][] expected = {
                {"@dealbot", "あなたをフォローしました", ""},
                {"@dealbot", "あなたをアンブロックしました", ""},
                {"@dealbot", "あなたをブロックしました", ""},
                {"@kenji_s", "あなたをフォローしました", ""},
                {"@kenji_s", "あなたをアンフォローしました", ""},
                {"@kenji_s", "あなたのツイートを引用しました", quote.getText().replace(quote.getURLEntities()[0].getURL(), quote.getURLEntities()[0].getDisplayURL())},
                {"@kenji_s", "あなたのツイートをRTしました", mine.getText()},
                {"@kenji_s", "あなたのツイートをお気に入りから削除しました", mine.getText()},
                {"@kenji_s", "あなたのツイートをお気に入りに登録しました", mine.getText()},
        };
        for (int i = 0; i < expected.length; i++) {
            View row = history.getAdapter().getView(i, null, history);
            assertEquals("row " + i, expected[i][0], text(row, R.id.history_screen_name));
            assertEquals("row " + i, expected[i][1], text(row, R.id.history_action));
            assertEquals("row " + i, expected[i][2], text(row, R.id.history_text));
        }

        // A tap on a row opens that user's profile over everything; Back comes back to the list.
        openProfileFromRow(history, 2, "Deal Bot");
        main.onBackPressed();
        // An empty back stack means Back closed the profile and left History showing.
        AppDriver.waitFor(() -> main.getFragmentManager().getBackStackEntryCount() == 0);
        // Row 8 is the first event, the favorite by kenji_s.
        openProfileFromRow(history, 8, "Kenji Sato");
    }

    private void openProfileFromRow(ListView history, int position, String name) {
        history.setSelection(position);
        // performItemClick is given the row's view, which exists only once that row is laid out.
        AppDriver.waitFor(() -> position >= history.getFirstVisiblePosition() && position <= history.getLastVisiblePosition());
        // Children are indexed from the first visible row: with row 5 first visible, position 8 is
        // child 3.
        history.performItemClick(history.getChildAt(position - history.getFirstVisiblePosition()), position, history.getItemIdAtPosition(position));
        AppDriver.waitFor(() -> {
            Fragment top = main.getFragmentManager().findFragmentById(android.R.id.content);
            return top instanceof ProfileFragment && top.getView() != null
                    && name.equals(text(top.getView(), R.id.profile_name));
        });
        // One back stack entry: the profile opened over History.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    }

    // ---- helpers ----

    private static void waitRows(ListView history, int n) {
        // Waiting for at least n and then asserting exactly n makes an extra row fail instead of
        // being waited past.
        AppDriver.waitFor(() -> history.getAdapter().getCount() >= n);
        assertEquals(n, history.getAdapter().getCount());
    }

    private ListView historyList() {
        HistoryFragment tab = (HistoryFragment) AppDriver.currentTab(main);
        return AppDriver.list(tab, R.id.listView);
    }

    private static List<Long> ids(List<Status> statuses) {
        List<Long> ids = new ArrayList<>();
        for (Status s : statuses) ids.add(s.getId());
        return ids;
    }

    private static List<Long> ids(TimelineFragment tab) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < tab.getAdapter().getCount(); i++) ids.add(tab.getAdapter().getStatus(i).getId());
        return ids;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
