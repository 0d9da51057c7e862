package gallazo.divergence;

import android.view.LayoutInflater;

import java.util.List;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;

/**
 * Mentions timeline; pull-to-refresh is turned off for it.
 */
public class MentionsTimelineFragment extends TimelineFragment {
    @Override
    public void initView(LayoutInflater inflater) {
        super.initView(inflater);
        setRefreshEnabled(false);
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
