/*
 * Runs Twitter API calls off the main thread and hands each result to a TwitterCallback. Every
 * public method starts a new Thread subclass that calls the client built at construction. On
 * success the result is posted through the handler to the listener and usually confirmed with a
 * toast. On a TwitterException the trace is printed and showError posts listener.onError plus a
 * toast with the error message. Calls run independently, so two requests started together may
 * finish in either order.
 */
package gallazo.divergence;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

import twitter4j.Relationship;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UploadedMedia;
import twitter4j.User;

public class TwitterActions {

    /**
     * Receives every result and error, and is only invoked from runnables posted to handler.
     */
    private TwitterCallback listener;
    /**
     * Used for toasts and string lookups from the posted runnables.
     */
    private Context context;
    /**
     * Created once in the constructor and shared by all task threads of this instance.
     */
    private Twitter twitter;
    /**
     * Bound to the thread that constructed this object; callbacks and toasts run there.
     */
    private Handler handler;

    /**
     * Builds the client with the access token of the slot selected in AccessTokenStore at this
     * moment; switching accounts later does not change this instance, so acting as another account
     * takes a new TwitterActions.
     */
    TwitterActions(Context context, TwitterCallback listener) {
        this.context = context;
        this.twitter = AccessTokenStore.createTwitter(context, false);
        // The no-argument Handler binds to the calling thread's Looper and throws if there is
        // none, so construct this on the main thread or another Looper thread.
        this.handler = new Handler();
        setListener(listener);
    }

    private void setListener(TwitterCallback listener) {
        this.listener = listener;
    }

