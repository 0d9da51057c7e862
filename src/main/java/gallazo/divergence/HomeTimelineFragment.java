/*
 * Home-timeline version of TimelineFragment: it loads newer and older pages of the home timeline
 * using the base class's paging helpers, and inserts streamed statuses at the top. A touch
 * listener records whether a finger is on the list. While it is, incoming statuses wait in
 * pendingStatuses, and they are flushed by the next prependStatus call made after the touch ends.
 * Each insert keeps the visible rows where they were unless the list is at the very top. A retweet
 * whose original is already listed updates that row instead of adding a new one.
 */
package gallazo.divergence;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;

public class HomeTimelineFragment extends TimelineFragment {
    private final String logTag = "HFragment";
    private List<Status> pendingStatuses;
    private boolean touching;

    @Override
    public void initView(LayoutInflater inflater) {
        super.initView(inflater);
        pendingStatuses = new ArrayList<Status>();
        touching = false;
        // The listener returns false, so the list still receives every touch and scrolls normally.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("OnTouch", motionEvent.toString());
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touching = true;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        touching = false;
                        break;
                    }
                }
                return false;
            }
        });
        setRefreshEnabled(false);
    }

    @Override
    public void prependStatus(Status status) {
        pendingStatuses.add(status);
        // Statuses that arrive during a touch stay buffered until a status arrives after the
        // finger lifts.
        if(!touching) {
            for (Status pendingStatus : pendingStatuses) {
                // Position and offset are read before each insert. The old first row moves to
                // position + 1, so selecting that index at the same top keeps it in place. For
                // example, with row 5 at top -20, the list selects 6 at -20 after the insert.
                int position = getListView().getFirstVisiblePosition();
                View v = getListView().getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                getAdapter().insertStatus(pendingStatus, 0);
                getListView().invalidate();
                if (position != 0) {
                    Log.d("Home", "setSelection index=" + position + " top=" + top);
                    getListView().setSelectionFromTop(position + 1, top);
                } else if (top <= -10) {
                    Log.d("Home", "setSelection index=" + position + " top=" + top);
                    getListView().setSelectionFromTop(position + 1, top);
                }
            }
            pendingStatuses.clear();
        }
    }

    @Override
    public List<Status> fetchNewerStatuses() {
        ResponseList<Status> statuses = null;
        try {
            // Returns null when the request throws.
            statuses = getTwitter().getHomeTimeline(newerPaging());
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        return statuses;
    }

    @Override
    public void applyRetweet(Status status) {
        if (getAdapter() != null) {
            // Looks up the row of the original tweet by id. A negative index means it is not
            // listed, and the retweet is inserted instead.
            int index = getAdapter().findPosition(status.getRetweetedStatus().getId());
            if (index >= 0) {
                getAdapter().updateRetweetedStatus(status);
            }else{
                prependStatus(status);
            }
        }
    }

    @Override
    public List<Status> fetchOlderStatuses() {
        ResponseList<Status> statuses = null;
        try {
            statuses = getTwitter().getHomeTimeline(olderPaging());
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        return statuses;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
    }
}
