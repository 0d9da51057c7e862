/*
 * Shows one image, named by the "url" argument, in a zoomable view and can save it to external
 * storage. A save runs on a worker thread that copies the file the image loader keeps in its disk
 * cache. It then posts a toast through a handler made on the main thread in onCreateView. The save
 * thread reads imageUrl and handler from the fragment, so the view must be created before the
 * button can start it.
 */
package gallazo.divergence;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class ImageViewerFragment extends Fragment {
    String imageUrl;
    ZoomImageView imageView;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * EXACTLY_STRETCHED scales the decoded image to the target size, up as well as down.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnLoading(android.R.drawable.stat_notify_sync)
            .showImageOnFail(android.R.drawable.stat_notify_sync)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .build();
    Button saveButton;
    Handler handler;
    /**
     * Called on an existing instance; it builds a new fragment and gives it the arguments.
     */
    public ImageViewerFragment newInstance(Bundle args){
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler is made here, on the main thread, so runnables posted from the save thread
        // run on the main thread.
        handler = new Handler();
        View view = inflater.inflate(R.layout.image_viewer, null);
        imageUrl = getArguments().getString("url");
        imageView = (ZoomImageView) view.findViewById(R.id.imageView);
        saveButton = (Button) view.findViewById(R.id.save_image);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts its own thread. A second save of the same image finds the file
                // already there.
                new SaveImageThread().start();
            }
        });
        imageLoader.displayImage(imageUrl, imageView, displayOptions);
        Log.d("image", "imageDL" + imageUrl);
        return view;
    }

    class SaveImageThread extends Thread{
        boolean saved = false;
        // Made on the main thread at the tap, so the toast still has a context after the viewer
        // is left.
        Context context = getActivity().getApplicationContext();
        @Override
        public void run() {
            // The saved file is the disk-cache copy. If the image isn't on disk yet, opening it
            // throws and the failure toast follows.
            File src = imageLoader.getDiskCache().get(imageUrl);
            File storageRoot = Environment.getExternalStorageDirectory();
            String name = imageUrl.replaceAll("[:/]","");
            File dst = new File(storageRoot.getPath() + "/twitter_image_download/" , name);
            try {
                // createNewFile returns false when the file already exists. Nothing is copied
                // then, and the save is reported as failed. The directory is made first if missing.
                dst.getParentFile().mkdirs();
                if(dst.createNewFile()) {
                    FileChannel fromChannel = new FileInputStream(src).getChannel();
                    FileChannel toChannel = new FileOutputStream(dst).getChannel();
                    // Copies the whole source, from position 0 for its full size, into the new
                    // file.
                    fromChannel.transferTo(0, fromChannel.size(), toChannel);
                    fromChannel.close();
                    toChannel.close();
                    saved = true;
                }
            }catch(Exception e) {
                // Any exception here leaves saved false.
                Log.d("error", "error");
            }
            // The toast is shown from the main thread, through the handler, after the copy ends.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(saved) {
                        Toast.makeText(context, "保存しました", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context, "保存出来ませんでした", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
