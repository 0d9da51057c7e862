// Thin adapter: the image loader's display options (universal-image-loader's
// DisplayImageOptions and its Builder) under the names the app calls them by.
package com.a.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {
    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    public static class a {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        /** Cache in memory. */
        public a b(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        /** Cache on disk. */
        public a a(boolean cache) {
            builder.cacheOnDisk(cache);
            return this;
        }

        /** Image shown while loading. */
        public a b(int imageRes) {
            builder.showImageOnLoading(imageRes);
            return this;
        }

        /** Image shown when loading fails. */
        public a a(int imageRes) {
            builder.showImageOnFail(imageRes);
            return this;
        }

        /** How the image is scaled. */
        public a a(com.a.a.b.a.d scaleType) {
            builder.imageScaleType(scaleType.scaleType);
            return this;
        }

        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
