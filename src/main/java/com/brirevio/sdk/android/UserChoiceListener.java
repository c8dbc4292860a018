package com.brirevio.sdk.android;

import android.content.Context;
import android.content.DialogInterface;

import com.brirevio.sdk.android.RegDataStore.Fields;

/**
 * @brief      Class for user choice listener.
 */
class UserChoiceListener implements DialogInterface.OnClickListener {
    private Context context = null;

    protected UserChoiceListener(Context c) {
        context = c;
    }

    /**
     * @brief Executes the click action.
     * 
     * @param dialog The dialog.
     * @param which  The button that was clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one, including neutral, counts as a rejection.
        boolean rejected = (which != DialogInterface.BUTTON_POSITIVE);
        Logger.recordEvent(2L, "reg", "User rejected = " + rejected);
        // Stored as 1 for accepted and 2 for rejected.
        RegistrationCache.store(context, Fields.Accepted, rejected ? 2 : 1);
        if (rejected) {
            // User declined: shut the SDK down.
            SdkState.roaming = true;
            SdkState.registered = true;
            BrireVio.zUninit();
        }
        dialog.cancel();
        dialog.dismiss();
    }
}
