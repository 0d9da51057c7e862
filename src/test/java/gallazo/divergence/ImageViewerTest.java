/*
 * Signs in, then has another account post a status with two image links. It opens the image viewer
 * from the second thumbnail, pinches to zoom, saves the image twice, and opens the viewer again
 * from the profile icon. viewer() waits until the top fragment is an ImageViewerFragment showing a
 * given URL with its image in place, and scale() reads the zoom from the image matrix.
 */
package gallazo.divergence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

/** A thumbnail or a profile icon opens the image viewer, which zooms and saves. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    @Test
    public void thumbnailAndProfileIconOpenTheViewerThatZoomsAndSaves() throws Exception {
        MainActivity main = AppDriver.signIn("mika_k");
        // The stream must be connected so that the new post reaches home without a refresh.
        DrawerDriver.waitForStream(MainActivity.drawerFragment);
        TimelineFragment home = (TimelineFragment) AppDriver.currentTab(main);
        // The nanoTime in the name gives each run a new image URL, so the saved file name differs
        // from run to run.
        String image = AppDriver.BASE + "/img/second-" + System.nanoTime() + ".jpg";
        long id = AppDriver.LENA.updateStatus("Two views " + AppDriver.BASE + "/img/first.png " + image).getId();
        AppDriver.waitFor(() -> home.getAdapter().findPosition(id) >= 0);
        ListView list = home.getListView();
        list.getAdapter().getView(home.getAdapter().findPosition(id), null, list).findViewById(2).performClick();  // 2nd thumbnail
        ImageViewerFragment viewer = viewer(main, image);

        float before = scale(viewer.imageView);
        long t = 0;
        // Six events: one finger down at x 200, a second finger down at 400, then four moves
        // spreading the fingers to 0 and 600. The gap grows from 200 to 600, three times wider.
        for (float[] xs : new float[][] {{200}, {200, 400}, {150, 450}, {100, 500}, {50, 550}, {0, 600}}) {
            // t is 1 only for the second event, which becomes ACTION_POINTER_DOWN with pointer
            // index 1 shifted into the action's index bits.
            int action = xs.length == 1 ? MotionEvent.ACTION_DOWN : t == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8 : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
            for (int i = 0; i < xs.length; i++) {
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = i;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = xs[i];
                coords[i].y = 300;
            }
            // Event times advance 20 ms per event, and every pointer stays at y 300.
            viewer.imageView.dispatchTouchEvent(MotionEvent.obtain(0, t++ * 20, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // For a threefold spread, the test asks only for more than 1.5 times the starting scale.
        assertTrue(scale(viewer.imageView) > before * 1.5f);

        File folder = new File(Environment.getExternalStorageDirectory(), "twitter_image_download");
        // The download folder must not exist yet, so the first save creates it.
        assertFalse(folder.exists());
        viewer.saveButton.performClick();
        AppDriver.waitFor(() -> "保存しました".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file name is the URL with colons and slashes removed, and its bytes must equal
        // what the URL serves.
        assertArrayEquals(new URL(image).openStream().readAllBytes(), Files.readAllBytes(new File(folder, image.replaceAll("[:/]", "")).toPath()));
        viewer.saveButton.performClick();                            // saved already: refused
        AppDriver.waitFor(() -> "保存出来ませんでした".equals(ShadowToast.getTextOfLatestToast()));
        // The toast count is taken now to check that the third click still toasts after the viewer
        // is popped straight away.
        int toasts = ShadowToast.shownToastCount();
        viewer.saveButton.performClick();                            // and the viewer is left at once
        main.getFragmentManager().popBackStackImmediate();
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);

        MainActivity.drawerFragment.getView().findViewById(R.id.icon_p).performClick();   // my profile
        AppDriver.waitFor(() -> main.getFragmentManager().findFragmentById(android.R.id.content) instanceof ProfileFragment);
        View icon = main.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.profile_icon);
        // Waits until the profile icon has a click listener, since a click before that would do
        // nothing.
        AppDriver.waitFor(icon::hasOnClickListeners);
        icon.performClick();
        // This time the viewer must show the account's original-size profile image URL.
        viewer(main, AppDriver.MIKA.showUser("mika_k").getOriginalProfileImageURL());
    }

    /** Waits for the viewer on top to show the image at url. */
    private static ImageViewerFragment viewer(MainActivity main, String url) {
        AppDriver.waitFor(() -> main.getFragmentManager().findFragmentById(android.R.id.content) instanceof ImageViewerFragment);
        ImageViewerFragment viewer = (ImageViewerFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(url, viewer.imageUrl);
        // A drawable built from stat_notify_sync means the image is not in yet. The wait ends once
        // another drawable replaces it.
        AppDriver.waitFor(() -> viewer.imageView.getDrawable() != null
                && shadowOf(viewer.imageView.getDrawable()).getCreatedFromResId() != android.R.drawable.stat_notify_sync);
        return viewer;
    }

    private static float scale(View view) {
        // Reads MSCALE_X from the matrix's nine values; the test only compares it with the earlier
        // reading.
        float[] values = new float[9];
        ((android.widget.ImageView) view).getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
