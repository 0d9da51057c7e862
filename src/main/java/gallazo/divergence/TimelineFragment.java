/*
 * A timeline screen that shows tweets in a pull-to-refresh list, with a footer button that loads
 * older tweets. Subclasses supply the actual fetches, and the paging helpers build their queries
 * from the newest and oldest statuses already held. Both fetches run on worker threads and post
 * their results back through a Handler to the UI thread. That Handler is created in initView, so
 * it is ready before a refresh or load can start. The adapter is also registered in SessionState,
 * so stream updates can reach it before the view exists.
 */
package gallazo.divergence;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;

public abstract class TimelineFragment extends Fragment  implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private SwipeRefreshLayout swipeLayout;
    private Handler handler;
    private View rootView;
    private Button loadButton;
    private ListView listView;
    /**
     * Set once initView has run, so later onCreateView calls reuse rootView instead of building a
     * second list and starting another load.
     */
    private boolean viewInitialized;
    private TweetListAdapter adapter;
    private Twitter twitter;
    TimelineFragment() { }

    private View createLoadFooter(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.loading_timeline, null);
        this.loadButton = (Button) view.findViewById(R.id.button2);
        this.loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore clicks while a load is already in progress
                if (TimelineFragment.this.loadButton.getText().toString().equals(TimelineFragment.this.getString(R.string.LoadText))) {
                    TimelineFragment.this.loadOlder();
                }
            }
        });
        return view;

    }

    @Override
	public void onRefresh() {
		new RefreshTask().start();
	}

	class RefreshTask extends Thread {
		List<Status> statuses = null;
        @Override
		public void run() {
			// Runs on the worker thread, so a subclass's fetch must not touch views; a null result
			// simply inserts nothing.
			statuses = fetchNewerStatuses();
            TimelineFragment.this.handler.post(new Runnable() {
				@Override
				public void run() {
					if (RefreshTask.this.statuses != null) {
						// Inserting at 0, 1, 2 keeps the fetched order above the existing rows:
						// fetched [c, b] over [a] gives [c, b, a].
						int i=0;
						for (final Status status : RefreshTask.this.statuses) {
                            TimelineFragment.this.adapter.insertStatus(status, i++);
						}
					}
                    // Clears the spinner even when the fetch returned null, so the pull gesture
                    // never stays stuck.
                    TimelineFragment.this.swipeLayout.setRefreshing(false);

				}
			});
		}
	}

	/**
	 * Makes the adapter before the tab is first shown, so stream events that come earlier are kept.
	 */
	public void setParentActivity(Activity activity) {
		initAdapter(activity);
	}

	public void initAdapter(Context context) {
        adapter = new TweetListAdapter(context);
		// Every call registers another adapter in the shared list, which is why onCreateView calls
		// this only while adapter is null.
		SessionState.tweetAdapters.add(adapter);
	}



	public void initView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.swipe_listview, null);
		handler = new Handler();
		listView = (ListView) rootView.findViewById(R.id.listView_swipe);
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
		swipeLayout.setOnRefreshListener(this);
		listView.addFooterView(createLoadFooter(inflater));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
		// On first build the adapter is usually empty, so olderPaging asks for page 1 of 20 and
		// this fills the initial list.
		loadOlder();
		viewInitialized = true;
	}


	/**
	 * Does nothing until an adapter exists; otherwise the status goes to the top of the list.
	 */
	public void prependStatus(Status status) {
		if(adapter != null) {
			adapter.insertStatus(status, 0);
		}
	}

	public void setRefreshEnabled(boolean enabled) {
		// Before initView has run there is no layout, and the call is ignored.
		if(swipeLayout != null) {
			if (enabled)
				swipeLayout.setEnabled(true);
			else
				swipeLayout.setEnabled(false);
		}
	}

	public abstract List<Status> fetchNewerStatuses();

	public void applyRetweet(Status status) {
		if(adapter != null) {
			adapter.updateRetweetedStatus(status);
		}
	}

	abstract public List<Status> fetchOlderStatuses();

    public void loadOlder() {
		// The button text doubles as a busy flag, which the footer click listener checks.
		this.loadButton.setText(this.getString(R.string.LoadingText_JP));
		new LoadOlderTask().start();
	}
    class LoadOlderTask extends Thread {
        List<Status> statuses = null;
        @Override
        public void run() {
            this.statuses = TimelineFragment.this.fetchOlderStatuses();
            TimelineFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (LoadOlderTask.this.statuses != null) {
                        for (final Status status : LoadOlderTask.this.statuses) {
                            // Older statuses are appended in the order returned, below everything
                            // already shown.
                            TimelineFragment.this.adapter.addStatus(status);
                        }
                    }
                    try {
                        TimelineFragment.this.loadButton.setText(TimelineFragment.this.getString(R.string.LoadText));
                    } catch(IllegalStateException e) {
                        Log.d("TimeLineFragment", "IllegalStateException");
                    }
                }
            });
        }
    }
    public Paging newerPaging() {
         // The adapter is kept newest first, so index 0 holds the newest status. With no statuses
         // yet, this asks for the first page of 20; otherwise it asks only for statuses above that
         // newest id (since_id is exclusive, so the id itself is passed).
         return (adapter.getCount() == 0) ? new Paging(1, 20) : new Paging().sinceId(adapter.getStatus(0).getId());
    }

	public Paging olderPaging() {
		// max_id is inclusive, so one is subtracted from the oldest id: an oldest id of 500 asks
		// for 499 and below. This avoids repeating that status.
		return (adapter.getCount() == 0) ? new Paging(1, 20) : new Paging().maxId(adapter.getStatus(adapter.getCount() - 1).getId() - 1);
	}

	public Twitter getTwitter() {
		return twitter;
	}


	public TweetListAdapter getAdapter() {
		return adapter;
	}

	public ListView getListView() {
		return listView;
	}
	
	//Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("TL", "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Taken from the session on every view creation, so getTwitter returns null before the
		// first onCreateView.
		twitter = SessionState.twitter;
		// The adapter outlives view recreation, so it is added to SessionState.tweetAdapters only once.
		if(adapter == null) {
			initAdapter(getActivity());
		}
		Log.d("TL", "oncreateview");
		if(!viewInitialized)
			initView(inflater);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		// The list position is used directly as the adapter index, since the only extra row, the
		// footer, comes after all statuses.
		bundle.putSerializable("status", this.adapter.getStatus(position));
		TweetMenuDialog.newInstance(bundle).show(getActivity().getFragmentManager(), "dialog");
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long itemId) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("status", this.adapter.getStatus(position));
		TweetActionDialog.newInstance(bundle).show(getActivity().getFragmentManager(), "dialog");
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
	public void onStart() {
		super.onStart();
		Log.d("TL", "onStart");
	}

}
