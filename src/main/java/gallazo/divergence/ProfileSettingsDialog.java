/*
 * Builds an untitled, black, full-screen dialog from the profile_settings layout and fills its
 * four fields from the account the client verifies. A background thread fetches the profile, then
 * posts the field updates and the enabling of the button to the main thread through the handler. A
 * tap starts another thread that sends the edited fields and posts back a label reset and a toast.
 * The handler must exist before either thread starts, since both post through it.
 */
package gallazo.divergence;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * Full-screen dialog that loads the signed-in profile and edits its name, bio, location and URL.
 * It uses the client held in SessionState.twitter, read when the fragment is constructed.
 */
public class ProfileSettingsDialog extends DialogFragment {

    /**
     * Created in onCreateDialog on the main thread, so runnables posted from the worker threads
     * touch the views there.
     */
    Handler handler;
    Twitter twitter = SessionState.twitter;
    EditText nameField, bioField, locationField, urlField;
    Button updateButton;
    /**
     * Written by the fetch thread and read only inside the runnable it posts afterwards.
     */
    User user;
    MainActivity activity = (MainActivity) getActivity();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        handler = new Handler();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        View view = inflater.inflate(R.layout.profile_settings, null);

        nameField = (EditText) view.findViewById(R.id.edit_name);
        bioField = (EditText) view.findViewById(R.id.edit_bio);
        locationField = (EditText) view.findViewById(R.id.edit_location);
        urlField = (EditText) view.findViewById(R.id.edit_url);
        updateButton = (Button) view.findViewById(R.id.update_settings);
        // Enabled once the profile has loaded, so an update never sends the blank fields.
        updateButton.setEnabled(false);

        new VerifyCredentialsTask().start();


        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label doubles as a busy flag: while it reads "更新中" further taps are ignored,
                // and the posted runnable restores it when the request ends, whether it failed or
                // not.
                if (!updateButton.getText().toString().equals("更新中")) {
                    updateButton.setText("更新中");
                    new UpdateProfileTask().start();

                }
            }
        });


        // Window features have to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルを非表示にする．
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 背景の暗転を解除する．
        dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    class UpdateProfileTask extends Thread {
        /**
         * Stays null on success; the posted runnable picks the toast text by it.
         */
        TwitterException error;
        @Override
        public void run() {
            try {
                // twitter4j takes name, url, location and description in that order, hence the
                // field order here.
                twitter.updateProfile(
                        nameField.getText().toString(),
                        urlField.getText().toString(),
                        locationField.getText().toString(),
                        bioField.getText().toString()
                );
            } catch (TwitterException e) {
                e.printStackTrace();
                error = e;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {

                    updateButton.setText("プロフィールを更新");
                    // The application's context, as the dialog may have been closed meanwhile.
                    Toast.makeText(MyApplication.getInstance().getApplicationContext(),
                            error == null ? "プロフィールを更新しました" : "プロフィールを更新できませんでした", Toast.LENGTH_LONG).show();

                }
            });
        }
    }

    class VerifyCredentialsTask extends Thread {

        @Override
        public void run() {
            try {
                user = twitter.verifyCredentials();
            } catch (TwitterException e) {
                e.printStackTrace();
            }

            assert user != null;
            // If the fetch threw, user is still null, the fields stay empty and the button stays
            // disabled.
            if (user == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Set user bio
                    String bio = user.getDescription();
                    // Shortened links in the bio are swapped for their expanded URLs, so saving
                    // writes back the readable form.
                    for (URLEntity urlEntity : user.getDescriptionURLEntities()) {
                        bio = bio.replace(urlEntity.getURL(), urlEntity.getExpandedURL());
                    }
                    String site = user.getURLEntity().getExpandedURL();
                    nameField.setText(user.getName());
                    bioField.setText(bio);
                    locationField.setText(user.getLocation());
                    urlField.setText(site);
                    updateButton.setEnabled(true);

                }
            });
        }

    }
}
