/*
 * Shows one user's profile: header, bio, follow state and four tabs (tweets, following, followers,
 * favorites) that share a single ListView by swapping adapters. onCreateView wires the views and
 * asks TwitterActions for the user and for the relationship; the replies arrive through the
 * TwitterCallback methods, which fill the header and set user and lastRelationship. Tab content
 * loads on a tab's first click once user is set, through Thread subclasses that call the Twitter
 * client off the main thread and post results to handler. The footer button's text doubles as a
 * busy flag, and adapter contents and the cursors array decide which page comes next.
 */
package gallazo.divergence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import twitter4j.CursorSupport;
import twitter4j.PagableResponseList;
import twitter4j.Paging;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.UploadedMedia;

public class ProfileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,TwitterActions.TwitterCallback{
    private final String logTag = "ProfileFragment";
    /**
     * Footer button under the list. Its text is also the load state: a tap starts a load only
     * while it reads LoadText, and each loader sets it back to LoadText when its results are
     * posted.
     */
    private Button loadMoreButton;
    /**
     * Backing list handed to tweetAdapter in onCreateView, so the adapter's insert and add calls
     * fill it.
     */
    private List<twitter4j.Status> tweets;
    private List<twitter4j.Status> favorites;
    private UserAdapter followingAdapter;
    private UserAdapter followersAdapter;
    private TweetListAdapter tweetAdapter;
    private TweetListAdapter favoritesAdapter;
    /**
     * Null until onUserShown runs. Tab buttons, onRefresh and every loader read user.getId(), so
     * nothing is fetched before it arrives.
     */
    private twitter4j.User user;
    private twitter4j.Twitter twitter;
    /**
     * Read from the "userId" argument, -1 when absent. It is the target of the show, follow and
     * unfollow requests.
     */
    private long userId;
    private SwipeRefreshLayout refreshLayout;
    ImageLoader imageLoader;
    /**
     * Created in onCreateView on the main thread, so runnables the loader threads post to it touch
     * views on that thread.
     */
    private Handler handler;

    private TextView nameView;
    private TextView screenNameView;
    private TextView bioView;
    private ImageView iconView;
    private TextView locationView;
    private TextView friendshipView;

    private Button tweetsButton;
    private Button followButton;
    private Button followingButton;
    private Button followersButton;
    private Button favoritesButton;
    /**
     * The tab button drawn in yellow. A tab click paints it white, paints the clicked button
     * yellow and stores the clicked one here.
     */
    private Button selectedButton;

    private ImageButton menuButton;
    private ImageView headerImage;

    /**
     * This profile's, read by its menu dialog. Index 0 is the mute label, 1 the block
     * label and 2 the spam-report label, matching the dialog's item positions.
     */
    private String[] actionLabels = new String[3];
    /**
     * Made in onCreate, so its replies go to this fragment.
     */
    private TwitterActions actions;
    /**
     * Set by onFriendshipShown and read by ProfileMenuDialog for its labels and for the target
     * user id.
     */
    private Relationship lastRelationship;



    /**
     * The four tab constants are also indices into the loadedTabs array in onCreateView.
     */
    private final int TAB_TWEETS = 0;
    private final int TAB_FOLLOWING = 1;
    private final int TAB_FOLLOWERS = 2;
    private final int TAB_FAVORITES = 3;
    /**
     * -1 means no tab chosen yet. onRefresh then takes its default branch and the footer's switch
     * matches no case.
     */
    private int currentTab = -1;

    private final int pageNumbers[] = {1,1};
    // cursors[0]: friends list, cursors[1]: followers list
    private final long cursors[] = {CursorSupport.START, CursorSupport.START};

    /**
     * Banner: cached on disk only, transparent while loading or on failure, stretched to fill the
     * view exactly.
     */
    DisplayImageOptions bannerOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .showImageOnLoading(android.R.color.transparent)
            .showImageOnFail(android.R.color.transparent)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .build();

    /**
     * Profile icon: cached in memory and on disk, with the sync icon shown while loading or after
     * a failure.
     */
    DisplayImageOptions iconOptions =  new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnLoading(android.R.drawable.stat_notify_sync)
            .showImageOnFail(android.R.drawable.stat_notify_sync)
            .build();

