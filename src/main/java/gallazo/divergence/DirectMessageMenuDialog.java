/*
 * Builds a small borderless popup that lists the links in a direct message taken from the
 * arguments under "dm". The message's expanded URLs come first, then its media URLs. Tapping an
 * item of type 5 opens its text as a URL in a viewing app, and type 8 opens TweetDialog to message
 * the sender. Every tap then cancels the popup. MenuAdapter draws each item's text in a menu_part
 * row and reuses rows through a ViewHolder.
 */
package gallazo.divergence;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import twitter4j.DirectMessage;
import twitter4j.ExtendedMediaEntity;
import twitter4j.MediaEntity;
import twitter4j.URLEntity;

public class DirectMessageMenuDialog extends DialogFragment {

    DirectMessage directMessage;

    public static DirectMessageMenuDialog newInstance(Bundle args) {
        DirectMessageMenuDialog instance = new DirectMessageMenuDialog();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        final Dialog dialog =new Dialog(getActivity());
        // The arguments must hold a DirectMessage under "dm"; the click listener reads this field
        // later for the sender id.
        directMessage = (DirectMessage) args.getSerializable("dm");

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tweet_action_menu,null);

        final ListView listView = (ListView) view.findViewById(R.id.listView3);

        // Items are added after the adapter is attached, and the list shows each one in insertion
        // order.
        final MenuAdapter adapter = new MenuAdapter(getActivity().getApplicationContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActionItem item = adapter.getItem(position);
                // Item types are plain int codes. The loops below add only type 5; for any other
                // code the switch does nothing and the popup is still cancelled.
                switch (item.type) {
                    case 5:
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.text));
                        startActivity(myIntent);
                        break;
                    case 8:
                        Bundle args = new Bundle();
                        args.putString("action", "dm");
                        args.putSerializable("userId",directMessage.getSenderId());
                        DialogFragment newFragment = TweetDialog.newInstance(args);
                        newFragment.show(getFragmentManager(), "dialog");
                        break;
                }
                // Runs after every tap, including unmatched types, so the popup closes once any
                // action has been started.
                dialog.cancel();
            }
        });

        if (directMessage.getURLEntities()!=null) {
            for (URLEntity entity:directMessage.getURLEntities()) {
                adapter.add(new ActionItem(entity.getExpandedURL(),5));
            }
        }

        if (directMessage.getMediaEntities()!= null) {
            // Media items use the extended media entities, adding each one's media URL in that
            // array's order.
            ExtendedMediaEntity[] mediaEntities = directMessage.getExtendedMediaEntities();
            for (MediaEntity entity : mediaEntities) {
                adapter.add(new ActionItem(entity.getMediaURL(),5));
            }
        }

        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        // A flags value of 0 under the FLAG_DIM_BEHIND mask clears that flag, so the screen behind
        // the popup is not darkened.
        dialog.getWindow().setFlags(0,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    /**
     * The popup shows text, and a type 5 tap parses it as a URL. The constructor sets only text
     * and type, so userId stays at -1.
     */
    class ActionItem {
        String text;
        int type;
        long userId=-1L;
        ActionItem(String text,int type) {
            this.text =text;
            this.type=type;
        }
    }

    private class MenuAdapter extends ArrayAdapter<ActionItem> {


        private LayoutInflater inflater;

        class ViewHolder {
            TextView label;
        }

        public MenuAdapter(Context context) {
            // The resource given here is not used for rows, because getView below inflates
            // menu_part itself.
            super(context, android.R.layout.simple_list_item_1);
            this.inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ViewHolder holder;
            if (convertView == null) {
                // convertViewがnullの場合は、menu_partを生成してホルダーを設定します。
                convertView = inflater.inflate(R.layout.menu_part, null);
                TextView label = (TextView) convertView.findViewById(R.id.part_of_menu);
                holder = new ViewHolder();
                holder.label = label;
                convertView.setTag(holder);
            } else {
                // A recycled row already carries the holder set when it was first inflated, so
                // findViewById is not repeated.
                holder = (ViewHolder) convertView.getTag();
            }

            ActionItem action = getItem(position);
            holder.label.setText(action.text);

            return convertView;
        }
    }
}
