/*
 * Signs in with OAuth in two steps that may happen in different instances of this activity. A
 * first launch fetches a request token off the main thread and opens its authorize URL in the
 * browser. The browser's redirect to the callback comes back as a new intent, or as a fresh launch
 * carrying that data, and its verifier is exchanged for an access token. The client and request
 * token are static so they outlive a recreated activity between the two steps. Network calls run
 * on plain threads, and each UI step is posted back through the handler.
 */
package gallazo.divergence;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Sign-in: asks for a request token, opens the authorize page in the browser, takes the
 * verifier from the callback, then saves the account with AccessTokenStore and opens MainActivity.
 */
public class Oauth extends Activity {
    static final String CALLBACK_URL = "divergence://callback";
    /**
     * Static so the exchange step, possibly in a new instance, uses the same client that issued
     * the request token.
     */
    private static Twitter twitter;
    private static RequestToken requestToken;
    private Handler handler;

    public static class AuthResult {
        AccessToken accessToken;
        User user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // A launch that already carries the callback URI goes straight to the exchange. Asking for
        // a new request token here would replace the one the verifier belongs to.
        if (getIntent().getData() != null) {
            onNewIntent(getIntent());
            return;
        }
        twitter = AccessTokenStore.createTwitter(this, true);
        new Thread() {
            @Override
            public void run() {
                try {
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL())));
                        }
                    });
                } catch (TwitterException e) {
                    showError(e);
                }
            }
        }.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // Ignores intents that are not the callback, and callbacks that arrive when no request
        // token was fetched in this process.
        if (uri == null || !uri.toString().startsWith(CALLBACK_URL) || requestToken == null) return;
        final String verifier = uri.getQueryParameter("oauth_verifier");
        new Thread() {
            @Override
            public void run() {
                try {
                    AuthResult result = new AuthResult();
                    result.accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    result.user = twitter.verifyCredentials();
                    // Saved before MainActivity starts, since its hasAccessToken check would
                    // otherwise send it straight back here.
                    AccessTokenStore.saveAccessToken(Oauth.this, result);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent main = new Intent(Oauth.this, MainActivity.class);
                            // Clearing the task drops this activity, so Back from the timeline
                            // does not return to sign-in.
                            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(main);
                            finish();
                        }
                    });
                } catch (TwitterException e) {
                    showError(e);
                }
            }
        }.start();
    }

    private void showError(final TwitterException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Oauth.this, "認証に失敗しました: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
