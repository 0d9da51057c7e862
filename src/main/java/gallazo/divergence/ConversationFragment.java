/*
 * Shows a reply chain as a list: the tweet passed in the arguments comes first, then its parent,
 * that tweet's parent and so on, each fetched in the background. onCreateView builds an adapter
 * over an empty list, registers it in the shared SessionState.tweetAdapters list, adds the
 * starting tweet and calls loadConversation. loadConversation asks a TweetActionLoader for the
 * parent tweet and calls itself again from the load callback with each tweet it gets. Taps open
 * TweetMenuDialog and long presses open TweetActionDialog for the touched tweet. onDestroy takes
 * the adapter back out of the shared list and releases the ad view.
 */
package gallazo.divergence;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;
import twitter4j.Twitter;

//リプライの親ツイートををたどっていくフラグメント
public class ConversationFragment extends Fragment {
    private List<Status> statuses;//表示するステータスデータ自体を格納したもの
    private TweetListAdapter statusAdapter;//表示するステータスリスト
    /**
     * Created in onCreateView and destroyed in onDestroy, so it is only valid while the view
     * exists.
     */
    AdView adView;

    /*引数を受け取ります*/
    public ConversationFragment newInstance(Bundle bundle){
        ConversationFragment fragment = new ConversationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    //リプライが先祖ツイートをたぐります
    public void loadConversation(final Twitter twitter, Status status){

        // Twitter4J reports -1 for a tweet that is not a reply, so the recursion stops at the
        // first tweet of the thread.
        if(status.getInReplyToStatusId()!= -1) {//リプライの親ツイがあったらの処理
            Bundle bundle = new Bundle();
            bundle.putSerializable("status", status);
            bundle.putSerializable("Twitter", twitter);
            bundle.putString("action", "conversation");
            // A one-element array lets the anonymous callback store the fetched tweet in a final
            // local.
            final Status[] statusHolder = new Status[1];

            // Every step reuses loader id 0. restartLoader therefore replaces the previous loader
            // and its callbacks, and each parent is requested only after the previous fetch has
            // finished.
            getLoaderManager().restartLoader(0, bundle, new LoaderManager.LoaderCallbacks<Object>() {
                @Override
                public Loader<Object> onCreateLoader(int id, Bundle bundle) {
                    // The loader takes its Twitter client from SessionState, not from the
                    // "Twitter" entry put in the bundle.
                    return new TweetActionLoader(getActivity().getApplicationContext(), bundle);
                }

                @Override
                public void onLoadFinished(Loader<Object> objectLoader, Object result) {
                    // The loader returns null when the lookup throws, so a failed fetch ends the
                    // chain without adding a row.
                    if (result != null) {
                        statusHolder[0] = (Status) result;
                        //addStatusで簡単にステータスを追加できる
                        statusAdapter.addStatus(statusHolder[0]);
                        // Recursing on the fetched tweet walks one level up per load. If C replies
                        // to B and B replies to A, the list shows C, then B, then A, and the call
                        // for A stops because A has no reply id.
                        loadConversation(twitter,statusHolder[0]);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Object> objectLoader) {

                }
            });
        }
    }


    /*インフレートしてリストを設定し、引数のステータスから会話の取得を始める
    statusAdapterはnew TweetListAdapterで作ってからSessionState.tweetAdaptersにaddする*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //表示させるステータスを入れるリスト作成
        statuses = new ArrayList<>();
        //アダプター作成これで表示内容一覧はstatusAdapterに入ってくれる
        statusAdapter = new TweetListAdapter(getActivity(),statuses);

        MainActivity activity = (MainActivity)getActivity();
        // Adapters in this shared list stay registered until onDestroy removes this one.
        SessionState.tweetAdapters.add(statusAdapter);



        /*引数から情報とか受け取るときにgetArguments*/
        Bundle bundle = getArguments();

        View view = inflater.inflate(R.layout.operator_fragment, null);
        // SessionState.backgroundColor is used as a color resource id.
        view.setBackgroundColor(getResources().getColor(SessionState.backgroundColor));
        //広告
        adView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        //リストビュー設定
        ListView timeline = (ListView) view.findViewById(R.id.listView2);
        timeline.setAdapter(statusAdapter);/*statusAdapterで設定してあげるとリストに中身を見せてくれる*/
        //リスト項目をタップ
        timeline.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                Bundle bundle = new Bundle();
                // The ListView has no headers here, so the clicked position indexes the adapter
                // directly.
                bundle.putSerializable("status",statusAdapter.getStatus(position));
                TweetMenuDialog.newInstance(bundle).show(getActivity().getFragmentManager(),"dialog");
            }
        });
        //リスト項目を長押し
        timeline.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
                Bundle bundle = new Bundle();
                bundle.putSerializable("status",statusAdapter.getStatus(position));
                TweetActionDialog.newInstance(bundle).show(getActivity().getFragmentManager(),"dialog");
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        /* bundleから情報を受け取って表示の処理を行う */
        final Status status = (Status)bundle.getSerializable("status");
        // The starting tweet is added before any parent is fetched, so it stays at the top of the
        // list.
        statusAdapter.addStatus(status);
        // The session client is passed on, but the loader reads SessionState itself.
        loadConversation(SessionState.twitter, status);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This removal pairs with the add in onCreateView.
        SessionState.tweetAdapters.remove(statusAdapter);
        adView.destroy();
        Log.d("Tag", "Destroy_conversation");
    }
}
