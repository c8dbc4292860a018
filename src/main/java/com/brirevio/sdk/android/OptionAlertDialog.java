package com.brirevio.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * @brief      Class for option alert dialog.
 */
class OptionAlertDialog extends AlertDialog {
    // Statics
    protected static int checkboxId = 5;

    // Locals
    private TextView messageView = null;
    private ImageView iconView = null;

    /**
     * @brief Constructor.
     * 
     * @param context   Context for computing.
     * @param showDone  True to show the "do not show" check box.
     * @param dialogId  Identifier for the dialog.
     */
    protected OptionAlertDialog(final Context context, final boolean showDone, final int dialogId) {
        super(context);

        // A ScrollView keeps long messages reachable. It holds a single child, so all views go
        // into panel.
        ScrollView views = new ScrollView(context);

        final LinearLayout panel = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        panel.setLayoutParams(params);
        panel.setOrientation(LinearLayout.VERTICAL);

        views.addView(panel);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        messageView = new TextView(context);
        messageView.setLayoutParams(layoutParams);
        // Padding and margins here are in pixels, not dp.
        messageView.setPadding(50, 50, 50, 20);
        panel.addView(messageView);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(10, 10, 10, 20);
        iconView = new ImageView(context);
        // The black background shows behind transparent parts of the icon.
        iconView.setBackgroundColor(Color.BLACK);
        iconView.setLayoutParams(params);
        panel.addView(iconView);

        if (showDone) {
            final CheckBox check = new CheckBox(context);
            check.setText(Trans.Strings.STR_DO_NOT_SHOW.getStr());

            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            checkParams.setMargins(50, 0, 0, 20);
            check.setLayoutParams(checkParams);
            // Every instance uses the same id 5, so a lookup by id finds this checkbox in
            // whichever dialog is searched.
            check.setId(checkboxId);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                /**
                 * @brief Stores the "do not show" choice for this dialog.
                 * 
                 * @param buttonView    The button view.
                 * @param isChecked True if the box is checked.
                 */
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The choice is stored per dialog as "suppress_" + dialogId in lf_exit.
                    // Example: dialogId 2 writes suppress_2. Unchecking writes false rather than
                    // removing the key.
                    Logger.recordEvent(2L, "flow", "LF 18: " + dialogId + " set " + isChecked);
                    SharedPreferences prefs = context.getSharedPreferences(BrireVio.EXIT_NOTICE_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(BrireVio.EXIT_NOTICE_PREFIX + dialogId, isChecked);
                    editor.commit();
                }
            });
            panel.addView(check);
        }

        // setView replaces the standard message area. That is why setMessage and setIcon below
        // write to these views.
        setView(views);
    }

    /**
     * @brief Sets a message text.
     * 
     * @param message  Message to show.
     */
    @Override
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /**
     * @brief Sets an icon.
     * 
     * @param resId Identifier for the resource.
     */
    @Override
    public void setIcon(int resId) {
        // Padding is added only once an icon is set.
        iconView.setPadding(10, 5, 10, 5);
        iconView.setImageResource(resId);
    }

    /**
     * @brief Sets an icon.
     * 
     * @param icon The icon.
     */
    @Override
    public void setIcon(Drawable icon) {
        iconView.setPadding(10, 5, 10, 5);
        iconView.setImageDrawable(icon);
    }
}
