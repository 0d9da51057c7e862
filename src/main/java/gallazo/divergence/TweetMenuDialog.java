/*
 * Shows an action menu for one tweet. A custom header shows the author, the text with short URLs
 * swapped for their display form, the time and the source, plus reply, retweet and favourite
 * buttons. A list of items built from the tweet (quote, conversation, users, reply-all, hashtags,
 * links, delete, "other") follows it, and a tap dispatches on the item's type code to TweetDialog,
 * profile or conversation fragments, a viewing app, hashtag search or nested dialogs. The status,
 * dialog, TwitterActions and MuteFilter are held in static fields so the static nested dialogs can
 * read the tweet and cancel the menu. These dialogs therefore depend on onCreateDialog having run
 * first. Favourite and retweet results come back through the TwitterCallback methods, which
 * refresh every adapter in SessionState.tweetAdapters.
 */
package gallazo.divergence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.ExtendedMediaEntity;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Relationship;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.UploadedMedia;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class TweetMenuDialog extends DialogFragment implements TwitterActions.TwitterCallback{

    /**
     * 選択されたStatus
     */
    private static Status selectedStatus;
    private static Status targetStatus;
    /**
     * Holds the AlertDialog built at the end of onCreateDialog. The header buttons, MuteMenuDialog
     * and RetweetMenuDialog cancel the menu through it, and each new menu replaces it.
     */
    private static Dialog dialog;
    /**
     * Made fresh in each onCreateDialog with this fragment as callback. RetweetMenuDialog's
     * retweet also goes through it, so the result reaches onRetweeted here.
     */
    private static TwitterActions tweetActions;


    /**
     * ログイン中のユーザーアカウント
     */
    private long currentUserId=SessionState.userId;
    /**
     * Static so that MuteMenuDialog, a static nested class, can add mutes for the current tweet.
     */
    private static MuteFilter muteFilter;

    /**
     * Read from MainActivity when this fragment is constructed; type 10 items pass their "#tag"
     * text to its showSearch.
     */
    MainDrawerFragment hashtagSearcher= MainActivity.drawerFragment;
    /**
     * The order of this list is the order of the visible items, so the click listener's index maps
     * straight back to a MenuItem.
     */
    List<MenuItem> menuItems = new ArrayList<>();

    ImageLoader imageLoader= ImageLoader.getInstance();
    /**
     * Icons are cached in memory and on disk, and the sync icon shows both while loading and when
     * loading fails.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true)
            .showImageOnLoading(android.R.drawable.stat_notify_sync)
            .showImageOnFail(android.R.drawable.stat_notify_sync).build();

    public static TweetMenuDialog newInstance(Bundle args) {
        TweetMenuDialog instance = new TweetMenuDialog();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The callback is this instance, so results from this menu's actions reach the methods at
        // the end of the class.
        tweetActions = new TwitterActions(getActivity(),this);
        muteFilter =new MuteFilter(getActivity());

        // Screen names already listed, seeded with the author's, so a mention of the author or a
        // repeated mention adds no second user item.
        List<String> listedScreenNames = new ArrayList<>();

        final Bundle args = getArguments();

        AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());

        // The arguments must hold the tweet under "status". A retweet is unwrapped, so
        // targetStatus is the original tweet. Display, reply, quote, hashtags and conversation use
        // targetStatus. Delete, the user entries, mentions, links, reply-all and the fav button's
        // id use selectedStatus, the wrapper.
        selectedStatus= (Status) args.getSerializable("status");
        if (selectedStatus.isRetweet()){
            targetStatus = selectedStatus.getRetweetedStatus();
        }else {
            targetStatus = selectedStatus;
        }

        /**
         * MenuItem作成
         */
        MenuItem deleteItem = new MenuItem(getString(R.string.Delete),3);
        // Type 4 opens a profile. The author's id is stored so the profile fragment gets an
        // explicit userId.
        MenuItem showUser = new MenuItem("@"+selectedStatus.getUser().getScreenName(),4,selectedStatus.getUser().getId());
        MenuItem quoteTweet = new MenuItem(getString(R.string.Quote),7);
        menuItems.add(quoteTweet);
        // twitter4j reports -1 when the tweet replies to nothing, so the conversation item appears
        // only for replies.
        if (targetStatus.getInReplyToStatusId() != -1) {
            MenuItem showConversation = new MenuItem(getString(R.string.ShowConversation), 6);
            menuItems.add(showConversation);
        }
        menuItems.add(showUser);
        // Counts the distinct listed users other than the logged-in user. For example, another
        // person's tweet mentioning the user and one more person gives 2, so reply-all appears.
        // The user's own tweet mentioning one person gives 1, and it does not.
        int replyCount=0;
        if (selectedStatus.getUser().getId() !=SessionState.userId) replyCount++;
        listedScreenNames.add(selectedStatus.getUser().getScreenName());
        if (selectedStatus.getUserMentionEntities()!=null) {
            for (UserMentionEntity entity : selectedStatus.getUserMentionEntities()) {
                MenuItem replyUser = new MenuItem("@" + entity.getScreenName(),4,entity.getId());
                // The item is built before this check but added only for a screen name not yet
                // listed.
                if (!listedScreenNames.contains(entity.getScreenName())) {
                    if (entity.getId() != SessionState.userId) replyCount++;
                    listedScreenNames.add(entity.getScreenName());
                    menuItems.add(replyUser);
                }
            }
        }
        if (replyCount>1) {
            MenuItem replyAll = new MenuItem(getString(R.string.ReplyAll),9);
            menuItems.add(replyAll);
        }
        // Hashtags come from the original tweet, so a retweet offers the retweeted tweet's tags.
        HashtagEntity[] hashtagEntities = targetStatus.getHashtagEntities();
        for (HashtagEntity entity:hashtagEntities) {
            MenuItem searchHashTag = new MenuItem( "#" + entity.getText(),10);
            menuItems.add(searchHashTag);
        }

        if (selectedStatus.getURLEntities()!=null ||selectedStatus.getMediaEntities()!=null) {
            URLEntity[] urlEntities = selectedStatus.getURLEntities();
            assert urlEntities != null;
            // Link items carry the expanded URL as their text, which a type 5 tap parses and
            // opens.
            for (URLEntity entity : urlEntities) {
                MenuItem browseUrl = new MenuItem(entity.getExpandedURL(),5);
                menuItems.add(browseUrl);
            }

            ExtendedMediaEntity[] mediaEntities = selectedStatus.getExtendedMediaEntities();
            for (MediaEntity entity : mediaEntities) {
                MenuItem browseUrl = new MenuItem(entity.getMediaURL(),5);
                menuItems.add(browseUrl);
            }
        }

        // Compared with the wrapper's author, so a retweet made by the logged-in user also offers
        // Delete.
        if (currentUserId==selectedStatus.getUser().getId()) {
            menuItems.add(deleteItem);
        }

        // Added last, so the "other" entry is always at the bottom of the list.
        MenuItem muteMenu =new MenuItem(getString(R.string.other),11);
        menuItems.add(muteMenu);



        // Copies the labels in list order, keeping each array index equal to its menuItems index.
        String[] menu_list_array = new String[menuItems.size()];
        int index = 0;
        for (MenuItem item:menuItems) {
            menu_list_array[index] = item.text;
            index++;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and used as the AlertDialog's custom title, so the buttons
        // inside it sit above the item list.
        View titleView = inflater.inflate(R.layout.list_item_tweet_with_action,null);
        TextView nameView = (TextView) titleView.findViewById(R.id.name2);
        TextView screenNameView = (TextView) titleView.findViewById(R.id.screen_name2);
        ImageView iconView = (ImageView) titleView.findViewById(R.id.icon2);
        TextView textView = (TextView) titleView.findViewById(R.id.text2);
        TextView viaView = (TextView) titleView.findViewById(R.id.via2);
        ImageView protectView = (ImageView) titleView.findViewById(R.id.protect2);

        ImageButton replyButton = (ImageButton) titleView.findViewById(R.id.button_reply);
        ImageButton retweetButton = (ImageButton) titleView.findViewById(R.id.button_rt);
        ImageButton favoriteButton = (ImageButton) titleView.findViewById(R.id.button_fav);

        // Only the "on" icons are set here; otherwise the buttons keep the images from the layout.
        if (targetStatus.isFavorited()) favoriteButton.setImageResource(R.drawable.favorite_on);
        if (targetStatus.isRetweeted()) retweetButton.setImageResource(R.drawable.retweet_on);

        // Loads asynchronously, showing the sync icon until the image arrives or fails.
        imageLoader.displayImage(targetStatus.getUser().getBiggerProfileImageURL(),
                iconView,imageOptions);
        nameView.setText(targetStatus.getUser().getName());
        screenNameView.setText("@"+targetStatus.getUser().getScreenName());
        String text = targetStatus.getText();
        textView.setText(text);

        // Each short URL in the text is replaced by its display form. text carries over into
        // the media loop, so both sets of replacements build up. The short URL and its display
        // form are taken literally.
        if (targetStatus.getURLEntities() != null) {
            for (URLEntity entity : targetStatus.getURLEntities()) {
                String displayUrl = entity.getDisplayURL();
                Pattern pattern = Pattern.compile(Pattern.quote(entity.getURL()));
                Matcher matcher = pattern.matcher(text);
                text = matcher.replaceAll(Matcher.quoteReplacement(displayUrl));
            }
            textView.setText(text);
        }

        if (targetStatus.getMediaEntities() != null) {
            for (MediaEntity entity : targetStatus.getMediaEntities()) {
                String displayUrl = entity.getDisplayURL();
                Pattern pattern = Pattern.compile(Pattern.quote(entity.getURL()));
                Matcher matcher = pattern.matcher(text);
                text = matcher.replaceAll(Matcher.quoteReplacement(displayUrl));
            }
            textView.setText(text);
        }

        // DateFormat accepts the millisecond count as a Number and prints only the time of day.
        // The non-greedy pattern strips each HTML tag from the source, so a source of <a
        // href="x">Client</a> becomes Client.
        viaView.setText(DateFormat.getTimeInstance().format(targetStatus.getCreatedAt().getTime())
                + " via " + targetStatus.getSource().replaceAll("<.+?>", ""));

        // A fresh header is inflated for each menu, so the transparent case just leaves the lock
        // slot empty.
        protectView.setImageResource(targetStatus.getUser().isProtected()?android.R.drawable.ic_lock_idle_lock
                :android.R.color.transparent);

        builder.setCustomTitle(titleView);

        // An AlertDialog item list dismisses itself after a tap, so these cases do not cancel the
        // menu, unlike the header buttons.
        builder.setItems(menu_list_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row; because the labels were copied in list order, it
                // indexes menuItems directly.
                MenuItem item = menuItems.get(which);
                switch (item.type) {
                    case 0:
                        Bundle args = new Bundle();
                        args.putString("action", "reply");
                        args.putSerializable("status", targetStatus);
                        DialogFragment newFragment = TweetDialog.newInstance(args);
                        newFragment.show(getFragmentManager(), "dialog");
                        break;
                    case 2:
                        // Uses the original tweet's id, so favouriting a retweet favourites the
                        // retweeted tweet.
                        tweetActions.createFavorite(targetStatus.getId());
                        break;
                    case 3:
                        tweetActions.destroyStatus(selectedStatus.getId());
                        break;
                    // The profile fragment is added over the activity's content view and put on
                    // the back stack, so Back removes it. userId is passed only when the item has
                    // one, leaving -1 out of the arguments.
                    case 4:
                        Bundle args3 =new Bundle();
                        args3.putString("action","follow_check");
                        args3.putSerializable("status",selectedStatus);
                        if (item.userId != -1) {
                            args3.putLong("userId", item.userId);
                        }
                        args3.putSerializable("Twitter",SessionState.twitter);
                        ProfileFragment newFragment3 = new ProfileFragment().newInstance(args3);
                        FragmentTransaction transaction3 =getFragmentManager().beginTransaction();
                        transaction3.addToBackStack(null);
                        transaction3.add(android.R.id.content,newFragment3).commit();
                        break;
                    case 5:
                        // For link items the label is the URL, so it is parsed as given and handed
                        // to a viewing app.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.text));
                        startActivity(myIntent);
                        break;
                    case 6:
                        Bundle args2 = new Bundle();
                        args2.putSerializable("status", targetStatus);
                        // The conversation starts from the original tweet, whose reply id decided
                        // whether this item appeared.
                        ConversationFragment newFragment2 = new ConversationFragment().newInstance(args2);
                        FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
                        transaction2.addToBackStack(null);
                        transaction2.add(android.R.id.content,newFragment2).commit();
                        break;
                    case 7:
                        // The Quote item opens TweetDialog with action "rt" and the original
                        // tweet.
                        Bundle args4 = new Bundle();
                        args4.putString("action","rt");
                        args4.putSerializable("status",targetStatus);
                        DialogFragment newFragment4 = TweetDialog.newInstance(args4);
                        newFragment4.show(getFragmentManager(),"dialog");
                        break;
                    case 8:
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,targetStatus.getText());
                            startActivity(intent);
                        }catch (Exception e) {
                            Log.d("e","Error");
                        }
                        break;
                    case 9:
                        // Reply-all gets the wrapper, whose author and mentions are the users
                        // counted above.
                        Bundle args6 = new Bundle();
                        args6.putString("action","all_reply");
                        args6.putSerializable("status",selectedStatus);
                        DialogFragment newFragment6 = TweetDialog.newInstance(args6);
                        newFragment6.show(getFragmentManager(),"dialog");
                        break;
                    case 10:
                        hashtagSearcher.showSearch(item.text);
                        break;
                    case 11:
                        // The new dialog reads the static targetStatus and muteFilter, which this
                        // onCreateDialog has just set.
                        DialogFragment muteMenu =new MuteMenuDialog();
                        muteMenu.show(getFragmentManager(),"dialog");
                        break;
                }
            }
        });

        // Buttons in the custom title do not dismiss the dialog, so this listener cancels the menu
        // itself.
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args2 = new Bundle();
                args2.putString("action", "reply");
                args2.putSerializable("status", targetStatus);
                DialogFragment newFragment2 = TweetDialog.newInstance(args2);
                newFragment2.show(getFragmentManager(), "dialog");
                dialog.cancel();
            }
        });

        retweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu stays open here, and RetweetMenuDialog cancels it through the static
                // field once a choice is made.
                DialogFragment rtMenu =new RetweetMenuDialog();
                rtMenu.show(getFragmentManager(),"dialog");
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action follows the favourite state of targetStatus, which the button icon
                // shows.
                if (targetStatus.isFavorited()) tweetActions.destroyFavorite(selectedStatus.getId());
                else tweetActions.createFavorite(selectedStatus.getId());

                dialog.cancel();
            }
        });

        // Stored in the static field before it is returned, so the buttons and nested dialogs
        // cancel this same instance.
        dialog=builder.create();
        return dialog;
    }

    public static class MuteMenuDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final String url = "https://" + "twitter.com/" + targetStatus.getUser().getScreenName() +
                    "/status/" + targetStatus.getId();
            builder.setItems(new String[]{url,
                            getString(R.string.UserMute_Unofficial),
                            getString(R.string.ClientMute),
                            getString(R.string.WordMute),
                            getString(R.string.HideRT),
                            getString(R.string.ExceptionMute),
                            getString(R.string.Share)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each case matches the position of its label in the array above, so
                            // reordering the labels means reordering the cases.
                            switch (which) {
                                case 0:
                                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(myIntent);
                                    break;
                                case 1:
                                    muteFilter.addUserMute(targetStatus);
                                    Toast.makeText(getActivity(),
                                            getString(R.string.ADD_USER_MUTE) + targetStatus.getUser().getScreenName(),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case 2:
                                    muteFilter.addClientMute(targetStatus);
                                    Toast.makeText(getActivity(),
                                            getString(R.string.ADD_CLIENT_MUTE) + targetStatus.getSource().replaceAll("<.+?>", ""),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case 3:
                                    DialogFragment addwordmute = new AddMuteWordDialog();
                                    Bundle args = new Bundle();
                                    // The tweet is passed in the arguments rather than read from
                                    // the static field.
                                    args.putSerializable("status", targetStatus);
                                    addwordmute.setArguments(args);
                                    addwordmute.show(getFragmentManager(), "dialog");
                                    break;
                                case 4:
                                    muteFilter.addHideRt(targetStatus);
                                    Toast.makeText(getActivity(),
                                            getString(R.string.ADD_HIDE_RT) + targetStatus.getUser().getScreenName(),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case 5:
                                    muteFilter.addExceptionMute(targetStatus);
                                    Toast.makeText(getActivity(),
                                            getString(R.string.ADD_EXCEPTION_MUTE)+targetStatus.getUser().getScreenName(),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case 6:
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT,targetStatus.getText());
                                        startActivity(intent);
                                    }catch (Exception e) {
                                        Log.d("e","Error");
                                    }
                                    break;
                            }
                            // Cancels the tweet menu after any choice, so both dialogs close
                            // together.
                            TweetMenuDialog.dialog.cancel();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * The tweet comes in the arguments, as this dialog outlives the menu and may be rebuilt alone.
     * The input is pre-filled with the whole tweet text. Whatever text is in the box when Add is
     * pressed becomes the muted word.
     */
    public static class AddMuteWordDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.edittext_layout, null);
            final EditText input = (EditText) layout.findViewById(R.id.editTextLayout);
            input.setText(((Status) getArguments().getSerializable("status")).getText());
            builder.setView(layout);
            builder.setPositiveButton(getString(R.string.Add), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // A new MuteFilter is made from this dialog's activity, so it does not rely on
                    // the static one. The text is read again for the toast, giving the same value
                    // as the one stored.
                    new MuteFilter(getActivity()).addWordMute(input.getText().toString());
                    Toast.makeText(getActivity(), getString(R.string.ADD_WORD_MUTE) + input.getText().toString(), Toast.LENGTH_SHORT).show();
                }
            });
            // A null listener lets Cancel just dismiss the dialog without adding anything.
            builder.setNegativeButton(getString(R.string.Cancel),null);
            return builder.create();
        }
    }

    /**
     * Retweet choices for the original tweet: a direct retweet through the shared tweetActions, or
     * TweetDialog with action "official_quote" or "un_official_rt". Each choice then cancels the
     * tweet menu.
     */
    public static class RetweetMenuDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(new String[]{getString(R.string.RT), getString(R.string.QUOTE), getString(R.string.RT_Unofficial)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            tweetActions.retweet(targetStatus.getId());
                            break;
                        case 1:
                            Bundle args = new Bundle();
                            args.putString("action", "official_quote");
                            args.putSerializable("status", targetStatus);
                            DialogFragment newFragment = TweetDialog.newInstance(args);
                            newFragment.show(getFragmentManager(), "dialog");
                            break;
                        case 2:
                            Bundle args2 = new Bundle();
                            args2.putString("action", "un_official_rt");
                            args2.putSerializable("status", targetStatus);
                            DialogFragment newFragment2 = TweetDialog.newInstance(args2);
                            newFragment2.show(getFragmentManager(), "dialog");
                            break;
                    }
                    TweetMenuDialog.dialog.cancel();
                }
            });
            return builder.create();
        }
    }

    @Override
    public void onFavoriteCreated(Status status) {
        // Pushes the returned status to every registered adapter, so all lists redraw the
        // favourite state.
        for (TweetListAdapter adapter:SessionState.tweetAdapters) {
            adapter.updateStatus(status);
        }
    }

    @Override
    public void onFavoriteDestroyed(Status status) {
        for (TweetListAdapter adapter:SessionState.tweetAdapters) {
            adapter.updateStatus(status);
        }
    }

    @Override
    public void onRetweeted(Status status) {
        for (TweetListAdapter adapter:SessionState.tweetAdapters) {
            // Retweet results use a separate adapter method from the favourite callbacks.
            adapter.updateRetweetedStatus(status);
        }

    }

    /**
     * This callback and the ones after it do nothing here, so results other than favourite and
     * retweet leave the lists as they are.
     */
    @Override
    public void onStatusUpdated(Status status) {

    }

    @Override
    public void onStatusDestroyed(Status status) {

    }

    @Override
    public void onMediaUploaded(UploadedMedia uploadedMedia) {

    }

    @Override
    public void onFriendshipCreated(User user) {

    }

    @Override
    public void onFriendshipDestroyed(User user) {

    }

    @Override
    public void onFriendshipShown(Relationship relationship) {

    }

    @Override
    public void onBlockCreated(User user) {

    }

    @Override
    public void onBlockDestroyed(User user) {

    }

    @Override
    public void onMuteCreated(User user) {

    }

    @Override
    public void onStatusShown(Status status) {

    }

    @Override
    public void onMuteDestroyed(User user) {

    }

    @Override
    public void onSpamReported(User user) {

    }

    @Override
    public void onUserShown(User user) {

    }

    @Override
    public void onError(TwitterException e) {

    }


    class MenuItem {
        String text;
        // action code handled in the menu click listener
        int type;
        long userId=-1L;

        MenuItem (String text,int type) {
            this.text=text;
            this.type=type;
        }

        MenuItem (String text,int type,long userId) {
            this.text=text;
            this.type=type;
            this.userId=userId;
        }

    }
}
