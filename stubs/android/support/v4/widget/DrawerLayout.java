// Stand-in for the support library's DrawerLayout, which can't be had here: a FrameLayout whose
// first child is the content and second child the drawer, shown on top when opened.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The drawer starts closed. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (indexOfChild(child) == 1) {
            child.setVisibility(View.GONE);
        }
    }

    /** Opens the drawer. There is only one drawer, so gravity is not looked at. */
    public void openDrawer(int gravity) {
        View drawer = getChildAt(1);
        if (drawer != null) {
            drawer.setVisibility(View.VISIBLE);
        }
    }

    /** Closes the drawer. */
    public void closeDrawers() {
        View drawer = getChildAt(1);
        if (drawer != null) {
            drawer.setVisibility(View.GONE);
        }
    }

}
