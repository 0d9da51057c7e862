/*
 * Keeps the mute lists and decides, tweet by tweet, whether each should be hidden. Each add or
 * remove changes the set in memory and writes the whole set back through saveSet. shouldHide first
 * hides retweets made by users whose retweets are hidden. It then checks the author, client and
 * text of the tweet, or of the original tweet for a retweet, against the other sets.
 */
package gallazo.divergence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.Status;

/**
 * Decides whether a tweet is hidden, from mute sets kept in the "Set" preferences. The sets are
 * static, so all instances share them, and each new instance reloads them. SessionState holds the
 * same sets, which TweetActionDialog adds to.
 */
public class MuteFilter {
    /**
     * saveSet uses this to reach the "Set" preferences.
     */
    Context context;
    private static Set<String> userMutes;
    private static Set<String> clientMutes;
    private static Set<String> exceptionMutes;
    private static Set<String> wordMutes;
    private static Set<String> hideRtUsers;
    private final String userMuteKey = "UserMute";
    private final String clientMuteKey = "ClientMute";
    private final String exceptionMuteKey = "ExceptionMute";
    private final String wordMuteKey = "WordMute";
    private final String hideRtKey = "HideRT";

    MuteFilter(Context context) {
        this.context = context;
        SharedPreferences preferences = context.getSharedPreferences("Set", Context.MODE_PRIVATE);
        // A missing key gives a new empty set. The same set object goes to both this class and
        // SessionState, so a change made through either is seen by both.
        userMutes = SessionState.userMutes = preferences.getStringSet(userMuteKey, new HashSet<String>());
        clientMutes = SessionState.clientMutes = preferences.getStringSet(clientMuteKey, new HashSet<String>());
        exceptionMutes = SessionState.exceptionMutes = preferences.getStringSet(exceptionMuteKey, new HashSet<String>());
        wordMutes = SessionState.wordMutes = preferences.getStringSet(wordMuteKey, new HashSet<String>());
        hideRtUsers = SessionState.hideRtUsers = preferences.getStringSet(hideRtKey, new HashSet<String>());
    }

    /**
     * The key is removed and applied before the put. When set is the very object the preferences
     * already hold, a plain put would compare equal and nothing would be written; after the
     * removal the put counts as a change.
     */
    private void saveSet(String key, Set set) {
        SharedPreferences preferences = context.getSharedPreferences("Set", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
        editor.putStringSet(key, set);
        editor.apply();
    }

    /**
     * Words are regular expressions, tried by matchesWordMute. Adding one already present leaves
     * the set unchanged but still saves it.
     */
    public void addWordMute(String word){
        wordMutes.add(word);
        saveSet(wordMuteKey, wordMutes);
    }

    public void removeWordMute(String word){
        wordMutes.remove(word);
        saveSet(wordMuteKey, wordMutes);
    }


    public void addUserMute(Status status) {
        String user = status.getUser().getScreenName();
        userMutes.add(user);
        saveSet(userMuteKey, userMutes);
    }
    public void removeUserMute(String screenName) {
        userMutes.remove(screenName);
        saveSet(userMuteKey, userMutes);
    }

    public void addClientMute(Status status) {
        // The source is an HTML link. The lazy tag pattern strips each tag and keeps the link
        // text, so '<a href="x">Name</a>' becomes 'Name', the form that shouldHide compares.
        String client = status.getSource().replaceAll("<.+?>", "");
        clientMutes.add(client);
        saveSet(clientMuteKey, clientMutes);
    }
    public void removeClientMute(String client) {
        clientMutes.remove(client);
        saveSet(clientMuteKey, clientMutes);
    }

    /**
     * Screen names in this set have their tweets shown by shouldHide even when user, client or
     * word mutes match.
     */
    public void addExceptionMute(Status status) {
        String user = status.getUser().getScreenName();
        exceptionMutes.add(user);
        saveSet(exceptionMuteKey, exceptionMutes);
    }
    public void removeExceptionMute(String screenName) {
        exceptionMutes.remove(screenName);
        saveSet(exceptionMuteKey, exceptionMutes);
    }

    /**
     * This hides retweets made by the user, not the user's own tweets.
     */
    public void addHideRt(Status status) {
        String user = status.getUser().getScreenName();
        hideRtUsers.add(user);
        saveSet(hideRtKey, hideRtUsers);
    }
    public void removeHideRt(String screenName) {
        hideRtUsers.remove(screenName);
        saveSet(hideRtKey, hideRtUsers);
    }

    public boolean shouldHide(Status status) {
        String user;
        String client;
        String text;
        if(status.isRetweet()) {
            // For a retweet the retweeter is checked before the exception list, so a retweet by a
            // hidden-retweet user is hidden even when the original author is listed as an
            // exception. The other checks use the original tweet.
            if (isRetweetHidden(status.getUser().getScreenName())) return true;
            user = status.getRetweetedStatus().getUser().getScreenName();
            client = status.getRetweetedStatus().getSource().replaceAll("<.+?>", "");
            text = status.getRetweetedStatus().getText();
        }else {
            user = status.getUser().getScreenName();
            client = status.getSource().replaceAll("<.+?>", "");
            text = status.getText();
        }

        // ユーザー，クライアントの判定を先に行う
        // ホワイトリストに載ってる場合上記の判定より優先して表示
        if(isExceptionMuted(user)) return false;
        if(isUserMuted(user)) return true;
        if(isClientMuted(client)) return true;
        if(matchesWordMute(text)) return true;
        return false;
    }

    public boolean isUserMuted(String screenName) {
        return userMutes.contains(screenName);
    }

    public boolean isClientMuted(String client) {
        return clientMutes.contains(client);
    }

    public boolean isExceptionMuted(String screenName) {
        return exceptionMutes.contains(screenName);
    }

    /**
     * Each entry is compiled on every call and searched for anywhere in the text, so 'cat' hides
     * 'concatenate'. An entry that isn't a valid pattern throws PatternSyntaxException, and an
     * empty set never matches.
     */
    public boolean matchesWordMute(String text) {
        boolean matches = false;
        for (String wordMute : wordMutes) {
            Pattern pattern = Pattern.compile(wordMute);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    public boolean isRetweetHidden(String screenName) {
        return hideRtUsers.contains(screenName);
    }
}
