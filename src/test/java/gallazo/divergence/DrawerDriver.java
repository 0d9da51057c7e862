package gallazo.divergence;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.List;

import twitter4j.Status;

/**
 * Test helper for the drawer, the toolbar, the tabs and the user stream of a running MainActivity.
 */
class DrawerDriver {
    private static long unique = System.nanoTime() % 1_000_000_000L;

    /** A text no account has posted yet, so the stand-in takes it as no duplicate. */
    static String text(String prefix) {
        return prefix + " #" + (++unique);
    }

    static android.widget.Toolbar toolbar(MainActivity main) {
        return (android.widget.Toolbar) main.findViewById(R.id.tool_bar);
    }

    static ToggleButton streamToggle(MainActivity main) {
        return (ToggleButton) main.findViewById(R.id.userStreamButton);
    }

    /** Opens the drawer with the toolbar's navigation button, as a tap on it does. */
    static void openDrawer(MainActivity main) {
        android.widget.Toolbar toolbar = toolbar(main);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        AppDriver.waitFor(() -> main.findViewById(R.id.left_drawer).getVisibility() == View.VISIBLE);
    }

    static boolean drawerOpen(MainActivity main) {
        return main.findViewById(R.id.left_drawer).getVisibility() == View.VISIBLE;
    }

    /** Opens the drawer and taps group n (0 Home, 1 Mentions, 2 History, 3 DM, 4 Lists, 5 Search, 6 Settings). */
    static void tapGroup(MainActivity main, int group) {
        openDrawer(main);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.left_drawer);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppDriver.waitFor(() -> true);
    }

    /** Turns the user stream off or on with the drawer's toggle, and waits until it has. */
    static void setStream(MainActivity main, boolean on) {
        MainDrawerFragment drawer = MainActivity.drawerFragment;
        if (drawer.isUserStreamRunning() != on) {
            openDrawer(main);
            streamToggle(main).performClick();
        }
        if (on) waitForStream(drawer);
        else AppDriver.waitFor(() -> streamStopped(drawer));
    }

    /**
     * Waits until the drawer's user stream is connected: Twitter4J has the stand-in's response,
     * so the stand-in sends it everything that happens from now on.
     */
    static void waitForStream(MainDrawerFragment drawer) {
        AppDriver.waitFor(() -> {
            Object handler = field(field(drawer, MainDrawerFragment.class, "twitterStream"), "twitter4j.TwitterStreamImpl", "handler");
            return handler != null && field(handler, "twitter4j.TwitterStreamImpl$TwitterStreamConsumer", "stream") != null;
        });
    }

    /** The stream is shut down and its listeners cleared (the drawer does both on a thread of its own). */
    static boolean streamStopped(MainDrawerFragment drawer) {
        Object stream = field(drawer, MainDrawerFragment.class, "twitterStream");
        Object handler = field(stream, "twitter4j.TwitterStreamImpl", "handler");
        return (handler == null || (Boolean) field(handler, "twitter4j.TwitterStreamImpl$TwitterStreamConsumer", "closed"))
                && ((List<?>) field(stream, "twitter4j.TwitterStreamImpl", "streamListeners")).isEmpty();
    }

    /** Stops a drawer's stream as leaving the app does, so that it posts nothing into later tests. */
    static void stopStream(MainDrawerFragment drawer) {
        if (drawer != null && drawer.isUserStreamRunning()) {
            drawer.stopUserStream();
            AppDriver.waitFor(() -> streamStopped(drawer));
        }
    }

    private static Object field(Object owner, String className, String name) {
        try {
            return field(owner, Class.forName(className, false, owner.getClass().getClassLoader()), name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, Class<?> declaring, String name) {
        try {
            Field f = declaring.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The footer button of a timeline list ("load more"). */
    static Button footerButton(ListView list) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        return (Button) adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.button2);
    }

    /** Waits until the timeline's first page is in and its footer button is ready again. */
    static void waitLoaded(TimelineFragment tab) {
        String ready = tab.getString(R.string.LoadText);
        AppDriver.waitFor(() -> tab.getListView() != null && tab.getAdapter().getCount() > 0
                && footerButton(tab.getListView()).getText().toString().equals(ready));
    }

    /** Waits until the given tweet is the top row of the timeline. */
    static void waitTop(TimelineFragment tab, Status status) {
        AppDriver.waitFor(() -> tab.getAdapter().getCount() > 0 && tab.getAdapter().getStatus(0).getId() == status.getId());
    }

    /** Pulls the list down from its top and lets go, as a finger does. */
    static void pull(View swipe) {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f, y = 10;
        float distance = 200 * swipe.getResources().getDisplayMetrics().density;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + distance * i / 10, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    /**
     * Back as the platform does it. Robolectric's own Activity.onBackPressed only finishes the
     * activity; the platform's pops the fragment back stack first. Tests that press Back use it
     * with {@code @Config(shadows = DrawerDriver.PlatformBack.class)}.
     */
    @Implements(Activity.class)
    public static class PlatformBack extends ShadowActivity {
        @Implementation
        protected void onBackPressed() {
            reflector(ActivityReflector.class, realActivity).onBackPressed();
        }
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onBackPressed();
    }
}
