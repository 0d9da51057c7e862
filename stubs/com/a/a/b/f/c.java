// Thin adapter: the image loader's plain loading listener (universal-image-loader's
// SimpleImageLoadingListener, which does nothing) under the name the app calls it by.
package com.a.a.b.f;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class c extends SimpleImageLoadingListener {
}
