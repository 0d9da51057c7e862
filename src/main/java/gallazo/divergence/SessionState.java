/*
 * Process-wide static session data: the client, signed-in user id and name, mute and hide sets,
 * background color, main activity, and registered tweet adapters.
 */
package gallazo.divergence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import twitter4j.Twitter;

public class SessionState {
    static Twitter twitter = null;
    static long userId;
    static String userName;
    static Set<String> userMutes;
    static Set<String> clientMutes;
    static Set<String> exceptionMutes;
    static Set<String> wordMutes;
    static Set<String> hideRtUsers;
    static int backgroundColor;

    static MainActivity activity;


    static List<TweetListAdapter> tweetAdapters = new ArrayList<>();


}
