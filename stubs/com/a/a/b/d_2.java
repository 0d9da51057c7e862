// Thin adapter: the image loader (universal-image-loader's ImageLoader) under the name the app
// calls it by. It hands every call on to the real com.nostra13.universalimageloader library.
package com.a.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class d_2 {
    private static d_2 instance;
    private final ImageLoader loader;

    private d_2(ImageLoader loader) {
        this.loader = loader;
    }

    /** The single loader. It must have been set up with ImageLoader.getInstance().init(...). */
    public static synchronized d_2 a() {
        if (instance == null) {
            instance = new d_2(ImageLoader.getInstance());
        }
        return instance;
    }

    public void a(String url, ImageView view, c_2 options) {
        loader.displayImage(url, view, options.options);
    }

    public void a(String url, ImageView view, c_2 options, com.a.a.b.f.c listener) {
        loader.displayImage(url, view, options.options, listener);
    }

    /** The loader's disk cache. */
    public Cache b() {
        return new Cache(loader.getDiskCache());
    }

    public static class Cache {
        private final DiskCache diskCache;

        Cache(DiskCache diskCache) {
            this.diskCache = diskCache;
        }

        /** The cached file for url, or null when it is not on disk. */
        public File a(String url) {
            return diskCache.get(url);
        }
    }
}
