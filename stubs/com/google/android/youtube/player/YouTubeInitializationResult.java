// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: why a player could not be initialized.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    INVALID_DEVELOPER_KEY;

    /** A developer key is the app's to mend, not the user's. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog naming the error; its result would arrive in the activity under requestCode. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).setPositiveButton(android.R.string.ok, null).create();
    }
}
