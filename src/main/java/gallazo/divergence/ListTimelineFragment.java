/*
 * Shows the tweets of several Twitter lists in one list view and switches between them by index.
 * setLists builds parallel arrays with one slot per list: its id, name, adapter, paging state and
 * a loaded flag. It must run before the view is created. Older tweets load through the footer
 * button and newer ones through pull-to-refresh. Each load fetches on its own thread and applies
 * its results on the main thread through the handler, and a list's first load happens once, when
 * the list is first shown.
 */
package gallazo.divergence;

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
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public class ListTimelineFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * These are parallel arrays filled by setLists: index i of each belongs to the i-th list.
     */
    public long[] listIds;
    String[] listNames;
    boolean[] loadedFlags;
    NewerPaging[] newerPagers;
    OlderPaging[] olderPagers;
    Handler handler;
    ListView listView;
    Button loadMoreButton;
    TweetListAdapter[] adapters;
    Twitter twitter;
    /**
     * Index of the list being shown. Each loader captures it when the loader is made.
     */
    int currentIndex = 0;
    private SwipeRefreshLayout refreshLayout;


    /**
     * Pull-to-refresh fetches tweets newer than the top one of the current list.
     */
    @Override
    public void onRefresh() {
        new NewerLoader().start();
    }

    /**
     * Select a list and display it.
     */
    public void selectList(int index) {
        // The view must exist, since loading writes to the footer button. The flag is set as soon
        // as loading starts, so selecting the list again never starts another first load, whatever
        // the result.
        currentIndex = index;
        if(!loadedFlags[currentIndex]) {
            loadCurrentList();
            loadedFlags[currentIndex] = true;
        }
        // Before the view exists only the index changes, and onCreateView then sets this adapter.
        if(listView != null) listView.setAdapter(adapters[currentIndex]);
    }

    /**
     * Set list info.
     */
    public void setLists(Context context, ResponseList<UserList> lists) {
        // Rebuilds every array at the size of the new lists, which drops earlier adapters and
        // paging state. currentIndex is kept, so it must still be below the new size. Each new
        // adapter is also added to SessionState.tweetAdapters.
        listIds = new long[lists.size()];
        adapters = new TweetListAdapter[lists.size()];
        listNames = new String[lists.size()];
        loadedFlags = new boolean[lists.size()];
        newerPagers = new NewerPaging[lists.size()];
        olderPagers = new OlderPaging[lists.size()];
        int i = 0;
        for(UserList list : lists) {
            listIds[i] = list.getId();
            listNames[i] = list.getName();
            loadedFlags[i] = false;
            newerPagers[i] = new NewerPaging();
            olderPagers[i] = new OlderPaging();
            adapters[i] = new TweetListAdapter(context);
            SessionState.tweetAdapters.add(adapters[i]);
            i++;
        }
    }

    public void loadCurrentList() {
        // The loading text doubles as a guard. The footer click loads only while the button shows
        // LoadText, which OlderLoader puts back when it is done.
        loadMoreButton.setText(getString(R.string.LoadingText_JP));
        new OlderLoader().start();
    }


    public String getCurrentListName() {
        return listNames[currentIndex];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ListTL", "onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ListTL", "onStart");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The client is read from session state each time the view is made.
        twitter = SessionState.twitter;
        View view = inflater.inflate(R.layout.swipe_listview, null);
        MainActivity activity = (MainActivity) getActivity();
        Log.d("tag", "oncreateview");
        handler = new Handler();
        listView = (ListView) view.findViewById(R.id.listView_swipe);


        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        refreshLayout.setOnRefreshListener(this);


        View loadMore = inflater.inflate(R.layout.loading_timeline, null);
        loadMoreButton = (Button) loadMore.findViewById(R.id.button2);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String buttonText = loadMoreButton.getText().toString();
                // Taps on the footer while it shows the loading text are ignored.
                if (buttonText.equals(getString(R.string.LoadText))) {
                    loadCurrentList();
                }
            }
        });
        // The footer is added before setAdapter, as older Android versions require.
        listView.addFooterView(loadMore);
        listView.setAdapter(adapters[currentIndex]);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                // A tap opens the menu dialog and a long press opens the action dialog, each for
                // the tapped status of the current list.
                args.putSerializable("status", adapters[currentIndex].getStatus(position));
                TweetMenuDialog dialog = TweetMenuDialog.newInstance(args);
                dialog.show(getActivity().getFragmentManager(), "dialog");
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                args.putSerializable("status", adapters[currentIndex].getStatus(position));
                TweetActionDialog dialog = TweetActionDialog.newInstance(args);
                dialog.show(getActivity().getFragmentManager(), "dialog");
                return true;
            }
        });
        // First display loads the current list once, as selectList does.
        if(!loadedFlags[currentIndex]) {
            loadCurrentList();
            loadedFlags[currentIndex] = true;
        }
        return view;
    }

    /**
     * Page numbers start at 1: the first nextPage asks for page 1 of 20 tweets, and the next asks
     * for page 2.
     */
    class NewerPaging {
        int page = 0;

        public NewerPaging() {
        }

        public Paging nextPage() {
            page += 1;
            return new Paging(page, 20);
        }

        /**
         * With a negative index or an empty adapter, it falls back to page numbers. Otherwise it
         * asks for tweets newer than the status at that position: newest id 1000 gives sinceId
         * 1000, which Twitter excludes.
         */
        public Paging pagingAfter(int position) {
            if (position < 0 || adapters[currentIndex].getCount() == 0) return nextPage();
            return new Paging().sinceId(adapters[currentIndex].getStatus(position).getId());
        }
    }

    class OlderPaging {
        int page = 0;

        public OlderPaging() {

        }

        public Paging nextPage() {
            page += 1;
            return new Paging(page, 20);
        }

        /**
         * A negative position means the list is empty, so page numbering is used. Otherwise maxId
         * is the id at that position minus one, so the oldest tweet shown isn't returned again:
         * oldest id 5000 gives maxId 4999.
         */
        public Paging pagingBefore(int position) {
            if (position < 0) return nextPage();
            return new Paging().maxId(adapters[currentIndex].getStatus(position).getId() - 1);
        }
    }

    class OlderLoader extends Thread {
        List<Status> statuses = null;
        // The list and its paging are taken on the UI thread when the load starts, so the results
        // go to that list even if another one is selected meanwhile.
        final int index = currentIndex;
        /**
         * The position is the last row, which holds the oldest tweet. An empty adapter gives -1
         * and so asks for page 1.
         */
        final Paging paging = olderPagers[index].pagingBefore(adapters[index].getCount() - 1);

        @Override
        public void run() {
            try {
                // A TwitterException leaves statuses null, which the main-thread code below
                // handles.
                statuses = twitter.getUserListStatuses(listIds[index], paging);
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (statuses != null) {
                        // Older tweets are appended below those already shown.
                        for (Status status : statuses) {
                            adapters[index].addStatus(status);
                        }
                    } else if (paging.getPage() > 0) {
                        // A failed page is asked for again by the next load.
                        olderPagers[index].page--;
                    }
                    try {
                        // getString throws IllegalStateException once the fragment is detached.
                        // Catching it lets a late result finish without crashing.
                        loadMoreButton.setText(getString(R.string.LoadText));
                    } catch (java.lang.IllegalStateException e) {
                        Log.d("ListTimeLineFragment", "IllegalStateException");
                    }
                }
            });
        }
    }

    class NewerLoader extends Thread {
        List<Status> statuses = null;
        final int index = currentIndex;
        /**
         * Position 0 is the top row, the newest tweet, so only newer tweets are asked for. An
         * empty list falls back to page numbers.
         */
        final Paging paging = newerPagers[index].pagingAfter(0);

        @Override
        public void run() {
            try {
                statuses = twitter.getUserListStatuses(listIds[index], paging);
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (statuses != null) {
                        int i = 0;
                        for (Status status : statuses) {
                            // Inserting at 0, 1, 2 and so on keeps the newest-first order of the
                            // response above the old rows: returned ids 30 and 29 land at rows 0
                            // and 1, before 28.
                            adapters[index].insertStatus(status, i);
                            i++;
                        }
                    }
                    // The spinner stops whether or not the fetch worked.
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }
}
