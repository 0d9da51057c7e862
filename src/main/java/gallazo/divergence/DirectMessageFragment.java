/*
 * Shows direct messages in a list whose adapter is MainActivity.directMessageAdapter, so messages
 * loaded earlier reappear when the view is rebuilt. FetchMessagesThread fetches one page of 20
 * messages on a background thread, advances page and posts the results to the main thread through
 * handler. The footer button's label also acts as a busy flag: a tap starts a fetch only when the
 * label reads the load text. Tapping a message opens DirectMessageMenuDialog with that message.
 */
package gallazo.divergence;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class DirectMessageFragment extends Fragment {
    private DirectMessageAdapter adapter;
    ListView listView;
    Handler handler;
    Button loadButton;

    /**
     * Page number for the next fetch, starting at 1. It advances only after a successful request.
     */
    int page = 1;
    /**
     * Set after the first automatic fetch, so a later onCreateView on the same fragment instance
     * does not fetch again.
     */
    boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter=MainActivity.directMessageAdapter;
        handler = new Handler();
        final View rootView = inflater.inflate(R.layout.dm_list, null);
        final View footerView = inflater.inflate(R.layout.loading_timeline, null);
        loadButton = (Button) footerView.findViewById(R.id.button2);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a fetch runs, the label is the loading text, so repeated taps cannot start
                // a second thread.
                if(loadButton.getText().toString().equals(getString(R.string.LoadText))) {
                    loadButton.setText(getString(R.string.LoadingText_JP));
                    new FetchMessagesThread().start();
                }
            }
        });
        listView = (ListView) rootView.findViewById(R.id.dm_listView);
        // Older Android versions require footer views to be added before setAdapter.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("dm_OnItemClick", String.valueOf(i));
                Bundle args = new Bundle();
                args.putSerializable("dm", adapter.getItem(i));
                DirectMessageMenuDialog.newInstance(args).show(getActivity().getFragmentManager(), "dialog");
            }
        });

        if (!loading) {
            loadButton.setText(getString(R.string.LoadingText_JP));
            new FetchMessagesThread().start();
            loading = true;
        }

        return rootView;
    }

    class FetchMessagesThread extends Thread {
        ResponseList<DirectMessage> messages = null;
        /**
         * The session's Twitter instance is captured when the thread object is created.
         */
        Twitter twitter = SessionState.twitter;

        @Override
        public void run() {
            try {
                messages = twitter.getDirectMessages(new Paging(page, 20));
                // When getDirectMessages throws, this line is skipped, so a failed page is
                // requested again on the next attempt.
                page++;

            } catch (TwitterException e) {
                e.printStackTrace();
            }
            // handler was created in onCreateView on the main thread, so adding to the adapter and
            // changing the label both run there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // messages is still null after a failed request, and then only the label is
                    // reset.
                    if(messages!=null) {
                        for (DirectMessage message : messages) {
                            adapter.add(message);
                        }
                    }
                    // getString throws IllegalStateException if the fragment has been detached by
                    // the time this runs. The label update is then skipped.
                    try {
                        loadButton.setText(getString(R.string.LoadText));
                    } catch (IllegalStateException e) {
                        Log.d("DirectMessageFragment", "IllegalStateException");
                    }
                }
            });
        }
    }
}
