/*
 * Drives timeline rows under Robolectric. The first test signs in, opens the mentions tab from the
 * drawer beside home, has two other accounts post mentions, and taps row icons to check that the
 * favorite star follows in both lists and on the server. The second builds a TweetListAdapter from
 * a fixed list of statuses and checks view types, position look-up, in-place replacement and link
 * display. tapIcon and starred build each row view fresh at the position findPosition gives now,
 * so they read the adapter's current state rather than a recycled view.
 */
package gallazo.divergence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

/** A tap on a row's icon toggles its favorite, shown in every list; TweetListAdapter's rules. */
@RunWith(RobolectricTestRunner.class)
public class TimelineRowTest {

    @Test
    public void tappingTheIconTogglesTheFavoriteInEveryList() throws Exception {
        MainActivity main = AppDriver.signIn("mika_k");
        TimelineFragment home = (TimelineFragment) AppDriver.currentTab(main);
        ((ExpandableListView) MainActivity.drawerFragment.getView().findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        AppDriver.waitFor(() -> AppDriver.currentTab(main) instanceof MentionsTimelineFragment);
        TimelineFragment mentions = (TimelineFragment) AppDriver.currentTab(main);
        DrawerDriver.waitForStream(MainActivity.drawerFragment);
        // The nanoTime suffix keeps each run's texts distinct from earlier runs.
        long first = AppDriver.LENA.updateStatus("@mika_k fav me " + System.nanoTime()).getId();
        long second = AppDriver.KENJI.updateStatus("@mika_k me too " + System.nanoTime()).getId();
        // tapIcon and starred need a valid position in each list, so both adapters must hold the
        // later mention before any tap.
        AppDriver.waitFor(() -> mentions.getAdapter().findPosition(second) >= 0 && home.getAdapter().findPosition(second) >= 0);

        tapIcon(mentions, first);
        // Had this tap gone through, the two taps would favorite and then unfavorite, and the
        // asserts below would fail.
        tapIcon(mentions, first);                     // tapped again while the first is pending: dropped
        // The wait is on home, not the tab tapped, so it checks that the change crossed to the
        // other list; mentions is then read without waiting.
        AppDriver.waitFor(() -> starred(home, first));
        assertTrue(starred(mentions, first));
        assertFalse(starred(home, second));
        assertTrue(AppDriver.MIKA.showStatus(first).isFavorited());

        tapIcon(home, second);
        AppDriver.waitFor(() -> starred(mentions, second));
        // This row is already starred, so this tap unfavorites it, while the second mention stays
        // on.
        tapIcon(home, first);
        AppDriver.waitFor(() -> !starred(mentions, first));
        assertFalse(AppDriver.MIKA.showStatus(first).isFavorited());
        assertTrue(AppDriver.MIKA.showStatus(second).isFavorited());
        // No already-favorited toast shows that the dropped tap never sent a second favorite
        // request.
        assertFalse(ShadowToast.showedToast("You have already favorited this status."));
    }

    @Test
    public void rowsAreFoundReplacedAndClassified() throws Exception {
        // The adapter classifies rows against SessionState.userName, so it is set directly instead
        // of signing in.
        SessionState.userName = "mika_k";
        Status retweet = AppDriver.MIKA.showStatus(10011);  // kenji_s retweets mika_k's 10009: "RT @mika_k: ..."
        Status original = AppDriver.MIKA.showStatus(10009);
        Status toSelf = AppDriver.MIKA.updateStatus("@mika_k note to self " + System.nanoTime());
        List<Status> rows = new ArrayList<>(List.of(AppDriver.MIKA.showStatus(10013), retweet, original,
                AppDriver.MIKA.showStatus(10001), AppDriver.MIKA.showStatus(10003), toSelf));
        TweetListAdapter adapter = new TweetListAdapter(RuntimeEnvironment.getApplication(), rows);
        int[] types = new int[rows.size()];
        for (int i = 0; i < types.length; i++) types[i] = adapter.getItemViewType(i);
        // Row by row: 10013 and toSelf give 2, the retweet gives 1, its original and 10003 give 3,
        // and 10001 gives 0.
        assertArrayEquals(new int[] {2, 1, 3, 0, 3, 2}, types);

        // findPosition matches a retweet row by its retweeted tweet's id, so 10009 finds row 1
        // before the plain row at 2, and the retweet's own id 10011 is not found.
        assertEquals(1, adapter.findPosition(10009));   // the retweet row comes first
        assertEquals(-1, adapter.findPosition(10011));
        assertEquals(3, adapter.findPosition(10001));
        assertEquals(-1, adapter.findPosition(10002));

        Status again = AppDriver.MIKA.showStatus(10009);
        adapter.updateStatus(again);                    // a retweet row keeps its retweet, with the new tweet in it
        assertSame(retweet, adapter.getStatus(1));
        assertSame(again, retweet.getRetweetedStatus());
        // Only the first match is touched: the plain row at 2 still holds the old object.
        assertSame(original, adapter.getStatus(2));
        adapter.updateRetweetedStatus(retweet);
        assertSame(retweet, adapter.getStatus(1));
        adapter.updateStatus(AppDriver.MIKA.showStatus(10002));
        // 10002 has no row, so updating with it adds nothing and the count stays 6.
        assertEquals(6, adapter.getCount());

        // A link is shown in its display form, even one with a dollar sign.
        Status priced = AppDriver.KENJI.updateStatus("priced https://shop.example.com/$5 " + System.nanoTime());
        View row = new TweetListAdapter(RuntimeEnvironment.getApplication(), List.of(priced)).getView(0, null, null);
        // A '$' is special in regex replacement strings, so the display-form substitution is
        // checked with a URL that contains one.
        assertEquals(priced.getText().replace(priced.getURLEntities()[0].getURL(), "shop.example.com/$5"),
                ((TextView) row.findViewById(R.id.text_)).getText().toString());
    }

    private static void tapIcon(TimelineFragment tab, long id) {
        ListView list = tab.getListView();
        // The click goes through the listener the adapter set on the icon, as a user tap would.
        list.getAdapter().getView(tab.getAdapter().findPosition(id), null, list).findViewById(R.id.icon_).performClick();
    }

    private static boolean starred(TimelineFragment tab, long id) {
        ListView list = tab.getListView();
        ImageView star = (ImageView) list.getAdapter().getView(tab.getAdapter().findPosition(id), null, list).findViewById(R.id.favorite_icon_);
        // The star is judged by the resource its drawable was created from, read through
        // Robolectric's shadow.
        return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.favorite_on;
    }
}
