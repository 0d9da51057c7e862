/*
 * Renders direct messages as list rows showing the sender's profile icon, name, @screen name, the
 * message text and a lock icon when the sender is protected. Text size and icon size are read once
 * from the default shared preferences when the adapter is built, and the icon size is converted
 * from dp to pixels. getView inflates a row only when no recycled view is offered and keeps its
 * child views in a ViewHolder stored as the row's tag. A recycled row reuses that holder, and
 * every field is then rebound for the new item. In the shown text, each URL or media entity's
 * short URL is replaced by its display URL.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.DirectMessage;
import twitter4j.MediaEntity;
import twitter4j.URLEntity;

public class DirectMessageAdapter extends ArrayAdapter<DirectMessage> {
    /**
     * Field initializers run before the constructor body, so prefs is already set when the
     * constructor reads the sizes from it.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The system sync drawable is shown both while a profile image downloads and when the download
     * fails. Images are cached in memory and on disk.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(android.R.drawable.stat_notify_sync).showImageOnFail(android.R.drawable.stat_notify_sync).build();
    float textSize;
    int iconSize;
    private LayoutInflater inflater;

    public DirectMessageAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both sizes are stored as strings, so a value that does not parse throws
        // NumberFormatException while the adapter is being built.
        textSize = Float.parseFloat(prefs.getString("textSize", "11"));
        iconSize = Integer.parseInt(prefs.getString("iconSize", "40"));
        float density = getContext().getResources().getDisplayMetrics().density;
        // The compound assignment converts the float product back to int and truncates it. For
        // example, 40 × 1.5 gives 60 px and 40 × 0.75 gives 30 px.
        iconSize *= density;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dm_tweet, null);

            TextView nameView = (TextView) convertView.findViewById(R.id.dm_name);
            TextView screenNameView = (TextView) convertView.findViewById(R.id.dm_screen_name);
            TextView textView = (TextView) convertView.findViewById(R.id.dm_text);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.dm_icon);
            ImageView protectView = (ImageView) convertView.findViewById(R.id.dm_protect);

            nameView.setTextSize(textSize);
            screenNameView.setTextSize(textSize);
            textView.setTextSize(textSize);

            // Sizing is done only here at inflation, because a recycled row keeps the layout
            // params it already has.
            iconView.setLayoutParams(new RelativeLayout.LayoutParams(iconSize, iconSize));

            holder = new ViewHolder();
            holder.nameView = nameView;
            holder.screenNameView = screenNameView;
            holder.textView = textView;
            holder.iconView = iconView;
            holder.protectView = protectView;
            // Storing the holder as the tag is what lets the else branch skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DirectMessage dm = getItem(position);
        imageLoader.displayImage(dm.getSender().getBiggerProfileImageURL(), holder.iconView, displayOptions);
        holder.nameView.setText(dm.getSender().getName());
        holder.screenNameView.setText("@" + dm.getSenderScreenName());
        String text = dm.getText();
        // The raw text is shown first, then replaced below when there are entities to substitute.
        holder.textView.setText(text);
        if (dm.getURLEntities() != null) {
            for (URLEntity urlEntity : dm.getURLEntities()) {
                String displayURL = urlEntity.getDisplayURL();
                // Pattern.quote makes the entity URL match literally, and quoteReplacement keeps
                // any $ or \ in the display URL from being read as group references. Every
                // occurrence is replaced.
                text = Pattern.compile(Pattern.quote(urlEntity.getURL())).matcher(text).replaceAll(Matcher.quoteReplacement(displayURL));
            }
            holder.textView.setText(text);
        }
        if (dm.getMediaEntities() != null) {
            for (MediaEntity mediaEntity : dm.getMediaEntities()) {
                String displayURL = mediaEntity.getDisplayURL();
                // Media URLs are substituted into text that has already had its URL entities
                // replaced.
                text = Pattern.compile(Pattern.quote(mediaEntity.getURL())).matcher(text).replaceAll(Matcher.quoteReplacement(displayURL));
            }
            holder.textView.setText(text);
        }

        // Non-protected senders get a transparent image, so a recycled row that last showed a
        // protected sender does not keep the lock.
        int iconResource = (dm.getSender().isProtected()) ? android.R.drawable.ic_lock_idle_lock : android.R.color.transparent;
        holder.protectView.setImageResource(iconResource);

        return convertView;
    }

    class ViewHolder {
        TextView nameView;
        TextView screenNameView;
        TextView textView;
        ImageView iconView;
        ImageView protectView;
    }
}
