package gallazo.divergence;

import android.view.LayoutInflater;

import java.util.List;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;

/**
 * Mentions timeline; pull-to-refresh works only while the user stream is off, as on Home.
 */
public class MentionsTimelineFragment extends TimelineFragment {
    @Override
    public void initView(LayoutInflater inflater) {
        super.initView(inflater);
        // The drawer turns refresh on and off with the stream, but only for a view that exists:
        // a tab first opened with the stream off must start with refresh on.
        setRefreshEnabled(!MainActivity.drawerFragment.isUserStreamRunning());
    }

    @Override
    public List<Status> fetchNewerStatuses() {
        ResponseList<Status> responseList = null;
        try {
            responseList = getTwitter().getMentionsTimeline(newerPaging());
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        return responseList;
    }

    @Override
    public List<Status> fetchOlderStatuses() {
        ResponseList<Status> responseList = null;
        try {
            responseList = getTwitter().getMentionsTimeline(olderPaging());
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        return responseList;
    }
}
