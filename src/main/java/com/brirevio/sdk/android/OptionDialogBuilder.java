/*
 * Builds option dialogs that carry an optional "do not show" check box tied to a dialog id.
 */
package com.brirevio.sdk.android;

import android.app.AlertDialog;
import android.content.Context;

/**
 * @brief      Class for dialog builder.
 */
class OptionDialogBuilder extends AlertDialog.Builder {
    // Locals
    private Context context = null;
    private boolean showDoNotShow = false;
    private int dialogId = 0;

    protected OptionDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    protected OptionDialogBuilder(Context context, boolean doNotShow, int which) {
        super(context);
        this.context = context;
        showDoNotShow = doNotShow;
        dialogId = which;
    }

    /**
     * @brief Creates this object.
     * 
     * @return  The new AlertDialog.
     */
    @Override
    public AlertDialog create() {
        // Builds the dialog from only the stored context, flag and id; with the one-argument
        // constructor the flag stays false and the id stays 0, so no check box appears.
        return new OptionAlertDialog(context, showDoNotShow, dialogId);
    }
}
