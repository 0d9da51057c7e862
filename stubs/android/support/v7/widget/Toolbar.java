// Stand-in for the support library's Toolbar, which can't be had here: the framework's own
// Toolbar, with a(menuRes) to inflate a menu into it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Inflates the menu resource menuRes into this toolbar's menu. */
    public void a(int menuRes) {
        inflateMenu(menuRes);
    }
}
