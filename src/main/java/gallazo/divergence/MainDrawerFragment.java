/*
 * Drives the app's main screen: a toolbar, a navigation drawer with an account header, and a
 * container that swaps among home, mentions, history, direct message, list and search fragments.
 * Those fragments are created in onCreateView and reused. Drawer group clicks, list child clicks,
 * toolbar taps and showSearch all switch content the same way: they replace the container and
 * update currentFragment, currentTab and lastTab together. A twitter4j user stream opened at the
 * end of onCreateView hands relevant events to the home, mentions or history fragment through a
 * Handler created on the main thread. Background threads that load the user's lists and look up a
 * profile post their results through that Handler too. The fresh-start branch of onCreateView must
 * run before any of this, because it creates the fragments, Handler, stream and toggle they use.
 */
package gallazo.divergence;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.DirectMessage;
import twitter4j.ResponseList;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterStream;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserStreamListener;

/**
 * Owns the child fragments, the drawer data lists and the stream for as long as it lives.
 * Everything outside onCreateView assumes that method took its fresh-start branch.
 */
public class MainDrawerFragment extends Fragment {
	//タブ番号
	private final int tabHome = 0;
	/**
	 * Together with tabHome, these tab numbers equal the positions at which populateDrawerItems
	 * adds its groups (Settings follows at 6 with no constant). Group clicks are compared against
	 * them and childItems is indexed by tabLists, so reordering the drawer groups means
	 * renumbering these.
	 */
	private final int tabMentions = 1;
	private final int tabHistory = 2;
	private final int tabDirectMessages = 3;
	private final int tabLists = 4;
	private final int tabSearch = 5;

	private final String logTag="MainDrawerFragment";

	/**
	 * Built while the object is constructed, from the application context obtained through
	 * MyApplication, so it does not need an attached activity. It names the same preference file
	 * that onCreateView reads through the activity.
	 */
	private SharedPreferences prefs = MyApplication.getInstance().getApplicationContext().getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Caches icons in memory and on disk, and shows the same system sync drawable both while an
	 * icon loads and when loading fails.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(android.R.drawable.stat_notify_sync).showImageOnFail(android.R.drawable.stat_notify_sync).build();
	/**
	 * Written by UserListLoadThread on its background thread, then read by the runnable it posts
	 * to the main thread. It stays null until a load succeeds.
	 */
	public static ResponseList<UserList> userLists;
	private HomeTimelineFragment homeFragment;
	private MentionsTimelineFragment mentionsFragment;
	private HistoryFragment historyFragment;
	private DirectMessageFragment directMessageFragment;
	private ListTimelineFragment userListFragment;
	private SearchFragment searchFragment;
	/**
	 * Reassigned on every content switch so it always names the fragment last placed in
	 * fragment_container.
	 */
	private Fragment currentFragment;
	private Toolbar toolbar;
	/**
	 * Assigned near the end of the fresh-start branch of onCreateView. The toolbar navigation
	 * listener and both drawer listeners call into it, which they can only do after that method
	 * has returned.
	 */
	public static DrawerLayout drawerLayout; //外からも参照.
	private View drawerProfileView;
	private Spinner accountSpinner;
	private ArrayAdapter accountAdapter;
	private ToggleButton streamToggle;
	private Twitter twitter;
	private String userId;
	private String userName;
	private String iconUrl;
	/**
	 * Changed only by startUserStream and stopUserStream. It records the last request, so it is
	 * already false while StreamShutdownThread may still be closing the stream.
	 */
	private boolean streaming;
	private TwitterStream twitterStream;
	/**
	 * Holds the most recent StreamShutdownThread. startUserStream joins it so that a new stream
	 * never overlaps a shutdown still in progress.
	 */
	private Thread shutdownThread;
	/**
	 * Created in onCreateView, so it is bound to the main thread. Stream callbacks and worker
	 * threads post every view or fragment change through it.
	 */
	private Handler handler;
	private ExpandableListView drawerList;
	/**
	 * Holds one map per drawer group, keyed by the DrawerListGroupTitle string; the list order
	 * defines the group positions.
	 */
	private List<Map<String, String>> groupItems = new ArrayList<Map<String, String>>();
	/**
	 * Runs parallel to groupItems, with one child list per group at the same index. Only the Lists
	 * entry is ever filled, by UserListLoadThread.
	 */
	private List<List<Map<String, String>>> childItems =new ArrayList<List<Map<String, String>>>();
	private SimpleExpandableListAdapter drawerAdapter;
	//現在のタブと、Homeから戻るときのタブ
	int currentTab = tabHome;
	/**
	 * This is the tab that a toolbar tap returns to from Home. Choosing any non-Home tab through
	 * the drawer or showSearch updates it, while choosing Home leaves it untouched, so Home can
	 * toggle back.
	 */
	int lastTab = tabMentions;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		Log.d("MainFragment", "onCreate");


