/*
 * Drives the compose dialog as Mika: typing into the tweet field, pressing Tweet, and reading the
 * outcome from toasts, open dialogs and Mika's timeline on the test service. Helpers find the
 * newest dialog fragment under the "dialog" tag once it shows. posted polls the latest 200 of
 * Mika's tweets for a marker unique to the test. Split orders are checked by the text of each part
 * and by which part got the smaller id, that is, was posted first.
 */
package gallazo.divergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import twitter4j.Paging;
import twitter4j.Status;

/**
 * Compose, its length rules and split orders, the menu's prefills, and images.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    /**
     * An eight-character random marker keeps each test's tweets apart from others on the shared
     * service.
     */
    private final String mark = UUID.randomUUID().toString().substring(0, 8);

    @Test
    public void tweetButtonPostsTheTypedText() throws Exception {
        MainActivity main = AppDriver.signIn("mika_k");
        Dialog compose = tweet(main, "");
        // Empty text only shows a toast, and the dialog stays open.
        AppDriver.waitFor(() -> ShadowToast.showedToast("文字を入力して下さい"));
        assertTrue(compose.isShowing());

        type(compose, "a http://x.jp");
        // The counter shows what is left of 140. "a " plus an http URL counted as 22 leaves 116;
        // an https one, counted as 23, leaves 115.
        assertEquals("116", text(compose, R.id.CountTweet));
        type(compose, "a https://x.jp");
        assertEquals("115", text(compose, R.id.CountTweet));
        type(compose, "first " + mark + " #compose");
        click(compose);
        AppDriver.waitFor(() -> ShadowToast.showedToast("ツイートしました"));
        // A successful post closes the dialog.
        assertFalse(compose.isShowing());
        assertEquals("first " + mark + " #compose", posted("first " + mark).getText());
    }

    @Test
    public void lengthLimitsAndBothSplitOrders() throws Exception {
        MainActivity main = AppDriver.signIn("mika_k");
        Dialog compose = tweet(main, pad("", 701));
        // 701 characters is past the hard limit: a toast, no split question, and the dialog stays.
        AppDriver.waitFor(() -> ShadowToast.showedToast("文字数が多すぎます"));
        assertTrue(compose.isShowing());

        // 141 to 700 ask to split; "no" goes back to compose with the same text.
        for (String text : List.of(pad(mark, 141), pad(mark, 700))) {
            type(compose, text);
            click(compose);
            split(main, AlertDialog.BUTTON_NEGATIVE);
            // After "no", a new compose dialog opens holding the same text.
            compose = dialog(main, TweetDialog.class);
            assertEquals(text, text(compose, R.id.tweetfield));
        }
        // 140 with a long https URL counted as 23: posted whole, not split.
        type(compose, pad("exact" + mark, 116) + " https://example.com/" + pad(mark, 60));
        // 116 characters, a space and a URL counted as 23 make exactly 140, so the counter reads
        // 0.
        assertEquals("0", text(compose, R.id.CountTweet));
        click(compose);
        assertTrue(posted("exact" + mark).getText().startsWith(pad("exact" + mark, 116) + " http"));

        // 200 characters: the positive button posts the first 140, then the remaining 60, so the
        // first part has the smaller id.
        String head = pad("H1" + mark, 140) + pad("H2" + mark, 60);
        tweet(main, head);
        split(main, AlertDialog.BUTTON_POSITIVE);
        Status h1 = posted("H1" + mark), h2 = posted("H2" + mark);
        assertEquals(head.substring(0, 140), h1.getText());
        assertEquals(head.substring(140), h2.getText());
        assertTrue(h1.getId() < h2.getId());

        // With the neutral button the text is cut so the last 140 form one part. The 140-character
        // tail is posted before the 60-character head.
        String tail = pad("T1" + mark, 60) + pad("T2" + mark, 140);
        tweet(main, tail);
        split(main, AlertDialog.BUTTON_NEUTRAL);
        Status t1 = posted("T1" + mark), t2 = posted("T2" + mark);
        assertEquals(tail.substring(0, 60), t1.getText());
        assertEquals(tail.substring(60), t2.getText());
        assertTrue(t2.getId() < t1.getId());
    }

    @Test
    public void tweetMenuPrefillsReplyReplyAllQuoteAndUnofficialRt() throws Exception {
        // Lena's tweet mentions Mika and Kenji, so reply-all addresses Lena and Kenji and leaves
        // out the signed-in user.
        Status lena = AppDriver.LENA.updateStatus("@mika_k @kenji_s prefill " + mark);
        MainActivity main = AppDriver.signIn("mika_k");
        ListView home = AppDriver.list(AppDriver.currentTab(main), R.id.listView_swipe);

        TweetMenuTest.tap(home, lena.getId()).findViewById(R.id.button_reply).performClick();
        Dialog compose = dialog(main, TweetDialog.class);
        // Reply prefills the author's mention, and the posted reply points back to Lena's tweet
        // through its reply-to id.
        assertEquals("@lena_w ", text(compose, R.id.tweetfield));
        type(compose, "@lena_w reply " + mark);
        click(compose);
        assertEquals(lena.getId(), posted("reply " + mark).getInReplyToStatusId());

        TweetMenuTest.choose(TweetMenuTest.tap(home, lena.getId()), "全員に返信");
        assertEquals("@lena_w @kenji_s ", prefill(main));
        TweetMenuTest.choose(TweetMenuTest.tap(home, lena.getId()), "引用ツイート");
        // Quote tweet prefills the tweet's text. Quoting from the retweet menu instead prefills a
        // leading space and the tweet's URL.
        assertEquals(lena.getText(), prefill(main));
        TweetMenuTest.tap(home, lena.getId()).findViewById(R.id.button_rt).performClick();
        TweetMenuTest.choose(dialog(main, TweetMenuDialog.RetweetMenuDialog.class), "引用");
        assertEquals(" https://twitter.com/lena_w/status/" + lena.getId(), prefill(main));

        TweetMenuTest.tap(home, lena.getId()).findViewById(R.id.button_rt).performClick();
        TweetMenuTest.choose(dialog(main, TweetMenuDialog.RetweetMenuDialog.class), "非公式RT");
        compose = dialog(main, TweetDialog.class);
        // Unofficial RT prefills the text after " RT @lena_w ", and the posted tweet also records
        // Lena's tweet as its reply-to.
        assertEquals(" RT @lena_w " + lena.getText(), text(compose, R.id.tweetfield));
        click(compose);
        assertEquals(lena.getId(), posted("RT @lena_w " + lena.getText()).getInReplyToStatusId());
    }

    @Test
    public void dmComposeSendsADirectMessage() throws Exception {
        MainActivity main = AppDriver.signIn("mika_k");
        Bundle args = new Bundle();
        args.putString("action", "dm");
        args.putLong("userId", 1002L);
        // The dm action with a user id makes Tweet send a direct message to user 1002 instead of
        // posting.
        TweetDialog.newInstance(args).show(main.getFragmentManager(), "dialog");
        Dialog compose = dialog(main, TweetDialog.class);
        type(compose, "dm " + mark);
        click(compose);
        AppDriver.waitFor(() -> ShadowToast.showedToast("DMを送信しました"));
        assertEquals("dm " + mark, AppDriver.KENJI.getDirectMessages().get(0).getText());
        // Nothing carrying the marker reached Mika's timeline.
        assertFalse(AppDriver.MIKA.getUserTimeline().get(0).getText().contains(mark));
    }

    @Test
    public void imageButtonUploadsAndTheNextPostCarriesTheImages() throws Exception {
        // The image is fetched from the test service into a temporary file, so the provider can
        // answer with a real path.
        File png = File.createTempFile("pick", ".png");
        try (InputStream in = new URL(AppDriver.BASE + "/img/pick.png").openStream()) {
            Files.write(png.toPath(), in.readAllBytes());
        }
        // The media store has the file for id 42 and a missing one for others; downloads has it.
        ContentProvider provider = new ContentProvider() {
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                // With no selection arguments the query answers the real path. With arguments,
                // only id 42 does, and any other id gets a path that does not exist.
                cursor.addRow(new Object[]{args == null || "42".equals(args[0]) ? png.getPath() : png.getPath() + ".gone"});
                return cursor;
            }
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        };
        // The same provider answers both the media authority and the downloads documents
        // authority.
        ShadowContentResolver.registerProviderInternal("media", provider);
        ShadowContentResolver.registerProviderInternal("com.android.providers.downloads.documents", provider);
        MainActivity main = AppDriver.signIn("mika_k");
        Dialog compose = compose(main);

        pick(main, compose, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts no upload, so no upload toast appears.
        assertFalse(ShadowToast.showedToast("画像アップロード中"));
        upload(main, compose, "media", "image:42", "完了");
        upload(main, compose, "downloads", "7", "完了");    // an id without a colon
        // Id 43 points at a missing file, so that upload fails and adds no image.
        upload(main, compose, "media", "image:43", "失敗");  // not counted
        assertTrue(ShadowToast.showedToast("画像アップロード中"));
        // Back from the split question, the images stay for the post.
        type(compose, pad(mark, 150));
        click(compose);
        split(main, AlertDialog.BUTTON_NEGATIVE);
        compose = dialog(main, TweetDialog.class);
        type(compose, "images " + mark);
        click(compose);
        Status status = posted("images " + mark);
        // Two images, from ids 42 and 7, ride on the post, and the second one's URL serves the
        // same number of bytes as the file.
        assertEquals(2, status.getExtendedMediaEntities().length);
        try (InputStream in = new URL(status.getExtendedMediaEntities()[1].getMediaURL()).openStream()) {
            assertEquals(png.length(), in.readAllBytes().length);
        }
        // A split post carries them in its first part.
        compose = compose(main);
        upload(main, compose, "media", "image:42", "完了");
        // 140 characters starting with S1, then "S2": the positive split makes the 140 the first
        // part, which carries the image.
        type(compose, pad("S1" + mark, 140) + "S2");
        click(compose);
        split(main, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, posted("S1" + mark).getExtendedMediaEntities().length);
    }

    /** Picks the document, and waits for its upload's outcome toast. */
    private static void upload(MainActivity main, Dialog compose, String provider, String id, String outcome) {
        int toasts = ShadowToast.shownToastCount();
        pick(main, compose, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri("com.android.providers." + provider + ".documents", id)));
        // Each upload shows two toasts, its start and then its outcome, so the count must grow by
        // two and the latest must be the outcome.
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2 && ("画像アップロード" + outcome).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The text a compose dialog opened with; the dialog is then cancelled. */
    private static String prefill(MainActivity main) {
        Dialog compose = dialog(main, TweetDialog.class);
        // A cancelled dialog still holds its views, so the field can be read afterwards.
        compose.cancel();
        return text(compose, R.id.tweetfield);
    }

    private static void pick(MainActivity main, Dialog compose, int result, Intent data) {
        compose.findViewById(R.id.media_upload).performClick();
        // The image button starts an open-document request for a result, and the test answers it
        // directly with the given result code and data.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, result, data);
        AppDriver.waitFor(() -> true);
    }

    /** Opens compose with the drawer's tweet button, types the text and presses Tweet. */
    private static Dialog tweet(MainActivity main, String text) {
        Dialog compose = compose(main);
        type(compose, text);
        click(compose);
        return compose;
    }

    private static Dialog compose(MainActivity main) {
        main.findViewById(R.id.tweet_button_).performClick();
        return dialog(main, TweetDialog.class);
    }

    private static void split(MainActivity main, int button) {
        // The split question is an AlertDialog whose positive and neutral buttons choose the split
        // order and whose negative button goes back.
        ComposeTest.<AlertDialog>dialog(main, TweetDialog.SplitTweetDialog.class).getButton(button).performClick();
    }

    /** The shown dialog of the newest dialog fragment, once it is of the type. */
    @SuppressWarnings("unchecked")
    static <D extends Dialog> D dialog(Activity main, Class<? extends DialogFragment> type) {
        Fragment[] found = new Fragment[1];
        // Polls until the fragment under the tag is of the type and its dialog is showing. Until
        // then it may still be the previous dialog, or one not yet shown.
        AppDriver.waitFor(() -> type.isInstance(found[0] = main.getFragmentManager().findFragmentByTag("dialog"))
                && ((DialogFragment) found[0]).getDialog().isShowing());
        return (D) ((DialogFragment) found[0]).getDialog();
    }

    private static void type(Dialog compose, String text) {
        ((EditText) compose.findViewById(R.id.tweetfield)).setText(text);
    }

    private static void click(Dialog compose) {
        compose.findViewById(R.id.tweet_button).performClick();
        // Lets the click's threads and posted callbacks run once.
        AppDriver.waitFor(() -> true);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String pad(String start, int length) {
        // Pads with hyphens to an exact length. start must be no longer than length, or repeat
        // gets a negative count and throws.
        return start + "-".repeat(length - start.length());
    }

    /** Mika's newest tweet on the service that contains the marker, once it is there. */
    static Status posted(String marker) {
        Status[] found = new Status[1];
        AppDriver.waitFor(() -> {
            try {
                // The timeline is newest first, so the first match is the newest; only the latest
                // 200 tweets are searched.
                for (Status s : AppDriver.MIKA.getUserTimeline(new Paging(1, 200))) {
                    if (found[0] == null && s.getText().contains(marker)) found[0] = s;
                }
            } catch (Exception e) {
                // A service error fails the wait at once instead of being retried.
                throw new RuntimeException(e);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
