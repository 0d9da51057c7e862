/*
 * Drives a signed-in MainActivity through its drawer, toolbar and Back key, and checks account
 * switching, tab switching, the user stream toggle and the exit confirmation. Each test first
 * calls start(), which signs in, keeps the new activity's home tab and waits for its first page.
 * started() records the drawer fragment of every activity a test brings up, so that stopStreams()
 * can shut each stream afterwards and none posts into a later test. The PlatformBack shadow makes
 * Back pop the fragment back stack before finishing the activity, and the profile test depends on
 * that.
 */
package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

/**
 * Account switch, the drawer and the toolbar and exit, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawerDriver.PlatformBack.class)
public class DrawerTest {
    /** Every drawer this test started; their streams are stopped after it. */
    private final List<MainDrawerFragment> drawers = new ArrayList<>();
    /**
     * The activity under test, set by start(); tests that restart the app keep the new activities
     * in their own local variables.
     */
    private MainActivity main;
    /**
     * The home tab as found right after sign-in. Tests compare it by identity to show that the
     * same fragment instance comes back, not a rebuilt one.
     */
    private HomeTimelineFragment home;

    /**
     * Reads the static MainActivity.drawerFragment right after an activity is created. Since the
     * field is static, reading it later could return a newer activity's drawer, and an earlier
     * drawer's stream would then never be stopped.
     */
    private MainActivity started(MainActivity activity) {
        drawers.add(MainActivity.drawerFragment);
        return activity;
    }

    private void start() throws Exception {
        main = started(AppDriver.signIn("mika_k"));
        home = (HomeTimelineFragment) AppDriver.currentTab(main);
        // Later checks on rows and the footer button rely on the first page being in.
        DrawerDriver.waitLoaded(home);
    }

    /**
     * Runs even when a test fails. stopStream skips drawers whose stream is already off.
     */
    @After
    public void stopStreams() {
        for (MainDrawerFragment drawer : drawers) DrawerDriver.stopStream(drawer);
    }

    // ---- Account switch ----

    @Test
    public void choosingAnotherAccountRestartsAsThatAccount() throws Exception {
        start();
        // Settings (drawer item 7), add account: the sign-in again, approving kenji_s.
        DrawerDriver.tapGroup(main, 6);
        // The Settings group starts the Preference activity by intent instead of switching tabs.
        // The test reads that intent and builds the activity itself.
        Intent settings = AppDriver.nextStarted(main);
        assertEquals(Preference.class.getName(), settings.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its PreferenceFragment
        // has a view holding the list.
        Preference preference = Robolectric.buildActivity(Preference.class, settings).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) preference.getFragmentManager().findFragmentById(android.R.id.content);
        ListView rows = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Finds the row by preference key rather than by index. position fails with the key's name
        // if no such row exists.
        int add = position(rows, "add_account");
        rows.performItemClick(null, add, rows.getItemIdAtPosition(add));
        // authorize completes sign-in as the second account from the settings screen and returns
        // the MainActivity it starts. started records that activity's drawer as well.
        MainActivity again = started(AppDriver.authorize(preference, "kenji_s"));

        // The second account is stored under USER2 while the session still belongs to the first
        // account, so adding an account does not switch to it.
        SharedPreferences tokens = again.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);
        assertEquals("kenji_s", tokens.getString("USER2", null));
        assertEquals("mika_k", SessionState.userName);
        // The spinner lists the accounts in stored order, and the first one stays selected.
        Spinner spinner = (Spinner) again.findViewById(R.id.spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("mika_k", spinner.getAdapter().getItem(0));
        assertEquals("kenji_s", spinner.getAdapter().getItem(1));
        assertEquals(0, spinner.getSelectedItemPosition());

        DrawerDriver.openDrawer(again);
        // Choosing spinner entry 1 finishes this activity and starts a new MainActivity. Idx
        // becomes 2, one more than the entry's index. Because getInt defaults to 1, the check
        // fails unless the switch wrote Idx.
        spinner.setSelection(1);
        Intent restart = AppDriver.nextStarted(again);
        assertTrue(again.isFinishing());
        assertEquals(2, tokens.getInt("Idx", 1));
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // In the relaunched activity the session reports the second account's name and id, and the
        // spinner selects position 1.
        MainActivity kenji = started(AppDriver.launch(restart));
        assertEquals("kenji_s", SessionState.userName);
        assertEquals(1002, SessionState.userId);
        assertEquals("Kenji Sato", text(kenji.findViewById(R.id.name_p)));
        assertEquals(1, ((Spinner) kenji.findViewById(R.id.spinner)).getSelectedItemPosition());
        HomeTimelineFragment kenjiHome = (HomeTimelineFragment) AppDriver.currentTab(kenji);
        DrawerDriver.waitLoaded(kenjiHome);
        // The newest status of the second account's own home timeline must head the list. This
        // shows the new activity loaded that account's timeline and not the first account's.
        Status newest = AppDriver.KENJI.getHomeTimeline().get(0);
        assertEquals(newest.getId(), kenjiHome.getAdapter().getStatus(0).getId());
    }

    // ---- Drawer and toolbar ----

    @Test
    public void profileHeaderShowsNameAndIconAndTheIconOpensMyProfile() throws Exception {
        start();
        DrawerDriver.openDrawer(main);
        assertEquals("Mika Kobayashi", text(main.findViewById(R.id.name_p)));
        ImageView icon = (ImageView) main.findViewById(R.id.icon_p);
        // Waits until the header icon holds a bitmap, so the image has loaded before openMyProfile
        // taps it.
        AppDriver.waitFor(() -> icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        openMyProfile();
        // The profile now sits at the top of the content container, and its screen name carries an
        // @ prefix.
        Fragment profile = main.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("@mika_k", text(profile.getView().findViewById(R.id.profile_screenname)));
    }

    @Test
    public void drawerGroupsSwitchTabs() throws Exception {
        start();
        // Both arrays are indexed by group number. Slot 4 (Lists) is null because that group is
        // never tapped here.
        String[] titles = {"home", "mentions", "history", "direct_message", null, "search"};
        Class<?>[] tabs = {HomeTimelineFragment.class, MentionsTimelineFragment.class, HistoryFragment.class,
                DirectMessageFragment.class, null, SearchFragment.class};
        // Group 0 comes last, so the loop ends on home. The identity check after the loop then
        // shows the tab kept from start() was reused.
        for (int group : new int[]{1, 2, 3, 5, 0}) {
            DrawerDriver.tapGroup(main, group);
            // Looks up the title by resource name; for example, group 3 gives the string named
            // direct_message, which must match the toolbar title.
            int title = main.getResources().getIdentifier(titles[group], "string", main.getPackageName());
            assertEquals(main.getString(title), DrawerDriver.toolbar(main).getTitle());
            assertEquals(tabs[group], AppDriver.currentTab(main).getClass());
            assertFalse("the drawer closes", DrawerDriver.drawerOpen(main));
        }
        assertEquals(home, AppDriver.currentTab(main));
    }

    @Test
    public void toolbarTapTogglesHomeAndTheLastTab() throws Exception {
        start();
        // With no other tab visited yet, a toolbar tap from home goes to Mentions.
        tapToolbar();
        assertTab(R.string.mentions, MentionsTimelineFragment.class);
        tapToolbar();
        assertTab(R.string.home, HomeTimelineFragment.class);

        // After History is opened from the drawer, the toolbar toggles between home and History
        // instead, so it follows the last tab other than home.
        DrawerDriver.tapGroup(main, 2);
        assertTab(R.string.history, HistoryFragment.class);
        tapToolbar();
        assertTab(R.string.home, HomeTimelineFragment.class);
        assertEquals(home, AppDriver.currentTab(main));
        tapToolbar();
        assertTab(R.string.history, HistoryFragment.class);
    }

    @Test
    public void streamToggleStopsAndStartsTheStream() throws Exception {
        start();
        MainDrawerFragment drawer = MainActivity.drawerFragment;
        // start() waits only for the timeline, so the stream's connection is awaited separately
        // before the toggle is read.
        DrawerDriver.waitForStream(drawer);
        ToggleButton toggle = DrawerDriver.streamToggle(main);
        View swipe = home.getView().findViewById(R.id.swipe);
        assertTrue(toggle.isChecked());
        // While the stream runs, the swipe view is disabled, so there is no pull-to-refresh.
        assertFalse("no pull while streaming", swipe.isEnabled());

        DrawerDriver.openDrawer(main);
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertFalse(drawer.isUserStreamRunning());
        assertTrue(ShadowToast.showedToast("Shutdown UserStream"));
        assertTrue("pull while not streaming", swipe.isEnabled());
        // The drawer stops the stream on a thread of its own, so the test waits until the stream
        // is closed and its listeners cleared before posting.
        AppDriver.waitFor(() -> DrawerDriver.streamStopped(drawer));
        Status missed = AppDriver.KENJI.updateStatus(DrawerDriver.text("Nobody hears this one live"));
        // An absent row cannot be waited for, so the sleep gives any stray delivery time to arrive
        // before the test checks that the post is missing; findPosition is negative for a status
        // not in the adapter.
        Thread.sleep(1500);
        AppDriver.waitFor(() -> true);
        assertTrue(home.getAdapter().findPosition(missed.getId()) < 0);

        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertTrue(drawer.isUserStreamRunning());
        assertTrue(ShadowToast.showedToast("Start UserStream"));
        assertFalse(swipe.isEnabled());
        // Once the stream has reconnected, a new post must reach the top of home live, with no
        // pull.
        DrawerDriver.waitForStream(drawer);
        Status heard = AppDriver.KENJI.updateStatus(DrawerDriver.text("This one comes live again"));
        DrawerDriver.waitTop(home, heard);
    }

    // ---- Exit ----

    @Test
    public void backAtTheRootAsksBeforeExiting() throws Exception {
        start();
        // At the root, with an empty back stack, Back shows a FinishConfirmDialog tagged "dialog"
        // instead of finishing.
        pressBack();
        FinishConfirmDialog dialog = (FinishConfirmDialog) main.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.FinishConfirmMessage), shadowOf(alert).getMessage());

        // The negative button closes the dialog and leaves the activity running.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> true);
        assertFalse(alert.isShowing());
        assertFalse(main.isFinishing());

        // A second Back shows the dialog again, looked up anew by its tag. Its positive button
        // finishes the activity.
        pressBack();
        FinishConfirmDialog again = (FinishConfirmDialog) main.getFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) again.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> true);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWithAProfileOpenClosesTheProfile() throws Exception {
        start();
        openMyProfile();
        // With the profile on the back stack, Back pops it instead of asking to exit. The drawer
        // fragment is back on top, no dialog exists and home is still the same tab.
        pressBack();
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof MainDrawerFragment);
        assertEquals(null, main.getFragmentManager().findFragmentByTag("dialog"));
        assertFalse(main.isFinishing());
        assertEquals(home, AppDriver.currentTab(main));
    }

    // ---- helpers ----

    /** The drawer's profile icon opens my profile over everything, on the back stack. */
    private void openMyProfile() {
        DrawerDriver.openDrawer(main);
        main.findViewById(R.id.icon_p).performClick();
        // Checking only the fragment's type could pass before its view exists, so the wait also
        // requires the view to show the display name.
        AppDriver.waitFor(() -> {
            Fragment top = main.getFragmentManager().findFragmentById(android.R.id.content);
            return top instanceof ProfileFragment && top.getView() != null
                    && "Mika Kobayashi".equals(text(top.getView().findViewById(R.id.profile_name)));
        });
        // Exactly one back-stack entry shows the profile was put on the back stack, which
        // backWithAProfileOpenClosesTheProfile relies on.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    }

    /** The Back key, pressed and let go. */
    private void pressBack() {
        // Activity handles Back on key up after a tracked key down, so both events are sent.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.waitFor(() -> true);
    }

    private void tapToolbar() {
        // Clicks the toolbar itself, not its navigation button, which opens the drawer instead.
        DrawerDriver.toolbar(main).performClick();
        AppDriver.waitFor(() -> true);
    }

    private void assertTab(int title, Class<?> tab) {
        assertEquals(main.getString(title), DrawerDriver.toolbar(main).getTitle());
        assertEquals(tab, AppDriver.currentTab(main).getClass());
    }

    /**
     * Returns the adapter index of the first Preference item with the key, skipping items that are
     * not Preference objects. If none matches it throws AssertionError, failing the test with the
     * missing key.
     */
    private static int position(ListView rows, String key) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) return i;
        }
        throw new AssertionError("no preference " + key);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
