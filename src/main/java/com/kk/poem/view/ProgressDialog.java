/*
 * A title-less dialog whose title and message come from resource ids and are shown in the layout's
 * own text views in the app font.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.kk.poem.common.FontApplier;
import com.kk.poem.wyw.R;

/**
 * A title and a message beside a spinner.
 */
public class ProgressDialog extends Dialog {
    private TextView titleText;
    private TextView messageText;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);

        titleText = (TextView) findViewById(R.id.progress_title);
        messageText = (TextView) findViewById(R.id.progress_message);
        FontApplier.applyFont(context, titleText, messageText);
    }

    /**
     * Overridden so the title lands in the layout's view, since the window has no platform title
     * to show it.
     */
    @Override
    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setMessage(int resId) {
        messageText.setText(resId);
    }
}
