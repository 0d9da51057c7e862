/*
 * Composes a post in a dialog anchored to the bottom of the screen, prefilled according to the
 * "action" argument. It sends the post as a status, a reply or a direct message, and past 140
 * counted characters it hands the text to SplitTweetDialog to be posted as several statuses.
 * Picked images are uploaded on background threads, and their ids reach mediaIds through the
 * main-thread handler, which also carries the result toasts back. Statuses go through the static
 * twitterActions that onCreateDialog creates, and SplitTweetDialog's threads use that same
 * instance, so a TweetDialog must have built its dialog before any split is posted. Direct
 * messages and uploads call the session's Twitter object directly.
 */
package gallazo.divergence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import twitter4j.Relationship;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UploadedMedia;
import twitter4j.User;
import twitter4j.UserMentionEntity;

/**
 * Compose dialog. The "action" argument decides how the text field is prefilled and whether the
 * post is sent as a reply or as a direct message.
 */
public class TweetDialog extends DialogFragment implements TwitterActions.TwitterCallback {

    /**
     * Static and replaced by each onCreateDialog, so it is shared with SplitTweetDialog and points
     * at the instance built by the most recent dialog.
     */
    private static TwitterActions twitterActions;
    EditText tweetField;
    TextView countView;
    Button tweetButton;
    Handler handler;
    /**
     * Taken from SessionState when the fragment is constructed, and used by the direct message and
     * upload threads.
     */
    Twitter twitter=SessionState.twitter;
    /**
     * Four slots, matching the upload limit; only the first mediaCount entries are valid, and both
     * are written on the main thread.
     */
    long[] mediaIds=new long[4];
    int mediaCount=0;
    private String httpUrlPattern =    "http://[A-z0-9/%#$&?()~_.=+-]+";
    private String httpsUrlPattern =    "https://[A-z0-9/%#$&?()~_.=+-]+";

    private int countCharacters(String text){
        // The http pattern runs first but cannot match inside an https URL, because it needs a
        // colon right after "http".
        text =text.replaceAll(httpUrlPattern,"0000000000000000000000");
        text =text.replaceAll(httpsUrlPattern,"00000000000000000000000");
        return text.codePointCount(0,text.length());
    }

    /**
     * The arguments must carry "action"; the other keys read depend on it: text and mediaIds for
     * normal, status for the status-based actions, userId for dm.
     */
    public static TweetDialog newInstance(Bundle args) {
        TweetDialog dialog = new TweetDialog();
        dialog.setArguments(args);
        return dialog;
    }



    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // The remaining count goes negative past 140; for example, 150 counted characters show
            // -10.
            int remaining = 140-countCharacters(sequence.toString());
            countView.setText(String.valueOf(remaining));
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * [Callback methods from TwitterActions]
     */
    @Override
    public void onStatusUpdated(Status status) {

    }

    @Override
    public void onMediaUploaded(UploadedMedia mediaUploadResponse) {
    }

    @Override
    public void onUserShown(User user){

    }

    @Override
    public void onStatusShown(Status status) {
    }

    @Override
    public void onStatusDestroyed(Status status) {
    }

    @Override
    public void onRetweeted(Status status) {
    }

    @Override
    public void onFavoriteCreated(Status status) {
    }