    /**
     * An instance method that builds and returns a fresh fragment and leaves the receiver
     * untouched, which is why callers write new ProfileFragment().newInstance(args). args must
     * carry "userId".
     */
    public ProfileFragment newInstance(Bundle args)
    {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRefresh()
    {
        // Only the tweet and favorite tabs can fetch newer items, once the user has come (the
        // loaders read user.getId()). Otherwise, as on the user tabs, the spinner just stops.
        switch (user == null ? -1 : currentTab)
        {
            // TimelineNewerLoader stops the spinner itself once its result is posted.
            case TAB_TWEETS:
                new TimelineNewerLoader().start();
                break;

            case TAB_FOLLOWING:
                refreshLayout.setRefreshing(false);
                break;

            case TAB_FOLLOWERS:
                refreshLayout.setRefreshing(false);
                break;

            case TAB_FAVORITES:
                new FavoritesNewerLoader().start();
                break;

            default:
                refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Static, so it reaches its profile only through the target fragment, which must be set with
     * setTargetFragment before show.
     */
    public static class ProfileMenuDialog extends DialogFragment
    {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The profile whose menu button opened this dialog.
            final ProfileFragment profile = (ProfileFragment) getTargetFragment();
            // These three are read once, when the dialog is built. A relationship that arrives
            // later is not seen by a dialog already built.
            final String[] actionLabels = profile.actionLabels;
            final Relationship lastRelationship = profile.lastRelationship;
            final TwitterActions actions = profile.actions;
            // Labels are built from lastRelationship only while any slot is empty. After that,
            // only the mute, block and spam callbacks rewrite them. Being the profile's, they carry
            // over between its dialogs.
            if (actionLabels[0] == null || actionLabels[1] == null || actionLabels[2] == null)
            {
                if(!lastRelationship.isSourceMutingTarget())
                {
                    actionLabels[0] = getString(R.string.CREATE_MUTE);
                }
                else
                {
                    actionLabels[0]  = getString(R.string.DESTROY_MUTE);
                }


                if(!lastRelationship.isSourceBlockingTarget())
                {
                    actionLabels[1] = getString(R.string.CREATE_BLOCK);
                }
                else
                {
                    actionLabels[1] = getString((R.string.DESTROY_BLOCK));
                }
                // The spam label never changes, whatever the relationship says.
                actionLabels[2] = getString(R.string.SPAM_REPORT);
            }


            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            // setItems passes the tapped position as which, so the array indices here are the
            // switch cases below.
            dlg.setItems(actionLabels, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case 0:
                            // The action follows the label shown, which the callbacks keep
                            // equal to the current state.
                            if(actionLabels[0].equals(getString(R.string.CREATE_MUTE)))
                            {
                                // The id comes from the relationship captured when the dialog was
                                // built.
                                actions.createMute(lastRelationship.getTargetUserId());
                            }
                            else
                            {
                                actions.destroyMute(lastRelationship.getTargetUserId());
                            }
                            break;

                        case 1:
                            if(actionLabels[1].equals(getString(R.string.CREATE_BLOCK)))
                            {
                                actions.createBlock(lastRelationship.getTargetUserId());
                            }
                            else
                            {
                                actions.destroyBlock(lastRelationship.getTargetUserId());
                            }
                            break;

                        case 2:
                            // Reporting has no reverse action; onSpamReported only writes the same
                            // label again.
                            actions.reportSpam(lastRelationship.getTargetUserId());
                            break;

                    }
                }
            });
            return dlg.create();
        }
    }

    /**
     * Callbacks this screen does not act on are left empty.
     */
    @Override
    public void onStatusDestroyed(twitter4j.Status status){}
    @Override
    public void onMediaUploaded(UploadedMedia media){}
    /**
     * Each callback flips its label so the next dialog offers the reverse action. A null user,
     * or a reply that comes after the profile was left, leaves the label unchanged.
     */
    @Override
    public void onMuteCreated(twitter4j.User user){if(user != null && isAdded()) actionLabels[0] = getString(R.string.DESTROY_MUTE);}
    @Override
    public void onMuteDestroyed(twitter4j.User user){if(user != null && isAdded()) actionLabels[0] = getString(R.string.CREATE_MUTE);}
    @Override
    public void onBlockCreated(twitter4j.User user){if(user != null && isAdded()) actionLabels[1] = getString(R.string.DESTROY_BLOCK);}
    @Override
    public void onBlockDestroyed(twitter4j.User user){if(user != null && isAdded()) actionLabels[1] = getString(R.string.CREATE_BLOCK);}
    @Override
    public void onSpamReported(twitter4j.User user){if(user != null && isAdded()) actionLabels[2] = getString(R.string.SPAM_REPORT);}
    @Override
    public void onFavoriteCreated(twitter4j.Status status) {}
    @Override
    public void onFavoriteDestroyed(twitter4j.Status status) {}
    /**
     * Errors are dropped, so a failed action leaves the labels and the follow button as they were.
     */
    @Override
    public void onError(TwitterException te){}
    /**
     * The follow button's text is both its label and the state its click listener checks, so this
     * switch makes the next tap unfollow.
     */
    @Override
    public void onFriendshipCreated(twitter4j.User user){if(user != null)followButton.setText(R.string.UNFOLLOW);}
    @Override
    public void onFriendshipDestroyed(twitter4j.User user){if(user != null)followButton.setText(R.string.FOLLOW);}

    /**
     * Fills the header from the fetched user. getString throws IllegalStateException once the
     * fragment is detached; the catch drops the rest of the update. this.user is assigned first,
     * so it is set even then.
     */
    @Override
    public void onUserShown(twitter4j.User user) {
        try {
            this.user = user;
            // Each count button shows its label, a line break, then the number, for example the
            // TWEET label over 120.
            tweetsButton.setText(getString(R.string.TWEET)+"\n"+this.user.getStatusesCount());
            followingButton.setText(getString(R.string.FOLLOW)+"\n"+this.user.getFriendsCount());
            followersButton.setText(getString(R.string.FOLLOWER)+"\n"+this.user.getFollowersCount());
            favoritesButton.setText(getString(R.string.FAVORITE)+"\n"+this.user.getFavouritesCount());
            nameView.setText(this.user.getName());
            screenNameView.setText("@"+this.user.getScreenName());

            String bio = this.user.getDescription();
            // Replaces each shortened link in the bio with its expanded form, so the text shows
            // the full address.
            for (URLEntity url: this.user.getDescriptionURLEntities())
            {
                bio = bio.replace(url.getURL(),url.getExpandedURL());
            }
            String location = this.user.getLocation();
            String url = this.user.getURLEntity().getExpandedURL();
            String separator = "";
            // The middle dot goes in only when both parts are present. An empty location shows
            // just the URL, with no leading separator.
            if(!location.equals("") && !url.equals(""))
            {
                separator = " \u00b7 ";
            }

            bioView.setText(bio);
            locationView.setText(location+separator+url);

            imageLoader.displayImage(this.user.getBiggerProfileImageURL(),iconView,iconOptions);

            // Tapping the icon opens the original-size image in ImageViewerFragment, added over
            // the content and put on the back stack so Back closes it.
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("url",ProfileFragment.this.user.getOriginalProfileImageURL());
                    ImageViewerFragment fragment = new ImageViewerFragment().newInstance(bundle);
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.add(android.R.id.content, fragment).commit();
                }
            });

            imageLoader.displayImage(this.user.getProfileBannerMobileURL(),headerImage,bannerOptions);
        }
        catch (IllegalStateException e)
        {
            Log.d(logTag,"onShowUser IllegalState");
        }
    }




    /**
     * Stores the relationship before touching views, so the menu dialog has it even if a later
     * getString throws.
     */
    @Override
    public void onFriendshipShown(twitter4j.Relationship relation)
    {
        try
        {
            lastRelationship = relation;
            // Setting the follow text here replaces the loading text, and that change is what lets
            // the menu button open its dialog.
            if (relation.isSourceFollowingTarget())
            {
                followButton.setText(getString(R.string.UNFOLLOW));
            } else {
                followButton.setText(getString(R.string.FOLLOW));
            }
            // friendshipView shows whether the viewed user follows the signed-in user.
            if (relation.isSourceFollowedByTarget())
            {
                friendshipView.setText(getString(R.string.FOLLOWED_BY));
            }
            else{
                friendshipView.setText(getString(R.string.NOT_FOLLOWED_BY));
            }
        }catch (IllegalStateException e)
        {
            Log.d(logTag,"onShowFriendShip IllegalState");
        }
    }


    @Override
    public void onStatusUpdated(twitter4j.Status status) {
    }

    @Override
    public void onRetweeted(twitter4j.Status status) {
    }


    @Override
    public void onStatusShown(Status status) {}


    /**
     * actions is created here, before onCreateView uses it, with this fragment as the callback
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built with this fragment as receiver, so every reply from actions lands in the callback
        // methods above.
        actions = new TwitterActions(getActivity(),this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new client for each view; loader threads use it and it is passed on to child profiles.
        twitter = AccessTokenStore.createTwitter(getActivity().getApplicationContext(),false);
        tweets = new ArrayList<>();
        favorites = new ArrayList<>();

        Bundle args = getArguments();
        userId = args.getLong("userId",-1);

        final View rootView = inflater.inflate(R.layout.profile,null);
        // The background color is session-wide, read from SessionState.
        rootView.setBackgroundColor(getResources().getColor(SessionState.backgroundColor));
        final ListView listView = (ListView) rootView.findViewById(R.id.profile_list);
        tweetAdapter = new TweetListAdapter(getActivity(),tweets);

        followingAdapter = new UserAdapter(MyApplication.getInstance().getApplicationContext());
        followersAdapter = new UserAdapter(MyApplication.getInstance().getApplicationContext());
        favoritesAdapter = new TweetListAdapter(getActivity(), favorites);

        // Local to this view and captured by the tab listeners. A tab's slot turns true after its
        // first fetch starts, so later clicks only swap the adapter back in.
        final boolean loadedTabs[] = {false,false,false,false};

        // Registered in the session-wide list and removed again in onDestroy.
        SessionState.tweetAdapters.add(tweetAdapter);
        SessionState.tweetAdapters.add(favoritesAdapter);

        handler = new Handler();
        imageLoader = ImageLoader.getInstance();

        nameView = (TextView)rootView.findViewById(R.id.profile_name);
        screenNameView = (TextView)rootView.findViewById(R.id.profile_screenname);
        bioView = (TextView)rootView.findViewById(R.id.bio);
        iconView = (ImageView)rootView.findViewById(R.id.profile_icon);
        locationView = (TextView)rootView.findViewById(R.id.location);
        friendshipView = (TextView)rootView.findViewById(R.id.friendship);


        followButton = (Button)rootView.findViewById(R.id.follow);
        menuButton = (ImageButton)rootView.findViewById(R.id.ProfileMenu);

        tweetsButton = (Button)rootView.findViewById(R.id.n_tweet);
        followingButton = (Button)rootView.findViewById(R.id.n_follow);
        followersButton = (Button)rootView.findViewById(R.id.n_follower);
        favoritesButton = (Button)rootView.findViewById(R.id.n_favorite);

        selectedButton = tweetsButton;

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.profileSwipe);
        refreshLayout.setOnRefreshListener(this);

        headerImage = (ImageView)rootView.findViewById(R.id.header_image);

        // Both requests go out at once, and their replies may come back in either order. The
        // signed-in user is the source and the viewed user the target.
        actions.showUser(userId);
        actions.showFriendship(SessionState.userId,userId);

        final View loadingView = inflater.inflate(R.layout.loading_timeline,null);
        loadMoreButton = (Button)loadingView.findViewById(R.id.button2);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text check blocks a second load while one runs: during loading the text
                // differs, so a tap does nothing.
                if(loadMoreButton.getText().toString().equals(getString(R.string.LoadText)))
                {
                    loadMoreButton.setText(getString(R.string.LoadingText_JP));
                    switch (currentTab)
                    {
                        case TAB_TWEETS:
                            new TimelineOlderLoader().start();
                            break;

                        case TAB_FOLLOWING:
                            new FriendsLoader().start();
                            break;

                        case TAB_FOLLOWERS:
                            new FollowersLoader().start();

                            break;

                        case TAB_FAVORITES:
                            new FavoritesOlderLoader().start();

                            break;
                    }
                }
            }
        });


        // Added before any adapter is set, so the footer sits after the rows of every tab.
        listView.addFooterView(loadingView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tweet tabs open TweetMenuDialog for the tapped status; user tabs open that
                // user's profile.
                if(currentTab == TAB_TWEETS || currentTab == TAB_FAVORITES)
                {
                    Bundle args = new Bundle();

                    if(currentTab == TAB_TWEETS)
                    {
                        args.putSerializable("status", tweetAdapter.getStatus(position));
                    }
                    else
                    {
                        args.putSerializable("status", favoritesAdapter.getStatus(position));
                    }


                    TweetMenuDialog fragment = TweetMenuDialog.newInstance(args);
                    fragment.show(getActivity().getFragmentManager(), "dialog");
                }
                else if(currentTab == TAB_FOLLOWING || currentTab == TAB_FOLLOWERS)
                {
                    // A user row opens another ProfileFragment for that user, reusing this client,
                    // added over the content and put on the back stack.
                    twitter4j.User u;

                    if(currentTab == TAB_FOLLOWING)
                    {
                        u = followingAdapter.getItem(position);
                    }
                    else
                    {
                        u = followersAdapter.getItem(position);
                    }

                    Bundle args = new Bundle();
                    args.putString("action","follow_check");
                    args.putSerializable("target", u);
                    args.putLong("userId",u.getId());
                    args.putSerializable("Twitter",twitter);
                    ProfileFragment fragment = new ProfileFragment().newInstance(args);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.add(android.R.id.content, fragment).commit();
                }
            }
        });

        // Long press opens TweetActionDialog on tweet tabs. It returns true on every tab, so the
        // press is consumed and no click follows.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(currentTab == TAB_TWEETS || currentTab == TAB_FAVORITES)
                {
                    Bundle args = new Bundle();

                    if(currentTab == TAB_TWEETS)
                    {
                        args.putSerializable("status", tweetAdapter.getStatus(position));
                    }
                    else
                    {
                        args.putSerializable("status", favoritesAdapter.getStatus(position));
                    }
                    TweetActionDialog fragment = TweetActionDialog.newInstance(args);
                    fragment.show(getActivity().getFragmentManager(), "dialog");
                }

                return true;
            }
        });

        // The action follows the button's text. While it still shows the loading text, neither
        // branch matches and the tap does nothing.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(followButton.getText().toString().equals(getString(R.string.FOLLOW)))
                {
                    actions.createFriendship(userId);
                }
                else if(followButton.getText().toString().equals(getString(R.string.UNFOLLOW)))
                {
                    actions.destroyFriendship(userId);
                }
            }
        });

        // Opens ProfileMenuDialog with this fragment set as its target, which is how the dialog
        // finds actionLabels and lastRelationship.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the follow button still shows the loading text, the relationship has not
                // arrived and lastRelationship is not set, so the menu stays closed.
                if(!followButton.getText().toString().equals(getString(R.string.LoadingText_JP)))
                {
                    ProfileMenuDialog dialog = new ProfileMenuDialog();
                    dialog.setTargetFragment(ProfileFragment.this, 0);
                    dialog.show(getFragmentManager(), "dialog");
                }
            }
        });


        // Each tab button works the same way. On the first click after user has arrived it sets
        // the adapter, shows the loading text and starts the older loader, which fetches the first
        // page when the adapter is empty. Before user arrives, a click only moves the highlight
        // and currentTab; loadedTabs stays false, so a later click tries again.
        tweetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loadedTabs[TAB_TWEETS])
                {
                    listView.setAdapter(tweetAdapter);
                }
                else if(user != null)
                {
                    listView.setAdapter(tweetAdapter);
                    loadMoreButton.setText(getString(R.string.LoadingText_JP));
                    new TimelineOlderLoader().start();
                    loadedTabs[TAB_TWEETS] = true;
                }

                currentTab = TAB_TWEETS;
                selectedButton.setTextColor(getResources().getColor(R.color.white));
                tweetsButton.setTextColor(getResources().getColor(R.color.yellow));
                selectedButton = tweetsButton;
            }
        });

        // Same flow as the tweets tab, with the friends list read through cursors[0].
        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loadedTabs[TAB_FOLLOWING])
                {
                    listView.setAdapter(followingAdapter);
                }
                else if(user != null)
                {
                    listView.setAdapter(followingAdapter);
                    loadMoreButton.setText(getString(R.string.LoadingText_JP));
                    new FriendsLoader().start();
                    loadedTabs[TAB_FOLLOWING] = true;
                }

                currentTab = TAB_FOLLOWING;
                selectedButton.setTextColor(getResources().getColor(R.color.white));
                followingButton.setTextColor(getResources().getColor(R.color.yellow));
                selectedButton = followingButton;
            }
        });

        // Same flow, with the followers list read through cursors[1].
        followersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loadedTabs[TAB_FOLLOWERS])
                {
                    listView.setAdapter(followersAdapter);
                }
                else if(user != null)
                {
                    listView.setAdapter(followersAdapter);
                    loadMoreButton.setText(getString(R.string.LoadingText_JP));
                    new FollowersLoader().start();
                    loadedTabs[TAB_FOLLOWERS] = true;
                }

                currentTab = TAB_FOLLOWERS;
                selectedButton.setTextColor(getResources().getColor(R.color.white));
                followersButton.setTextColor(getResources().getColor(R.color.yellow));
                selectedButton = followersButton;
            }
        });

        // Same flow as the tweets tab, with the favorites adapter and its own paging.
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loadedTabs[TAB_FAVORITES])
                {
                    listView.setAdapter(favoritesAdapter);
                }
                else if(user != null)
                {
                    listView.setAdapter(favoritesAdapter);
                    loadMoreButton.setText(getString(R.string.LoadingText_JP));
                    new FavoritesOlderLoader().start();
                    loadedTabs[TAB_FAVORITES] = true;
                }

                currentTab = TAB_FAVORITES;
                selectedButton.setTextColor(getResources().getColor(R.color.white));
                favoritesButton.setTextColor(getResources().getColor(R.color.yellow));
                selectedButton = favoritesButton;
            }
        });

        return rootView;
    }

    /**
     * Fetches on its own thread, then posts to handler. The results are inserted at 0, 1, 2 and so
     * on, keeping their newest-first order above the existing rows: fetched [30, 29] over [28,
     * ...] gives [30, 29, 28, ...].
     */
    class TimelineNewerLoader extends Thread
    {
        List<Status> statuses = null;
        @Override
        public void run()
        {
            statuses = fetchNewerStatuses();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(statuses != null)
                    {
                        int index = 0;
                        for(twitter4j.Status status : statuses)
                        {
                            tweetAdapter.insertStatus(status,index++);
                        }
                    }
                    // The spinner stops even when the fetch failed and statuses is null.
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * The page fetched below the oldest shown tweet is appended to the end of the list.
     */
    class TimelineOlderLoader extends Thread
    {
        List<Status> statuses = null;
        @Override
        public void run()
        {
            statuses = fetchOlderStatuses();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(statuses != null)
                    {
                        for(twitter4j.Status status : statuses)
                        {
                            tweetAdapter.addStatus(status);
                        }
                    }
                    // getString throws if the fragment was detached while the fetch ran; the catch
                    // leaves the button as it is.
                    try {
                        loadMoreButton.setText(getString(R.string.LoadText));
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Cursor-paged follower fetch. cursors[1] advances only when the call succeeds, so a failure
     * retries the same page on the next tap.
     */
    class FollowersLoader extends Thread
    {
        PagableResponseList<twitter4j.User> users = null;
        @Override
        public void run()
        {
            try {
                users = twitter.getFollowersList(user.getId(),cursors[1]);
                cursors[1] = users.getNextCursor();
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            catch (NullPointerException e){
                Log.d("error","NullPo");
            }


            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(users != null)
                    {
                        for(twitter4j.User user : users)
                        {
                            followersAdapter.add(user);
                        }
                    }
                    // Takes the resource id, not getString, so this line does not depend on the
                    // fragment being attached.
                    loadMoreButton.setText(R.string.LoadText);
                }
            });
        }
    }

    /**
     * The same cursor paging as FollowersLoader, for the friends list with cursors[0].
     */
    class FriendsLoader extends Thread
    {
        PagableResponseList<twitter4j.User> users = null;
        @Override
        public void run()
        {
            try {
                users = twitter.getFriendsList(user.getId(),cursors[0]);
                cursors[0] = users.getNextCursor();
            } catch (TwitterException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(users != null)
                    {
                        for(twitter4j.User user : users)
                        {
                            followingAdapter.add(user);
                        }
                    }
                    loadMoreButton.setText(R.string.LoadText);
                }
            });
        }
    }

    /**
     * A blocking network call, run only from loader threads. It returns null when Twitter reports
     * an error.
     */
    public List<twitter4j.Status> fetchNewerStatuses()
    {
        ResponseList<twitter4j.Status> statuses = null;

        try {
            statuses = twitter.getUserTimeline(user.getId(), newerPaging());

        } catch (TwitterException e) {
            e.printStackTrace();
        }

        return statuses;
    }

    /**
     * Same as fetchNewerStatuses but with olderPaging, so it returns the page below the oldest
     * shown tweet.
     */
    public List<twitter4j.Status> fetchOlderStatuses()
    {
        ResponseList<twitter4j.Status> statuses = null;

        try{
            statuses = twitter.getUserTimeline(user.getId(),olderPaging());
        }
        catch (TwitterException e)
        {
            e.printStackTrace();
        }

        return statuses;
    }

    /**
     * Same pattern for favorites; its paging reads favoritesAdapter, not tweetAdapter.
     */
    public List<twitter4j.Status> fetchNewerFavorites()
    {
        ResponseList<twitter4j.Status> favorites = null;
        try{
            favorites = twitter.getFavorites(user.getId(),newerFavoritesPaging());
        }
        catch (TwitterException e)
        {
            e.printStackTrace();
        }

        return favorites;
    }

    public List<twitter4j.Status> fetchOlderFavorites()
    {
        ResponseList<twitter4j.Status> favorites = null;
        try{
            favorites = twitter.getFavorites(user.getId(),olderFavoritesPaging());
        }
        catch (TwitterException e)
        {
            e.printStackTrace();
        }

        return favorites;
    }

    /**
     * Appends older favorites, the favorites counterpart of TimelineOlderLoader.
     */
    class FavoritesOlderLoader extends Thread
    {
        List<twitter4j.Status> statuses = null;
        @Override
        public void run()
        {
            statuses = fetchOlderFavorites();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(statuses != null)
                    {
                        for(twitter4j.Status status : statuses)
                        {
                            favoritesAdapter.addStatus(status);
                        }
                    }
                    try {
                        loadMoreButton.setText(getString(R.string.LoadText));
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Inserts newer favorites at the top in order and stops the spinner, like TimelineNewerLoader.
     */
    class FavoritesNewerLoader extends Thread
    {
        List<twitter4j.Status> statuses = null;
        @Override
        public void run()
        {
            statuses = fetchNewerFavorites();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(statuses != null)
                    {
                        int index = 0;
                        for(twitter4j.Status status : statuses)
                        {
                            favoritesAdapter.insertStatus(status,index++);
                        }
                    }
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    public Paging newerPaging()
    {
        // Adapters are kept newest first. An empty list asks for page 1 of 20. Otherwise sinceId
        // is built from the newest shown id, so id 500 gives sinceId(500), which Twitter excludes.
        return tweetAdapter.getCount() == 0 ? new Paging(1,20) : new Paging().sinceId(tweetAdapter.getStatus(0).getId());
    }

    /**
     * maxId includes its own id, so 1 is subtracted: an oldest shown id of 500 gives maxId(499),
     * and tweet 500 is not fetched twice.
     */
    public Paging olderPaging()
    {
        return tweetAdapter.getCount() == 0 ? new Paging(1,20) : new Paging().maxId(tweetAdapter.getStatus(tweetAdapter.getCount() - 1).getId() - 1);
    }

    /**
     * Same rule as newerPaging, applied to the favorites adapter.
     */
    public Paging newerFavoritesPaging()
    {
        return favoritesAdapter.getCount() == 0 ? new Paging(1,20) : new Paging().sinceId(favoritesAdapter.getStatus(0).getId());
    }

    /**
     * Same rule as olderPaging: an oldest shown favorite of 500 asks for maxId(499).
     */
    public Paging olderFavoritesPaging()
    {
        return favoritesAdapter.getCount() == 0 ? new Paging(1,20) : new Paging().maxId(favoritesAdapter.getStatus(favoritesAdapter.getCount() - 1).getId() - 1);
    }


    /**
     * Takes both adapters out of SessionState.tweetAdapters, so the session list does not keep
     * them after this fragment is gone.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        SessionState.tweetAdapters.remove(tweetAdapter);
        SessionState.tweetAdapters.remove(favoritesAdapter);

        Log.d("Tag","Destroy_Profile");
    }
}