    /**
     * Called from a worker thread; it posts so that onError and the toast both run on the
     * handler's thread, with onError first.
     */
    private void showError(final TwitterException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
                // The toast shows the message twitter4j parsed from the API's error response.
                Toast.makeText(context, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns at once; the outcome arrives later through onStatusDestroyed or onError.
     */
    public void destroyStatus(long statusId) {
        new DestroyStatusTask(statusId).start();
    }

    /**
     * The result arrives through onFriendshipShown and describes how sourceUserId relates to
     * targetUserId.
     */
    public void showFriendship(long sourceUserId, long targetUserId) {
        new ShowFriendshipTask(sourceUserId, targetUserId).start();
    }

    /**
     * The UploadedMedia passed to onMediaUploaded carries the media id a later StatusUpdate can
     * attach before updateStatus is called.
     */
    public void uploadMedia(File file) {
        new MediaUploadTask(file).start();
    }

    /**
     * Returns at once; a failed post reaches onError and toasts the API's error message.
     */
    public void updateStatus(StatusUpdate update) {
        new UpdateStatusTask(update).start();
    }

    /**
     * Each favourite request runs on its own thread, so rapid taps on one status send several
     * requests.
     */
    public void createFavorite(long statusId) {
        new CreateFavoriteTask(statusId).start();
    }

    public void destroyFavorite(long statusId) {
        new DestroyFavoriteTask(statusId).start();
    }

    /**
     * Delivery is delayed by the task's 1.8-second pause before the request.
     */
    public void retweet(long statusId) {
        new RetweetTask(statusId).start();
    }

    /**
     * Reports the followed user through onFriendshipCreated; the toast names that user.
     */
    public void createFriendship(long userId) {
        new CreateFriendshipTask(userId).start();
    }

    public void destroyFriendship(long userId) {
        new DestroyFriendshipTask(userId).start();
    }

    public void createBlock(long userId) {
        new CreateBlockTask(userId).start();
    }

    public void destroyBlock(long userId) {
        new DestroyBlockTask(userId).start();
    }

    /**
     * Muting and unmuting both take a numeric user id, not a screen name.
     */
    public void createMute(long userId) {
        new CreateMuteTask(userId).start();
    }

    public void destroyMute(long userId) {
        new DestroyMuteTask(userId).start();
    }

    /**
     * Returns at once; the report result arrives through onSpamReported.
     */
    public void reportSpam(long userId) {
        new ReportSpamTask(userId).start();
    }

    /**
     * Single status and user lookups show no toast; their result goes only to the listener.
     */
    public void showStatus(long statusId) {
        new ShowStatusTask(statusId).start();
    }

    public void showUser(long userId) {
        new ShowUserTask(userId).start();
    }

    /**
     * The file is read by twitter4j on the worker thread, so it must stay in place until
     * onMediaUploaded or onError arrives.
     */
    private class MediaUploadTask extends Thread {

        private File file;
        private UploadedMedia uploadedMedia;

        MediaUploadTask(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            try {
                // The result is kept in a field before posting so the runnable, which runs later
                // on the handler's thread, can read it.
                uploadedMedia = twitter.uploadMedia(file);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMediaUploaded(uploadedMedia);
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                // printStackTrace writes to standard error; showError then informs the listener
                // and the user.
                showError(e1);
            }
        }
    }

    /**
     * Nothing is toasted on success; only the listener hears of the relationship.
     */
    private class ShowFriendshipTask extends Thread {

        long sourceUserId, targetUserId;
        Relationship relationship;

        ShowFriendshipTask(long sourceUserId, long targetUserId) {
            this.sourceUserId = sourceUserId;
            this.targetUserId = targetUserId;
        }

        @Override
        public void run() {
            try {
                relationship = twitter.showFriendship(sourceUserId, targetUserId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFriendshipShown(relationship);
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    /**
     * Like the other lookup tasks, it reports through the listener alone.
     */
    private class ShowUserTask extends Thread {

        long userId;
        User user;

        ShowUserTask(long userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                user = twitter.showUser(userId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUserShown(user);
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    private class ShowStatusTask extends Thread {

        long statusId;
        Status status;

        ShowStatusTask(long statusId) {
            this.statusId = statusId;
        }

        @Override
        public void run() {
            try {
                status = twitter.showStatus(statusId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStatusShown(status);
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    /**
     * onSpamReported is called before the null check, so the listener must accept whatever the
     * call returned.
     */
    private class ReportSpamTask extends Thread {

        long userId;
        User user;

        ReportSpamTask(long userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                user = twitter.reportSpam(userId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSpamReported(user);
                        if (user != null) {
                            // Shows the spam message alone, without the display name that the
                            // mute, block and follow tasks append.
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.MESSAGE_SPAM_REPORT),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    private class DestroyMuteTask extends Thread {

        long userId;
        User user;

        DestroyMuteTask(long userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                user = twitter.destroyMute(userId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMuteDestroyed(user);
                        if (user != null) {
                            // The message is the string resource followed directly by the display
                            // name with no separator added here; the other user tasks build theirs
                            // the same way.
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.MESSAGE_DESTROY_MUTE) + user.getName(),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    /**
     * Mirror of DestroyMuteTask, reporting through onMuteCreated with the create-mute message.
     */
    private class CreateMuteTask extends Thread {

        long userId;
        User user;

        CreateMuteTask(long userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                user = twitter.createMute(userId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMuteCreated(user);
                        if (user != null) {
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.MESSAGE_CREATE_MUTE) + user.getName(),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    /**
     * Same pattern for unblocking, with its own callback and message.
     */
    private class DestroyBlockTask extends Thread {

        long userId;
        User user;

        DestroyBlockTask(long userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                user = twitter.destroyBlock(userId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBlockDestroyed(user);
                        if (user != null) {
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.MESSAGE_DESTROY_BLOCK) + user.getName(),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }


    private class CreateBlockTask extends Thread {

        long userId;
        User user;

        CreateBlockTask(long userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                // createBlock returns the blocked user, whose display name completes the toast.
                user = twitter.createBlock(userId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBlockCreated(user);
                        if (user != null) {
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.MESSAGE_CREATE_BLOCK) + user.getName(),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    /**
     * Unfollows the user; the toast uses MESSAGE_UNFOLLOW plus the display name.
     */
    private class DestroyFriendshipTask extends Thread {

        long userId;
        User user;

        DestroyFriendshipTask(long userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                user = twitter.destroyFriendship(userId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFriendshipDestroyed(user);
                        if (user != null) {
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.MESSAGE_UNFOLLOW) + user.getName(),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    /**
     * Follows the user and reports through onFriendshipCreated.
     */
    private class CreateFriendshipTask extends Thread {

        long userId;
        User user;

        CreateFriendshipTask(long userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                user = twitter.createFriendship(userId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFriendshipCreated(user);
                        if (user != null) {
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.MESSAGE_FOLLOW) + user.getName(),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    private class RetweetTask extends Thread {

        private long statusId;
        private Status status;

        RetweetTask(long statusId) {
            this.statusId = statusId;
        }

        @Override
        public void run() {
            try {
                // Waits 1.8 seconds before the request; an interrupt only prints its trace and the
                // retweet still goes ahead.
                try {
                    Thread.sleep(1800);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Only a TwitterException from the API reaches showError; the sleep's exception is
                // handled above.
                status = twitter.retweetStatus(statusId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRetweeted(status);
                        if (status != null) {
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.MESSAGE_RETWEET_STATUS),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    /**
     * Unlike most tasks here, its toast does not check the returned status for null.
     */
    private class DestroyFavoriteTask extends Thread {

        private long statusId;
        private Status status;

        DestroyFavoriteTask(long statusId) {
            this.statusId = statusId;
        }

        @Override
        public void run() {
            try {
                status = twitter.destroyFavorite(statusId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFavoriteDestroyed(status);
                        Toast.makeText(
                                context,
                                context.getString(R.string.MESSAGE_DESTROY_FAVORITE),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    private class CreateFavoriteTask extends Thread {

        private long statusId;
        private Status status;

        CreateFavoriteTask(long statusId) {
            this.statusId = statusId;
        }

        @Override
        public void run() {
            try {
                status = twitter.createFavorite(statusId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFavoriteCreated(status);
                        // As in most tasks, the toast is guarded by a null check while the
                        // listener is called regardless.
                        if (status != null) {
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.MESSAGE_CREATE_FAVORITE),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    /**
     * Deletes the status; onStatusDestroyed receives the status as the API returned it.
     */
    private class DestroyStatusTask extends Thread {

        long statusId;
        Status status;

        DestroyStatusTask(long statusId) {
            this.statusId = statusId;
        }

        @Override
        public void run() {
            try {
                status = twitter.destroyStatus(statusId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is called before the toast in every one of these runnables.
                        listener.onStatusDestroyed(status);
                        if (status != null) {
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.MESSAGE_DESTROY_STATUS),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    /**
     * Posts the update, which may carry media ids from uploadMedia; like DestroyFavoriteTask, its
     * toast shows without a null check.
     */
    private class UpdateStatusTask extends Thread {

        private StatusUpdate update;
        private Status status;

        UpdateStatusTask(StatusUpdate update) {
            this.update = update;
        }

        @Override
        public void run() {
            try {
                // The returned Status is the posted tweet as the API stored it, handed to
                // onStatusUpdated.
                status = twitter.updateStatus(update);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStatusUpdated(status);
                        Toast.makeText(
                                context,
                                context.getString(R.string.MESSAGE_TWEET),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
            } catch (TwitterException e1) {
                e1.printStackTrace();
                showError(e1);
            }
        }
    }

    /**
     * All 17 methods must be implemented and each runs on the handler's thread; a request ends in
     * at most one call, its own result method on success or onError on a TwitterException.
     */
    public interface TwitterCallback {
        void onStatusDestroyed(Status destroyed);
        void onFriendshipShown(Relationship relationship);
        void onStatusUpdated(Status status);
        void onError(TwitterException e);
        void onMediaUploaded(UploadedMedia uploadedMedia);
        void onFriendshipCreated(User user);
        void onFriendshipDestroyed(User user);
        void onFavoriteCreated(Status created);
        void onBlockCreated(User user);
        void onRetweeted(Status retweeted);
        void onFavoriteDestroyed(Status destroyed);
        void onBlockDestroyed(User user);
        void onMuteDestroyed(User user);
        void onMuteCreated(User user);
        void onSpamReported(User user);
        void onStatusShown(Status status);
        void onUserShown(User user);
    }
}
