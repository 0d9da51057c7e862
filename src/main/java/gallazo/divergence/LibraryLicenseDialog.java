/*
 * Builds a full-screen dialog with no title bar and a black background, showing one TextView that
 * lists the third-party libraries bundled with the app and their project pages.
 */
package gallazo.divergence;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

//ライセンス表示ダイアログ
public class LibraryLicenseDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.this_app,null);
        TextView textView = (TextView)view.findViewById(R.id.textView);
        // The list is hard-coded, so a newly bundled library has to be added to this text.
        textView.setText("このアプリケーション、Divergenceには以下のライブラリが含まれています\n" +
                "Twitter4j\n" +
                "http://twitter4j.org/ja/index.html\n\n\n\n" +

                "Universal Image Loader\n" +
                "https://github.com/nostra13/Android-Universal-Image-Loader");

        //タイトルバーを非表示にする
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On Android, requestWindowFeature must be called before setContentView, which is why the
        // title bar is removed first.
        dialog.setContentView(view);
        //背景色を黒くする
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        //ダイアログのサイズを設定
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        //ダイアログの背後を暗くしない
        dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);


        // The window size and flags are set before the dialog is returned. setFlags(0,
        // FLAG_DIM_BEHIND) clears the dim bit because only bits in the mask change and they all
        // get the value 0.
        return dialog;
    }

}
