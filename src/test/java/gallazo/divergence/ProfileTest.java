/*
 * Walks a signed-in session through three profiles: the own one from the drawer, the bot's (id
 * 1004) from a follower row, and id 1002's from the bot's following list. Along the way it checks
 * the header, the four tabs with their load-more footer and pull-to-refresh, the follow button and
 * the three-item menu. Each of these is compared with what the service reports. profileOn waits
 * for the fragment on top, openMenu and menu drive the menu dialog, and pages checks the two pages
 * of the run's tweets. The finally block undoes the relationship changes and deletes the posted
 * tweets, so later tests meet the seed state.
 */
package gallazo.divergence;

import static gallazo.divergence.BrowseTest.idle;
import static gallazo.divergence.BrowseTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;
import twitter4j.User;

/**
 * Profiles: the header, the four tabs with their paging, a user row, follow and the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawerDriver.PlatformBack.class)
public class ProfileTest {

    @Test
    public void profileShowsUserTabsAndActsOnTheService() throws Exception {
        // The tag makes this run's tweets recognisable by their text.
        String tag = "prof" + System.nanoTime();
        List<Status> posted = new ArrayList<>();
        try {
            // 21 tweets, one more than a first page, each favorited by the bot so that the
            // favorites tab pages the same way.
            for (int i = 0; i < 21; i++) posted.add(AppDriver.DEALBOT.createFavorite(AppDriver.DEALBOT.updateStatus(tag + " " + i).getId()));
            MainActivity main = AppDriver.signIn("mika_k");
            ExpandableListView drawer = main.findViewById(R.id.left_drawer);
            drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.icon_p).performClick();
            Fragment mine = profileOn(main, "Mika Kobayashi");
            User mika = AppDriver.MIKA.showUser(1001L);
            assertEquals("Android developer in Tokyo. Coffee, cats and #android. Blog: https://mika.example.com/blog", text(mine, R.id.bio));
            assertEquals("Tokyo \u00b7 https://mika.example.com", text(mine, R.id.location));
            assertEquals("ツイート\n" + mika.getStatusesCount(), text(mine, R.id.n_tweet));
            assertEquals("フォロワー\n" + mika.getFollowersCount(), text(mine, R.id.n_follower));
            // The friendship line comes from a separate request, hence a wait instead of an
            // assert.
            AppDriver.waitFor(() -> text(mine, R.id.friendship).equals("フォローされていません"));

            // Followers: a second tap on the tab and load more past the end bring no one twice.
            ListView users = AppDriver.list(mine, R.id.profile_list);
            mine.getView().findViewById(R.id.n_follower).performClick();
            Button footer = DrawerDriver.footerButton(users);
            // The footer counts as a row, so a count above one means users have come.
            AppDriver.waitFor(() -> idle(footer) && users.getCount() > 1);
            mine.getView().findViewById(R.id.n_follower).performClick();
            footer.performClick();
            AppDriver.waitFor(() -> idle(footer));
            // Counting distinct users shows that the second tab tap and the load past the end
            // added no duplicates.
            assertEquals(mika.getFollowersCount(), BrowseTest.distinct(users));
            int bot = 0;
            while (((User) users.getItemAtPosition(bot)).getId() != 1004) bot++;
            BrowseTest.tap(users, bot);
            // The tweets tab and a pull before the bot's user has come: the pull only ends, so the
            // pull below still works. The sleep lets a refresh's thread start first.
            main.getFragmentManager().executePendingTransactions();
            View early = main.getFragmentManager().findFragmentById(android.R.id.content).getView();
            early.findViewById(R.id.n_tweet).performClick();
            DrawerDriver.pull(early.findViewById(R.id.profileSwipe));
            // There is no wait on a condition here: the profile is left while still loading, which
            // is the case under test.
            Thread.sleep(100);
            Fragment deals = profileOn(main, "Deal Bot");
            assertEquals("http://deals.example.org", text(deals, R.id.location));
            AppDriver.waitFor(() -> text(deals, R.id.follow).equals("フォロー"));
            // The bot follows the signed-in account, while the button's "フォロー" shows that it is
            // not followed back yet.
            assertEquals("フォローされています", text(deals, R.id.friendship));

            // Tweets, then favorites: a first page, older ones, and newer ones by a pull.
            ListView rows = AppDriver.list(deals, R.id.profile_list);
            deals.getView().findViewById(R.id.n_tweet).performClick();
            Button more = DrawerDriver.footerButton(rows);
            pages(rows, more, tag);
            // Added to posted so that the finally block deletes it; it sits at index 21, after the
            // 21 tagged tweets.
            posted.add(AppDriver.DEALBOT.updateStatus(tag + " new"));
            DrawerDriver.pull(deals.getView().findViewById(R.id.profileSwipe));
            AppDriver.waitFor(() -> status(rows, 0).getText().equals(tag + " new"));
            deals.getView().findViewById(R.id.n_favorite).performClick();
            pages(rows, more, tag);
            // Favoriting the new tweet lets the favorites pull bring it to the top.
            AppDriver.DEALBOT.createFavorite(posted.get(21).getId());
            DrawerDriver.pull(deals.getView().findViewById(R.id.profileSwipe));
            AppDriver.waitFor(() -> status(rows, 0).getText().equals(tag + " new"));
            deals.getView().findViewById(R.id.n_follow).performClick();
            int following = AppDriver.DEALBOT.showUser(1004L).getFriendsCount();
            // The row count minus the footer must equal the bot's friends count.
            AppDriver.waitFor(() -> idle(more) && rows.getCount() - 1 == following);

            deals.getView().findViewById(R.id.follow).performClick();
            AppDriver.waitFor(() -> text(deals, R.id.follow).equals("フォロー解除"));
            // Both clicks are checked against the service, not only against the button's label.
            assertTrue(AppDriver.MIKA.showFriendship(1001L, 1004L).isSourceFollowingTarget());
            deals.getView().findViewById(R.id.follow).performClick();
            AppDriver.waitFor(() -> text(deals, R.id.follow).equals("フォロー"));
            assertFalse(AppDriver.MIKA.showFriendship(1001L, 1004L).isSourceFollowingTarget());

            // The menu offers and does what matches the bot's state, after each action too.
            menu(deals, 0, "ミュートする", "ミュートしました：Deal Bot");
            assertTrue(AppDriver.MIKA.showFriendship(1001L, 1004L).isSourceMutingTarget());
            menu(deals, 0, "ミュートを解除する", "ミュートを解除しました：Deal Bot");
            assertFalse(AppDriver.MIKA.showFriendship(1001L, 1004L).isSourceMutingTarget());
            menu(deals, 1, "ブロックする", "ブロックしました：Deal Bot");
            assertTrue(AppDriver.MIKA.showFriendship(1001L, 1004L).isSourceBlockingTarget());
            menu(deals, 1, "ブロックを解除する", "ブロックを解除しました：Deal Bot");
            assertFalse(AppDriver.MIKA.showFriendship(1001L, 1004L).isSourceBlockingTarget());
            menu(deals, 2, "スパムとして報告する", "スパムとして報告しました");

            // Kenji, whom the bot follows, is muted: his menu offers his own state.
            AppDriver.MIKA.createMute(1002L);
            // The list is still the bot's following tab, which holds user 1002.
            int kenjiRow = 0;
            while (((User) rows.getItemAtPosition(kenjiRow)).getId() != 1002) kenjiRow++;
            BrowseTest.tap(rows, kenjiRow);
            Fragment kenji = profileOn(main, "Kenji Sato");
            AppDriver.waitFor(() -> text(kenji, R.id.follow).equals("フォロー解除"));
            ListView items = openMenu(kenji);
            assertEquals("ミュートを解除する", items.getItemAtPosition(0));
            assertEquals("ブロックする", items.getItemAtPosition(1));

            // Back to the bot: its own button and menu act on the bot again.
            ShadowDialog.getLatestDialog().dismiss();
            // Back while Kenji's followers load: they come to the profile left.
            ListView kenjiUsers = AppDriver.list(kenji, R.id.profile_list);
            kenji.getView().findViewById(R.id.n_follower).performClick();
            main.onBackPressed();
            AppDriver.waitFor(() -> kenjiUsers.getAdapter().getCount() > 1);
            // The same fragment object must be back on top, not a rebuilt one.
            assertEquals(deals, profileOn(main, "Deal Bot"));
            deals.getView().findViewById(R.id.follow).performClick();
            AppDriver.waitFor(() -> text(deals, R.id.follow).equals("フォロー解除"));
            // The toast names Deal Bot, showing that the button acts on the bot and not on the
            // profile opened last.
            assertEquals("フォローしました：Deal Bot", ShadowToast.getTextOfLatestToast());
            assertTrue(AppDriver.MIKA.showFriendship(1001L, 1004L).isSourceFollowingTarget());
            menu(deals, 0, "ミュートする", "ミュートしました：Deal Bot");
            assertTrue(AppDriver.MIKA.showFriendship(1001L, 1004L).isSourceMutingTarget());

            // Unfollow and unmute, then Back before the answers: both are still done.
            ShadowToast.reset();
            ListView menu = openMenu(deals);
            // The menu is already open before the follow click, so both actions start before Back.
            deals.getView().findViewById(R.id.follow).performClick();
            BrowseTest.tap(menu, 0);
            main.onBackPressed();
            // Here the button unfollows and menu item 0 unmutes, as the earlier follow and mute
            // require.
            AppDriver.waitFor(() -> ShadowToast.showedToast("フォローを解除しました：Deal Bot") && ShadowToast.showedToast("ミュートを解除しました：Deal Bot"));
        } finally {
            // These calls restore the seed relations whichever step failed, including the bot
            // following the signed-in account again.
            AppDriver.MIKA.destroyFriendship(1004L);
            AppDriver.MIKA.destroyMute(1004L);
            AppDriver.MIKA.destroyMute(1002L);
            AppDriver.MIKA.destroyBlock(1004L);
            AppDriver.DEALBOT.createFriendship(1001L);
            for (Status s : posted) {
                // A tweet is unfavorited only while the service still reports it as favorited,
                // then deleted.
                if (AppDriver.DEALBOT.showStatus(s.getId()).isFavorited()) AppDriver.DEALBOT.destroyFavorite(s.getId());
                AppDriver.DEALBOT.destroyStatus(s.getId());
            }
        }
    }

    /** The bot's 21 tweets: 20 first, the oldest by load more. */
    private static void pages(ListView rows, Button more, String tag) {
        // Newest first: with tweets 0 to 20, row 0 is "20".
        AppDriver.waitFor(() -> idle(more) && rows.getCount() > 1);
        assertEquals(tag + " 20", status(rows, 0).getText());
        more.performClick();
        AppDriver.waitFor(() -> idle(more) && rows.getCount() - 1 > 20);
        // Row 20 holds the 21st and oldest tweet, "0", which only the load-more page brings.
        assertEquals(tag + " 0", status(rows, 20).getText());
    }

    /** The profile on top, once its user has come. */
    private static Fragment profileOn(MainActivity main, String name) {
        // Both checks are needed, because the previous profile may still be on top, or the new one
        // may be there without its user.
        AppDriver.waitFor(() -> main.getFragmentManager().findFragmentById(android.R.id.content) instanceof ProfileFragment
                && text(main.getFragmentManager().findFragmentById(android.R.id.content), R.id.profile_name).equals(name));
        return main.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Chooses an item of the profile menu, which offers it as label, and waits for the service's answer. */
    private static void menu(Fragment profile, int item, String label, String toast) {
        ListView items = openMenu(profile);
        assertEquals(label, items.getItemAtPosition(item));
        BrowseTest.tap(items, item);
        // String.valueOf turns a missing toast into "null", so the wait goes on instead of
        // throwing.
        AppDriver.waitFor(() -> toast.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private static ListView openMenu(Fragment profile) {
        profile.getView().findViewById(R.id.ProfileMenu).performClick();
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Each profile menu shown here has three items: mute, block and report spam.
        assertEquals(3, items.getCount());
        return items;
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
