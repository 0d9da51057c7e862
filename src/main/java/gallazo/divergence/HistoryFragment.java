/*
 * Keeps a newest-first list of activity events, shows it, and opens the acting user's profile on
 * tap. setParentActivity can make the adapter before the view exists, so addItem calls that come
 * earlier are kept. onCreateView makes an adapter only if none exists.
 */
package gallazo.divergence;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import twitter4j.Status;
import twitter4j.User;

public class HistoryFragment extends Fragment {
    HistoryAdapter historyAdapter;

    /**
     * The adapter must already exist. Each event goes to position 0, so the newest is always on
     * top.
     */
    public void addItem(int action, Status status, User source) {
        historyAdapter.insert(new HistoryItem(action, status, source), 0);
    }

    /**
     * Makes the adapter before the tab is first shown, so stream events that come earlier are kept.
     */
    public void setParentActivity(Activity activity) {
        initAdapter(activity);
    }

    /**
     * Replaces any existing adapter and drops the items it held.
     */
    public void initAdapter(Context context) {
        historyAdapter = new HistoryAdapter(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (historyAdapter == null) initAdapter(getActivity());
        View view = inflater.inflate(R.layout.right_view_fragment, null);
        Log.d("tag", "oncreateview");
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(historyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The user from the tapped entry is passed both as the serialized target and by
                // id, together with the session's Twitter client.
                User user = historyAdapter.getItem(position).getUser();
                Bundle args = new Bundle();
                args.putString("action", "follow_check");
                args.putSerializable("target", user);
                args.putLong("userId", user.getId());
                args.putSerializable("Twitter", SessionState.twitter);
                // newInstance is called on a throwaway instance to build the profile fragment with
                // these arguments.
                Fragment fragment = new ProfileFragment().newInstance(args);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack(null);
                // The profile is added over the content view and put on the back stack, so Back
                // removes it and shows this list again.
                fragmentTransaction.add(android.R.id.content, fragment).commit();
            }
        });
        return view;
    }

}
