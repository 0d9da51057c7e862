/*
 * Runs one Twitter request off the main thread, picked by an action string from the Bundle given
 * to the constructor, and returns its result as an untyped Object. The constructor copies the
 * arguments into fields and takes the client and the current user's id from SessionState.
 * onStartLoading then forces a single background run, and loadInBackground branches on the action.
 * Write actions return a Bundle with a "toast" message and a numeric code. Read actions return the
 * Twitter4J result, a Status or a list, or the follow_check Bundle. Some failures return a Bundle
 * with an error toast; others, and any action not handled, return null.
 */
package gallazo.divergence;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import twitter4j.Paging;
import twitter4j.Relationship;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * The raw AsyncTaskLoader type makes the result an Object, so each caller must cast according to
 * the action it requested.
 */
public class TweetActionLoader extends AsyncTaskLoader {
    Twitter twitter;
    private long sourceUserId;
    private String action;
    private Status status;
    private StatusUpdate statusUpdate;
    /**
     * A value of -1 means the bundle carried no user id; follow_check relies on this.
     */
    private long userId;
    private User targetUser;
    /**
     * Set once the arguments are read, so that exactly one start triggers a fetch.
     */
    private Boolean pendingLoad;
    /**
     * Used as a page number (cast to int) for Paging requests, and as the cursor argument for the
     * friends and followers lists.
     */
    private long page;
    Context context;


    /**
     * Bundle keys are resolved through string resources, except "paging". A missing entry leaves
     * null, -1 or 0 in the matching field.
     */
    public TweetActionLoader(Context context, Bundle bundle){
        super(context);
        // The client and the current user's id come from SessionState, not from the bundle.
        twitter = SessionState.twitter;
        sourceUserId = SessionState.userId;
        pendingLoad = false;
        this.action = bundle.getString(context.getString(R.string.action), null);
        this.status = (Status)bundle.getSerializable(context.getString(R.string.status));
        this.userId = bundle.getLong(context.getString(R.string.userId),-1);
        this.targetUser = (User)bundle.getSerializable(context.getString(R.string.target));
        this.page = bundle.getLong("paging",0);
        this.statusUpdate = (StatusUpdate)bundle.getSerializable(context.getString(R.string.StatusUpdate));
        this.context = context;

        // This overrides the false set above, so the first onStartLoading runs the request.
        pendingLoad = true;
    }

    @Override
    protected void onStartLoading(){
        // Clearing the flag means a later stop and start of this loader does not send the request
        // a second time.
        if(pendingLoad){
            forceLoad();
            pendingLoad = false;
        }
    }

    @Override
    protected void onStopLoading(){
        // Cancels any background run still in progress when the loader is stopped.
        cancelLoad();
    }

    @Override
    protected void onReset(){
        // After stopping, the client, action and status are dropped, so a reset loader keeps none
        // of its request data.
        super.onReset();
        onStopLoading();
        twitter = null;
        action = null;
        status = null;
    }

