/*
 * Checks how AccessTokenStore lays out accounts in the "twitter_access_token" preferences. Each
 * slot from 1 to 3 has its own numbered USER, TOKEN, TOKEN_SECRET and USER_ID keys, and Idx holds
 * the current slot. Accounts are saved the way Oauth saves them, after verifying each token
 * against the test service. The tests then read the keys directly and compare the clients'
 * authorization strings.
 */
package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AccessTokenStore: the three account slots, the current slot (Idx), look-up, clients. */
@RunWith(RobolectricTestRunner.class)
public class AccessTokenStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);

    @Test
    public void storesAccountsFindsThemAndMakesTheirClients() throws Exception {
        MainActivity main = AppDriver.signIn("mika_k");
        save("1002-kenjiToken", "kenjiSecret");
        // Look-up is by exact screen name and returns a slot number counted from 1. It returns 0
        // when nothing matches, including a name that differs only in case.
        assertEquals(1, AccessTokenStore.findUserIndex("mika_k"));
        assertEquals(2, AccessTokenStore.findUserIndex("kenji_s"));
        assertEquals(0, AccessTokenStore.findUserIndex("Kenji_S"));
        assertEquals(1002L, prefs.getLong("USER_ID2", 0));
        assertEquals("mika_k", AccessTokenStore.createTwitter(main, false).verifyCredentials().getScreenName());
        // A client built afterwards follows Idx, so switching it to 2 yields Kenji's credentials.
        prefs.edit().putInt("Idx", 2).apply();
        assertEquals("kenji_s", AccessTokenStore.createTwitter(main, false).verifyCredentials().getScreenName());
    }

    @Test
    public void savesIntoTheFirstFreeSlotAndFallsBackToTheLowestStored() throws Exception {
        // With nothing saved there is no token, and the current index is 0.
        assertFalse(AccessTokenStore.hasAccessToken(context));
        assertEquals(0, AccessTokenStore.getCurrentUserIndex());
        save("1002-kenjiToken", "kenjiSecret");
        save("1003-lenaToken", "lenaSecret");
        save("1004-dealbotToken", "dealbotSecret");
        // A fourth account, with all three slots full, is not stored at all.
        save("1001-mikaToken", "mikaSecret");
        assertEquals("kenji_s lena_w dealbot", prefs.getString("USER1", null) + " " + prefs.getString("USER2", null) + " " + prefs.getString("USER3", null));
        assertFalse(prefs.getAll().containsValue("1001-mikaToken"));

        // An account deleted as DeleteAccountDialog does it frees its slot.
        prefs.edit().putString("USER1", null).putString("TOKEN1", null).putString("TOKEN_SECRET1", null).apply();
        // With slot 1 emptied, the current index falls back to the lowest stored slot, and that
        // slot is written back into Idx.
        assertEquals(2, AccessTokenStore.getCurrentUserIndex());
        assertEquals("1003-lenaToken", AccessTokenStore.getAccessToken(context).getToken());
        assertEquals(2, prefs.getInt("Idx", 0));
        // Saving again fills the freed slot 1. getCurrentUserIndex then reports 1, yet the token
        // is still read from Idx, which stays 2.
        save("1001-mikaToken", "mikaSecret");
        assertEquals("mika_k", prefs.getString("USER1", null));
        assertEquals(1, AccessTokenStore.getCurrentUserIndex());
        assertEquals("1003-lenaToken", AccessTokenStore.getAccessToken(context).getToken());
    }

    @Test
    public void usesTheStoredConsumerOnlyWhenKeyAndSecretAreBoth() throws Exception {
        save("1003-lenaToken", "lenaSecret");
        SharedPreferences keys = context.getSharedPreferences("ACCESS_KEY", Context.MODE_PRIVATE);
        keys.edit().putString("CONSUMER_KEY", "my-key").apply();
        // A key without a secret is ignored, and the client keeps its built-in consumer key.
        assertTrue(client(false).contains("consumerKey='stand-in-consumer-key'"));
        // A client asked for an empty token carries no access token, which is what Oauth uses to
        // fetch its request token.
        assertTrue(client(true).contains("oauthToken=null"));
        keys.edit().putString("SECRET_KEY", "my-secret").apply();
        // Once both key and secret are stored, the plain client and the stream client both use
        // them.
        assertTrue(client(true).contains("consumerKey='my-key'"));
        assertTrue(AccessTokenStore.createTwitterStream(context).getAuthorization().toString().contains("consumerKey='my-key'"));
        assertEquals("lena_w", AccessTokenStore.createTwitter(context, false).verifyCredentials().getScreenName());
    }

    private String client(boolean emptyToken) {
        return AccessTokenStore.createTwitter(context, emptyToken).getAuthorization().toString();
    }

    /** Saves the seed account of this token as Oauth does after its sign-in. */
    private void save(String token, String secret) throws Exception {
        Oauth.AuthResult result = new Oauth.AuthResult();
        result.user = AppDriver.as(token, secret).verifyCredentials();
        result.accessToken = new twitter4j.auth.AccessToken(token, secret);
        AccessTokenStore.saveAccessToken(context, result);
    }
}
