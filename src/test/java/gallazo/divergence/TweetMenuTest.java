/*
 * Posts tweets from other accounts carrying a random mark, signs in, and drives the home list
 * through taps and long presses. tap and longPress get the row position from row, which waits
 * until ids shows the status, fire the list's click or long-click with a freshly built row view,
 * and return the dialog that opened. choose picks a menu entry by its label, as read by items.
 * Outcomes are checked through started intents, the fragment back stack, the server, toasts and
 * the "Set" shared preferences that hold the mute sets.
 */
package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import twitter4j.Status;
import twitter4j.StatusUpdate;

/**
 * The tweet menu of a tapped row, the long-press menu and the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetMenuTest {
    /**
     * Eight characters of a random UUID keep each test's texts, hashtags and mute words apart from
     * earlier runs.
     */
    private final String mark = UUID.randomUUID().toString().substring(0, 8);

    @Test
    public void tapOpensTheTweetMenu() throws Exception {
        // Two mentions, a hashtag and a link containing '$' each become a menu item of their own.
        Status lena = AppDriver.LENA.updateStatus("@mika_k @kenji_s menu #tag" + mark + " https://example.org/$" + mark);
        MainActivity main = AppDriver.signIn("mika_k");
        ListView home = AppDriver.list(AppDriver.currentTab(main), R.id.listView_swipe);

        AlertDialog menu = tap(home, lena.getId());
        // After a fixed first item come the author, each mention in text order, a reply-to-all
        // item, the hashtag and the link as typed, then a fixed last item.
        assertEquals(List.of("引用ツイート", "@lena_w", "@mika_k", "@kenji_s", "全員に返信", "#tag" + mark,
                "https://example.org/$" + mark, "その他"), items(menu));
        choose(menu, "https://example.org/$" + mark);
        // Choosing the link starts an ACTION_VIEW intent on the URL as typed.
        Intent view = AppDriver.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/$" + mark, view.getDataString());

        choose(tap(home, lena.getId()), "@kenji_s");
        // A mention opens a profile fragment on the back stack; its name field fills in later,
        // hence the waits.
        AppDriver.waitFor(() -> main.getFragmentManager().getBackStackEntryCount() == 1);
        Fragment profile = main.getFragmentManager().findFragmentById(android.R.id.content);
        AppDriver.waitFor(() -> "Kenji Sato".equals(((TextView) profile.getView().findViewById(R.id.profile_name)).getText().toString()));

        // The fav button favorites, and from the updated row it unfavorites.
        tap(home, lena.getId()).findViewById(R.id.button_fav).performClick();
        // The row's status is replaced after favoriting, so the list's current item is polled
        // rather than the lena object held here.
        AppDriver.waitFor(() -> ((Status) home.getItemAtPosition(row(home, lena.getId()))).isFavorited());
        assertTrue(AppDriver.MIKA.showStatus(lena.getId()).isFavorited());
        // A new tap builds the menu from the updated row, so the same button now unfavorites.
        tap(home, lena.getId()).findViewById(R.id.button_fav).performClick();
        AppDriver.waitFor(() -> !((Status) home.getItemAtPosition(row(home, lena.getId()))).isFavorited());
        assertFalse(AppDriver.MIKA.showStatus(lena.getId()).isFavorited());

        choose(tap(home, lena.getId()), "その他");
        // The last item of the menu opens the mute submenu, whose user mute adds the author's
        // screen name to the UserMute set.
        choose(ComposeTest.dialog(main, TweetMenuDialog.MuteMenuDialog.class), "ユーザーをミュート");
        assertTrue(mutes(main, "UserMute").contains("lena_w"));

        choose(tap(home, lena.getId()), "#tag" + mark);
        // The hashtag item switches the current tab to search.
        AppDriver.waitFor(() -> AppDriver.currentTab(main) instanceof SearchFragment);
    }

    @Test
    public void menuRetweetsAndDeletesOnlyMyOwnTweet() throws Exception {
        Status mine = AppDriver.MIKA.updateStatus("mine " + mark);
        Status kenji = AppDriver.KENJI.updateStatus("not mine " + mark);
        MainActivity main = AppDriver.signIn("mika_k");
        ListView home = AppDriver.list(AppDriver.currentTab(main), R.id.listView_swipe);

        // A tweet from another account offers no delete item.
        assertFalse(items(tap(home, kenji.getId())).contains("削除"));
        // The RT button opens the retweet dialog; confirming it retweets and shows a toast.
        tap(home, kenji.getId()).findViewById(R.id.button_rt).performClick();
        choose(ComposeTest.dialog(main, TweetMenuDialog.RetweetMenuDialog.class), "リツイート");
        AppDriver.waitFor(() -> ShadowToast.showedToast("リツイートしました"));
        assertTrue(AppDriver.MIKA.showStatus(kenji.getId()).isRetweeted());
        // The signed-in user's own tweet does offer delete, and the tweet is then gone from that
        // user's timeline.
        choose(tap(home, mine.getId()), "削除");
        AppDriver.waitFor(() -> ShadowToast.showedToast("ツイートを削除しました"));
        assertFalse(AppDriver.MIKA.getUserTimeline().stream().anyMatch(s -> s.getId() == mine.getId()));
    }

    @Test
    public void longPressMenuLinksMutesAndShares() throws Exception {
        Status lena = AppDriver.LENA.updateStatus("long press " + mark);
        Status rt = AppDriver.KENJI.retweetStatus(AppDriver.LENA.updateStatus("retweeted " + mark).getId());
        MainActivity main = AppDriver.signIn("mika_k");
        ListView home = AppDriver.list(AppDriver.currentTab(main), R.id.listView_swipe);

        // On a retweet row the long-press link points at the retweeted tweet: the original
        // author's screen name with the original id.
        choose(longPress(home, rt.getId()), "https://twitter.com/lena_w/status/" + rt.getRetweetedStatus().getId());
        assertEquals("https://twitter.com/lena_w/status/" + rt.getRetweetedStatus().getId(), AppDriver.nextStarted(main).getDataString());
        // Each entry is the menu label, the preference key and the value the set must then hold;
        // the client mute stores the client name.
        String[][] mutes = {{"ユーザーをミュート", "UserMute", "lena_w"}, {"クライアントをミュート", "ClientMute", "Divergence"},
                {"このユーザーのRTを非表示", "HideRT", "lena_w"}, {"ミュートの例外にする", "ExceptionMute", "lena_w"}};
        for (String[] mute : mutes) {
            choose(longPress(home, lena.getId()), mute[0]);
            assertTrue(mute[1], mutes(main, mute[1]).contains(mute[2]));
        }
        assertTrue(ShadowToast.showedToast("ユーザーをミュートしました：@lena_w"));

        choose(longPress(home, lena.getId()), "単語をミュート");
        // The word dialog opens prefilled with the whole tweet text; it is replaced by the mark so
        // only that word is muted.
        AlertDialog word = ComposeTest.dialog(main, TweetActionDialog.MuteWordDialog.class);
        TextView input = word.findViewById(R.id.editTextLayout);
        assertEquals("long press " + mark, input.getText().toString());
        input.setText(mark);
        word.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> mutes(main, "WordMute").contains(mark));

        choose(longPress(home, lena.getId()), "共有");
        // Sharing sends the tweet text through ACTION_SEND.
        Intent share = AppDriver.nextStarted(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("long press " + mark, share.getStringExtra(Intent.EXTRA_TEXT));

        // The word dialog, rebuilt alone in a new process (statics unset), still has its tweet.
        choose(longPress(home, lena.getId()), "単語をミュート");
        ComposeTest.dialog(main, TweetActionDialog.MuteWordDialog.class);
        Bundle state = new Bundle();
        // Saves the activity's state while the word dialog is showing; the new activity below is
        // set up from this Bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        TweetActionDialog.targetStatus = null;
        word = ComposeTest.dialog(Robolectric.buildActivity(MainActivity.class).setup(state).get(), TweetActionDialog.MuteWordDialog.class);
        assertEquals("long press " + mark, ((TextView) word.findViewById(R.id.editTextLayout)).getText().toString());
    }

    @Test
    public void conversationShowsTheReplyAndEachParent() throws Exception {
        Status root = AppDriver.LENA.updateStatus("root " + mark);
        Status middle = AppDriver.KENJI.updateStatus(new StatusUpdate("@lena_w middle " + mark).inReplyToStatusId(root.getId()));
        Status reply = AppDriver.LENA.updateStatus(new StatusUpdate("@kenji_s reply " + mark).inReplyToStatusId(middle.getId()));
        MainActivity main = AppDriver.signIn("mika_k");
        ListView home = AppDriver.list(AppDriver.currentTab(main), R.id.listView_swipe);

        // A tweet that replies to nothing offers no conversation item.
        assertFalse(items(tap(home, root.getId())).contains("会話を表示"));
        choose(tap(home, reply.getId()), "会話を表示");
        AppDriver.waitFor(() -> main.getFragmentManager().findFragmentById(android.R.id.content) instanceof ConversationFragment);
        ListView conversation = AppDriver.list(main.getFragmentManager().findFragmentById(android.R.id.content), R.id.listView2);
        // Parents arrive one load at a time, so the wait lasts until all three rows are shown.
        AppDriver.waitFor(() -> conversation.getCount() == 3);
        // The reply comes first, then each parent up the chain.
        assertEquals(List.of(reply.getId(), middle.getId(), root.getId()), ids(conversation));
        assertTrue(BrowseTest.longPress(conversation, 1) instanceof TweetActionDialog);
    }

    /** Taps the row of the status (a Home row) and returns the tweet menu it opens. */
    static AlertDialog tap(ListView list, long id) {
        int position = row(list, id);
        // The built row view is passed with its position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return ComposeTest.dialog((Activity) list.getContext(), TweetMenuDialog.class);
    }

    private static AlertDialog longPress(ListView list, long id) {
        int position = row(list, id);
        // Calls the list's long-click listener directly with a freshly built row view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        return ComposeTest.dialog((Activity) list.getContext(), TweetActionDialog.class);
    }

    static void choose(AlertDialog menu, String item) {
        ListView list = menu.getListView();
        int position = items(menu).indexOf(item);
        // indexOf gives -1 for a missing label; the assert message names the label sought.
        assertTrue(item, position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.waitFor(() -> true);
    }

    private static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = menu.getListView().getAdapter();
        // Each item's toString is the label the user sees.
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    /** The position of the row showing the status, once the list has it. */
    private static int row(ListView list, long id) {
        // A one-slot array lets the lambda store the index it finds, since a lambda can only
        // capture effectively final locals.
        int[] position = {-1};
        AppDriver.waitFor(() -> {
            List<Long> ids = ids(list);
            return (position[0] = ids.indexOf(id)) >= 0;
        });
        return position[0];
    }

    private static List<Long> ids(AdapterView<?> list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Items that are not a Status are left out of the ids.
            if (list.getItemAtPosition(i) instanceof Status) ids.add(((Status) list.getItemAtPosition(i)).getId());
        }
        return ids;
    }

    private static Set<String> mutes(Activity main, String key) {
        // Mode 0 is MODE_PRIVATE; a key never written gives an empty set.
        return main.getSharedPreferences("Set", 0).getStringSet(key, Set.of());
    }
}
