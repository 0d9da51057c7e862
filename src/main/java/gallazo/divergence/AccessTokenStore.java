/*
 * Keeps up to three signed-in accounts in the "twitter_access_token" preferences. Each slot n
 * holds TOKENn, TOKEN_SECRETn, USERn, USER_NAMEn, USER_IDn and ICONn, and the int "Idx" selects
 * the active slot. saveAccessToken fills the first slot whose USERn is unset, and saveUserInfo
 * refreshes the profile fields of the selected slot. getAccessToken reads the selected slot's
 * token pair and moves "Idx" to the first occupied slot when the selected one is empty.
 * createTwitter and createTwitterStream combine that token with a consumer pair to build clients,
 * so building a client can rewrite "Idx".
 */
package gallazo.divergence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class AccessTokenStore {

    /**
     * Last slot number read from "Idx" by saveUserInfo or getAccessToken; those methods always
     * re-read the preference rather than trusting this field.
     */
    private static int currentIndex;

    /**
     * Returns the lowest slot, 1 to 3, whose USERn screen name is set, or 0 when none is; "Idx"
     * plays no part, so with slots 2 and 3 filled and "Idx" at 3 it still returns 2.
     */
    public static int getCurrentUserIndex() {
        int userIndex = 0;

        Context context = MyApplication.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "twitter_access_token", Context.MODE_PRIVATE
        );

        if (sharedPreferences.getString("USER1", null) != null)
            userIndex = 1;
        else if (sharedPreferences.getString("USER2", null) != null)
            userIndex = 2;
        else if (sharedPreferences.getString("USER3", null) != null)
            userIndex = 3;

        return userIndex;
    }

    /**
     * Returns the slot whose stored screen name equals screenName, checking 1 to 3 in order, or 0 when
     * none matches. The match is case-sensitive, and a null screenName matches nothing.
     */
    public static int findUserIndex(String screenName) {
        int userIndex = 0;

        Context context = MyApplication.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "twitter_access_token", Context.MODE_PRIVATE
        );

        // An unset slot reads as the empty string, so an empty screenName matches the first unset
        // slot.
        if (sharedPreferences.getString("USER1", "").equals(screenName))
            userIndex = 1;
        else if (sharedPreferences.getString("USER2", "").equals(screenName))
            userIndex = 2;
        else if (sharedPreferences.getString("USER3", "").equals(screenName))
            userIndex = 3;

        return userIndex;
    }

    /**
     * Builds a REST client from the consumer pair and, unless emptyToken is true or no token is
     * stored, the selected slot's access token; emptyToken true gives a client with consumer
     * credentials only.
     */
    public static Twitter createTwitter(Context context, boolean emptyToken) {

        Twitter twitter;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "ACCESS_KEY", Context.MODE_PRIVATE
        );

        String consumerKey = sharedPreferences.getString("CONSUMER_KEY", null);
        String consumerSecret = sharedPreferences.getString("SECRET_KEY", null);
        // The stored consumer pair is used only when both values are present; if either is missing
        // both come from the string resources, so a stored key is never paired with a resource
        // secret.
        if (consumerKey == null || consumerSecret == null) {
            consumerKey = context.getString(R.string.twitter_consumer_key);
            consumerSecret = context.getString(R.string.twitter_consumer_secret);
        }

        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumerKey, consumerSecret);

        if (hasAccessToken(context) && !emptyToken)
            twitter.setOAuthAccessToken(getAccessToken(context));


        return twitter;
    }
    /**
     * Same setup as createTwitter for the streaming client, but with no emptyToken switch: a
     * stored token is always attached.
     */
    public static TwitterStream createTwitterStream(Context context) {
        TwitterStream twitterStream;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "ACCESS_KEY", Context.MODE_PRIVATE
        );

        String consumerKey = sharedPreferences.getString("CONSUMER_KEY", null);
        String consumerSecret = sharedPreferences.getString("SECRET_KEY", null);
        if (consumerKey == null || consumerSecret == null) {
            consumerKey = context.getString(R.string.twitter_consumer_key);
            consumerSecret = context.getString(R.string.twitter_consumer_secret);
        }

        twitterStream = new TwitterStreamFactory().getInstance();
        twitterStream.setOAuthConsumer(consumerKey, consumerSecret);

        if (hasAccessToken(context))
            twitterStream.setOAuthAccessToken(getAccessToken(context));


        return twitterStream;
    }

    /**
     * Stores a new sign-in's token pair and profile in the first slot whose USERn is null;
     * authData.user must be non-null, since its screen name is logged before any check, and "Idx"
     * is left as it was.
     */
    public static void saveAccessToken(Context context, Oauth.AuthResult authData) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "twitter_access_token", Context.MODE_PRIVATE
        );

        AccessToken accessToken = authData.accessToken;
        User user = authData.user;
        String TOKEN = "";
        String TOKEN_SECRET = "";
        String USER = "";
        String USER_NAME = "";
        String USER_ID = "";
        String ICON = "";

        Log.d("OAUTH", user.getScreenName());


        // A slot counts as free once its USERn is gone, which is what DeleteAccountDialog leaves
        // behind; with slot 1 deleted and slots 2 and 3 in use, the new account goes to slot 1.
        if (sharedPreferences.getString("USER1", null) == null) {
            TOKEN = "TOKEN1";
            TOKEN_SECRET = "TOKEN_SECRET1";
            USER = "USER1";
            USER_NAME = "USER_NAME1";
            USER_ID = "USER_ID1";
            ICON = "ICON1";
        } else if (sharedPreferences.getString("USER2", null) == null) {
            TOKEN = "TOKEN2";
            TOKEN_SECRET = "TOKEN_SECRET2";
            USER = "USER2";
            USER_NAME = "USER_NAME2";
            USER_ID = "USER_ID2";
            ICON = "ICON2";
        } else if (sharedPreferences.getString("USER3", null) == null) {
            TOKEN = "TOKEN3";
            TOKEN_SECRET = "TOKEN_SECRET3";
            USER = "USER3";
            USER_NAME = "USER_NAME3";
            USER_ID = "USER_ID3";
            ICON = "ICON3";
        }

        // With all three slots taken USER stays empty and nothing is written, so a fourth account
        // is not stored.
        if (!USER.equals("")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(TOKEN, accessToken.getToken());
            editor.putString(TOKEN_SECRET, accessToken.getTokenSecret());
            editor.putString(USER, user.getScreenName());
            editor.putString(USER_NAME, user.getName());
            editor.putString(ICON, user.getOriginalProfileImageURL());
            editor.putLong(USER_ID, user.getId());
            editor.apply();
        }
    }

    /**
     * Overwrites the screen name, display name, icon URL and id of the slot chosen by "Idx"
     * (default 1), leaving its tokens alone; an "Idx" outside 1 to 3 writes nothing.
     */
    public static void saveUserInfo(Context context, User user) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "twitter_access_token", Context.MODE_PRIVATE
        );

        String USER = "";
        String USER_NAME = "";
        String USER_ID = "";
        String ICON = "";

        currentIndex = sharedPreferences.getInt("Idx", 1);
        switch (currentIndex) {
            case 1:
                USER = "USER1";
                USER_NAME = "USER_NAME1";
                USER_ID = "USER_ID1";
                ICON = "ICON1";
                break;
            case 2:
                USER = "USER2";
                USER_NAME = "USER_NAME2";
                USER_ID = "USER_ID2";
                ICON = "ICON2";
                break;
            case 3:
                USER = "USER3";
                USER_NAME = "USER_NAME3";
                USER_ID = "USER_ID3";
                ICON = "ICON3";
                break;
        }
        if (!USER.equals("")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(USER, user.getScreenName());
            editor.putString(USER_NAME, user.getName());
            editor.putString(ICON, user.getOriginalProfileImageURL());
            editor.putLong(USER_ID, user.getId());
            editor.apply();
        }


        Log.d("OAUTH", user.getScreenName());
    }

    /**
     * Reads the pair of the slot named by "Idx" (default 1) and returns an AccessToken only when
     * both halves are present, otherwise null once the fallback below has had its chance.
     */
    public static AccessToken getAccessToken(Context context) {
        String token = null;
        String tokenSecret = null;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "twitter_access_token", Context.MODE_PRIVATE
        );

        currentIndex = sharedPreferences.getInt("Idx", 1);
        switch (currentIndex) {
            case 1:
                token = sharedPreferences.getString("TOKEN1", null);
                tokenSecret = sharedPreferences.getString("TOKEN_SECRET1", null);
                break;
            case 2:
                token = sharedPreferences.getString("TOKEN2", null);
                tokenSecret = sharedPreferences.getString("TOKEN_SECRET2", null);
                break;
            case 3:
                token = sharedPreferences.getString("TOKEN3", null);
                tokenSecret = sharedPreferences.getString("TOKEN_SECRET3", null);
                break;
        }


        // 選択中のアカウントが空なら、登録済みの最初のアカウントに切り替えて再取得する
        if (token == null && tokenSecret == null && getCurrentUserIndex() != 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // recursive call already sees the new "Idx"; for example, with "Idx" at 2, slot 2
            // deleted and slot 1 in use, "Idx" becomes 1 and the retry returns slot 1's pair.
            editor.putInt("Idx", getCurrentUserIndex());
            editor.apply();

            return getAccessToken(context);
        }

        if (token != null && tokenSecret != null) {
            return new AccessToken(token, tokenSecret);
        }

        return null;
    }

    /**
     * Goes through getAccessToken, so even this check can move "Idx" to the first occupied slot.
     */
    public static boolean hasAccessToken(Context context) {
        return getAccessToken(context) != null;
    }
}
