// Stand-in for Google's AdView, which can't be had here: a plain empty View that shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Does nothing: no ads are loaded. */
    public void loadAd(AdRequest request) {
    }

    /** Does nothing: there is nothing to free. */
    public void destroy() {
    }
}
