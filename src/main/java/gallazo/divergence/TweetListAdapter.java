/*
 * Shows a list of tweets as rows and handles two row actions: a tap on the avatar toggles a
 * favorite, and a tap on a thumbnail or quoted tweet opens a fragment. Rows come from the statuses
 * list, which addStatus and insertStatus fill after the mute filter check, and which updateStatus
 * and updateRetweetedStatus change by swapping in new Status objects. getItemViewType picks one of
 * four row kinds (plain, retweet, reply to the user, own tweet), and getView binds each kind into
 * the same inflated layout through a cached TweetViewHolder. Favorite requests go through
 * actionHelper, which reports back to this adapter; the result is then pushed to every adapter in
 * SessionState.tweetAdapters. actionPending lets only one favorite request run at a time.
 */
package gallazo.divergence;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.ExtendedMediaEntity;
import twitter4j.Relationship;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.UploadedMedia;
import twitter4j.User;

/**
 * Acts as the list adapter and as the callback target for its own TwitterActions helper, so
 * favorite results come back here.
 */
public class TweetListAdapter extends BaseAdapter implements TwitterActions.TwitterCallback {

    private LayoutInflater inflater;
    Context context;
    /**
     * The rows in display order; getCount, getItem and getView all index into this list, and the
     * insert, update and clear methods change it.
     */
    List<twitter4j.Status> statuses;
    /**
     * Read once, when the adapter is built, so a later change to the inLine preference only
     * applies to adapters created after it; when false, no thumbnails are added to rows.
     */
    Boolean inLineEnabled;
    /**
     * Checked on insert and append; a muted status is dropped before it reaches the list, so it
     * never gets a position.
     */
    private MuteFilter muteFilter;

    /**
     * Caches one row's child views on the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class TweetViewHolder {
        TextView nameView;
        TextView screenNameView;
        TextView textView;
        TextView viaView;
        ImageView iconView;
        ImageView protectView;
        ImageView favoriteIconView;
        RelativeLayout linerLayout;
    }
    
    /**
     * Set when a favorite request starts and cleared by the favorite callbacks or onError; while
     * set, further avatar taps do nothing.
     */
    private boolean actionPending = false;
    
    /**
     * Both preference fields point at the application's default shared preferences, so they read
     * the same values.
     */
    SharedPreferences preferences;
    SharedPreferences displayPreferences;

    /**
     * Text sizes in the units TextView.setTextSize(float) uses (sp); icon and thumbnail sizes are
     * in pixels, already multiplied by screen density.
     */
    float textSize;
    float viaSize;
    int iconSize;
    int thumbnailSize;
    
    ImageLoader imageLoader;

    /**
     * Avatars are cached in memory and on disk and show the sync icon while loading or on failure;
     * the stretched set adds EXACTLY_STRETCHED scaling so thumbnails fill their square views.
     */
    DisplayImageOptions profileImageOptions;
    DisplayImageOptions stretchedImageOptions;

    /**
     * Created per adapter with this adapter as the callback, so a result always returns to the
     * adapter whose row was tapped.
     */
    TwitterActions actionHelper;

    // Shared by both constructors
    {
        // An instance initializer runs before either constructor body, so displayPreferences is
        // set by the time the constructors parse sizes from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());
        inLineEnabled = preferences.getBoolean("inLine", true);
        displayPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());

        imageLoader = ImageLoader.getInstance();

        profileImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(android.R.drawable.stat_notify_sync)
                .showImageOnFail(android.R.drawable.stat_notify_sync)
                .build();
        stretchedImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(android.R.drawable.stat_notify_sync)
                .showImageOnFail(android.R.drawable.stat_notify_sync)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
    }

    /**
     * Starts with an empty list of its own; sizes are parsed from string preferences, so a value
     * that is not a number throws NumberFormatException here.
     */
    public TweetListAdapter(Context context) {
        super();

        this.context = context;
        statuses = new ArrayList<twitter4j.Status>();
        actionHelper = new TwitterActions(context, this);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textSize = Float.parseFloat(displayPreferences.getString("textSize", "11"));
        viaSize = Float.parseFloat(displayPreferences.getString("viaSize", "8"));
        iconSize = Integer.parseInt(displayPreferences.getString("iconSize", "40"));
        // The icon preference is in dp and becomes pixels here; for example, 40 at density 2.0
        // gives 80 px.
        float density = context.getResources().getDisplayMetrics().density;
        iconSize = (int) (iconSize * density);
        // Thumbnails are a fixed 60 dp square, 120 px at density 2.0.
        thumbnailSize = (int)(60 * density);

        muteFilter = new MuteFilter(context);

    }

    /**
     * Keeps the caller's list itself rather than a copy, so this adapter's inserts, updates and
     * clear change the caller's list as well; the rest matches the other constructor.
     */
    public TweetListAdapter(Context context, List<twitter4j.Status> statuses) {
        super();

        this.context = context;
        this.statuses = statuses;
        actionHelper = new TwitterActions(context, this);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textSize = Float.parseFloat(displayPreferences.getString("textSize", "11"));
        viaSize = Float.parseFloat(displayPreferences.getString("viaSize", "8"));
        iconSize = Integer.parseInt(displayPreferences.getString("iconSize", "40"));
        float density = context.getResources().getDisplayMetrics().density;
        iconSize = (int) (iconSize * density);
        thumbnailSize = (int)(60 * density);

        muteFilter = new MuteFilter(context);

    }

    /**
     * Builds one square thumbnail that starts loading url at once and, when tapped, opens that url
     * in an image viewer.
     */
    private ImageView createImageView(final String url, int id) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("url", url);
                ImageViewerFragment fragment = new ImageViewerFragment().newInstance(args);
                // The viewer is added over the activity's content view and placed on the back
                // stack, so Back removes it and shows the list again.
                FragmentTransaction fragmentTransaction = SessionState.activity.getFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.add(android.R.id.content, fragment).commit();
            }
        });
        // The id is the thumbnail's 1-based slot; createImageParams refers to siblings by these
        // ids, so slot numbers must run 1, 2, 3 without gaps inside one row.
        imageView.setId(id);

        // The load runs in the background; the view shows the placeholder until the image arrives.
        imageLoader.displayImage(url, imageView, stretchedImageOptions, new SimpleImageLoadingListener());

        return imageView;

    }

    /**
     * Lays thumbnails out four per line by slot id. Trace: slots 2 to 4 sit right of the slot
     * before; slot 5 sits below slot 1 and, since 5 % 4 == 1, starts a new line; slot 6 sits below
     * 2 and right of 5.
     */
    private RelativeLayout.LayoutParams createImageParams(int id) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize);
        if (id > 4) {
            params.addRule(RelativeLayout.BELOW, id - 4);
            // Skipping RIGHT_OF for slots 5, 9, 13 and so on makes each new line start at the left
            // edge.
            if (id % 4  != 1)params.addRule(RelativeLayout.RIGHT_OF, id - 1);
        } else if (id != 1) {
            params.addRule(RelativeLayout.RIGHT_OF, id - 1);
        } else {
            params.addRule(RelativeLayout.BELOW);
        }
        return params;
    }

    /**
     * Places the quoted-tweet box after the thumbnails: id is one past the last thumbnail slot, so
     * with two thumbnails id is 3 and the box goes below view 2; with none, id is 1 and no BELOW
     * rule is added.
     */
    private RelativeLayout.LayoutParams createQuoteParams(int id) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (id != 1) {
            params.addRule(RelativeLayout.BELOW, id - 1);
        }
        params.addRule(RelativeLayout.LEFT_OF);
        return params;
    }

    private TextView createQuotedView(final twitter4j.Status status) {

        TextView textView = new TextView(context);
        textView.setTextSize(textSize);
        textView.setTextColor(context.getResources().getColor(R.color.white_text));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The whole Status goes into the bundle as a Serializable, so the conversation
                // fragment gets it without a new lookup.
                args.putSerializable("status", status);
                ConversationFragment fragment = new ConversationFragment().newInstance(args);
                FragmentTransaction fragmentTransaction = SessionState.activity.getFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.add(android.R.id.content, fragment).commit();
            }
        });

        textView.setBackground(context.getResources().getDrawable(R.drawable.quote_tweet_frame));
        textView.setText(status.getUser().getName()
                + " @" + status.getUser().getScreenName()
                + "\n" + status.getText());
        return textView;

    }



    /**
     * Returns the position of the first row that shows the tweet with this id, or -1. A retweet
     * row is matched by the id of the tweet it retweets, not by its own id, so a result for the
     * original tweet finds the retweet row too.
     */
    public int findPosition(long id) {
        for (Status status : this.statuses) {
            if (status.isRetweet()) {
                if (status.getRetweetedStatus().getId()==id) {
                    // indexOf asks the list again by equals; since the scan goes in list order,
                    // this yields the row just matched unless an equal Status appears earlier.
                    return indexOf(status);
                }
            } else if (status.getId() == id) {
                return indexOf(status);
            }
        }

        return -1;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
     */
    public twitter4j.Status getStatus(int position) {
        return statuses.get(position);
    }

    /**
     * Empties the shared list as well when the adapter was built on a caller's list.
     */
    public void clear() {
        this.statuses.clear();
        notifyDataSetChanged();
    }

    /**
     * Sends a favorite or unfavorite request, based on the status's current isFavorited flag;
     * while another request is pending, the tap is ignored. The row is not changed here; it
     * changes only when the callback delivers the new status.
     */
    private void toggleFavorite(twitter4j.Status status) {
        Log.d("iconClick", "click");
        if (!actionPending) {
            actionPending = true;
            if (status.isFavorited()) {
                actionHelper.destroyFavorite(status.getId());
            } else {
                actionHelper.createFavorite(status.getId());
            }
        }
    }




    /**
     * The callbacks with empty bodies are required by TwitterCallback; this adapter only reacts to
     * favorite results and errors.
     */
    @Override
    public void onStatusShown(Status status) {

    }

    @Override
    public void onStatusUpdated(Status status) {

    }

    /**
     * Inserts at position unless the mute filter hides the status; position must be between 0 and
     * getCount() inclusive, or the list throws.
     */
    public void insertStatus(Status status, int position) {
        if (!muteFilter.shouldHide(status)) {
            this.statuses.add(position, status);
            notifyDataSetChanged();
        }

    }

    /**
     * Any failed request clears the pending flag, so the next avatar tap can send a new request.
     */
    @Override
    public void onError(TwitterException e) {
        if (actionPending) {
            actionPending = false;
        }

    }

    @Override
    public void onMediaUploaded(UploadedMedia uploadedMedia) {

    }

    @Override
    public void onFriendshipShown(Relationship relationship) {

    }

    @Override
    public void onFriendshipCreated(User user) {

    }

    @Override
    public void onStatusDestroyed(Status status) {

    }

    @Override
    public void onFriendshipDestroyed(User user) {

    }

    @Override
    public void onUserShown(User user) {

    }

    /**
     * The returned status replaces matching rows in every open adapter, so each timeline shows the
     * new favorite mark, not just the one tapped.
     */
    @Override
    public void onFavoriteCreated(twitter4j.Status status) {
        for (TweetListAdapter adapter : SessionState.tweetAdapters) {
            adapter.updateStatus(status);
        }
        // Cleared after the updates; this is the only way, other than onError, that the pending
        // flag goes back to false after a favorite.
        actionPending = false;
    }

    @Override
    public void onBlockCreated(User user) {

    }

    /**
     * Same flow as onFavoriteCreated, for an unfavorite result.
     */
    @Override
    public void onFavoriteDestroyed(twitter4j.Status status) {
        for (TweetListAdapter adapter : SessionState.tweetAdapters) {
            adapter.updateStatus(status);
        }
        actionPending = false;
    }

    @Override
    public void onBlockDestroyed(User user) {

    }

    @Override
    public void onRetweeted(Status status) {

    }

    @Override
    public void onMuteCreated(User user) {

    }

    @Override
    public void onMuteDestroyed(User user) {

    }

    @Override
    public void onSpamReported(User user) {

    }

    /**
     * Does nothing when no row matches the id.
     */
    public void updateStatus(twitter4j.Status status) {

        // A matching row is replaced by the passed status. A retweet row matched by a result for
        // the tweet it retweets stays a retweet: only the tweet inside it is replaced, so the
        // retweeter and the retweet's look are kept.
        int position = findPosition(status.getId());

        // This branch only runs when the row is a retweet and the new status is not, which is the
        // case when a favorite result arrives for the tweet inside a retweet row.
        if (position >= 0 && getStatus(position).isRetweet() && !status.isRetweet()) {
            try {
                // Looks up a field named retweetedStatus declared by the row object's own runtime
                // class and writes the new status into it; if that class declares no such field,
                // the lookup fails and the error is rethrown as IllegalStateException.
                java.lang.reflect.Field retweeted = getStatus(position).getClass().getDeclaredField("retweetedStatus");
                retweeted.setAccessible(true);
                retweeted.set(getStatus(position), status);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            notifyDataSetChanged();
        } else if (position >= 0) {
            // Removes by equals and inserts at the same index, so the row keeps its place in the
            // list.
            this.statuses.remove(getStatus(position));
            this.statuses.add(position, status);
            notifyDataSetChanged();
        }
    }




    /**
     * Takes a retweet and puts it in the place of the row showing the tweet it retweets, for
     * example turning a plain row for tweet 42 into a retweet row for it; nothing happens if no
     * row matches.
     */
    public void updateRetweetedStatus(twitter4j.Status status) {

        int position = findPosition(status.getRetweetedStatus().getId());

        if (position >= 0) {
            this.statuses.remove(getStatus(position));
            this.statuses.add(position, status);
            notifyDataSetChanged();
        }
    }




    @Override
    public int getCount() {
        return this.statuses.size();
    }

    @Override
    public Object getItem(final int position) {
        return getStatus(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id follows the slot rather than the tweet and changes after
        // an insert above it.
        return position;
    }

    /**
     * Must match the number of values getItemViewType returns, 0 to 3, so the list keeps a recycle
     * pool for each kind.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Checks run in this order, so the first match wins: a retweet is type 1 even if it mentions
     * the user, and the user's own tweet that contains @ and their name is type 2, not 3.
     */
    @Override
    public int getItemViewType(int position) {
        twitter4j.Status status = getStatus(position);
        if (status.isRetweet()) {
            return 1;
        } else if (status.getText().contains("@" + SessionState.userName)) {
            return 2;
        } else if (SessionState.userName.equals(status.getUser().getScreenName())) {
            return 3;
        }
        return 0;
    }


    /**
     * Binds one row. All four kinds inflate the same layout and holder; they differ in the status
     * shown, the background and the via line. The list hands back recycled views of the same type
     * only, so a holder found on the tag always has the expected fields.
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        switch(getItemViewType(pos)) {

            case 0:
                final twitter4j.Status status = getStatus(pos);

                final TweetViewHolder holder;

                // A null view means no recycled row is available; sizes are applied here once, as
                // a recycled row keeps them.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_tweet_item_image, parent, false);


                    TextView nameView = (TextView) view.findViewById(R.id.name_);
                    TextView screenNameView = (TextView) view.findViewById(R.id.screen_name_);
                    TextView textView = (TextView) view.findViewById(R.id.text_);
                    TextView viaView = (TextView) view.findViewById(R.id.via_);
                    ImageView iconView = (ImageView) view.findViewById(R.id.icon_);
                    ImageView protectView = (ImageView) view.findViewById(R.id.protect_);
                    ImageView favoriteIconView = (ImageView) view.findViewById(R.id.favorite_icon_);
                    RelativeLayout linerLayout = (RelativeLayout) view.findViewById(R.id.liner_);

                    nameView.setTextSize(textSize);
                    screenNameView.setTextSize(textSize);
                    textView.setTextSize(textSize);
                    viaView.setTextSize(viaSize);

                    // Replaces the icon's layout params, so any position rules the layout gave the
                    // icon are not kept.
                    iconView.setLayoutParams(new RelativeLayout.LayoutParams(iconSize, iconSize));

                    holder = new TweetViewHolder();

                    holder.nameView = nameView;
                    holder.screenNameView = screenNameView;
                    holder.textView = textView;
                    holder.viaView = viaView;
                    holder.iconView = iconView;
                    holder.protectView = protectView;
                    holder.favoriteIconView = favoriteIconView;
                    holder.linerLayout = linerLayout;

                    view.setTag(holder);

                } else {
                    // The holder set when this row was first inflated.
                    holder = (TweetViewHolder) view.getTag();
                }

                // Recycled rows get a new load each bind; until it finishes, the placeholder is
                // shown instead of the previous row's avatar.
                imageLoader.displayImage(status.getUser().getBiggerProfileImageURL(), holder.iconView, profileImageOptions, new SimpleImageLoadingListener());

                // The listener is set again on every bind so it captures this row's status; a
                // recycled row would otherwise toggle the tweet it showed before.
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFavorite(status);
                    }
                });

                holder.nameView.setText(status.getUser().getName());
                holder.screenNameView.setText("@" + status.getUser().getScreenName());


                // Clears thumbnails and quote boxes left by the row this view showed before.
                holder.linerLayout.removeAllViews();
                String text = status.getText();
                // Set first so the raw text shows even when both entity arrays are null and no
                // replaced text follows.
                holder.textView.setText(text);
                // Thumbnail slot counter, shared by URL images and media, so media slots continue
                // after any URL images.
                int layoutId = 1;
                if (status.getURLEntities() != null) {
                    for (URLEntity urlEntity : status.getURLEntities()) {
                        String url = urlEntity.getExpandedURL();
                        String displayUrl = urlEntity.getDisplayURL();
                        // The short link is quoted as a literal pattern and the display text as a
                        // literal replacement, so dots, question marks or dollar signs in either
                        // are not read as regex syntax.
                        Pattern pattern = Pattern.compile(Pattern.quote(urlEntity.getURL()));
                        Matcher matcher = pattern.matcher(text);
                        text = matcher.replaceAll(Matcher.quoteReplacement(displayUrl)); /////文字列の置換
                        // Only links whose expanded URL ends in .jpg, .png, .jpeg or gif get a
                        // thumbnail; other links only have their text replaced.
                        if ((url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".jpeg") || url.endsWith("gif")) && inLineEnabled) {
                            holder.linerLayout.addView(createImageView(url, layoutId), createImageParams(layoutId));
                            layoutId++;
                        }

                    }
                    holder.textView.setText(text);
                }
                if (status.getMediaEntities() != null) {
                    // The null check is on getMediaEntities, but the loop walks
                    // getExtendedMediaEntities.
                    for (ExtendedMediaEntity mediaEntity :
                            status.getExtendedMediaEntities()) {
                        String displayUrl = mediaEntity.getDisplayURL();
                        Pattern pattern = Pattern.compile(Pattern.quote(mediaEntity.getURL()));
                        Matcher matcher = pattern.matcher(text);
                        text = matcher.replaceAll(Matcher.quoteReplacement(displayUrl));
                        if (inLineEnabled) {
                            // Media thumbnails load from the media URL, while the text only shows
                            // the display URL.
                            holder.linerLayout.addView(createImageView(mediaEntity.getMediaURL(), layoutId), createImageParams(layoutId));
                            layoutId++;
                        }
                    }
                    holder.textView.setText(text);
                }

                // Shows the creation time only, in the default locale; the non-greedy tag regex
                // strips the HTML from the source, so text wrapped in a link tag leaves just the
                // client name.
                holder.viaView.setText(DateFormat.getTimeInstance().format(status.getCreatedAt().getTime())
                        + " via "
                        + status.getSource().replaceAll("<.+?>", ""));

                // A transparent color resource clears the lock icon a recycled row may still show.
                holder.protectView.setImageResource(status.getUser().isProtected() ?
                        android.R.drawable.ic_lock_idle_lock : android.R.color.transparent);

                // Same reset for the favorite mark: favorite_on when favorited, transparent
                // otherwise.
                holder.favoriteIconView.setImageResource((status.isFavorited()) ? R.drawable.favorite_on : android.R.color.transparent);
                // Uses layoutId after the loops, one past the last thumbnail slot, so the quote
                // box goes below the thumbnails.
                if (status.getQuotedStatus() != null) {
                    holder.linerLayout.addView(createQuotedView(status.getQuotedStatus()), createQuoteParams(layoutId));
                }

            break;


            // Retweet rows show the retweeted tweet in full; only the via line names the
            // retweeter.
            case 1:
                final twitter4j.Status retweetStatus = getStatus(pos);
                // Name, avatar, text, media, lock and favorite mark all come from this inner
                // status, and an avatar tap favorites it rather than the retweet.
                final twitter4j.Status originalStatus = retweetStatus.getRetweetedStatus();

                final TweetViewHolder retweetHolder;

                if (view == null) {
                    view = inflater.inflate(R.layout.list_tweet_item_image, parent, false);


                    TextView nameView = (TextView) view.findViewById(R.id.name_);
                    TextView screenNameView = (TextView) view.findViewById(R.id.screen_name_);
                    TextView textView = (TextView) view.findViewById(R.id.text_);
                    TextView viaView = (TextView) view.findViewById(R.id.via_);
                    ImageView iconView = (ImageView) view.findViewById(R.id.icon_);
                    ImageView protectView = (ImageView) view.findViewById(R.id.protect_);
                    ImageView favoriteIconView = (ImageView) view.findViewById(R.id.favorite_icon_);
                    RelativeLayout linerLayout = (RelativeLayout) view.findViewById(R.id.liner_);

                    nameView.setTextSize(textSize);
                    screenNameView.setTextSize(textSize);
                    textView.setTextSize(textSize);
                    viaView.setTextSize(viaSize);

                    iconView.setLayoutParams(new RelativeLayout.LayoutParams(iconSize, iconSize));

                    retweetHolder = new TweetViewHolder();

                    retweetHolder.nameView = nameView;
                    retweetHolder.screenNameView = screenNameView;
                    retweetHolder.textView = textView;
                    retweetHolder.viaView = viaView;
                    retweetHolder.iconView = iconView;
                    retweetHolder.protectView = protectView;
                    retweetHolder.favoriteIconView = favoriteIconView;
                    retweetHolder.linerLayout = linerLayout;

                    view.setTag(retweetHolder);

                } else {
                    retweetHolder = (TweetViewHolder) view.getTag();
                }

                // Set on every bind; rows of other kinds come from other recycle pools, so this
                // background does not appear on them.
                view.setBackgroundResource(R.drawable.rt_tweet);

                imageLoader.displayImage(originalStatus.getUser().getBiggerProfileImageURL(), retweetHolder.iconView, profileImageOptions, new SimpleImageLoadingListener());

                retweetHolder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFavorite(originalStatus);
                    }
                });

                retweetHolder.nameView.setText(originalStatus.getUser().getName());
                retweetHolder.screenNameView.setText("@" + originalStatus.getUser().getScreenName());


                retweetHolder.linerLayout.removeAllViews();
                String text2 = originalStatus.getText();
                retweetHolder.textView.setText(text2);
                int layoutId2 = 1;


                if (originalStatus.getURLEntities() != null) {
                    for (URLEntity urlEntity : originalStatus.getURLEntities()) {
                        String url = urlEntity.getExpandedURL();
                        String displayUrl = urlEntity.getDisplayURL();
                        Pattern pattern = Pattern.compile(Pattern.quote(urlEntity.getURL()));
                        Matcher matcher = pattern.matcher(text2);
                        text2 = matcher.replaceAll(Matcher.quoteReplacement(displayUrl)); /////文字列の置換


                        if ((url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".jpeg") || url.endsWith("gif")) && inLineEnabled) {
                            retweetHolder.linerLayout.addView(createImageView(url, layoutId2), createImageParams(layoutId2));
                            layoutId2++;
                        }

                    }
                    retweetHolder.textView.setText(text2);
                }

                if (originalStatus.getMediaEntities() != null) {
                    for (ExtendedMediaEntity mediaEntity :
                            originalStatus.getExtendedMediaEntities()) {
                        String displayUrl = mediaEntity.getDisplayURL();
                        Pattern pattern = Pattern.compile(Pattern.quote(mediaEntity.getURL()));
                        Matcher matcher = pattern.matcher(text2);
                        text2 = matcher.replaceAll(Matcher.quoteReplacement(displayUrl));
                        if (inLineEnabled) {
                            retweetHolder.linerLayout.addView(createImageView(mediaEntity.getMediaURL(), layoutId2), createImageParams(layoutId2));
                            layoutId2++;
                        }
                    }
                    retweetHolder.textView.setText(text2);
                }

                // Appends the retweeter's display name with a fixed suffix and the original
                // tweet's retweet count.
                retweetHolder.viaView.setText(DateFormat.getTimeInstance().format(originalStatus.getCreatedAt().getTime())
                        + " via "
                        + originalStatus.getSource().replaceAll("<.+?>", "")
                        + " " + retweetStatus.getUser().getName() + "さんのRT"
                        + " " + originalStatus.getRetweetCount() + "RT");

                retweetHolder.protectView.setImageResource(originalStatus.getUser().isProtected() ?
                        android.R.drawable.ic_lock_idle_lock : android.R.color.transparent);

                retweetHolder.favoriteIconView.setImageResource((originalStatus.isFavorited()) ? R.drawable.favorite_on : android.R.color.transparent);
                if (originalStatus.getQuotedStatus() != null) {
                    retweetHolder.linerLayout.addView(createQuotedView(originalStatus.getQuotedStatus()), createQuoteParams(layoutId2));
                }
            break;


            // Reply rows: same binding as type 0, on the reply background.
            case 2:
                final twitter4j.Status status1 = getStatus(pos);

                final TweetViewHolder holder1;

                if (view == null) {
                    view = inflater.inflate(R.layout.list_tweet_item_image, parent, false);


                    TextView nameView = (TextView) view.findViewById(R.id.name_);
                    TextView screenNameView = (TextView) view.findViewById(R.id.screen_name_);
                    TextView textView = (TextView) view.findViewById(R.id.text_);
                    TextView viaView = (TextView) view.findViewById(R.id.via_);
                    ImageView iconView = (ImageView) view.findViewById(R.id.icon_);
                    ImageView protectView = (ImageView) view.findViewById(R.id.protect_);
                    ImageView favoriteIconView = (ImageView) view.findViewById(R.id.favorite_icon_);
                    RelativeLayout linerLayout = (RelativeLayout) view.findViewById(R.id.liner_);

                    nameView.setTextSize(textSize);
                    screenNameView.setTextSize(textSize);
                    textView.setTextSize(textSize);
                    viaView.setTextSize(viaSize);

                    iconView.setLayoutParams(new RelativeLayout.LayoutParams(iconSize, iconSize));

                    holder1 = new TweetViewHolder();

                    holder1.nameView = nameView;
                    holder1.screenNameView = screenNameView;
                    holder1.textView = textView;
                    holder1.viaView = viaView;
                    holder1.iconView = iconView;
                    holder1.protectView = protectView;
                    holder1.favoriteIconView = favoriteIconView;
                    holder1.linerLayout = linerLayout;

                    view.setTag(holder1);

                } else {
                    holder1 = (TweetViewHolder) view.getTag();
                }

                imageLoader.displayImage(status1.getUser().getBiggerProfileImageURL(), holder1.iconView, profileImageOptions, new SimpleImageLoadingListener());

                holder1.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFavorite(status1);
                    }
                });
                // Set on every bind, like the retweet background.
                view.setBackgroundResource(R.drawable.reply_tweet);



                holder1.nameView.setText(status1.getUser().getName());
                holder1.screenNameView.setText("@" + status1.getUser().getScreenName());


                holder1.linerLayout.removeAllViews();
                String text1 = status1.getText();
                holder1.textView.setText(text1);
                int layoutId1 = 1;


                if (status1.getURLEntities() != null) {
                    for (URLEntity urlEntity : status1.getURLEntities()) {
                        String url = urlEntity.getExpandedURL();
                        String displayUrl = urlEntity.getDisplayURL();
                        Pattern pattern = Pattern.compile(Pattern.quote(urlEntity.getURL()));
                        Matcher matcher = pattern.matcher(text1);
                        text1 = matcher.replaceAll(Matcher.quoteReplacement(displayUrl)); /////文字列の置換
                        if ((url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".jpeg") || url.endsWith("gif")) && inLineEnabled) {
                            holder1.linerLayout.addView(createImageView(url, layoutId1), createImageParams(layoutId1));
                            layoutId1++;
                        }

                    }
                    holder1.textView.setText(text1);
                }
                if (status1.getMediaEntities() != null) {
                    for (ExtendedMediaEntity mediaEntity :
                            status1.getExtendedMediaEntities()) {
                        String displayUrl = mediaEntity.getDisplayURL();
                        Pattern pattern = Pattern.compile(Pattern.quote(mediaEntity.getURL()));
                        Matcher matcher = pattern.matcher(text1);
                        text1 = matcher.replaceAll(Matcher.quoteReplacement(displayUrl));
                        if (inLineEnabled) {
                            holder1.linerLayout.addView(createImageView(mediaEntity.getMediaURL(), layoutId1), createImageParams(layoutId1));
                            layoutId1++;
                        }
                    }
                    holder1.textView.setText(text1);
                }

                holder1.viaView.setText(DateFormat.getTimeInstance().format(status1.getCreatedAt().getTime())
                        + " via "
                        + status1.getSource().replaceAll("<.+?>", ""));

                holder1.protectView.setImageResource(status1.getUser().isProtected() ?
                        android.R.drawable.ic_lock_idle_lock : android.R.color.transparent);
                holder1.favoriteIconView.setImageResource((status1.isFavorited()) ? R.drawable.favorite_on : android.R.color.transparent);
                if (status1.getQuotedStatus() != null) {
                    holder1.linerLayout.addView(createQuotedView(status1.getQuotedStatus()), createQuoteParams(layoutId1));
                }
            break;


            // Rows for the user's own tweets, bound like type 0 on the my_tweet background.
            case 3:
                final twitter4j.Status status2 = getStatus(pos);

                final TweetViewHolder holder2;

                if (view == null) {
                    view = inflater.inflate(R.layout.list_tweet_item_image, parent, false);


                    TextView nameView = (TextView) view.findViewById(R.id.name_);
                    TextView screenNameView = (TextView) view.findViewById(R.id.screen_name_);
                    TextView textView = (TextView) view.findViewById(R.id.text_);
                    TextView viaView = (TextView) view.findViewById(R.id.via_);
                    ImageView iconView = (ImageView) view.findViewById(R.id.icon_);
                    ImageView protectView = (ImageView) view.findViewById(R.id.protect_);
                    ImageView favoriteIconView = (ImageView) view.findViewById(R.id.favorite_icon_);
                    RelativeLayout linerLayout = (RelativeLayout) view.findViewById(R.id.liner_);

                    nameView.setTextSize(textSize);
                    screenNameView.setTextSize(textSize);
                    textView.setTextSize(textSize);
                    viaView.setTextSize(viaSize);

                    iconView.setLayoutParams(new RelativeLayout.LayoutParams(iconSize, iconSize));

                    holder2 = new TweetViewHolder();

                    holder2.nameView = nameView;
                    holder2.screenNameView = screenNameView;
                    holder2.textView = textView;
                    holder2.viaView = viaView;
                    holder2.iconView = iconView;
                    holder2.protectView = protectView;
                    holder2.favoriteIconView = favoriteIconView;
                    holder2.linerLayout = linerLayout;

                    view.setTag(holder2);

                } else {
                    holder2 = (TweetViewHolder) view.getTag();
                }

                imageLoader.displayImage(status2.getUser().getBiggerProfileImageURL(), holder2.iconView, profileImageOptions, new SimpleImageLoadingListener());

                holder2.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFavorite(status2);
                    }
                });
                // Set on every bind, like the other row backgrounds.
                view.setBackgroundResource(R.drawable.my_tweet);

                holder2.nameView.setText(status2.getUser().getName());
                holder2.screenNameView.setText("@" + status2.getUser().getScreenName());


                holder2.linerLayout.removeAllViews();
                String text3 = status2.getText();
                holder2.textView.setText(text3);
                int layoutId3 = 1;
                // Here the media loop sits inside the URL block, which is entered when either
                // array is non-null.
                if (status2.getURLEntities() != null || status2.getMediaEntities() != null) {
                    assert status2.getURLEntities() != null;
                    for (URLEntity urlEntity : status2.getURLEntities()) {
                        String url = urlEntity.getExpandedURL();
                        String displayUrl = urlEntity.getDisplayURL();
                        Pattern pattern = Pattern.compile(Pattern.quote(urlEntity.getURL()));
                        Matcher matcher = pattern.matcher(text3);
                        text3 = matcher.replaceAll(Matcher.quoteReplacement(displayUrl)); /////文字列の置換
                        if ((url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".jpeg") || url.endsWith("gif")) && inLineEnabled) {
                            holder2.linerLayout.addView(createImageView(url, layoutId3), createImageParams(layoutId3));
                            layoutId3++;
                        }

                        // Updates the text after each URL replacement; the setText after the media
                        // loop shows the final text.
                        holder2.textView.setText(text3);
                    }

                    if (status2.getMediaEntities() != null) {
                        for (ExtendedMediaEntity mediaEntity :
                                status2.getExtendedMediaEntities()) {
                            String displayUrl = mediaEntity.getDisplayURL();
                            Pattern pattern = Pattern.compile(Pattern.quote(mediaEntity.getURL()));
                            Matcher matcher = pattern.matcher(text3);
                            text3 = matcher.replaceAll(Matcher.quoteReplacement(displayUrl));
                            if (inLineEnabled) {
                                holder2.linerLayout.addView(createImageView(mediaEntity.getMediaURL(), layoutId3), createImageParams(layoutId3));
                                layoutId3++;
                            }
                        }

                    }
                    holder2.textView.setText(text3);
                }

                holder2.viaView.setText(DateFormat.getTimeInstance().format(status2.getCreatedAt().getTime())
                        + " via "
                        + status2.getSource().replaceAll("<.+?>", ""));

                holder2.protectView.setImageResource(status2.getUser().isProtected() ?
                        android.R.drawable.ic_lock_idle_lock : android.R.color.transparent);
                holder2.favoriteIconView.setImageResource((status2.isFavorited()) ? R.drawable.favorite_on : android.R.color.transparent);
                if (status2.getQuotedStatus() != null) {
                    holder2.linerLayout.addView(createQuotedView(status2.getQuotedStatus()), createQuoteParams(layoutId3));
                }
        }
        // Returns the recycled or new row, now bound to the status at pos.
        return view;
    }

    /**
     * Uses List.indexOf, so the first element equal to status wins, and -1 means none.
     */
    public int indexOf(Status status) {
        return this.statuses.indexOf(status);
    }

    /**
     * Appends at the end unless the mute filter hides the status; a hidden status is dropped
     * without notice.
     */
    public void addStatus(twitter4j.Status status) {
        if (!muteFilter.shouldHide(status)) {
            this.statuses.add(status);
            notifyDataSetChanged();
        }
    }

}
