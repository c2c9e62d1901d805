// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: why a player could not be initialized.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult {
    INVALID_DEVELOPER_KEY, SERVICE_MISSING;

    /** A developer key is the app's to mend; a missing YouTube app the user can install. */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    /** A dialog naming the error; its button opens the YouTube app's store page, whose result arrives under requestCode. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).setPositiveButton(android.R.string.ok, (d, w) -> activity.startActivityForResult(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube")), requestCode)).create();
    }
}
