/*
 * Guide view filling its host Activity, built from a layout with the app font applied. The host
 * reports the update's outcome through setUpdateComplete and may show failure texts with the two
 * setters. A click on the enter button, or a direct call to enterMain, then starts the home screen
 * and finishes the host. updateSucceeded gates entry, and entered keeps it from happening twice.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.common.FontApplier;
import com.kk.poem.wyw.R;

/**
 * First-launch guide. Its enter button stays disabled until the database update has completed
 * without failure.
 */
public class SplashGuildView extends FrameLayout implements View.OnClickListener {
    private TextView titleText;
    private TextView detail1Text;
    private TextView detail2Text;
    private TextView detail3Text;
    private Button enterButton;
    private TextView failedPromptText;
    private TextView failedReasonText;

    /**
     * Set only by setUpdateComplete; entry is refused while false.
     */
    private boolean updateSucceeded = false;
    /**
     * Becomes true on the first successful entry, so later clicks or calls start nothing more.
     */
    private boolean entered = false;

    /**
     * The context is the host Activity, which is finished on entering the home screen.
     */
    public SplashGuildView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attached to this view, so the ids below are found among its own children.
        LayoutInflater.from(context).inflate(R.layout.view_splash_guild, this, true);

        titleText = (TextView) findViewById(R.id.guild_title);
        detail1Text = (TextView) findViewById(R.id.guild_detail1);
        detail2Text = (TextView) findViewById(R.id.guild_detail2);
        detail3Text = (TextView) findViewById(R.id.guild_detail3);
        enterButton = (Button) findViewById(R.id.guild_enter_button);
        failedPromptText = (TextView) findViewById(R.id.guild_failed_prompt);
        failedReasonText = (TextView) findViewById(R.id.guild_failed_reason);

        FontApplier.applyFont(context, titleText, detail1Text, detail2Text, detail3Text,
                enterButton, failedPromptText, failedReasonText);

        // Stays disabled until setUpdateComplete(false) is called.
        enterButton.setEnabled(false);
        enterButton.setOnClickListener(this);
    }

    public void setFailedPrompt(int resId) {
        failedPromptText.setText(resId);
        failedPromptText.setVisibility(View.VISIBLE);
    }

    public void setFailedReason(int resId) {
        failedReasonText.setText(resId);
        failedReasonText.setVisibility(View.VISIBLE);
    }

    /**
     * Enables the enter button only when the update did not fail.
     */
    public void setUpdateComplete(boolean failed) {
        // A later call can change the outcome: failed true disables the button again, and false
        // enables it.
        updateSucceeded = !failed;
        enterButton.setEnabled(updateSucceeded);
    }

    /**
     * Same as clicking the enter button: does nothing until the update has completed without
     * failure.
     */
    public void enterMain() {
        if (!updateSucceeded || entered) {
            return;
        }
        entered = true;
        // Throws ClassCastException unless the view was created with an Activity context.
        Activity activity = (Activity) getContext();
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(enterButton)) {
            enterMain();
        }
    }
}
