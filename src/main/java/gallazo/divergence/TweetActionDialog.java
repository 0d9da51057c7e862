/*
 * Shows a menu of actions for the tweet in the "status" argument; for a retweet, every action uses
 * the original tweet. The first item is the tweet's web address, followed by user mute, client
 * mute, word mute, hide retweets, exception mute and share. Each mute item adds a value to a
 * string set in the "Set" preferences and to the matching SessionState set, then shows a toast.
 * Word mute opens MuteWordDialog prefilled with the tweet's text, so the user can cut it down
 * before adding it. newInstance attaches the arguments the dialog reads.
 */
package gallazo.divergence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import twitter4j.Status;

public class TweetActionDialog extends DialogFragment {
    /**
     * The tweet the items act on, set in onCreateDialog. MuteWordDialog gets it in its arguments,
     * so a dialog the framework rebuilds alone still has it.
     */
    static Status targetStatus;
    /**
     * The status as passed in, which may be a retweet.
     */
    Status status;

    // DialogFragment でDialogを返すには onCreateDialog を実装する
    // ここでは、AlertDialogを返す
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // AlertDialogの準備
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog must be created with arguments holding "status", as newInstance provides.
        // Without them getArguments returns null and this line throws.
        status = (Status) getArguments().getSerializable("status");
        if (status.isRetweet()) {
            targetStatus = status.getRetweetedStatus();
        } else {
            targetStatus = status;
        }
        final String url = "https://twitter.com/"
                + targetStatus.getUser().getScreenName()
                + "/status/"
                + targetStatus.getId();
        // The position of each item must match its case number in the switch below.
        String[] items = new String[]{url, getString(R.string.UserMute_Unofficial),getString(R.string.ClientMute), getString(R.string.WordMute), getString(R.string.HideRT),getString(R.string.ExceptionMute),getString(R.string.Share)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        break;
                    case 1:
                        SharedPreferences pref = getActivity().getSharedPreferences("Set", Context.MODE_PRIVATE);
                        Set<String> list = pref.getStringSet("UserMute", new HashSet<String>());
                        list.add(targetStatus.getUser().getScreenName());
                        SharedPreferences.Editor editor = pref.edit();
                        // Removing the key and applying first means the later put counts as a
                        // change, even when list is the same Set instance the preferences
                        // returned.
                        editor.remove("UserMute");
                        editor.apply();
                        editor.putStringSet("UserMute", list);
                        editor.apply();
                        // Updating SessionState applies the mute in the running session without
                        // reloading preferences.
                        SessionState.userMutes.add(targetStatus.getUser().getScreenName());
                        Toast.makeText(getActivity(), getString(R.string.ADD_USER_MUTE) + targetStatus.getUser().getScreenName(), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        SharedPreferences pref3=getActivity().getSharedPreferences("Set", Context.MODE_PRIVATE);
                        Set<String> list3=pref3.getStringSet("ClientMute",new HashSet<String>());
                        // The source field is an HTML link. The lazy pattern removes each tag
                        // separately, so a source wrapping the text Client in an anchor tag
                        // becomes Client.
                        list3.add(targetStatus.getSource().replaceAll("<.+?>", ""));
                        SharedPreferences.Editor editor3=pref3.edit();
                        editor3.remove("ClientMute");
                        editor3.apply();
                        editor3.putStringSet("ClientMute",list3);
                        editor3.apply();
                        SessionState.clientMutes.add(targetStatus.getSource().replaceAll("<.+?>", ""));
                        Toast.makeText(getActivity(), getString(R.string.ADD_CLIENT_MUTE) + targetStatus.getSource().replaceAll("<.+?>", ""), Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        MuteWordDialog dlg = new MuteWordDialog();
                        Bundle args = new Bundle();
                        // The original tweet is passed in the arguments, so MuteWordDialog does
                        // not depend on this dialog's fields.
                        args.putSerializable("status", targetStatus);
                        dlg.setArguments(args);
                        dlg.show(getFragmentManager(), "dialog");
                        break;
                    case 4:
                        SharedPreferences pref4 = getActivity().getSharedPreferences("Set", Context.MODE_PRIVATE);
                        Set<String> list4 = pref4.getStringSet("HideRT", new HashSet<String>());
                        // For a retweet this is the original author, not the user who retweeted.
                        list4.add(targetStatus.getUser().getScreenName());
                        SharedPreferences.Editor editor4 = pref4.edit();
                        editor4.remove("HideRT");
                        editor4.apply();
                        editor4.putStringSet("HideRT", list4);
                        editor4.apply();
                        SessionState.hideRtUsers.add(targetStatus.getUser().getScreenName());
                        Toast.makeText(getActivity(), getString(R.string.ADD_HIDE_RT) + targetStatus.getUser().getScreenName(), Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        SharedPreferences pref5 = getActivity().getSharedPreferences("Set", Context.MODE_PRIVATE);
                        Set<String> list5 = pref5.getStringSet("ExceptionMute", new HashSet<String>());
                        list5.add(targetStatus.getUser().getScreenName());
                        SharedPreferences.Editor editor5 = pref5.edit();
                        editor5.remove("ExceptionMute");
                        editor5.apply();
                        editor5.putStringSet("ExceptionMute", list5);
                        editor5.apply();
                        SessionState.exceptionMutes.add(targetStatus.getUser().getScreenName());
                        Toast.makeText(getActivity(), getString(R.string.ADD_EXCEPTION_MUTE) + targetStatus.getUser().getScreenName(), Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        // startActivity throws ActivityNotFoundException when no app handles
                        // ACTION_SEND. Such errors are caught and only logged.
                        try {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, targetStatus.getText());
                            startActivity(shareIntent);
                        } catch (Exception e) {
                            Log.d("e", "Error");
                        }
                        break;
                }
            }
        });
        return builder.create();
    }

    /**
     * Use this factory so the arguments survive when the framework recreates the dialog.
     */
    public static TweetActionDialog newInstance(Bundle args) {
        TweetActionDialog dialog = new TweetActionDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Static nested class, so the framework can recreate it without a TweetActionDialog instance.
     */
    public static class MuteWordDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.edittext_layout, null);
            final EditText input = (EditText) view.findViewById(R.id.editTextLayout);
            // Prefilled with the whole tweet text for the user to edit.
            input.setText(((Status) getArguments().getSerializable("status")).getText());
            builder.setView(view);
            builder.setPositiveButton(getString(R.string.Add), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences pref = getActivity().getSharedPreferences("Set", Context.MODE_PRIVATE);
                    Set<String> list = pref.getStringSet("WordMute", new HashSet<String>());
                    // The field's current text is stored as it is, so if the user clears it, an
                    // empty string is stored.
                    list.add(input.getText().toString());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.remove("WordMute");
                    editor.apply();
                    editor.putStringSet("WordMute", list);
                    editor.apply();
                    SessionState.wordMutes.add(input.getText().toString());
                    Toast.makeText(getActivity(), getString(R.string.ADD_WORD_MUTE) + input.getText().toString(), Toast.LENGTH_SHORT).show();
                }
            });
            // A null listener simply dismisses the dialog.
            builder.setNegativeButton(getString(R.string.Cancel), null);
            return builder.create();
        }
    }
}
