/*
 * Shows the about screen. It binds its views, applies the app font to all of them, fills the
 * version line from AppConfig.versionName and closes when the back button is pressed.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kk.poem.common.AppConfig;
import com.kk.poem.common.FontApplier;
import com.kk.poem.report.Analytics;
import com.kk.poem.report.StatKeys;
import com.kk.poem.wyw.R;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity implements View.OnClickListener {
    private Button backButton;
    private TextView titleBarText;
    private TextView appNameText;
    private TextView versionText;
    private TextView detailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_main);

        backButton = (Button) findViewById(R.id.about_back_button);
        titleBarText = (TextView) findViewById(R.id.about_title_bar_text);
        appNameText = (TextView) findViewById(R.id.about_app_name);
        versionText = (TextView) findViewById(R.id.about_version);
        detailText = (TextView) findViewById(R.id.about_detail);

        FontApplier.applyFont(this, backButton, titleBarText, appNameText, versionText, detailText);

        // versionName is filled by PoemApplication at start-up; the surrounding wording comes from
        // the view_about_version_format resource.
        versionText.setText(String.format(getString(R.string.view_about_version_format), AppConfig.versionName));
        backButton.setOnClickListener(this);
    }

    /**
     * Reports the resume to Analytics and logs the ABOUT_RESUME event each time the screen comes
     * to the front; onPause reports the matching pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onActivityResume(this);
        Analytics.trackEvent(this, StatKeys.ABOUT_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onActivityPause(this);
    }

    @Override
    public void onClick(View view) {
        // Only the back button has this listener, so any other view is ignored.
        if (view.equals(backButton)) {
            this.finish();
        }
    }
}
