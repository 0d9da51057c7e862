/*
 * Turns history entries into list rows. Each row shows who acted, a fixed label for the action
 * code, the related tweet text with its short links swapped for their display forms, and a lock
 * for protected accounts. The constructor reads the text and icon sizes from the default
 * preferences once, so a later preference change applies only to adapters built afterwards.
 * getView reuses recycled rows through the holder kept in the view tag. It sets each part of the
 * row on every call, since a recycled row still holds the previous entry's content.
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

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;

public class HistoryAdapter extends ArrayAdapter<HistoryItem> {
    private LayoutInflater inflater;
    SharedPreferences preferences;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    float textSize;
    int iconSize;
    String followedText = "あなたをフォローしました";
    String unfollowedText = "あなたをアンフォローしました";
    String favoriteAddedText = "あなたのツイートをお気に入りに登録しました";
    String favoriteRemovedText = "あなたのツイートをお気に入りから削除しました";
    String blockedText = "あなたをブロックしました";
    String unblockedText = "あなたをアンブロックしました";
    String retweetedText = "あなたのツイートをRTしました";
    String quotedText = "あなたのツイートを引用しました";

    public HistoryAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        // The default preferences are taken from the application context, not from the context
        // passed in.
        preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(android.R.drawable.stat_notify_sync)
                .showImageOnFail(android.R.drawable.stat_notify_sync)
                .build();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both sizes are stored as strings in preferences. A value that isn't a number makes
        // parseFloat or parseInt throw here, when the adapter is built.
        textSize = Float.parseFloat(preferences.getString("textSize", "11"));
        iconSize = Integer.parseInt(preferences.getString("iconSize", "40"));
        float density = getContext().getResources().getDisplayMetrics().density;
        // The icon size is in dp and is turned into pixels here: with the default 40 and a density
        // of 2.0, icons are 80 by 80 pixels.
        iconSize = (int) (iconSize * density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        HistoryViewHolder holder;
        // Only new rows are inflated and sized. A recycled row keeps the text sizes and icon
        // layout it got here, and its holder comes back from the tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.history_list_item, parent, false);
            TextView nameView = (TextView) view.findViewById(R.id.history_name);
            TextView screenNameView = (TextView) view.findViewById(R.id.history_screen_name);
            TextView textView = (TextView) view.findViewById(R.id.history_text);
            TextView actionView = (TextView) view.findViewById(R.id.history_action);
            ImageView iconView = (ImageView) view.findViewById(R.id.history_icon);
            ImageView protectView = (ImageView) view.findViewById(R.id.history_protect);
            nameView.setTextSize(textSize);
            screenNameView.setTextSize(textSize);
            actionView.setTextSize(textSize);
            textView.setTextSize(textSize);
            // The icon gets new RelativeLayout params of the computed size, which replace any
            // layout rules the icon had in the layout file.
            iconView.setLayoutParams(new RelativeLayout.LayoutParams(iconSize, iconSize));
            holder = new HistoryViewHolder();
            holder.nameView = nameView;
            holder.screenNameView = screenNameView;
            holder.actionView = actionView;
            holder.textView = textView;
            holder.iconView = iconView;
            holder.protectView = protectView;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HistoryViewHolder) view.getTag();
        }
        HistoryItem item = getItem(position);
        int action = item.getAction();
        User source = item.getUser();
        Status status = item.getStatus();
        // The loader shows a placeholder while the image loads or after it fails, and caches the
        // image in memory and on disk.
        imageLoader.displayImage(source.getBiggerProfileImageURL(), holder.iconView, displayOptions);
        holder.nameView.setText(source.getName());
        holder.screenNameView.setText("@" + source.getScreenName());
        // Codes 1 to 8 each choose one label. Any other code matches no case and leaves the label
        // as it was.
        switch (action) {
            case 1:
                holder.actionView.setText(favoriteAddedText);
                break;
            case 2:
                holder.actionView.setText(favoriteRemovedText);
                break;
            case 3:
                holder.actionView.setText(followedText);
                break;
            case 4:
                holder.actionView.setText(unfollowedText);
                break;
            case 5:
                holder.actionView.setText(blockedText);
                break;
            case 6:
                holder.actionView.setText(unblockedText);
                break;
            case 7:
                holder.actionView.setText(retweetedText);
                break;
            case 8:
                holder.actionView.setText(quotedText);
                break;
        }
        if (status != null) {
            String text = status.getText();
            holder.textView.setText(text);
            // Entities are replaced in order, each pass working on the text the previous pass
            // produced. Quoting both sides keeps regex signs in the URL and any $ or \ in the
            // display form literal.
            if (status.getURLEntities() != null) {
                for (URLEntity entity : status.getURLEntities()) {
                    String display = entity.getDisplayURL();
                    Pattern pattern = Pattern.compile(Pattern.quote(entity.getURL()));
                    Matcher matcher = pattern.matcher(text);
                    // Each entity's URL, taken literally, is replaced everywhere in the text with its
                    // display form.
                    text = matcher.replaceAll(Matcher.quoteReplacement(display));
                }
                holder.textView.setText(text);
            }
            // Media links are replaced in the text already rewritten for URL entities, and the
            // view is set again with the result.
            if (status.getMediaEntities() != null) {
                for (MediaEntity entity : status.getMediaEntities()) {
                    String display = entity.getDisplayURL();
                    Pattern pattern = Pattern.compile(Pattern.quote(entity.getURL()));
                    Matcher matcher = pattern.matcher(text);
                    text = matcher.replaceAll(Matcher.quoteReplacement(display));
                }
                holder.textView.setText(text);
            }
        } else {
            // A row without a tweet is cleared, so a recycled row doesn't keep the previous
            // entry's text.
            holder.textView.setText("");
        }
        // Unprotected users get a transparent resource, which replaces a lock left on a recycled
        // row.
        int lock = source.isProtected() ? android.R.drawable.ic_lock_idle_lock : android.R.color.transparent;
        holder.protectView.setImageResource(lock);
        return view;
    }

    /**
     * Holds a row's child views so that recycled rows skip findViewById.
     */
    class HistoryViewHolder {
        TextView nameView;
        TextView screenNameView;
        TextView actionView;
        TextView textView;
        ImageView iconView;
        ImageView protectView;
    }
}
