/*
 * A two-button message dialog built on a custom layout, with the app font applied to its texts.
 * The constructor finds the views once. The setters then fill in the message and button labels
 * from resource ids and attach the caller's click listeners, and may be called in any order before
 * or after showing.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.kk.poem.common.FontApplier;
import com.kk.poem.wyw.R;

/**
 * A message with a negative and a positive button; the caller's listeners decide what each
 * button does, including dismissing the dialog.
 */
public class CommonDialog extends Dialog {
    private TextView titleText;
    private TextView messageText;
    private Button negativeButton;
    private Button positiveButton;

    public CommonDialog(Context context) {
        super(context);
        // Must come before setContentView, as a window feature cannot be requested once content is
        // set; it removes the platform title so only the layout's title shows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);

        titleText = (TextView) findViewById(R.id.dialog_title);
        messageText = (TextView) findViewById(R.id.dialog_message);
        negativeButton = (Button) findViewById(R.id.dialog_negative_button);
        positiveButton = (Button) findViewById(R.id.dialog_positive_button);

        FontApplier.applyFont(context, titleText, messageText, negativeButton, positiveButton);
    }

    public void setMessage(int resId) {
        messageText.setText(resId);
    }

    public void setNegativeText(int resId) {
        negativeButton.setText(resId);
    }

    public void setPositiveText(int resId) {
        positiveButton.setText(resId);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }
}
