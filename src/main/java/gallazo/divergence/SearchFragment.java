/*
 * Shows Twitter search results in a list backed by MainActivity's adapter, with a search box, a
 * footer button that loads more and swipe-to-refresh. Submitting a query clears the adapter and
 * starts SearchThread. The footer button starts LoadMoreThread, which follows the pagingQuery left
 * by the last search or page. A swipe starts RefreshThread, which puts newer tweets at the top.
 * Each worker makes its network call on its own thread and posts a Runnable through handler, so
 * adapter and view changes happen on the UI thread. A query handed in before the view exists is
 * kept in query and queryApplied until onStart submits it.
 */
package gallazo.divergence;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SearchFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, android.widget.SearchView.OnQueryTextListener {

    Toolbar toolbar;
    private ListView listView;
    private Button loadMoreButton;
    /**
     * Taken from the static MainActivity.adapter in onCreateView rather than created here, so
     * clear, addStatus and insertStatus change that same object.
     */
    private TweetListAdapter adapter;
    /**
     * Created in onCreateView on the UI thread, so every Runnable the worker threads post runs
     * there.
     */
    private Handler handler;
    private SwipeRefreshLayout swipeRefresh;
    private android.widget.SearchView searchView;
    /**
     * The search text. SearchThread.run reads it on the worker thread, and RefreshThread's field
     * initializer reads it when the thread object is built.
     */
    private String query;
    /**
     * Next-page query from the last search or page result, and null until a search has finished. A
     * search that fails also leaves it null.
     */
    private Query pagingQuery;
    /**
     * Starts at 1 and is raised on the worker thread after each search or page that returns
     * without an exception.
     */
    private int pageCount = 1;
    /**
     * The latest search or page request. Results of an earlier one are dropped, so a new query's
     * list and paging never take an old query's tweets.
     */
    private Thread latestRequest;
    /**
     * False while a query passed in through setPendingQuery or applyQuery has not finished
     * searching. onStart submits the query again on each start while this stays false.
     */
    private boolean queryApplied = true;

    @Override
    public void onRefresh() {
        // Runs on the UI thread, so RefreshThread's constructor reads the adapter there.
        new RefreshThread().start();
    }

    /**
     * Touches no views, so it can be called before onCreateView has set searchView. onStart then
     * applies the stored query.
     */
    public void setPendingQuery(String query) {
        queryApplied = false;
        this.query = query;
    }

    /**
     * setQuery with submit true calls onQueryTextSubmit, which starts a SearchThread. The flag is
     * cleared again afterwards, and that thread's callback sets it to true. Needs searchView, so
     * it only works after onCreateView.
     */
    public void applyQuery(String query) {
        searchView.setQuery(query, true);
        queryApplied = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("search", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        handler = new Handler();
        adapter = MainActivity.adapter;

        final View operatorView = inflater.inflate(R.layout.operator, null);
        toolbar = (Toolbar) operatorView.findViewById(R.id.toolbar);
        // getColor(int) on Resources needs the fragment to be attached, which holds during
        // onCreateView.
        toolbar.setBackgroundColor(getResources().getColor(R.color.bar_search));
        toolbar.inflateMenu(R.menu.menu_main);
        searchView = (android.widget.SearchView) operatorView.findViewById(R.id.menu_search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);

        swipeRefresh = (SwipeRefreshLayout) operatorView.findViewById(R.id.searchSwipe);
        swipeRefresh.setOnRefreshListener(this);

        listView = (ListView) operatorView.findViewById(R.id.listView_op);
        View loadingTimeLine = inflater.inflate(R.layout.loading_timeline, null);
        // This button's label also serves as the busy flag that onQueryTextSubmit and the worker
        // callbacks set.
        loadMoreButton = (Button) loadingTimeLine.findViewById(R.id.button2);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label changes on the UI thread before the worker starts. The worker's posted
                // callback sets it back to LoadText, and taps while a search or page loads are
                // ignored.
                if (!loadMoreButton.getText().toString().equals(getString(R.string.LoadText))) return;
                loadMoreButton.setText(getString(R.string.LoadingText_JP));
                new LoadMoreThread().start();
            }
        });
        // The footer is added before setAdapter, because older platform versions reject
        // addFooterView after an adapter is set.
        listView.addFooterView(loadingTimeLine);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Bundle arguments = new Bundle();
                arguments.putSerializable("status", adapter.getStatus(position));
                DialogFragment dialogTweets = TweetMenuDialog.newInstance(arguments);
                dialogTweets.show(getActivity().getFragmentManager(), "dialog");

            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                Bundle arguments = new Bundle();
                arguments.putSerializable("status", adapter.getStatus(position));
                DialogFragment dialogTweets = TweetActionDialog.newInstance(arguments);
                dialogTweets.show(getActivity().getFragmentManager(), "dialog");

                // Returning true consumes the long press, so the item click listener does not also
                // open TweetMenuDialog.
                return true;
            }
        });

        return operatorView;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView. A search only starts on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("Tag", "okkkkkkkkkkkkkkkkkkkk");
        Log.d("onQueryTextSubmit", searchView.getQuery().toString());
        // The field is set before the thread starts, because SearchThread.run reads it instead of
        // taking the argument.
        this.query = query;
        // Clearing first keeps the old query's rows out of the new results.
        adapter.clear();
        // The Loading label makes the footer's click handler ignore taps until the search callback
        // restores LoadText.
        loadMoreButton.setText(getString(R.string.LoadingText_JP));
        new SearchThread().start();
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a query set while the view did not yet exist needs applying here. Once
        // SearchThread's callback sets queryApplied, later starts do nothing.
        if (query != null && !queryApplied) {
            applyQuery(query);
        }
    }

    // Runs a fresh search for the current query and appends the results
    class SearchThread extends Thread {
        /**
         * Written on the worker thread and read in the Runnable posted through handler. Both stay
         * null when the search throws.
         */
        List<Status> tweets = null;
        Query nextQuery;
        Twitter twitter;

        SearchThread() {
            twitter = SessionState.twitter;
            // The constructor runs on the UI thread. For example, search A is followed by search B
            // before A returns: latestRequest is already B when A's callback runs, so A's tweets
            // and nextQuery are dropped.
            latestRequest = this;
        }

        @Override
        public void run() {
            try {
                final Query searchQuery = new Query(query);
                QueryResult result = twitter.search(searchQuery);
                nextQuery = result.nextQuery();
                tweets = result.getTweets();
                // Reached only when search did not throw. On a TwitterException the callback still
                // runs, so the button label is restored.
                pageCount++;
            } catch (TwitterException e) {
                e.printStackTrace();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (latestRequest != SearchThread.this) return;
                    // Set before the null check, so a failed search sets pagingQuery to null
                    // rather than keeping the previous query's paging.
                    pagingQuery = nextQuery;
                    if (tweets != null) {
                        for (Status tweet : tweets) {
                            adapter.addStatus(tweet);
                        }
                    }

                    try {
                        // getString throws IllegalStateException once the fragment is detached
                        // from its activity. The catch stops that from crashing the UI thread
                        // after the user leaves the screen.
                        loadMoreButton.setText(getString(R.string.LoadText));
                        // Set even when the search failed, so onStart will not resubmit a query
                        // that has already been tried.
                        queryApplied = true;
                        Log.d("MySearchThread", searchView.getQuery().toString());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    // Fetches the next page of the last search and appends it
    class LoadMoreThread extends Thread {
        List<Status> tweets = null;
        Query nextQuery;
        Twitter twitter;

        LoadMoreThread() {
            twitter = SessionState.twitter;
            // As in SearchThread, a newer search or page started before this one returns makes its
            // callback drop the result.
            latestRequest = this;
        }

        @Override
        public void run() {
            try {
                // Reads pagingQuery when the thread runs, on the worker thread.
                QueryResult result = twitter.search(pagingQuery);
                nextQuery = result.nextQuery();
                tweets = result.getTweets();
                pageCount++;
            } catch (TwitterException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                e.printStackTrace();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (latestRequest != LoadMoreThread.this) return;
                    if (tweets != null) {
                        // Advanced only on success. A failed page keeps the old pagingQuery, so
                        // the next tap asks for the same page again.
                        pagingQuery = nextQuery;
                        for (Status tweet : tweets) {
                            adapter.addStatus(tweet);
                        }
                    }

                    try {
                        loadMoreButton.setText(getString(R.string.LoadText));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    // Fetches tweets newer than the top one and inserts them at the head of the list
    class RefreshThread extends Thread {
        List<Status> tweets = null;
        Twitter twitter;

        /**
         * A field initializer, so it runs before the constructor body, on the UI thread, using
         * query as it stands at that moment.
         */
        final Query searchQuery = new Query(query);

        RefreshThread() {
            twitter = SessionState.twitter;
            // Only fetches tweets newer than the current top row, which is assumed to be the
            // newest. Example: top id 1000 gives since_id 1000, which Twitter excludes. With an empty
            // list the whole query is fetched. The adapter is read here, on the UI thread.
            if (adapter.getCount() != 0) {
                searchQuery.setSinceId(
                        adapter.getStatus(0).getId());
            }
        }

        @Override
        public void run() {
            QueryResult result = null;
            try {
                // result stays null on failure, which leaves tweets null.
                result = twitter.search(searchQuery);
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            if (result != null) {
                tweets = result.getTweets();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tweets != null) {
                        // Each tweet is inserted at a rising index, so the returned order is kept
                        // above the old rows. For example, returned [C, B] over a list [A, ...]
                        // gives [C, B, A, ...].
                        int i = 0;
                        for (Status tweet : tweets) {
                            adapter.insertStatus(tweet, i);
                            i++;
                        }
                    }
                    // Runs whether or not the search succeeded, so the refresh spinner always
                    // stops.
                    swipeRefresh.setRefreshing(false);
                }

            });

        }
    }
}
