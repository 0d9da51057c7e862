package gallazo.divergence;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Launcher. Without a stored account it opens Oauth; otherwise it fills SessionState for the
 * current slot (Idx) and shows MainDrawerFragment.
 */
public class MainActivity extends Activity {
    /** The Search tab's list. */
    static TweetListAdapter adapter;
    static DirectMessageAdapter directMessageAdapter;
    static MainDrawerFragment drawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hasAccessToken moves Idx to a stored slot when the selected one is empty.
        if (!AccessTokenStore.hasAccessToken(this)) {
            startActivity(new Intent(this, Oauth.class));
            finish();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);
        int index = prefs.getInt("Idx", 1);
        SessionState.twitter = AccessTokenStore.createTwitter(this, false);
        SessionState.userId = prefs.getLong("USER_ID" + index, 0);
        SessionState.userName = prefs.getString("USER" + index, null);
        SessionState.backgroundColor = R.color.white;
        SessionState.activity = this;

        // The adapter's MuteFilter loads the mute sets into SessionState.
        adapter = new TweetListAdapter(this);
        SessionState.tweetAdapters.add(adapter);
        directMessageAdapter = new DirectMessageAdapter(this);
        drawerFragment = new MainDrawerFragment();
        getFragmentManager().beginTransaction().add(android.R.id.content, drawerFragment).commit();
    }

    /**
     * Makes the given slot current and starts again as that account.
     */
    public void onAccountChanged(int index) {
        getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE).edit().putInt("Idx", index).apply();
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    public void showProgress(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void exitApp() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            new FinishConfirmDialog().show(getFragmentManager(), "dialog");
        } else {
            super.onBackPressed();
        }
    }
}
