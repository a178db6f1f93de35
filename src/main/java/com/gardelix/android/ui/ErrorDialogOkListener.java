/*
 * Dismisses the dialog when its button is pressed; the activity argument is not stored or used.
 */
package com.gardelix.android.ui;

import android.content.DialogInterface;

final class ErrorDialogOkListener implements DialogInterface.OnClickListener {
	ErrorDialogOkListener(EditGroupActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
