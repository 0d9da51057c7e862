/*
 * Drives the drawer's direct message, list and search tabs end to end, signed in as Mika. Kenji
 * and the deal bot post the seed content first. Each test tags its content with a nanosecond
 * marker so its rows can be told from other runs' rows, and deletes its statuses in finally.
 * Paging is checked through the footer button: its text returning to the load-more label marks a
 * finished load, and distinct asserts that no row appears twice.
 */
package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import twitter4j.DirectMessage;
import twitter4j.Status;

/**
 * The drawer's browsing tabs: direct messages, lists and search, with their paging.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void directMessagesPageAndOpenTheirLinks() throws Exception {
        String tag = "dm" + System.nanoTime();
        // Twenty-one messages are one more than the first page of 20, and only the newest one,
        // number 20, carries a link.
        for (int i = 0; i < 21; i++) AppDriver.KENJI.sendDirectMessage(1001L, tag + " " + i + (i == 20 ? " https://dm.example.com/" + tag : ""));
        MainActivity main = AppDriver.signIn("mika_k");
        drawer(main, 3, -1);
        ListView dms = AppDriver.list(AppDriver.currentTab(main), R.id.dm_listView);
        Button footer = DrawerDriver.footerButton(dms);
        AppDriver.waitFor(() -> idle(footer));
        assertEquals(20, distinct(dms));
        // Newest first, so the top row is message 20, the one with the link.
        assertTrue(((DirectMessage) dms.getItemAtPosition(0)).getText().startsWith(tag + " 20 "));

        // A second tap while the next page loads is ignored, so no page comes twice.
        footer.performClick();
        // The second click comes before the first load finishes; if a page were loaded twice,
        // distinct would fail on the repeated row.
        footer.performClick();
        AppDriver.waitFor(() -> idle(footer));
        // More than 20 distinct rows means the page of older messages was appended.
        assertTrue(distinct(dms) > 20);

        tap(dms, 0);
        // Tapping a message opens its menu dialog under the tag "dialog". Its single item is the
        // message's one link, which starts a view intent.
        AppDriver.waitFor(() -> main.getFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment menu = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        ListView items = (ListView) menu.getDialog().findViewById(R.id.listView3);
        assertEquals(1, items.getCount());
        tap(items, 0);
        Intent view = AppDriver.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW + " https://dm.example.com/" + tag, view.getAction() + " " + view.getDataString());
    }

    @Test
    public void listsShowTheirTimelinesPageRefreshAndSwitch() throws Exception {
        String tag = "list" + System.nanoTime();
        List<Status> posted = new ArrayList<>();
        try {
            for (int i = 0; i < 21; i++) posted.add(AppDriver.KENJI.updateStatus(tag + " " + i));
            MainActivity main = AppDriver.signIn("mika_k");
            ExpandableListView drawer = main.findViewById(R.id.left_drawer);
            // The drawer's lists group gets its two children later, so the test waits for them
            // before tapping.
            AppDriver.waitFor(() -> drawer.getExpandableListAdapter().getChildrenCount(4) == 2);
            drawer(main, 4, -1);
            // Child 0 is the list titled Friends, whose timeline holds Kenji's tagged tweets.
            drawer(main, 4, 0);
            Toolbar toolbar = main.findViewById(R.id.tool_bar);
            assertEquals("Friends", toolbar.getTitle());
            Fragment lists = AppDriver.currentTab(main);
            ListView rows = AppDriver.list(lists, R.id.listView_swipe);
            Button footer = DrawerDriver.footerButton(rows);
            AppDriver.waitFor(() -> idle(footer));
            assertEquals(20, distinct(rows));
            // Newest first, with the 21st tweet left for the next page.
            assertEquals(tag + " 20", status(rows, 0).getText());
            // A long press on a row opens the tweet action dialog.
            assertTrue(longPress(rows, 0) instanceof TweetActionDialog);

            // Older ones follow the oldest shown; a second tap while they load is ignored. They go
            // to their own list when another one is chosen meanwhile.
            footer.performClick();
            footer.performClick();
            drawer(main, 4, 1);
            assertEquals("Photo", toolbar.getTitle());
            AppDriver.waitFor(() -> idle(footer) && rows.getCount() > 1);
            for (int i = 0; i < rows.getCount() - 1; i++) assertEquals(1002, status(rows, i).getUser().getId());
            drawer(main, 4, 0);
            AppDriver.waitFor(() -> rows.getCount() > 21 && idle(footer));
            assertTrue(distinct(rows) > 20);
            // Rows 0 to 19 are tweets 20 down to 1, so tweet 0 is row 20 once the older page has
            // joined.
            assertEquals(tag + " 0", status(rows, 20).getText());

            posted.add(AppDriver.KENJI.updateStatus(tag + " new"));
            // The pull starts loading newer tweets. Switching to Photo at once and waiting 1.5 s
            // lets that load finish while another list is shown.
            DrawerDriver.pull(lists.getView().findViewById(R.id.swipe));
            drawer(main, 4, 1);         // the newer ones too go to their own list
            Thread.sleep(1500);
            drawer(main, 4, 0);
            // Back on Friends, the refreshed tweet is on top, just above the one that used to be
            // newest.
            AppDriver.waitFor(() -> status(rows, 0).getText().equals(tag + " new"));
            assertEquals(tag + " 20", status(rows, 1).getText());
        } finally {
            for (Status s : posted) AppDriver.KENJI.destroyStatus(s.getId());
        }
    }

    @Test
    public void searchRunsTypedQueriesPagesRefreshesAndHashtags() throws Exception {
        // The hashtag tweet is Kenji's; the sixteen plain tagged ones are the deal bot's.
        String tag = "srch" + System.nanoTime(), hashtag = "#ht" + System.nanoTime();
        List<Status> posted = new ArrayList<>();
        try {
            posted.add(AppDriver.KENJI.updateStatus("Tagged " + hashtag));
            for (int i = 0; i < 16; i++) posted.add(AppDriver.DEALBOT.updateStatus(tag + " " + i));
            MainActivity main = AppDriver.signIn("mika_k");
            drawer(main, 5, -1);
            Fragment search = AppDriver.currentTab(main);
            ListView rows = AppDriver.list(search, R.id.listView_op);
            Button footer = DrawerDriver.footerButton(rows);
            // Load more before any search has nothing to go on, and the button comes back.
            footer.performClick();
            AppDriver.waitFor(() -> idle(footer));
            // Only the footer row is left, so nothing was loaded.
            assertEquals(1, rows.getCount());

            SearchView box = search.getView().findViewById(R.id.menu_search);
            // The SearchView's text field is a framework view, found by its android id name.
            EditText typed = box.findViewById(box.getResources().getIdentifier("search_src_text", "id", "android"));
            // A query submitted while another runs replaces it: the earlier one's tweets are dropped.
            typed.setText(tag);
            typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            typed.setText(hashtag);
            typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            AppDriver.waitFor(() -> rows.getCount() > 1 && idle(footer));
            // Two rows: the hashtag tweet and the footer, with none of the replaced query's
            // tweets.
            assertEquals(2, rows.getCount());
            typed.setText(tag);
            typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            AppDriver.waitFor(() -> rows.getCount() > 1 && idle(footer));
            // The first page of this search holds 15 of the 16 tweets, newest first.
            assertEquals(15, rows.getCount() - 1);
            assertEquals(tag + " 15", status(rows, 0).getText());
            footer.performClick();
            AppDriver.waitFor(() -> rows.getCount() - 1 == 16);
            // After the next page, tweet 0, the oldest, ends the list at row 15.
            assertEquals(tag + " 0", status(rows, 15).getText());

            posted.add(AppDriver.DEALBOT.updateStatus(tag + " new"));
            // A pull on the search tab runs the query again and puts the newly posted tweet on
            // top.
            DrawerDriver.pull(search.getView().findViewById(R.id.searchSwipe));
            AppDriver.waitFor(() -> status(rows, 0).getText().equals(tag + " new"));

            drawer(main, 0, -1);
            // Home's first page brings the tagged tweet (posted before the start), maybe only now.
            TweetListAdapter homeRows = ((TimelineFragment) AppDriver.currentTab(main)).getAdapter();
            // Home's row for the tagged tweet is found by its id, since other tweets may sit above
            // it.
            AppDriver.waitFor(() -> homeRows.findPosition(posted.get(0).getId()) >= 0);
            tap(AppDriver.list(AppDriver.currentTab(main), R.id.listView_swipe), homeRows.findPosition(posted.get(0).getId()));
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The tweet's menu lists the hashtag among its items; its position varies, so it is
            // looked up by text.
            int item = 0;
            while (!menu.getItemAtPosition(item).equals(hashtag)) item++;
            tap(menu, item);
            // Choosing the hashtag switches to the search tab, fills its box with the hashtag and
            // runs it. That gives one result plus the footer.
            AppDriver.waitFor(() -> AppDriver.currentTab(main) == search && AppDriver.list(search, R.id.listView_op).getCount() == 2);
            assertEquals(hashtag, ((SearchView) search.getView().findViewById(R.id.menu_search)).getQuery().toString());
            assertEquals("Tagged " + hashtag, status(AppDriver.list(search, R.id.listView_op), 0).getText());
        } finally {
            // Each status is deleted by the account that posted it: Kenji (1002) or the bot.
            for (Status s : posted) (s.getUser().getId() == 1002 ? AppDriver.KENJI : AppDriver.DEALBOT).destroyStatus(s.getId());
        }
    }

    /** Taps the drawer's group, or its child when child is not -1 (the list's header is the profile). */
    private static void drawer(MainActivity main, int group, int child) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        // Group and child rows are addressed by a packed position, which is converted to the flat
        // position performItemClick expects. That flat position counts the header and any expanded
        // groups.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
        // A row view built by the adapter is passed, since the clicked row may not be on screen.
        View row = child < 0 ? adapter.getGroupView(group, false, null, drawer) : adapter.getChildView(group, child, false, null, drawer);
        drawer.performItemClick(row, drawer.getFlatListPosition(packed), 0);
        // Lets the click's posted work run on the main looper.
        AppDriver.waitFor(() -> true);
    }

    /** Holds a finger on row i past the long-press time, lifts it, and returns the dialog then on top. */
    static Fragment longPress(ListView list, int i) {
        // Child views are indexed from the first visible position, so row i must be on screen.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by twice the long-press timeout fires the pending long-press
        // check before the finger lifts.
        ShadowLooper.idleMainLooper(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.waitFor(() -> true);
        Fragment top = ((Activity) list.getContext()).getFragmentManager().findFragmentByTag("dialog");
        ((DialogFragment) top).dismiss();
        return top;
    }

    static void tap(ListView list, int i) {
        // The row view comes from the adapter, and both position and id are passed as i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static Status status(ListView list, int i) {
        return (Status) list.getItemAtPosition(i);
    }

    /** The number of rows above the footer, each shown once. */
    static int distinct(ListView list) {
        Set<Object> seen = new HashSet<>();
        // getCount minus one skips the footer, and add returning false on a repeated row fails the
        // test.
        for (int i = 0; i < list.getCount() - 1; i++) assertTrue(seen.add(list.getItemAtPosition(i)));
        return seen.size();
    }

    /** The footer says "load more" again, so no load is under way. */
    static boolean idle(Button footer) {
        return footer.getText().toString().equals("さらに読み込む");
    }
}