    @Override
    public void onFavoriteDestroyed(Status status){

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
    public void onMuteCreated(User user){

    }

    @Override
    public void onMuteDestroyed(User user){

    }

    @Override
    public void onSpamReported(User user){

    }


    /**
     * TwitterActions reports results to these callbacks, and every one of them is empty, so this
     * dialog shows nothing for a finished or failed post.
     */
    @Override
    public void onError(TwitterException e) {
    }

    /**
     * Request code 1 comes from the pre-KitKat content picker and code 2 from the document picker.
     * Both turn the pick into a file path through the MediaStore DATA column and hand that path to
     * a MediaUploadThread. A cancelled pick, a cursor with no row or any other code does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case 1:
                if(resultCode==getActivity().RESULT_OK) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    Uri uri = data.getData();
                    String[] columns = {MediaStore.Images.Media.DATA};
                    Cursor cursor = resolver.query(uri,columns,null,null,null);
                    if (cursor.moveToFirst()) {
                        String filePath = cursor.getString(0);
                        // this is media image

                        ((MainActivity)getActivity()).showProgress("画像アップロード中");
                        // The upload runs off the main thread; the cast above requires the hosting
                        // activity to be a MainActivity.
                        new MediaUploadThread(filePath).start();

                    }
                    cursor.close();
                }
                break;
            case 2:
                if (resultCode == getActivity().RESULT_OK) {

                    // Picker document ids are split on the colon, and the part after it is used as
                    // the MediaStore _ID. An id without a colon (as from downloads) is no MediaStore
                    // _ID, so the picked URI itself is asked for its DATA column, as for code 1.
                    String docId = DocumentsContract.getDocumentId(data.getData());
                    String[] split = docId.split(":");
                    String[] column = { MediaStore.Images.Media.DATA };
                    String sel = MediaStore.Images.Media._ID + "=?";

                    // For an id of two parts, the second one is looked up as _ID in the external
                    // images table; an id of one part queries the picked URI itself.
                    Cursor cur = split.length < 2 ? getActivity().getContentResolver().query(data.getData(), column, null, null, null)
                            : getActivity().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,column,sel, new String[] { split[1] }, null);

                    if (cur.moveToFirst()) {
                        String filePath = cur.getString(0);
                        // this is media image

                        ((MainActivity)getActivity()).showProgress("画像アップロード中");
                        new MediaUploadThread(filePath).start();

                    }

                    cur.close();
                }
                break;
            default:

                break;
        }
    }

    @Override
    public void onCancel(DialogInterface d){
        super.onCancel(d);
        Log.d("TweetDialog","onCancel");

    }

    /**
     * Builds a plain Dialog rather than an AlertDialog so the title can be dropped and the window
     * made transparent, full-width and anchored to the bottom. The handler is created here, on the
     * main thread, before any thread that posts to it can start.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        handler=new Handler();

        final Bundle bundle = getArguments();
        final Dialog dialog = new Dialog(getActivity());

        // The string switch below throws if the arguments carry no action, so every caller must
        // set one.
        final String action = bundle.getString("action");

        // Replaces the shared static instance, with this fragment as its callback.
        twitterActions=new TwitterActions(getActivity(),this);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View layout=inflater.inflate(R.layout.tweetmenu,null);
        tweetField=(EditText)layout.findViewById(R.id.tweetfield);
        countView =(TextView)layout.findViewById(R.id.CountTweet);

        ImageButton mediaUploadButton =(ImageButton)layout.findViewById(R.id.media_upload);
        mediaUploadButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // Only finished uploads raise mediaCount, so this limit matches the four slots of
                // mediaIds.
                if(mediaCount<4) {

                    // Before KitKat the content picker is used with request code 1; from KitKat
                    // on, the document picker is used with code 2, whose results carry document
                    // ids.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, 1);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, 2);

                    }
                }else{

                    showToast("これ以上画像をアップロードできません");

                }
            }
        });

        tweetButton = (Button)layout.findViewById(R.id.tweet_button);
        // Added before the prefill below, so setting the initial text already updates the count.
        tweetField.addTextChangedListener(textWatcher);


        // Each status-based case expects a Status under "status". The dm case leaves the field
        // empty and only relabels the button, and an unknown action leaves both as laid out.
        switch(action){
            case "normal":{
                tweetField.setText(bundle.getString("text"));
                // Back from SplitTweetDialog, the images uploaded before come along.
                long[] uploaded=bundle.getLongArray("mediaIds");
                if(uploaded!=null){
                    mediaCount=uploaded.length;
                    System.arraycopy(uploaded,0,mediaIds,0,mediaCount);
                }
                break;
            }
            case "rt":{
                final Status status = (Status) bundle.getSerializable("status");
                tweetField.setText(status.getText());

                break;
            }
            case "reply":{
                Status status=(Status)bundle.getSerializable("status");
                tweetField.setText("@"+status.getUser().getScreenName()+" ");
                // Moves the cursor after the mention so that typing continues the reply.
                tweetField.setSelection(tweetField.getText().length());
                break;
            }
            case "all_reply":{
                Status status=(Status)bundle.getSerializable("status");
                // The author is mentioned first unless the status is the user's own. For example,
                // for one's own status that mentions two others, only those two mentions are
                // filled in.
                String text=status.getUser().getId()!=SessionState.userId ? "@"+status.getUser().getScreenName()+" " : "";
                for(UserMentionEntity entity:status.getUserMentionEntities()){
                    // The own account is left out of the mentions, and so is the status author,
                    // who is added first.
                    if(entity.getId()!= SessionState.userId && entity.getId()!=status.getUser().getId()){
                        text += "@"+entity.getScreenName()+" ";
                    }
                }
                tweetField.setText(text);
                tweetField.setSelection(tweetField.getText().length());

                break;
            }
            case "un_official_rt":{
                Status status =(Status)bundle.getSerializable("status");
                // The quoted text is later posted as a reply to this status, as the send switch
                // below shows.
                tweetField.setText(" RT @"+status.getUser().getScreenName()+" "+status.getText());
                break;
            }
            case "dm":{
                tweetButton.setText("DMを送信");
                break;
            }
            case "official_quote":{

                Status status=(Status)bundle.getSerializable("status");
                // Refers to the status by its URL after a leading space, and this URL counts as 23
                // in the length check. It is posted without a reply id.
                tweetField.setText(" https://twitter.com/"+status.getUser().getScreenName()+"/status/"+status.getId());

                break;

            }
            default:

                break;

        }

        tweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty text is rejected and so is anything over 700. A direct message goes to
                // the user in "userId". Lengths from 141 to 700 go to SplitTweetDialog with the
                // uploaded images, and anything else is posted directly.
                int length = countCharacters(tweetField.getText().toString());

                if(length==0){

                    Toast.makeText(getActivity(),"文字を入力して下さい",Toast.LENGTH_SHORT).show();

                }else if(length>700){
                    Toast.makeText(getActivity(),"文字数が多すぎます",Toast.LENGTH_SHORT).show();
                }else if(action.equals("dm")){
                    new DirectMessageThread(bundle.getLong("userId"),tweetField.getText().toString()).start();
                    dialog.cancel();
                }else if(length> 140){
                    Bundle b = new Bundle();
                    b.putString("text",tweetField.getText().toString());;
                    b.putLongArray("mediaIds",Arrays.copyOf(mediaIds,mediaCount));
                    SplitTweetDialog.newInstance(b).show(getFragmentManager(),"dialog");
                    dialog.cancel();
                }else {
                    StatusUpdate statusUpdate = new StatusUpdate(tweetField.getText().toString());

                    // reply, all_reply and un_official_rt are sent as replies to the original
                    // status; rt, official_quote and normal post without a reply id.
                    switch (action) {
                        case "reply":
                        case "all_reply":
                        case "un_official_rt": {
                            Status status = (Status) bundle.getSerializable("status");
                            statusUpdate.inReplyToStatusId(status.getId());
                            break;
                        }
                    }

                    // Copies just the valid ids, so the unused slots of the four-slot array are
                    // never sent.
                    if(mediaCount!=0){
                        long[] mediaIds_send=new long[mediaCount];
                        for(int i=0;i<mediaCount;i++){
                            mediaIds_send[i]=mediaIds[i];
                        }

                        statusUpdate.setMediaIds(mediaIds_send);
                    }


                    // The dialog is cancelled as soon as the update is handed to TwitterActions,
                    // without waiting for the post to finish.
                    twitterActions.updateStatus(statusUpdate);
                    dialog.cancel();
                }
            }
        });


        /**
         * アラートダイアログのタイトルを消す
         */
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルを非表示にする


        // Comes after the title feature request, which the platform accepts only before content is
        // set.
        dialog.setContentView(layout);

        /**
         * ダイアログの背景を透明に
         */
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        /**
         * ダイアログの画面サイズを調整
         */
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Together with the full-width layout and the cleared dim flag, this shows the composer as
        // a bar along the bottom over an undimmed screen.
        params.gravity = Gravity.BOTTOM;

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Runs once the window is shown, when the field can take focus and the keyboard
                // can attach to it.
                imm.showSoftInput( tweetField , 0);
            }
        });

        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);

        // 背景の暗転を解除
        dialog.getWindow().setFlags(0,WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        return dialog;
    }

    /**
     * Asks whether to split an over-long text. "No" reopens the composer with the same text and
     * images as a normal tweet.
     */
    public static class SplitTweetDialog extends DialogFragment{
        String text;
        long[] mediaIds;
        MainActivity activity;
        Handler handler;
        int partCount;
        /**
         * Overwritten on each pass of whichever split thread is running.
         */
        String currentPart;

        public static SplitTweetDialog newInstance(Bundle args) {
            SplitTweetDialog dialog = new SplitTweetDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){

            activity = (MainActivity)this.getActivity();
            handler = new Handler();
            text = this.getArguments().getString("text");
            // The uploaded images go with the first part posted.
            mediaIds = this.getArguments().getLongArray("mediaIds");
            // Counts code points, not countCharacters, so URLs count at full length here, and a
            // part never ends inside a surrogate pair. partCount + 1 parts are posted. Example:
            // 300 characters give partCount 2 and parts of 140, 140 and 20; exactly 280 give two.
            partCount = (text.codePointCount(0,text.length())-1)/140;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("140字を超えています。分割ツイートしますか？");
            builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens a fresh normal composer, so only the text and images come back.
                    Bundle b = new Bundle();
                    b.putString("action","normal");
                    b.putString("text",text);
                    b.putLongArray("mediaIds",mediaIds);
                    TweetDialog.newInstance(b).show(getFragmentManager(),"dialog");
                }
            });

            builder.setPositiveButton("はい(上の文字から)", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Posting runs off the main thread because the loop sleeps between posts.
                    new HeadSplitThread().start();
                }
            });
            builder.setNeutralButton("はい(下の文字から)", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new TailSplitThread().start();
                }
            });
            return builder.create();
        }

        /**
         * Posts from the end backwards: full 140-code-point parts are cut off the tail first, and
         * the last post is whatever head remains. With 300 code points it posts 160 to 300, then
         * 20 to 160, then 0 to 20, with the images on the first of these.
         */
        private class TailSplitThread extends Thread{
            @Override
            public void run(){
                StatusUpdate statusUpdate;
                for(int i=0;i<=partCount;i++){
                    // Part i ends i*140 code points before the end of the text.
                    int partEnd = text.offsetByCodePoints(text.length(),-i*140);
                    if(i!=partCount){
                        currentPart = text.substring(text.offsetByCodePoints(partEnd,-140),partEnd);
                    }else{
                        currentPart = text.substring(0,partEnd);
                    }
                    statusUpdate = new StatusUpdate(currentPart);
                    if(i==0) statusUpdate.setMediaIds(mediaIds);
                    twitterActions.updateStatus(statusUpdate);
                    try{
                        // Waits three seconds after every post, the last one included, so the
                        // updates reach TwitterActions spaced apart.
                        sleep(3000);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Posts in reading order, 140 code points each, and the last part takes whatever remains,
         * 20 code points for a text of 300.
         */
        private class HeadSplitThread extends Thread{
            @Override
            public void run(){
                StatusUpdate statusUpdate;
                for(int i=0;i<=partCount;i++){
                    int headSplitPoint = text.offsetByCodePoints(0,140*i);
                    if(i!=partCount){
                        currentPart = text.substring(headSplitPoint,text.offsetByCodePoints(headSplitPoint,140));
                    }else{
                        currentPart = text.substring(headSplitPoint);
                    }
                    statusUpdate = new StatusUpdate(currentPart);
                    if(i==0) statusUpdate.setMediaIds(mediaIds);
                    twitterActions.updateStatus(statusUpdate);
                    try{
                        sleep(3000);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends the text as a direct message to one user off the main thread, and reports the result
     * with a toast on the activity that opened the dialog.
     */
    class DirectMessageThread extends Thread{
        long userId;
        String text;
        /**
         * Captured when the thread is built on the main thread, while the fragment is still
         * attached; the dialog is cancelled right after start, and the toast still needs a
         * context.
         */
        Context context=getActivity();
        /**
         * The success text, replaced only when sending throws.
         */
        String message="DMを送信しました";
        DirectMessageThread(long userId,String text){
            this.userId=userId;
            this.text=text;
        }
        @Override
        public void run() {
            try {
                twitter.sendDirectMessage(userId,text);
            } catch (TwitterException e) {
                e.printStackTrace();
                message="DMを送信できませんでした";
            }
            // The handler belongs to the main thread, so the toast is shown there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Uploads one file, then on the main thread appends its id to mediaIds and shows a result
     * toast.
     */
    class MediaUploadThread extends Thread{
        String filePath;
        long mediaId;
        boolean uploaded = false;
        MediaUploadThread(String filePath){
            this.filePath=filePath;
        }
        @Override
        public void run() {

            try {
                // Only a finished upload is stored and counted for the post.
                mediaId=twitter.uploadMedia(new File(filePath)).getMediaId();
                uploaded = true;
            } catch (TwitterException e) {
                e.printStackTrace();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(uploaded) {
                        // Runs on the main thread, so mediaIds and mediaCount are never written
                        // from two threads at once.
                        mediaIds[mediaCount] = mediaId;
                        mediaCount++;
                    }
                    try {
                        Toast.makeText(getActivity(), uploaded ? "画像アップロード完了" : "画像アップロード失敗", Toast.LENGTH_SHORT).show();
                    }catch (NullPointerException e){
                        Log.d("TweetDialog", "NullPo");
                    }

                }
            });
        }

    }
}
