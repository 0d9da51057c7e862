/*
 * Renders Twitter users as list rows showing the profile icon, name, @screen name and a lock icon
 * for protected accounts. Text and icon sizes are read once from the default shared preferences
 * when the adapter is built, and the icon size is scaled from dp to pixels. Rows are inflated only
 * when none is recycled, and their child views are cached in a UserViewHolder stored as the row's
 * tag. Every field is rebound on each getView call, so recycled rows show no stale data. Profile
 * images load asynchronously through the shared ImageLoader.
 */
package gallazo.divergence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import twitter4j.User;

public class UserAdapter extends ArrayAdapter<User> {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(android.R.drawable.stat_notify_sync).showImageOnFail(android.R.drawable.stat_notify_sync).build();
    float textSize;
    int iconSize;
    private LayoutInflater inflater;

    public UserAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textSize = Float.parseFloat(prefs.getString("textSize", "11"));
        // Stored as a string; a value that does not parse throws NumberFormatException in the
        // constructor.
        iconSize = Integer.parseInt(prefs.getString("iconSize", "40"));
        float density = getContext().getResources().getDisplayMetrics().density;
        // The float product is truncated back to int, so 40 at density 1.5 gives 60 px.
        iconSize *= density;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent, so the row is not attached here; the ListView attaches
            // it.
            convertView = inflater.inflate(R.layout.user_screen, null);

            TextView nameView = (TextView) convertView.findViewById(R.id.follow_name);
            TextView screenNameView = (TextView) convertView.findViewById(R.id.follow_screen_name);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.follow_icon);
            ImageView protectView = (ImageView) convertView.findViewById(R.id.follow_protect);

            nameView.setTextSize(textSize);
            screenNameView.setTextSize(textSize);
            // Text and icon sizes are applied only at inflation, because recycled rows keep them.
            iconView.setLayoutParams(new RelativeLayout.LayoutParams(iconSize, iconSize));

            holder = new UserViewHolder();
            holder.nameView = nameView;
            holder.screenNameView = screenNameView;
            holder.iconView = iconView;
            holder.protectView = protectView;
            // The tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }

        User user = getItem(position);
        // A recycled row's old icon is replaced by the loading placeholder until the new image
        // arrives.
        imageLoader.displayImage(user.getBiggerProfileImageURL(), holder.iconView, displayOptions);
        holder.nameView.setText(user.getName());
        holder.screenNameView.setText("@" + user.getScreenName());

        // The transparent image clears a lock left behind from a protected user shown earlier in
        // the same row.
        int iconResource = (user.isProtected()) ? android.R.drawable.ic_lock_idle_lock : android.R.color.transparent;
        holder.protectView.setImageResource(iconResource);

        return convertView;
    }

    /**
     * Holds the row's child views so rebinding needs no lookups.
     */
    class UserViewHolder {
        TextView nameView;
        TextView screenNameView;
        ImageView iconView;
        ImageView protectView;
    }
}
