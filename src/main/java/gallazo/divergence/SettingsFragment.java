/*
 * A preference screen for accounts, mute lists, profile tasks and the license and consumer key
 * dialogs. onCreate loads the preference XML and titles the three account rows with names stored
 * in the twitter_access_token preferences. It then attaches click listeners that open a dialog,
 * start the Oauth activity or start VerifyCredentialsThread. MuteListDialog lists one stored
 * string set, and ConfirmDeleteDialog removes a chosen entry through muteManager and from the
 * visible list. These two dialogs share state only through static fields, so a confirm dialog acts
 * on the list dialog created most recently. VerifyCredentialsThread fetches the signed-in user off
 * the UI thread and posts the result back to updateUserInfo.
 */
package gallazo.divergence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Static so that the static nested ConfirmDeleteDialog, which has no outer instance, can reach
     * it. It is replaced on every onCreate, so it is only set after a SettingsFragment has been
     * created.
     */
    private static MuteFilter muteManager;
    /**
     * Created in onCreate on the UI thread, so VerifyCredentialsThread's posted Runnable runs
     * there.
     */
    private Handler handler;


    /**
     * Must run on the UI thread, because it shows a Toast. It saves and shows through the
     * application's context, as the screen may have been left by the time
     * VerifyCredentialsThread posts here through the handler.
     */
    public void updateUserInfo(User user) {
        // Uses the application context rather than getActivity, which returns null once the
        // fragment is detached.
        AccessTokenStore.saveUserInfo(MyApplication.getInstance().getApplicationContext(), user);

        Toast.makeText(MyApplication.getInstance().getApplicationContext(),"ユーザー情報を更新しました",Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        // Built with this fragment's activity. Each new SettingsFragment overwrites the static for
        // every MuteListDialog.
        muteManager = new MuteFilter(this.getActivity());

        // USER1 to USER3 hold the names for the three account slots. A null means the slot is
        // empty, and its row keeps the title from the XML.
        SharedPreferences pref = MyApplication.getInstance().getApplicationContext().getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);
        String userName1 = pref.getString("USER1", null);
        String userName2 = pref.getString("USER2", null);
        String userName3 = pref.getString("USER3", null);


        // Must come before any findPreference call. Without the XML loaded, each lookup returns
        // null and the following setOnPreferenceClickListener calls throw.
        addPreferencesFromResource(R.xml.preference);

        // The casts require these keys to be declared as PreferenceScreen in the XML. Any other
        // type throws ClassCastException here.
        final PreferenceScreen account1 = (PreferenceScreen)findPreference("account1");
        final PreferenceScreen account2 = (PreferenceScreen)findPreference("account2");
        final PreferenceScreen account3 = (PreferenceScreen)findPreference("account3");


       account1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                // The "ac" value matches the key read above for this slot, so the dialog receives
                // which stored account the row stands for.
                args.putString("ac", "USER1");
                DialogFragment deleteAccount = DeleteAccountDialog.newInstance(args);
                deleteAccount.show(getFragmentManager(), "dialog");

                return true;
            }
        });
        account2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Bundle args = new Bundle();
                args.putString("ac", "USER2");
                DialogFragment deleteAccount = DeleteAccountDialog.newInstance(args);
                deleteAccount.show(getFragmentManager(), "dialog");

                return true;
            }
        });
        account3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Bundle args = new Bundle();
                args.putString("ac", "USER3");
                DialogFragment deleteAccount = DeleteAccountDialog.newInstance(args);
                deleteAccount.show(getFragmentManager(), "dialog");

                return true;
            }
        });

        // Only slots with a stored name are retitled. For example, with USER1 set and USER2 and
        // USER3 absent, just the first row shows a name.
        if (userName1 != null) {
            account1.setTitle(userName1);
        }
        if (userName2 != null) {
            account2.setTitle(userName2);
        }
        if (userName3 != null) {
            account3.setTitle(userName3);
        }


        PreferenceScreen addAccount = (PreferenceScreen)findPreference("add_account");
        addAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The intent is built with the application context, but startActivity is called
                // through the fragment.
                Intent intent = new Intent(
                        MyApplication.getInstance().getApplicationContext(),
                        Oauth.class);

                startActivity(intent);

                return true;
            }
        });

        PreferenceScreen license = (PreferenceScreen)findPreference("license");
        license.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogFragment licenseDialog = new LibraryLicenseDialog();
                licenseDialog.show(getFragmentManager(), "dialog");
                return true;
            }
        });
        PreferenceScreen consumerKey = (PreferenceScreen)findPreference("ConsumerKey");
        consumerKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogFragment consumerKeyDialog = new ConsumerKeyDialog();
                consumerKeyDialog.show(getFragmentManager(), "dialog");
                return true;
            }
        });
        PreferenceScreen profileUpdate = (PreferenceScreen)findPreference("profile_update");
        profileUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogFragment profileSettingsDialog = new ProfileSettingsDialog();
                profileSettingsDialog.show(getFragmentManager(), "dialog");
                return true;
            }
        });
        PreferenceScreen reload = (PreferenceScreen)findPreference("reload");
        reload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A new thread is made on each tap. Its constructor runs here on the UI thread
                // while getActivity is still non-null.
                new VerifyCredentialsThread().start();

                return true;
            }
        });
        PreferenceScreen userMuteList = (PreferenceScreen) findPreference("UserMuteList");
        userMuteList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                // Each MuteSetKey value names a string set in the "Set" preferences. It must also
                // match a case in ConfirmDeleteDialog's switch, or only the visible row is
                // removed.
                args.putString("MuteSetKey", "UserMute");
                DialogFragment muteListDialog = MuteListDialog.newInstance(args);
                muteListDialog.show(getFragmentManager(), "dialog");
                return true;
            }
        });
        PreferenceScreen clientMuteList = (PreferenceScreen) findPreference("ClientMuteList");
        clientMuteList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                args.putString("MuteSetKey", "ClientMute");
                DialogFragment muteListDialog = MuteListDialog.newInstance(args);
                muteListDialog.show(getFragmentManager(), "dialog");
                return true;
            }
        });
        PreferenceScreen exceptionMuteList = (PreferenceScreen) findPreference("ExceptionMuteList");
        exceptionMuteList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                args.putString("MuteSetKey", "ExceptionMute");
                DialogFragment muteListDialog = MuteListDialog.newInstance(args);
                muteListDialog.show(getFragmentManager(), "dialog");
                return true;
            }
        });
        PreferenceScreen wordMuteList = (PreferenceScreen) findPreference("WordMuteList");
        wordMuteList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                args.putString("MuteSetKey", "WordMute");
                DialogFragment muteListDialog = MuteListDialog.newInstance(args);
                muteListDialog.show(getFragmentManager(), "dialog");
                return true;
            }
        });
        PreferenceScreen hideRtList = (PreferenceScreen) findPreference("HideRTList");
        hideRtList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Bundle args = new Bundle();
                args.putString("MuteSetKey", "HideRT");
                DialogFragment muteListDialog = MuteListDialog.newInstance(args);
                muteListDialog.show(getFragmentManager(), "dialog");
                return true;
            }
        });
    }

    // Shows the entries of one mute set and lets the user remove them
    public static class MuteListDialog extends DialogFragment {

        private LayoutInflater inflater;
        /**
         * Static fields let the static ConfirmDeleteDialog read the list dialog's state. Each
         * onCreateDialog overwrites them, so only the most recently created list is acted on.
         */
        private static Set<String> muteSet;
        private static List<String> muteList;
        static ArrayAdapter adapter;
        private static String muteSetKey;
        /**
         * The tapped row. ConfirmDeleteDialog is created without arguments and reads this instead.
         */
        private static int selectedIndex;

        /**
         * The Bundle is passed through setArguments, so getArguments in onCreateDialog returns it
         * even after the dialog is re-created.
         */
        public static MuteListDialog newInstance(Bundle args) {
            MuteListDialog instance = new MuteListDialog();
            instance.setArguments(args);
            return instance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            muteSetKey = getArguments().getString("MuteSetKey");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // When the key has no stored set, a new empty HashSet is used and the list shows no
            // rows.
            muteSet = getActivity().getSharedPreferences("Set", Context.MODE_PRIVATE).getStringSet(muteSetKey, new HashSet<String>());
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.right_view_fragment, null);

            ListView listView = (ListView) view.findViewById(R.id.listView);
            // The set is copied, and only the copy is edited here. Row order follows the set's
            // iteration order, not the order in which entries were added.
            muteList = new ArrayList<>(muteSet);
            // The adapter is backed by muteList, so removing from the list and then calling
            // notifyDataSetChanged updates the rows.
            adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, muteList);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedIndex = position;
                    DialogFragment confirmDeleteDialog = new ConfirmDeleteDialog();
                    confirmDeleteDialog.show(getFragmentManager(),"dialog");
                }
            });

            builder.setView(view);
            return builder.create();
        }

        public static class ConfirmDeleteDialog extends DialogFragment {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The string is read once, when the confirm dialog is built. The positive button
                // then removes that string even if selectedIndex changes later.
                final String item = muteList.get(selectedIndex);

                builder.setMessage(item + "をリストから削除しますか？");
                builder.setNegativeButton("いいえ", null);
                builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A key with no case removes nothing from storage, but the line below
                        // still drops the row from the list.
                        switch (muteSetKey) {
                            case "UserMute":
                                muteManager.removeUserMute(item);
                                break;
                            case "ClientMute":
                                // Client mutes are also dropped from SessionState.clientMutes as
                                // well as from the stored set.
                                SessionState.clientMutes.remove(item);
                                muteManager.removeClientMute(item);
                                break;
                            case "ExceptionMute":
                                muteManager.removeExceptionMute(item);
                                break;
                            case "WordMute":
                                muteManager.removeWordMute(item);
                                break;
                            case "HideRT":
                                muteManager.removeHideRt(item);
                                break;
                        }
                        // remove(Object) deletes the first equal string. The entries came from a
                        // set and are unique, so exactly that one row goes.
                        muteList.remove(item);
                        adapter.notifyDataSetChanged();
                    }
                });

                return builder.create();
            }
        }

    }

    // Re-fetches the signed-in user's profile and stores it
    class VerifyCredentialsThread extends Thread {
        Twitter twitter;
        User user;

        public VerifyCredentialsThread() {
            // Built in the constructor because getActivity is only reliable on the UI thread while
            // attached, not later on the worker.
            twitter = AccessTokenStore.createTwitter(getActivity(), false);
        }

        @Override
        public void run() {

            try {
                // On a TwitterException user stays null, and the posted Runnable shows the failure
                // Toast.
                user = twitter.verifyCredentials();
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            // Posted to the UI thread because updateUserInfo and the failure's Toast must run
            // there. A failed check saves nothing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (user != null) {
                        updateUserInfo(user);
                    } else {
                        Toast.makeText(MyApplication.getInstance().getApplicationContext(),"ユーザー情報を更新できませんでした",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

}
