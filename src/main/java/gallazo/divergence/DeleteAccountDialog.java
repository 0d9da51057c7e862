/*
 * Confirmation dialog that, on "はい", clears the USERn, TOKENn and TOKEN_SECRETn preferences of the
 * slot named by the "ac" argument and shows a toast, while "いいえ" only dismisses it. Clearing USERn
 * frees the slot for AccessTokenStore.saveAccessToken, and clearing the pair makes getAccessToken
 * fall back to the first occupied slot when this one was selected.
 */
package gallazo.divergence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

public class DeleteAccountDialog extends DialogFragment {



    /**
     * The bundle must carry "ac" as "USER1", "USER2" or "USER3"; as fragment arguments it survives
     * the fragment being recreated.
     */
    public static DeleteAccountDialog newInstance(Bundle data) {
        // DeleteAccountDialog のインスタンスを準備
        DeleteAccountDialog deleteaccountdialog = new DeleteAccountDialog();
        // セットする
        deleteaccountdialog.setArguments(data);
        return deleteaccountdialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // newInstanceで保存したBundleを取得
        final Bundle arguments = getArguments();


        Context context = MyApplication.getInstance().getApplicationContext();
        getActivity();
        final SharedPreferences sharedPreferences = context.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("このアカウントをアプリから削除しますか？");


        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // ここでnewInstanceで保存したBundleを使う。
                switch (arguments.getString("ac")){
                    case "USER1":
                        // putString with null removes the key, which is the null that
                        // AccessTokenStore's checks look for.
                        editor.putString( "USER1", null);
                        editor.putString( "TOKEN1", null);
                        editor.putString("TOKEN_SECRET1", null);
                        editor.apply();
                        break;
                    case "USER2":
                        editor.putString( "USER2", null);
                        editor.putString( "TOKEN2", null);
                        editor.putString("TOKEN_SECRET2", null);
                        editor.apply();
                        break;
                    case "USER3":
                        editor.putString( "USER3", null);
                        editor.putString( "TOKEN3", null);
                        editor.putString("TOKEN_SECRET3", null);
                        editor.apply();
                        break;
                }

                Toast.makeText(getActivity(), "削除しました", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("いいえ", null);
        return builder.create();


    }
}
