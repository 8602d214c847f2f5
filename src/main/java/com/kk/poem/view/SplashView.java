package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.bean.Linklist;
import com.kk.poem.common.FontApplier;
import com.kk.poem.wyw.R;

/**
 * Splash shown on every launch after the first: its lines appear one after another, and it
 * enters the home screen once the database update has completed without failure.
 */
public class SplashView extends FrameLayout {
    private TextView line1Text;
    private TextView line2Text;
    private TextView line3Text;
    private TextView line4Text;
    private TextView updatingText;
    private TextView failedPromptText;
    private TextView failedReasonText;

    private boolean updateComplete = false;
    private boolean updateFailed = false;
    private boolean enterRequested = false;
    private boolean entered = false;

    /**
     * The context is the host Activity, which is finished on entering the home screen.
     */
    public SplashView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.view_splash, this, true);

        line1Text = (TextView) findViewById(R.id.splash_line1);
        line2Text = (TextView) findViewById(R.id.splash_line2);
        line3Text = (TextView) findViewById(R.id.splash_line3);
        line4Text = (TextView) findViewById(R.id.splash_line4);
        updatingText = (TextView) findViewById(R.id.splash_updating);
        failedPromptText = (TextView) findViewById(R.id.splash_failed_prompt);
        failedReasonText = (TextView) findViewById(R.id.splash_failed_reason);

        FontApplier.applyFont(context, line1Text, line2Text, line3Text, line4Text,
                updatingText, failedPromptText, failedReasonText);

        // The lines start animating as soon as the view is built, independent of the update.
        Linklist linklist = new Linklist();
        linklist.createlink(line1Text, line2Text, line3Text, line4Text);
        linklist.startAnim(context);
    }

    public void setIsUpdating(boolean updating) {
        updatingText.setVisibility(updating ? View.VISIBLE : View.GONE);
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
     * Records the end of the database update. A request to enter made before it is carried out
     * now, unless the update failed.
     */
    public void setUpdateComplete(boolean failed) {
        updateComplete = true;
        updateFailed = failed;
        // This covers the case where enter was requested before the update ended.
        if (enterRequested && !updateFailed) {
            doEnter();
        }
    }

    /**
     * Enters the home screen when the update has completed without failure; called earlier, the
     * request is kept until setUpdateComplete.
     */
    public void enterMain() {
        // The request is remembered even if the update has failed. It is only acted on if a later
        // setUpdateComplete reports success.
        enterRequested = true;
        if (updateComplete && !updateFailed) {
            doEnter();
        }
    }

    private void doEnter() {
        // Both setUpdateComplete and enterMain can reach this method. The flag makes sure
        // MainActivity is started and the host finished only once.
        if (entered) {
            return;
        }
        entered = true;
        Activity activity = (Activity) getContext();
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
