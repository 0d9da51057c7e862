/*
 * Asks the user to confirm quitting; Yes calls exitApp on the host activity, which must be a
 * MainActivity or the cast fails, and No only dismisses.
 */
package gallazo.divergence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class FinishConfirmDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.FinishConfirm));
		builder.setMessage(getString(R.string.FinishConfirmMessage));
		builder.setNegativeButton(getString(R.string.No_JP), null);
		builder.setPositiveButton(getString(R.string.Yes_JP), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((MainActivity) getActivity()).exitApp();
			}
		});
		return builder.create();
	}
}
