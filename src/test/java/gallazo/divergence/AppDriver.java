package gallazo.divergence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitterservice.TwitterService;

/**
 * Test helper: drives the app from its start as a user would, against the service stand-in.
 */
class AppDriver {
    static final String BASE = TwitterService.start();
    /** The seed accounts acting through the stand-in (tokens from seed.json). */
    static final Twitter MIKA = as("1001-mikaToken", "mikaSecret"), KENJI = as("1002-kenjiToken", "kenjiSecret"),
            LENA = as("1003-lenaToken", "lenaSecret"), DEALBOT = as("1004-dealbotToken", "dealbotSecret");

    /** Runs the main looper until the condition holds, while the app's threads do their work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The first launch opens Oauth; the browser approves screenName on the authorize page, and
     * its redirect to the callback goes back to Oauth, which opens MainActivity.
     */
    static MainActivity signIn(String screenName) throws Exception {
        // A phone starts in touch mode, Robolectric does not: out of it a list selects its footer
        // button and scrolls down to it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return authorize(Robolectric.buildActivity(MainActivity.class).setup().get(), screenName);
    }

    /** The rest of a sign-in, for the Oauth that the given activity started (as Settings' add account does). */
    static MainActivity authorize(Activity from, String screenName) throws Exception {
        ActivityController<Oauth> oauth = Robolectric.buildActivity(Oauth.class, nextStarted(from)).setup();
        Intent browser = nextStarted(oauth.get());
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData() + "&screen_name=" + screenName).openConnection();
        page.setInstanceFollowRedirects(false);
        page.getResponseCode();
        oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        return launch(nextStarted(oauth.get()));
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The tab shown in the drawer's content area. */
    static Fragment currentTab(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static ListView list(Fragment fragment, int id) {
        return (ListView) fragment.getView().findViewById(id);
    }

    /** Twitter4J acting as another seed account, through the same stand-in. */
    static Twitter as(String token, String secret) {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("other-client", "other-secret");
        twitter.setOAuthAccessToken(new AccessToken(token, secret));
        return twitter;
    }
}
