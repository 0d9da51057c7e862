package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;

/**
 * The app's start: a first launch signs in as a seed user and Home shows the timeline.
 * Run alone with -Dstart.wait=SECONDS, it goes on printing new Home rows and toasts while the
 * stand-in runs, so that another seed account can act through it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstLaunchSignsInAndShowsHome() throws Exception {
        MainActivity main = AppDriver.signIn("mika_k");
        assertEquals("mika_k", main.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE).getString("USER1", null));
        ListView home = AppDriver.list(AppDriver.currentTab(main), R.id.listView_swipe);
        AppDriver.waitFor(() -> home.getAdapter().getCount() > 2);
        Status first = (Status) home.getAdapter().getItem(0);
        Status second = (Status) home.getAdapter().getItem(1);
        assertTrue(first.getId() > second.getId());

        System.out.println("Stand-in service: " + AppDriver.BASE);
        int shown = print(home, 0);
        int toasts = ShadowToast.shownToastCount();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.wait", 0);
        while (System.currentTimeMillis() < end) {
            AppDriver.waitFor(() -> true);
            shown = print(home, shown);
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(500);
        }
    }

    /** Prints the rows that came since the last call, as Home shows them. */
    private static int print(ListView home, int shown) {
        ListAdapter adapter = home.getAdapter();
        int rows = adapter.getCount() - 1;
        // New rows come on top; the last item is the footer.
        for (int i = 0; i < (shown == 0 ? rows : rows - shown); i++) {
            View row = adapter.getView(i, null, home);
            System.out.println(text(row, R.id.name_) + " " + text(row, R.id.screen_name_) + "  " + text(row, R.id.via_)
                    + "\n    " + text(row, R.id.text_));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
