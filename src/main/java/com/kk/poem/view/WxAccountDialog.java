/*
 * A dialog with two buttons that both close it. The subscribe button also asks
 * WxSubscribeManager's shared instance to request a subscription with the fixed template id and
 * page.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.kk.poem.common.FontApplier;
import com.kk.poem.common.WxSubscribeManager;
import com.kk.poem.wyw.R;

/**
 * The official WeChat account: its name, what it offers, and a button that asks WeChat for the
 * subscription.
 */
public class WxAccountDialog extends Dialog implements View.OnClickListener {
    /**
     * Sent with every subscription request from this dialog.
     */
    private static final String WX_TEMPLATE_ID = "YOUR_WX_TEMPLATE_ID";
    private static final String WX_PAGE_URL = "YOUR_WX_PAGE_URL";

    /**
     * Held for the subscription request made after the click.
     */
    private Context context;
    private TextView titleText;
    private TextView nameText;
    private TextView detailText;
    private Button subscribeButton;
    private Button closeButton;

    public WxAccountDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wx_account);

        titleText = (TextView) findViewById(R.id.wx_title);
        nameText = (TextView) findViewById(R.id.wx_name);
        detailText = (TextView) findViewById(R.id.wx_detail);
        subscribeButton = (Button) findViewById(R.id.wx_subscribe_button);
        closeButton = (Button) findViewById(R.id.wx_close_button);
        FontApplier.applyFont(context, titleText, nameText, detailText, subscribeButton, closeButton);

        subscribeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Only the two buttons are registered with this listener; any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(subscribeButton)) {
            // Closed first, so the dialog does not stay on screen whatever the request does.
            dismiss();
            WxSubscribeManager.getInstance().requestSubscribe(context, WX_TEMPLATE_ID, WX_PAGE_URL);
        } else if (v.equals(closeButton)) {
            dismiss();
        }
    }
}
