/*
 * Tests the Preference screen that the drawer opens: accounts, license, consumer key, profile
 * update and reload, the five mute lists, and the display sizes. openSettings taps the drawer
 * entry and builds the Preference activity from the intent MainActivity started. It keeps that
 * activity's controller in screen, so a test can destroy the screen while a request is pending and
 * check that the request still finishes. Results are read back from the shared preferences the app
 * writes: twitter_access_token for accounts, ACCESS_KEY for the consumer key and Set for the mute
 * lists. click finds a preference row by identity, and button presses a dialog button with pending
 * UI work run around it.
 */
package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import twitter4j.Twitter;
import twitter4j.User;

/** The Settings screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void accountsKeysAndProfile() throws Exception {
        MainActivity main = AppDriver.signIn("dealbot");
        SharedPreferences accounts = main.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);
        PreferenceFragment settings = openSettings(main);
        assertEquals("dealbot", settings.findPreference("account1").getTitle());
        click(settings, "add_account");                          // signs in again, as kenji_s
        ActivityController<Oauth> oauth = Robolectric.buildActivity(Oauth.class, AppDriver.nextStarted(settings.getActivity())).setup();
        // Appending screen_name picks the account on the authorization page; redirects are off so
        // that the callback URL can be read from the Location header.
        HttpURLConnection page = (HttpURLConnection) new URL(AppDriver.nextStarted(oauth.get()).getData() + "&screen_name=kenji_s").openConnection();
        page.setInstanceFollowRedirects(false);
        // Feeding that URL back as a new intent completes the sign-in, just as a return from the
        // browser would.
        oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        AppDriver.nextStarted(oauth.get());
        // The new account takes slot 2, after the signed-in account in slot 1.
        assertEquals("1002-kenjiToken", accounts.getString("TOKEN2", null));
        settings = openSettings(main);
        assertEquals("kenji_s", settings.findPreference("account2").getTitle());
        click(settings, "account2");
        button(DialogInterface.BUTTON_NEGATIVE);                 // not deleted after all
        assertEquals("kenji_s", accounts.getString("USER2", null));
        click(settings, "account2");
        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes only slot 2, and slot 1 keeps its user.
        assertNull(accounts.getString("USER2", null));
        assertEquals("dealbot", accounts.getString("USER1", null));

        click(settings, "license");
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString().contains("Twitter4j"));
        click(settings, "ConsumerKey");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextConsumer)).setText("myKey");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextSecret)).setText("mySecret");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConsumer).performClick();
        click(settings, "ConsumerKey");
        // Reopening the dialog shows the saved key, which proves the first dialog stored it.
        assertEquals("myKey", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextConsumer)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonKeyDelete).performClick();
        assertNull(main.getSharedPreferences("ACCESS_KEY", Context.MODE_PRIVATE).getString("CONSUMER_KEY", null));

        click(settings, "profile_update");
        Dialog profile = ShadowDialog.getLatestDialog();
        EditText[] fields = new EditText[4];
        int[] ids = {R.id.edit_name, R.id.edit_bio, R.id.edit_location, R.id.edit_url};
        for (int i = 0; i < 4; i++) fields[i] = (EditText) profile.findViewById(ids[i]);
        AppDriver.waitFor(() -> fields[0].getText().toString().equals("Deal Bot"));
        assertEquals("Best deals every hour!!! http://deals.example.org", fields[1].getText().toString());
        assertEquals("http://deals.example.org", fields[3].getText().toString());
        String[] values = {"Deal Bot Daily", "Deals, daily.", "Kyoto", "http://daily.example.org"};
        for (int i = 0; i < 4; i++) fields[i].setText(values[i]);
        // An update that fails (the token expired meanwhile) says so; one sent just before
        // Settings is left is done all the same.
        ProfileSettingsDialog dialog = (ProfileSettingsDialog) settings.getFragmentManager().findFragmentByTag("dialog");
        Twitter twitter = dialog.twitter;
        dialog.twitter = AppDriver.as("1004-expired", "x");
        TextView update = (TextView) profile.findViewById(R.id.update_settings);
        update.performClick();
        // The button's label returning to "プロフィールを更新" marks the end of the failed request.
        AppDriver.waitFor(() -> update.getText().toString().equals("プロフィールを更新"));
        assertEquals("プロフィールを更新できませんでした", ShadowToast.getTextOfLatestToast());
        dialog.twitter = twitter;
        update.performClick();
        // The screen is destroyed right after the click; the success toast must still come.
        screen.pause().stop().destroy();
        AppDriver.waitFor(() -> "プロフィールを更新しました".equals(ShadowToast.getTextOfLatestToast()));
        try {
            User user = AppDriver.DEALBOT.verifyCredentials();
            assertEquals(String.join(" ", values), user.getName() + " " + user.getDescription() + " " + user.getLocation() + " " + user.getURLEntity().getExpandedURL());
            // A reload that fails saves nothing and says so; one left before its answer saves it.
            settings = openSettings(main);
            String token = accounts.getString("TOKEN1", null);
            // commit writes at once, so the reload below reads the expired token.
            accounts.edit().putString("TOKEN1", "1004-expired").commit();
            click(settings, "reload");
            AppDriver.waitFor(() -> "ユーザー情報を更新できませんでした".equals(ShadowToast.getTextOfLatestToast()));
            accounts.edit().putString("TOKEN1", token).commit();
            click(settings, "reload");
            // Destroyed before the answer comes, yet USER_NAME1 must still get the new name.
            screen.pause().stop().destroy();
            AppDriver.waitFor(() -> "Deal Bot Daily".equals(accounts.getString("USER_NAME1", null)));
        } finally {
            // Restores the bot's profile even when an assertion failed, with the location set
            // empty.
            AppDriver.DEALBOT.updateProfile("Deal Bot", "http://deals.example.org", "", "Best deals every hour!!! http://deals.example.org");
        }
    }

    @Test
    public void muteListsAndDisplaySettings() throws Exception {
        SharedPreferences sets = AppDriver.signIn("mika_k").getSharedPreferences("Set", Context.MODE_PRIVATE);
        // Each entry holds the preference key, the key of the saved set and its one seeded value.
        String[][] lists = {{"UserMuteList", "UserMute", "kenji_s"}, {"ClientMuteList", "ClientMute", "Old Client"},
                {"WordMuteList", "WordMute", "spoiler"}, {"HideRTList", "HideRT", "lena_w"}, {"ExceptionMuteList", "ExceptionMute", "dealbot"}};
        // Seeded before the relaunch below, so the app reads these values when it starts.
        for (String[] list : lists) sets.edit().putStringSet(list[1], Set.of(list[2])).apply();
        MainActivity main = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        PreferenceFragment settings = openSettings(main);
        for (String[] list : lists) {
            click(settings, list[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ListView entries = (ListView) dialog.findViewById(R.id.listView);
            assertEquals(list[2], entries.getAdapter().getItem(0));
            // Only the user mute list also tests a cancelled removal.
            if (list == lists[0]) {
                entries.performItemClick(null, 0, 0);
                button(DialogInterface.BUTTON_NEGATIVE);                  // kept after all
                assertEquals(Set.of("kenji_s"), sets.getStringSet("UserMute", null));
            }
            entries.performItemClick(null, 0, 0);
            button(DialogInterface.BUTTON_POSITIVE);
            assertEquals(0, entries.getAdapter().getCount());
            // Removing the last entry leaves an empty set stored, not a missing key.
            assertEquals(Set.of(), sets.getStringSet(list[1], null));
            dialog.dismiss();
        }
        DrawerDriver.waitForStream(MainActivity.drawerFragment);
        long id = AppDriver.KENJI.updateStatus("Unmuted " + AppDriver.BASE + "/img/j18.png").getId();
        // With kenji_s no longer muted, the tweet shows, and its image link gives one child in
        // liner_.
        assertEquals(1, ((ViewGroup) row(main, id).findViewById(R.id.liner_)).getChildCount());

        String[][] display = {{"textSize", "20"}, {"viaSize", "15"}, {"iconSize", "64"}};
        for (String[] setting : display) {
            click(settings, setting[0]);
            ((EditTextPreference) settings.findPreference(setting[0])).getEditText().setText(setting[1]);
            button(DialogInterface.BUTTON_POSITIVE);
        }
        // Toggling inLine turns inline images off, as the empty liner_ below shows.
        click(settings, "inLine");
        // A fresh launch builds the row again, so the new sizes are read.
        View row = row(AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)), id);
        assertEquals(sp(20), ((TextView) row.findViewById(R.id.text_)).getTextSize(), 0.01);
        assertEquals(sp(15), ((TextView) row.findViewById(R.id.via_)).getTextSize(), 0.01);
        // The icon size is in dp: at density 2.0, 64 would give 128 pixels.
        assertEquals((int) (64 * main.getResources().getDisplayMetrics().density), row.findViewById(R.id.icon_).getLayoutParams().width);
        assertEquals(0, ((ViewGroup) row.findViewById(R.id.liner_)).getChildCount());
    }

    private static View row(MainActivity main, long id) {
        TimelineFragment home = (TimelineFragment) AppDriver.currentTab(main);
        AppDriver.waitFor(() -> home.getAdapter().findPosition(id) >= 0);
        // The row is built from the adapter at the tweet's position, not read from the screen.
        return home.getListView().getAdapter().getView(home.getAdapter().findPosition(id), null, home.getListView());
    }

    private static float sp(float size) {
        // Converts sp to pixels with the app's display metrics, since text sizes are compared in
        // pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    /**
     * Controller of the Settings screen opened last; each openSettings call replaces it.
     */
    private static ActivityController<Preference> screen;

    private static PreferenceFragment openSettings(MainActivity main) {
        ((ExpandableListView) MainActivity.drawerFragment.getView().findViewById(R.id.left_drawer)).performItemClick(null, 7, 7);  // group 6
        // nextStarted gives the intent MainActivity started, and the Preference activity is built
        // from it.
        screen = Robolectric.buildActivity(Preference.class, AppDriver.nextStarted(main)).setup();
        AppDriver.waitFor(() -> true);
        return (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key. */
    private static void click(PreferenceFragment settings, String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares the adapter's item with the Preference by identity; with no break, each
            // matching row is clicked.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) list.performItemClick(null, i, i);
        }
        AppDriver.waitFor(() -> true);
    }

    private static void button(int which) {
        // Lets a dialog opened by the previous step appear before it is read.
        AppDriver.waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppDriver.waitFor(() -> true);
    }
}
