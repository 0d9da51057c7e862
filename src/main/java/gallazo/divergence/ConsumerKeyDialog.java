/*
 * Lets the user view, replace or clear a consumer key and secret kept in the private "ACCESS_KEY"
 * preferences file. Building the dialog reads both stored values and prefills the two fields only
 * when both exist. The save button writes the fields' current text under CONSUMER_KEY and
 * SECRET_KEY, and the delete button removes those entries. Neither button closes the dialog, and
 * both write with apply, so the file is updated in the background.
 */
package gallazo.divergence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ConsumerKeyDialog extends DialogFragment {
    SharedPreferences prefs;

    String consumerKey;
    String secretKey;

    EditText consumerField;
    EditText secretField;

    Button deleteButton;
    Button consumerButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        prefs = getActivity().getSharedPreferences("ACCESS_KEY",getActivity().MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        consumerKey = prefs.getString("CONSUMER_KEY",null);
        secretKey = prefs.getString("SECRET_KEY",null);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View layout=inflater.inflate(R.layout.consumer_key,null);

        consumerField = (EditText)layout.findViewById(R.id.editTextConsumer);
        secretField   = (EditText)layout.findViewById(R.id.editTextSecret);

        deleteButton = (Button)layout.findViewById(R.id.buttonKeyDelete);
        consumerButton = (Button)layout.findViewById(R.id.buttonConsumer);

        // If only one of the two keys is stored, both fields stay empty rather than showing half a
        // pair.
        if(consumerKey!=null && secretKey!=null)
        {
           consumerField.setText(consumerKey);
           secretField.setText(secretKey);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Putting null for a key removes it from SharedPreferences, so the next read falls
                // back to the default of null again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("CONSUMER_KEY",null);
                editor.putString("SECRET_KEY",null);
                editor.apply();

                Toast.makeText(getActivity(),"キーをデフォルトに戻しました",Toast.LENGTH_SHORT).show();

            }
        });

        consumerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = prefs.edit();
                // Stores the text as typed, empty strings included, and on the next opening those
                // count as both keys being present.
                editor.putString("CONSUMER_KEY",consumerField.getText().toString());
                editor.putString("SECRET_KEY",secretField.getText().toString());
                editor.apply();

                Toast.makeText(getActivity(),"キーを変更しました\nアプリを終了して，もう一度起動してください",Toast.LENGTH_LONG ).show();
            }
        });


        builder.setView(layout);

        return builder.create();
    }
}