		if( saveInstanceState != null ) {
			Log.d("MainFragment", "savedInstanceState!=null");
			if(saveInstanceState.getBoolean("save", false)) {
				// 復旧データあり
				Log.d("MainFragment", "Restart");

			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("MainFragment", "onCreateView");
		View rootView = inflater.inflate(R.layout.navigation_main, null);
//インスタンス再生成（保存された状態で復旧された場合)
		if( savedInstanceState != null ) {
			Log.d("MainFragment", "savedInstanceState!=null");
			if(savedInstanceState.getBoolean("save", false)) {
				// 復旧データあり
				Log.d("MainFragment", "Restart");

			}
		}else { //通常起動時

			// The REST client comes from SessionState, while the stream is created for this
			// fragment. Both must exist before UserListLoadThread and startUserStream run further
			// down.
			twitter= SessionState.twitter;
			twitterStream=AccessTokenStore.createTwitterStream(getActivity());
			// Created on the main thread that runs onCreateView, so runnables posted from the
			// stream or worker threads execute there.
			handler = new Handler();

			//各Fragmentをインスタンス化
			homeFragment = new HomeTimelineFragment();
			mentionsFragment = new MentionsTimelineFragment();
			historyFragment = new HistoryFragment();
			directMessageFragment = new DirectMessageFragment();
			userListFragment = new ListTimelineFragment();
			searchFragment = new SearchFragment();
			// Only these three fragments receive the activity; the direct message, list and search
			// fragments are used without it.
			homeFragment.setParentActivity(getActivity());
			mentionsFragment.setParentActivity(getActivity());
			historyFragment.setParentActivity(getActivity());

			//フラグメントをセット
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			// The first fragment is added; every later switch uses replace on the same container.
			fragmentTransaction.add(R.id.fragment_container, homeFragment);
			fragmentTransaction.commit();
			currentFragment = homeFragment;

			//Navigation処理
			drawerProfileView = inflater.inflate(R.layout.drower_profile, null);
			accountSpinner = (Spinner) drawerProfileView.findViewById(R.id.spinner);
			final ImageView icon = (ImageView) drawerProfileView.findViewById(R.id.icon_p);
			final TextView name = (TextView) drawerProfileView.findViewById(R.id.name_p);

			//スピナー初期化
			List<String> accounts = new ArrayList<String>();
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);
			String user1 = sharedPreferences.getString("USER1", null);
			String user2 = sharedPreferences.getString("USER2", null);
			String user3 = sharedPreferences.getString("USER3", null);

			if (user1 != null) {
				accounts.add(user1);
			}

			if (user2 != null) {
				accounts.add(user2);
			}

			if (user3 != null) {
				accounts.add(user3);
			}

			accountAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, accounts);
			accountSpinner.setAdapter(accountAdapter);
			final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					//現在のUSER名と選択したやつが異なるときのみ動作
					if (!SessionState.userName.equals(accountAdapter.getItem(position))) {
						Log.d("MainFragment","onitemselectedspinner");
						int userIndex=AccessTokenStore.findUserIndex( (String) accountAdapter.getItem(position));
						SessionState.activity.onAccountChanged(userIndex);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			};

			// The selection is set with animation off before the listener is attached. Together
			// with the name check inside the listener, this keeps the initial selection from
			// calling onAccountChanged.
			accountSpinner.setSelection(accountAdapter.getPosition(SessionState.userName), false);
			accountSpinner.setOnItemSelectedListener(spinnerListener);

			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the userId string read from preferences, which UserLookupThread hands
					// to showUser as its argument.
					new UserLookupThread(userId).start();
				}
			});

			streamToggle = (ToggleButton) drawerProfileView.findViewById(R.id.userStreamButton);
			streamToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The branch is chosen from the streaming flag rather than the toggle's
					// checked state.
					if (isUserStreamRunning()) {
						stopUserStream();
					} else {
						startUserStream();
					}
				}
			});

		// Idx picks the stored slot 1 to 3 and defaults to 1. Any other value leaves userId,
		// userName and iconUrl null and the header views untouched, which then triggers the
		// fallback message below.
		switch ( sharedPreferences.getInt("Idx", 1) ){ //デフォルトは1
			case 1:
				userId = sharedPreferences.getString("USER1", null);
				userName = sharedPreferences.getString("USER_NAME1", null);
				iconUrl = sharedPreferences.getString("ICON1", null);
				imageLoader.displayImage( iconUrl ,icon, imageOptions);
				name.setText(userName);
				break;
			case 2:
				userId = sharedPreferences.getString("USER2", null);
				userName = sharedPreferences.getString("USER_NAME2", null);
				iconUrl = sharedPreferences.getString("ICON2", null);
				imageLoader.displayImage(iconUrl, icon, imageOptions);
				name.setText(userName);
				break;
			case 3:
				userId = sharedPreferences.getString("USER3", null);
				userName = sharedPreferences.getString("USER_NAME3", null);
				iconUrl = sharedPreferences.getString("ICON3", null);
				imageLoader.displayImage( iconUrl ,icon, imageOptions);
				name.setText(userName);
				break;
			default:
				break;
		}

			// If either the name or the icon URL is missing, the name view shows a message asking
			// the user to refresh their account details from settings and restart the app.
			if(userName == null||iconUrl == null) {
				name.setText("設定からユーザー情報の更新を行い、アプリを再起動してください");
			}

			//setOnClickListener
			Button button = (Button) rootView.findViewById(R.id.tweet_button_);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					//TweetDialog
					Bundle bundle = new Bundle();
					// The dialog reads its mode from the bundle under the R.string.action key;
					// "tweet" is the value used for a new post.
					bundle.putString(getString(R.string.action), "tweet");
					TweetDialog tweetDialog = TweetDialog.newInstance(bundle);
					tweetDialog.show(getFragmentManager(), "dialog");
				}
			});

			toolbar = (Toolbar) rootView.findViewById(R.id.tool_bar);
			toolbar.setTitle(getString(R.string.home));
			toolbar.setNavigationIcon(R.drawable.ic_drawer);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// drawerLayout is assigned later in this same method, but before the view is
					// returned, so it is set by the time a click can arrive.
					drawerLayout.openDrawer(Gravity.START);
				}
			});
			//Homeでなければ Homeへ、HomeならlastTabへ切り替え
			toolbar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: while on Mentions, a tap goes to Home and lastTab stays
					// tabMentions; a second tap goes back to Mentions. lastTab is never set to
					// tabHome, so on Home the inner check always finds a tab to go to.
					if (currentTab != tabHome) {
						toolbar.setTitle(getString(R.string.home));
						toolbar.setBackgroundColor(getResources().getColor(R.color.bar_home));
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.fragment_container, homeFragment);
						fragmentTransaction.commit();
						currentFragment = homeFragment;
						currentTab = tabHome;

					} else if (currentTab != lastTab) {
						if (lastTab == tabMentions) {
							toolbar.setTitle(getString(R.string.mentions));
							toolbar.setBackgroundColor(getResources().getColor(R.color.bar_mentions));
							FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.fragment_container, mentionsFragment);
							fragmentTransaction.commit();
							currentFragment = mentionsFragment;
							currentTab = tabMentions;

						} else if (lastTab == tabHistory) {
							toolbar.setTitle(getString(R.string.history));
							toolbar.setBackgroundColor(getResources().getColor(R.color.bar_history));
							FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.fragment_container, historyFragment);
							fragmentTransaction.commit();
							currentFragment = historyFragment;
							currentTab = tabHistory;

						} else if (lastTab == tabDirectMessages) {
							toolbar.setTitle(getString(R.string.direct_message));
							toolbar.setBackgroundColor(getResources().getColor(R.color.bar_dm));
							FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.fragment_container, directMessageFragment);
							fragmentTransaction.commit();
							currentFragment = directMessageFragment;
							currentTab = tabDirectMessages;


						} else if (lastTab == tabLists) {
							// The list tab's title is the name of the list userListFragment
							// currently shows, not a fixed string.
							toolbar.setTitle(userListFragment.getCurrentListName());
							toolbar.setBackgroundColor(getResources().getColor(R.color.bar_list));
							FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.fragment_container, userListFragment);
							fragmentTransaction.commit();
							currentFragment = userListFragment;
							currentTab = tabLists;

						} else if (lastTab == tabSearch) {
							// Arguments are cleared before search is shown from here. Showing
							// search with a query goes through showSearch and setPendingQuery
							// instead.
							searchFragment.setArguments(null);
							toolbar.setTitle(getString(R.string.search));
							toolbar.setBackgroundColor(getResources().getColor(R.color.bar_search));
							FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.fragment_container, searchFragment);
							fragmentTransaction.commit();
							currentFragment = searchFragment;
							currentTab = tabSearch;

						}
					}

				}
			});
			// Sets the Home colour for the initial state, matching the Home title set above.
			toolbar.setBackgroundColor(getResources().getColor(R.color.bar_home));
			//ここまでは初期化
			//TwitterのList作成スレッドを開始
			new UserListLoadThread().start();

			drawerList = (ExpandableListView) rootView.findViewById(R.id.left_drawer);

			// Must come before setupDrawerListeners, because the adapter built there takes
			// groupItems and childItems as its data.
			populateDrawerItems();

			setupDrawerListeners();

			drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);

			//UserStream始動
			startUserStream();


		}

		return rootView;
	}

	/**
	 * Appends seven groups in the order Home, Mentions, History, DM, Lists, Search, Settings, plus
	 * seven empty child lists in parallel. It does not clear the lists first, so each call adds
	 * another full set.
	 */
	private void populateDrawerItems() {
		Map<String, String> temp_m;

		temp_m=new HashMap<String, String>(); //Home
		temp_m.put(getString(R.string.DrawerListGroupTitle), getString(R.string.home));
		groupItems.add(temp_m);

		temp_m=new HashMap<String, String>();//Mentions
		temp_m.put(getString(R.string.DrawerListGroupTitle), getString(R.string.mentions));
		groupItems.add(temp_m);

		temp_m=new HashMap<String, String>();//History
		temp_m.put(getString(R.string.DrawerListGroupTitle), getString(R.string.history));
		groupItems.add(temp_m);

		temp_m=new HashMap<String, String>();//DM
		temp_m.put(getString(R.string.DrawerListGroupTitle), getString(R.string.direct_message));
		groupItems.add(temp_m);

		temp_m=new HashMap<String, String>();//LIST
		temp_m.put(getString(R.string.DrawerListGroupTitle), getString(R.string.list));
		groupItems.add(temp_m);

		temp_m=new HashMap<String, String>();//Search
		temp_m.put(getString(R.string.DrawerListGroupTitle), getString(R.string.search));
		groupItems.add(temp_m);

		temp_m=new HashMap<String, String>();//Settings
		temp_m.put(getString(R.string.DrawerListGroupTitle), getString(R.string.settings));
		groupItems.add(temp_m);

		// Each group needs its own child list even when empty, because the adapter looks up
		// children by group index and UserListLoadThread replaces the entry at index tabLists.
		childItems.add(new ArrayList<Map<String, String>>());
		childItems.add(new ArrayList<Map<String, String>>());
		childItems.add(new ArrayList<Map<String, String>>());
		childItems.add(new ArrayList<Map<String, String>>());
		childItems.add(new ArrayList<Map<String, String>>());
		childItems.add(new ArrayList<Map<String, String>>());
		childItems.add(new ArrayList<Map<String, String>>());


	}



	/**
	 * Maps each group's title key to text1 and each child's title and summary keys to text1 and
	 * text2. The header is added before setAdapter, the order ListView requires on older platform
	 * versions.
	 */
	private void setupDrawerListeners() {
		//各要素(アクセス時)の処理

		drawerAdapter = new SimpleExpandableListAdapter(
				getActivity(), groupItems, android.R.layout.simple_list_item_1,
				new String[] {getString(R.string.DrawerListGroupTitle)},//ListItemのgroupTitleの名前
				new int[] { android.R.id.text1 },
				childItems, android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.DrawerListChildGroupTitle), getString(R.string.DrawerListChildGroupSummary)},
				new int[] {android.R.id.text1, android.R.id.text2}
		);
		drawerList.addHeaderView(drawerProfileView);
		drawerList.setAdapter(drawerAdapter);
		// A null indicator removes the expand arrow from every group, including Lists.
		drawerList.setGroupIndicator(null);


		drawerList.setOnChildClickListener(
			new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					Log.d("onChildClick",String.valueOf(groupPosition));
					Log.d("onChildClick_child",String.valueOf(childPosition));
					// Only the Lists group has children, so only that position does anything; the
					// handler returns true in every case to consume the click.
					if (groupPosition == tabLists) {

						if (currentTab != tabLists) {
							// Example: from Home, tapping the third list sets currentIndex to 2
							// directly and then shows the fragment. If Lists is already showing
							// index 0, the same tap calls selectList(2) instead and only retitles
							// the toolbar.
							userListFragment.currentIndex = childPosition;
							toolbar.setTitle(userListFragment.getCurrentListName());
							toolbar.setBackgroundColor(getResources().getColor(R.color.bar_list));
							FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.fragment_container, userListFragment);
							fragmentTransaction.commit();
							currentFragment = userListFragment;
							currentTab = tabLists;
							lastTab = tabLists;

						}else { //カレントタブがリストであるかぎり
							//clickしたタブは異なるときだけ更新する
							if (userListFragment.currentIndex !=childPosition) {
								userListFragment.selectList(childPosition);
								toolbar.setTitle(userListFragment.getCurrentListName());
							}
						}

						drawerLayout.closeDrawers();
					}
					return true;
				}
			}
		);

		drawerList.setOnGroupClickListener(
				new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
						// Every branch except Lists falls through to closing the drawer and
						// returning true, which consumes the click and keeps the group from
						// expanding.
						Log.d("onGroupClick",String.valueOf(groupPosition));
						// Choosing Home leaves lastTab unchanged, so a toolbar tap can still
						// return to the previous tab.
						if (groupPosition == tabHome) {
							if (currentTab != tabHome) {
								toolbar.setTitle(getString(R.string.home));
								toolbar.setBackgroundColor(getResources().getColor(R.color.bar_home));
								FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
								fragmentTransaction.replace(R.id.fragment_container, homeFragment);
								fragmentTransaction.commit();
								currentFragment = homeFragment;
								currentTab = tabHome;
							}
						} else if (groupPosition == tabMentions) {
							if (currentTab != tabMentions) {
								toolbar.setTitle(getString(R.string.mentions));
								toolbar.setBackgroundColor(getResources().getColor(R.color.bar_mentions));
								FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
								fragmentTransaction.replace(R.id.fragment_container, mentionsFragment);
								fragmentTransaction.commit();
								currentFragment = mentionsFragment;
								currentTab = tabMentions;
								lastTab = tabMentions;
							}
						} else if (groupPosition == tabHistory) {
							if (currentTab != tabHistory) {
								toolbar.setTitle(getString(R.string.history));
								toolbar.setBackgroundColor(getResources().getColor(R.color.bar_history));
								FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
								fragmentTransaction.replace(R.id.fragment_container, historyFragment);
								fragmentTransaction.commit();
								currentFragment = historyFragment;
								currentTab = tabHistory;
								lastTab = tabHistory;
							}
						} else if (groupPosition == tabDirectMessages) {
							if (currentTab != tabDirectMessages) {
								toolbar.setTitle(getString(R.string.direct_message));
								toolbar.setBackgroundColor(getResources().getColor(R.color.bar_dm));
								FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
								fragmentTransaction.replace(R.id.fragment_container, directMessageFragment);

								fragmentTransaction.commit();
								currentFragment = directMessageFragment;
								currentTab = tabDirectMessages;
								lastTab = tabDirectMessages;
							}

						} else if (groupPosition == tabLists) {
							//ChildItemを持った要素(親)は,EventListener.returnでfalseにすると「子画面要素が出現するイベントも」発火するようだ
							return false;
						} else if (groupPosition == tabSearch) {
							if (currentTab != tabSearch) {
								searchFragment.setArguments(null);
								toolbar.setTitle(getString(R.string.search));
								toolbar.setBackgroundColor(getResources().getColor(R.color.bar_search));
								FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
								fragmentTransaction.replace(R.id.fragment_container, searchFragment);
								fragmentTransaction.commit();
								currentFragment = searchFragment;
								currentTab = tabSearch;
								lastTab = tabSearch;
							}
						} else if (groupPosition == 6) {
							Intent intent = new Intent(getActivity(), Preference.class);
							startActivityForResult(intent, 0);
						}
						drawerLayout.closeDrawers();
						return true;
					}
				}
		);

	}

	/**
	 * Fetches the user's lists on this worker thread, then fills the drawer's Lists group and
	 * userListFragment on the main thread.
	 */
	private class UserListLoadThread extends Thread {
		@Override
		public void run() {
			try {
				// This uses SessionState.userId, not this fragment's userId field. On
				// TwitterException the Lists group keeps no children.
				userLists = twitter.getUserLists(SessionState.userId);
				// Example: lists named A and B become two child maps, each holding only a title
				// under DrawerListChildGroupTitle, with no summary key.
				handler.post(new Runnable() {
					@Override
					public void run() {
						userListFragment.setLists(getActivity(), userLists);

						List<Map<String, String>> child_list=new ArrayList<Map<String,String>>();
						Map<String, String> temp_m;

						for(UserList ulist : userLists){
							temp_m=new HashMap<String, String>();
							temp_m.put(getString(R.string.DrawerListChildGroupTitle),ulist.getName());
							child_list.add(temp_m);
						}
						// tabLists is an int, so remove deletes by index. Adding at the same index
						// keeps the seven child lists aligned with their groups.
						childItems.remove(tabLists);//remove_f List
						childItems.add(tabLists,child_list); //add_t List
						// Without this notification the expanded Lists group would keep showing
						// the old, empty child list.
						drawerAdapter.notifyDataSetChanged();
					}
				});
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
	}

	public void startUserStream() {
		// twitter4j calls every method of this listener on the stream's own thread, so each one
		// that acts posts its UI work to handler. The events that act are filtered against
		// SessionState.userId, not the userId field.
		UserStreamListener userStreamListener = new UserStreamListener() {
			@Override
			public void onStatus(final Status status) {
				Log.d("tw","onStatus");
				// Non-retweets always go to Home. A retweet goes to Home only when someone other
				// than the current user made it, so the user's own retweets are skipped there.
				if (!status.isRetweet() || status.getUser().getId() != SessionState.userId) {
					handler.post(new Runnable() {
						public void run() {

							if (status.isRetweet()) {
								homeFragment.applyRetweet(status);
							} else {
								homeFragment.prependStatus(status);
							}
						}
					});
				}

				// A retweet of one of the user's own tweets also produces a toast and a history
				// entry under code 7, recorded with the retweeted tweet and the retweeting user.
				if (status.isRetweet()) {
					if (status.getRetweetedStatus().getUser().getId() == SessionState.userId) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), status.getUser().getName() + getString(R.string.RETWEETED_YOUR_TWEET) + "\n" + status.getRetweetedStatus().getText(), Toast.LENGTH_SHORT).show();
								historyFragment.addItem(7, status.getRetweetedStatus(), status.getUser());
							}
						});
					}
				} else {
					// A mention is detected by a case-sensitive substring test for "@" plus
					// SessionState.userName in the text. Such a tweet goes to Mentions in addition
					// to Home.
					if (status.getUserMentionEntities() != null && status.getText().contains("@"+SessionState.userName)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								mentionsFragment.prependStatus(status);
								Toast.makeText(getActivity(), status.getUser().getName() + getString(R.string.REPLIED_TO_YOU) + "\n" + status.getText(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}

			@Override
			public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {

			}

			@Override
			public void onTrackLimitationNotice(int numberOfLimitedStatuses) {

			}

			@Override
			public void onScrubGeo(long userId, long upToStatusId) {

			}

			@Override
			public void onStallWarning(StallWarning stallWarning) {

			}

			@Override
			public void onFavorite(final User source, final User target, final Status favoritedStatus) {
				// Only favourites of the current user's tweets are reported; other users'
				// favourites that reach the stream are ignored.
				if (target.getId() == SessionState.userId) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), source.getName() + getString(R.string.ADDED_TO_FAVORITES) + "\n" + favoritedStatus.getText(), Toast.LENGTH_SHORT).show();
							historyFragment.addItem(1, favoritedStatus, source);
						}
					});
				}
			}

			@Override
			public void onUnfavorite(final User source, final User target, final Status unfavoritedStatus) {
				if (target.getId() == SessionState.userId) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), source.getName() + getString(R.string.DESTROY_FAVORITE) + "\n" + unfavoritedStatus.getText(),Toast.LENGTH_SHORT).show();
							historyFragment.addItem(2, unfavoritedStatus, source);
						}
					});
				}
			}

			@Override
			public void onFollow(final User source, final User followedUser) {
				Log.d("tw","onFollow"+followedUser.getName());
				if (followedUser.getId() == SessionState.userId) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), source.getName() + "さんがあなたをフォローしました", Toast.LENGTH_SHORT).show();
							historyFragment.addItem(3,null,source);
						}
					});
				}
			}

			@Override
			public void onUnfollow(final User source, final User unfollowedUser) {
				Log.d("tw","onUnFollow"+unfollowedUser.getName());

				if (unfollowedUser.getId() == SessionState.userId) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), source.getName() + "さんがあなたをアンフォローしました", Toast.LENGTH_SHORT).show();
							historyFragment.addItem(4, null, source);
						}
					});
				}
			}

			@Override
			public void onBlock(final User source, final User blockedUser) {
				Log.d("tw","onBlock"+blockedUser.getName());
				if (blockedUser.getId() == SessionState.userId) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), source.getName() + "さんがあなたをブロックしました", Toast.LENGTH_SHORT).show();
							historyFragment.addItem(5,null,source);
						}
					});
				}
			}


			@Override
			public void onUnblock(final User source, final User unblockedUser) {
				Log.d("tw","onUNBlock"+unblockedUser.getName());
				if (unblockedUser.getId() == SessionState.userId) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), source.getName() + "さんがあなたをアンブロックしました", Toast.LENGTH_SHORT).show();
							historyFragment.addItem(6, null, source);
						}
					});
				}
			}

			@Override
			public void onException(Exception e) {

			}

			@Override
			public void onDirectMessage(final DirectMessage directMessage) {

			}

			@Override
			public void onUserListMemberAddition(final User addedMember, final User listOwner, final UserList list) {

			}

			@Override
			public void onUserListMemberDeletion(User deletedMember, User listOwner, UserList list) {

			}

			@Override
			public void onUserListSubscription(User subscriber, User listOwner, UserList list) {

			}

			@Override
			public void onUserListUnsubscription(User subscriber, User listOwner, UserList list) {

			}

			@Override
			public void onUserListCreation(User listOwner, UserList list) {

			}

			@Override
			public void onUserListUpdate(User listOwner, UserList list) {

			}

			@Override
			public void onUserListDeletion(User listOwner, UserList list) {

			}

			@Override
			public void onUserProfileUpdate(User updatedUser) {

			}

			@Override
			public void onUserSuspension(long suspendedUser) {

			}

			@Override
			public void onUserDeletion(long deletedUser) {

			}

			@Override
			public void onFriendList(long[] friendIds) {

			}

			@Override
			public void onFavoritedRetweet(User source, User target, Status favoritedRetweet) {

			}

			@Override
			public void onRetweetedRetweet(User source, User target, Status retweetedStatus) {

			}

			@Override
			public void onQuotedTweet(final User source, final User target, final Status quotingTweet) {
				// A quote of the current user's tweet is recorded under code 8 with the quoting
				// tweet and its author.
				if (target.getId() == SessionState.userId) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), source.getName() + getString(R.string.QUOTED_TWEET) + "\n" + quotingTweet.getText(), Toast.LENGTH_SHORT).show();
							historyFragment.addItem(8, quotingTweet, source);
						}
					});
				}
			}

			@Override
			public void onDeletionNotice(long directMessageId, long userId) {

			}
		};

		// A shutdown still under way would stop the new stream and clear its listener, so it ends
		// first. The listener is attached before user() starts the stream, so the first events
		// have somewhere to go.
		try {
			if (shutdownThread != null) shutdownThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// twitter4j's user() starts the stream on its own thread and returns, so the flag and
		// toggle below reflect the request, not a confirmed connection.
		twitterStream.addListener(userStreamListener);
		twitterStream.user();
		streaming = true;
		streamToggle.setChecked(true);
		try {
			// Manual refresh is turned off while streaming and turned back on by stopUserStream.
			// An IllegalStateException from either call is only logged, so the toast still shows.
			homeFragment.setRefreshEnabled(false);
			mentionsFragment.setRefreshEnabled(false);
		}
		catch(IllegalStateException e) {
			Log.d("MainDrawerFragment","startStream");
		}
		Toast.makeText(getActivity(), "Start UserStream", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Other code calls this to open search with a query. It hands the query over through
	 * setPendingQuery when switching to the search tab, or through applyQuery when search is
	 * already shown; the title here is a literal, not the search string resource.
	 */
	public void showSearch(String query) {
		if (currentTab != tabSearch) {
			toolbar.setTitle("SEARCH");
			toolbar.setBackgroundColor(getResources().getColor(R.color.bar_search));
			searchFragment.setPendingQuery(query);
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, searchFragment);
			fragmentTransaction.commit();
			currentFragment = searchFragment;
			currentTab = tabSearch;
			lastTab = tabSearch;
		} else {
			searchFragment.applyQuery(query);
		}
	}

	/**
	 * The shutdown runs on its own thread, and the flag drops immediately. The null checks let
	 * this run from onDetach even when onCreateView skipped creating the fragments.
	 */
	public void stopUserStream() {
		shutdownThread = new StreamShutdownThread();
		shutdownThread.start();
		Toast.makeText(getActivity(), "Shutdown UserStream",Toast.LENGTH_SHORT).show();
		streaming = false;
		if (homeFragment != null)
			homeFragment.setRefreshEnabled(true);
		if (mentionsFragment != null)
			mentionsFragment.setRefreshEnabled(true);
	}

	public boolean isUserStreamRunning() {
		return streaming;
	}

	/**
	 * Closes the stream and then clears its listeners. Because startUserStream joins this thread
	 * first, the next listener is added to an empty set.
	 */
	private class StreamShutdownThread extends Thread {
		@Override
		public void run() {
			if (twitterStream != null) {
				twitterStream.shutdown();
				twitterStream.clearListeners();
			}
		}
	}

	/**
	 * Looks up a user on a worker thread and opens their profile on success. On TwitterException,
	 * found stays false and nothing is shown.
	 */
	class UserLookupThread extends Thread {
		private String screenName;
		private User user;
		private boolean found = false;

		UserLookupThread(String screenName) {
			this.screenName = screenName;
		}

		@Override
		public void run() {

			try {
				user = twitter.showUser(screenName);

				found = true;
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			if (found) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putString(getString(R.string.action), "follow_check");
						bundle.putSerializable(getString(R.string.target), user);
						bundle.putLong(getString(R.string.userId), user.getId());
						// The profile receives the looked-up user, its numeric id and this
						// fragment's Twitter instance, each under a key taken from string
						// resources.
						bundle.putSerializable(getString(R.string.Twitter), twitter);
						ProfileFragment fragment = new ProfileFragment().newInstance(bundle);
						// Add ProfileDialog to current view
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						// The profile is added over android.R.id.content on the back stack, so
						// Back removes it and leaves the drawer screen underneath.
						transaction.addToBackStack(null);
						transaction.add(android.R.id.content, fragment).commit();
					}
				});
			}

		}
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.d("tag","onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("MainFragment", "onSavedInstanceState");
		outState.putBoolean("save", true);
	}

	@Override
	public void onDetach(){
		super.onDetach();
		stopUserStream();
		Log.d("MainFragment","onDetach");
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("MainFragment", "onDestroy");
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.d("MainFragment", "onStop");
	}
}