    @Override
    public Object loadInBackground(){
        Bundle returnBundle = new Bundle();
        // action must not be null here. Each branch below reads only the fields it needs.
        if(action.equals("favorite")){

            Status result;
            // The current favorite flag of the passed status decides whether to add or remove, so
            // the same action toggles.
            if(status.isFavorited() == false) {

                try {
                    result = twitter.createFavorite(status.getId());//ここでふぁぼっている

                    Log.d("RT", "ふぁヴぉした");
                    String userName;
                    // For a retweet, the toast names the author of the original tweet rather than
                    // the user who retweeted it.
                    if (status.isRetweet() == true) {
                        userName = status.getRetweetedStatus().getUser().getName();
                    } else {
                        userName = status.getUser().getName();
                    }
                    returnBundle.putString("toast", userName + "さんのツイートをお気に入りに登録しました");
                    // Code 1 comes with both the old status and the returned one, so the receiver
                    // can swap the entry in its list.
                    returnBundle.putInt(context.getString(R.string.action), 1);
                    returnBundle.putSerializable("status", status);
                    returnBundle.putSerializable("new_status", result);
                    return returnBundle;
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    result = twitter.destroyFavorite(status.getId());
                    String userName;
                    if (status.isRetweet() == true) {
                        userName = status.getRetweetedStatus().getUser().getName();
                    } else {
                        userName = status.getUser().getName();
                    }
                    returnBundle.putString("toast", userName + "さんのツイートをお気に入りから削除しました");
                    returnBundle.putInt(context.getString(R.string.action), 1);
                    returnBundle.putSerializable("status", status);
                    returnBundle.putSerializable("new_status", result);
                    return returnBundle;
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when the create or destroy call threw. The error toast carries code 0.
            returnBundle.putString("toast", "エラー");
            returnBundle.putInt(context.getString(R.string.action), 0);
            return returnBundle;
        }else if(action.equals("tweet")){
            try{
                twitter.updateStatus(statusUpdate);//ここでツイートしてる
                Log.d("RT","つぃした");

                returnBundle.putString("toast", "ツイートしました");
                returnBundle.putInt(context.getString(R.string.action), 0);
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
                returnBundle.putString("toast", "ツイートできませんでした");
                returnBundle.putInt(context.getString(R.string.action), 0);
                return returnBundle;
            }

        }else if (action.equals("retweet")){
            Status result;
            Status original;
            // A retweet is unwrapped so that the id sent is the original tweet's.
            if(status.isRetweet()) {
                original = status.getRetweetedStatus();
            }else{
                original = status;
            }
            try{
                result = twitter.retweetStatus(original.getId());

                Log.d("RT","ｒｔ");

                returnBundle.putString("toast", "リツイートしました");
                returnBundle.putInt(context.getString(R.string.action), 1);
                // "status" is the tapped entry, which may be a retweet wrapper; "new_status" is
                // the retweet the server returned.
                returnBundle.putSerializable("status",status);
                returnBundle.putSerializable("new_status",result);
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
                returnBundle.putString("toast", "リツイートできませんでした");
                returnBundle.putInt(context.getString(R.string.action), 0);
                return returnBundle;
            }
        }else if(action.equals("reply")){
            try{
                // Works the same way as "tweet": whatever reply target there is travels inside
                // statusUpdate.
                twitter.updateStatus(statusUpdate);
                Log.d("RT","りぷした");

                returnBundle.putString("toast", "ツイートしました");
                returnBundle.putInt(context.getString(R.string.action), 0);
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
                returnBundle.putString("toast", "ツイートできませんでした");
                returnBundle.putInt(context.getString(R.string.action), 0);
                return returnBundle;
            }
        }else if(action.equals("delete")){
            try{
                twitter.destroyStatus(status.getId());
                returnBundle.putString("toast", "ツイートを削除しました");
                // Code 2 marks a deletion and carries the removed status.
                returnBundle.putInt(context.getString(R.string.action), 2);
                returnBundle.putSerializable("status",status);
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
                returnBundle.putString("toast", "ツイートを削除できませんでした");
                returnBundle.putInt(context.getString(R.string.action), 0);
                return returnBundle;
            }
        }else if(action.equals("follow_check")){
            // The target is chosen in this order: targetUser from the bundle, then a lookup by
            // userId, then the author of status. If none applies or the lookup fails, the query
            // gives null.
            User target = targetUser;
            // The code picks the target differently from the comment above. A userId of -1 with a
            // non-null status replaces targetUser with the status author. If targetUser is null
            // and the lookup by userId throws, target stays null.
            if(userId != -1 && targetUser == null){
                try {
                    target = twitter.showUser(userId);
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
            }else if(status != null){
                target = status.getUser();
            }
            // A null result tells the caller that no user could be determined.
            if(target == null) return null;

            int statusesCount = target.getStatusesCount();
            int friendsCount = target.getFriendsCount();
            int followersCount = target.getFollowersCount();
            int favouritesCount = target.getFavouritesCount();
            // Counts go under short keys: sc for tweets, fc for friends, frc for followers and fvc
            // for favorites.
            returnBundle.putInt("sc",statusesCount);
            returnBundle.putInt("fc",friendsCount);
            returnBundle.putInt("frc",followersCount);
            returnBundle.putInt("fvc", favouritesCount);
            returnBundle.putSerializable("target_user",target);


            Relationship friendship;
            try{
                // isSourceFollowedByTarget answers whether the target follows the current session
                // user.
                friendship = twitter.showFriendship(sourceUserId, target.getId());
                if(friendship.isSourceFollowedByTarget()){

                    returnBundle.putString("target", "フォローされています");
                }else{

                    returnBundle.putString("target", "フォローされていません");
                }
            }catch(TwitterException e){
                e.printStackTrace();
                returnBundle.putString("target", "エラー");
            }
            try{
                // A second, identical query stores the whole Relationship. If it fails, the
                // "follow" key is simply absent.
                returnBundle.putSerializable("follow", twitter.showFriendship(sourceUserId, target.getId()));
            }catch(TwitterException e){
            }

            return returnBundle;
        }else if(action.equals("user_timeline")){

            try{
                // targetUser must be set. Each page holds 20 tweets. A failure falls through to
                // the final null.
                return twitter.getUserTimeline(targetUser.getId(),new Paging((int)page,20));
            }catch(TwitterException e){
                e.printStackTrace();
            }
        }else if(action.equals("follow")){
            try{
                twitter.createFriendship(targetUser.getId());
                // "text" holds the label for the opposite action after success, so a follow yields
                // the unfollow label.
                returnBundle.putString("text","フォロー解除");
                returnBundle.putString("toast", targetUser.getName()+"さんをフォローしました");
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
            }
        }else if(action.equals("unfollow")){
            try{
                twitter.destroyFriendship(targetUser.getId());
                returnBundle.putString("text","フォロー");
                returnBundle.putString("toast", targetUser.getName()+"さんをフォロー解除しました");
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
            }
        }else if(action.equals("conversation")){
            try{
                // Fetches the parent of a reply. A failure returns null, which ends the chain in
                // ConversationFragment.
                return twitter.showStatus(status.getInReplyToStatusId());
            }catch (TwitterException e){
                e.printStackTrace();
            }
        }else if(action.equals("getFollow")){
            try{
                // Here page is passed as the Twitter4J cursor, not as a page number.
                return twitter.getFriendsList(userId, page);
            }catch (TwitterException e){
                e.printStackTrace();
            }
        }else if(action.equals("getFollower")){
            try{
                return twitter.getFollowersList(userId, page);
            }catch (TwitterException e){
                e.printStackTrace();
            }
        }else if(action.equals("getFavorite")){
            try{
                // Uses the same 20-per-page Paging as the user timeline.
                return twitter.getFavorites(userId, new Paging((int)page, 20));
            }catch(TwitterException e){
                e.printStackTrace();
            }
        }else if(action.equals("block_target")){
            try{
                twitter.createBlock(userId);
                returnBundle.putString("toast", "ブロックしました");
                // The block, mute and report branches write code 0 under the literal key "action",
                // not the resource-based key used above.
                returnBundle.putInt("action", 0);
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
                returnBundle.putString("toast", "ブロックできませんでした");
                returnBundle.putInt("action", 0);
                return returnBundle;
            }
        }else if(action.equals("unblock_target")){
            try{
                twitter.destroyBlock(userId);
                returnBundle.putString("toast", "ブロック解除しました");
                returnBundle.putInt("action", 0);
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
                returnBundle.putString("toast", "ブロック解除できませんでした");
                returnBundle.putInt("action", 0);
                return returnBundle;
            }
        }else if(action.equals("mute_target")){
            try{
                twitter.createMute(userId);
                returnBundle.putString("toast", "ミュートしました");
                returnBundle.putInt("action", 0);
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
                returnBundle.putString("toast", "ミュートできませんでした");
                returnBundle.putInt("action", 0);
                return returnBundle;
            }
        }else if(action.equals("destroy_mute_target")){
            try{
                twitter.destroyMute(userId);
                returnBundle.putString("toast", "ミュート解除しました");
                returnBundle.putInt("action", 0);
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
                returnBundle.putString("toast", "ミュート解除できませんでした");
                returnBundle.putInt("action", 0);
                return returnBundle;
            }
        }else if(action.equals("report_target")){
            try{
                twitter.reportSpam(userId);
                returnBundle.putString("toast", "スパム報告しました");
                returnBundle.putInt("action", 0);
                return returnBundle;
            }catch(TwitterException e){
                e.printStackTrace();
                returnBundle.putString("toast", "スパム報告できませんでした");
                returnBundle.putInt("action", 0);
                return returnBundle;
            }
        }
        // Reached by any action not handled above and by read actions whose call threw.
        return null;
    }

}
