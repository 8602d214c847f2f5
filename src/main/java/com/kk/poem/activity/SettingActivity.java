/*
 * Settings screen that loads the stored font size and history choice into its controls, writes
 * them back through PrefsHelper when the user changes them, and routes row taps to dialogs, other
 * activities or companion-app downloads. onCreate binds and seeds every view in initViews, then
 * looks up the banner container and builds the ad banner. Clicks and font-size changes are logged
 * to Analytics, and onResume and onPause report the activity lifecycle to it. For companion apps,
 * downloadPackage launches the app when its package is installed. Otherwise it chooses, by network
 * type, between a confirmation dialog, an immediate download broadcast and a no-network toast.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.appkit.core.util.AppLauncher;
import com.appkit.core.util.PackageChecker;
import com.kk.poem.common.AppListConfig;
import com.kk.poem.common.AppUtils;
import com.kk.poem.common.DebugGuard;
import com.kk.poem.common.FontApplier;
import com.kk.poem.common.NetworkUtils;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.report.Analytics;
import com.kk.poem.report.StatKeys;
import com.kk.poem.view.CommonDialog;
import com.kk.poem.view.WxAccountDialog;
import com.kk.poem.wyw.R;
import com.lorvalin.ads.AdConfig;
import com.lorvalin.ads.banner.AdBanner;

/**
 * One instance serves as the click listener for every wired view and as the font-size group's
 * checked-change listener, so all input is dispatched by comparing the source view or checked id.
 */
public class SettingActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private ImageButton closeButton;
    private TextView titleView;

    private RadioGroup fontSizeGroup;
    private TextView fontSizeTitle;
    private TextView fontSizeDetail;
    
    private ToggleButton recordHistoryToggle;
    private TextView recordHistoryTitle;
    private TextView recordHistoryDetail;
    
    private RelativeLayout wxButton;
    private TextView wxTitle;
    private TextView wxDetail;
    
    private RelativeLayout feedbackButton;
    private TextView feedbackTitle;
    private TextView feedbackDetail;
    
    private RelativeLayout kkdictButton;
    private TextView kkdictTitle;
    private TextView kkdictDetail;
    private TextView kkdictSize;
    
    private RelativeLayout kkpoemButton;
    private TextView kkpoemTitle;
    private TextView kkpoemDetail;
    private TextView kkpoemSize;
    
    private RelativeLayout kkyuwenButton;
    private TextView kkyuwenTitle;
    private TextView kkyuwenDetail;
    private TextView kkyuwenSize;
    
    private RelativeLayout packageDownloadButton;
    private TextView packageDownloadTitle;
    private TextView packageDownloadDetail;
    
    private RelativeLayout aboutButton;
    private Button guliButton;
    
    private ImageView redDot;
    
    private TextView aboutText;
    
    private FrameLayout bannerContainer;
    private AdBanner adBanner;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_main);
        
        initViews();

        // Must be assigned before initAds runs, because initAds hands this container to the
        // AdBanner constructor.
        bannerContainer = (FrameLayout) findViewById(R.id.bannerContainer);
        initAds();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Every resume of this screen is counted as a settings view event in addition to the
        // lifecycle report.
        Analytics.onActivityResume(this);
        Analytics.trackEvent(this, StatKeys.SETTING_RESUME);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onActivityPause(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    
    @Override
    public void onClick(View view) {
        // Dispatch compares the clicked view with each field bound in initViews; a view with no
        // matching branch is ignored.
        if(view.equals(closeButton)) {
            this.finish();
        } else if(view.equals(recordHistoryToggle)) {
            // A ToggleButton flips its state before its click listener runs, so isChecked here is
            // the new value being persisted.
            PrefsHelper.saveHistoryEnabled(this, recordHistoryToggle.isChecked());
            Analytics.trackEvent(this, StatKeys.SETTING_SAVE_HISTORY);
        } else if(view.equals(packageDownloadButton)) {
            Intent intent = new Intent(this, DownloadActivity.class);
            startActivity(intent);
        } else if(view.equals(feedbackButton)) {
            new WxAccountDialog(this).show();
            Analytics.trackEventWithParam(this, StatKeys.WX_ACCOUNT_REPORT, StatKeys.WX_ACCOUNT_CHANNEL, AppUtils.getChannel(this));
        } else if(view.equals(wxButton)) {
            new WxAccountDialog(this).show();
            Analytics.trackEventWithParam(this, StatKeys.WX_ACCOUNT_REPORT, StatKeys.WX_ACCOUNT_CHANNEL, AppUtils.getChannel(this));
        } else if(view.equals(kkdictButton)) {
            // Each companion row passes its package name, its download URL and its mobile-data
            // prompt text; only the yuwen row also logs an extra event.
            downloadPackage("com.kk.dict", 
                    "https://resupgrade.example/client/dispatch.do?app=kkcpub&resource=dictsign&channel=official&versionCode=1", 
                    R.string.mobiledata_download_kkdict_package);
        } else if(view.equals(kkpoemButton)) {
            downloadPackage("com.kk.poem", 
                    "https://resupgrade.example/client/dispatch.do?app=kkcpub&resource=kkpoemsign&channel=official&versionCode=1", 
                    R.string.mobiledata_download_kkpoem_package);

        } else if(view.equals(kkyuwenButton)) {
            downloadPackage("com.lorvalin.yuwen", 
                    "https://resupgrade.example/client/dispatch.do?app=kkcpub&resource=kkyuwen&channel=official&versionCode=1", 
                    R.string.mobiledata_download_kkyuwen_package);
            Analytics.trackEvent(this, StatKeys.DOWNLOAD_YUWEN_SETTING);
            
        } else if(view.equals(aboutButton)) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if(view.equals(guliButton)) {
            AppUtils.openGuli(this);
        }
        
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Sizes are stored as 3 for big, 2 for medium and 1 for small; initViews turns the stored
        // number back into a child index by subtracting one.
        switch(checkedId) {
        case R.id.fontsize_radiobutton_big_id:
            // The toast appears only when saveFontSize returns true, but the analytics event is
            // logged either way.
            if(PrefsHelper.saveFontSize(this, 3)) {
                Toast.makeText(this, R.string.fontsize_change_big, Toast.LENGTH_SHORT).show();
            }
            Analytics.trackEvent(this, StatKeys.SETTING_FONTSIZE_LARGE);
            break;
        case R.id.fontsize_radiobutton_medium_id:
            if(PrefsHelper.saveFontSize(this, 2)) {
                Toast.makeText(this, R.string.fontsize_change_medium, Toast.LENGTH_SHORT).show();
            }
            Analytics.trackEvent(this, StatKeys.SETTING_FONTSIZE_MIDDLE);
            break;
        case R.id.fontsize_radiobutton_small_id:
            if(PrefsHelper.saveFontSize(this, 1)) {
                Toast.makeText(this, R.string.fontsize_change_small, Toast.LENGTH_SHORT).show();
            }
            Analytics.trackEvent(this, StatKeys.SETTING_FONTSIZE_SMALL);
            break;
        default:
            // Any other checked id is handed to DebugGuard with the id itself as the code.
            DebugGuard.failWithCode(checkedId);
        }
    }
    
    /**
     * Binds every view, applies the font to the text views and the guli button, and registers the
     * click listeners. It then seeds the font-size group and history toggle from PrefsHelper and
     * reveals the companion-app rows when allowed.
     */
    private void initViews() {
        closeButton = (ImageButton) findViewById(R.id.setting_close_button_id);
        titleView = (TextView) findViewById(R.id.text_title);
        fontSizeTitle = (TextView) findViewById(R.id.fontsize_title_textview_id);
        fontSizeDetail = (TextView) findViewById(R.id.fontsize_detail_title_textview_id);
        
        fontSizeGroup = (RadioGroup) findViewById(R.id.fontsize_radiogroup_id);
        
        recordHistoryTitle = (TextView) findViewById(R.id.record_history_tv);
        recordHistoryDetail = (TextView) findViewById(R.id.record_history_detail_tv);
        recordHistoryToggle = (ToggleButton) findViewById(R.id.setting_record_history_togglebutton_id);
        
        packageDownloadTitle = (TextView) findViewById(R.id.functionpackagedownload_tv);
        packageDownloadDetail = (TextView) findViewById(R.id.functionpackagedownload_detail_tv);
        packageDownloadButton = (RelativeLayout) findViewById(R.id.setting_functionpackagedownload_button_id);
        
        feedbackTitle = (TextView) findViewById(R.id.function_feedback_tv);
        feedbackDetail = (TextView) findViewById(R.id.function_feedback_detail_tv);
        
        aboutText = (TextView) findViewById(R.id.text_about);
        
        feedbackButton = (RelativeLayout) findViewById(R.id.setting_feedback_button_id);
        
        wxTitle = (TextView) findViewById(R.id.function_wx_tv);
        wxDetail = (TextView) findViewById(R.id.function_wx_detail_tv);
        wxButton = (RelativeLayout) findViewById(R.id.setting_wx_button_id);
        
        kkdictButton = (RelativeLayout) findViewById(R.id.setting_kkdict_button_id);
        kkdictTitle = (TextView) findViewById(R.id.function_kkdict_tv);
        kkdictDetail = (TextView) findViewById(R.id.function_kkdict_detail_tv);
        kkdictSize = (TextView) findViewById(R.id.function_kkdict_detail_tv_size);
        
        kkpoemButton = (RelativeLayout) findViewById(R.id.setting_kkpoem_button_id);
        kkpoemTitle = (TextView) findViewById(R.id.function_kkpoem_tv);
        kkpoemDetail = (TextView) findViewById(R.id.function_kkpoem_detail_tv);
        kkpoemSize = (TextView) findViewById(R.id.function_kkpoem_detail_tv_size);
        
        kkyuwenTitle = (TextView) findViewById(R.id.function_kkyuwen_tv);
        kkyuwenDetail = (TextView) findViewById(R.id.function_kkyuwen_detail_tv);
        kkyuwenSize = (TextView) findViewById(R.id.function_kkyuwen_detail_tv_size);
        kkyuwenButton = (RelativeLayout) findViewById(R.id.setting_kkyuwen_button_id);
        
        aboutButton = (RelativeLayout) findViewById(R.id.setting_about_button_id);
        guliButton = (Button) findViewById(R.id.setting_guli_button_id);
        
        redDot = (ImageView) findViewById(R.id.image_reddot);

        FontApplier.applyFont(this, titleView, 
                fontSizeTitle, fontSizeDetail, 
                recordHistoryTitle, recordHistoryDetail, 
                packageDownloadTitle, packageDownloadDetail, 
                feedbackTitle, feedbackDetail, 
                wxTitle, wxDetail,
                kkdictTitle, kkdictDetail, kkdictSize, 
                kkpoemTitle, kkpoemDetail, kkpoemSize, 
                aboutText, guliButton, kkyuwenTitle, kkyuwenDetail, kkyuwenSize);
        
        closeButton.setOnClickListener(this);
        recordHistoryToggle.setOnClickListener(this);
        
        packageDownloadButton.setOnClickListener(this);
        
        feedbackButton.setOnClickListener(this);
        wxButton.setOnClickListener(this);
        kkdictButton.setOnClickListener(this);
        kkpoemButton.setOnClickListener(this);
        
        kkyuwenButton.setOnClickListener(this);
        
        aboutButton.setOnClickListener(this);
        guliButton.setOnClickListener(this);
        
        // The stored size picks a child by position, so a value of 2 checks child index 1. The
        // value must lie between 1 and the number of children, and that child must be a
        // RadioButton, or this line throws.
        int fontSize = PrefsHelper.getFontSize(this);
        ((RadioButton)fontSizeGroup.getChildAt(fontSize-1)).setChecked(true);
        // Registered after the initial check so that restoring the saved size does not save it
        // again, show a toast or log an event.
        fontSizeGroup.setOnCheckedChangeListener(this);
        
        boolean historyEnabled = PrefsHelper.isHistoryEnabled(this);
        // Setting the toggle in code does not fire its click listener, so loading the saved state
        // does not write it back.
        recordHistoryToggle.setChecked(historyEnabled);
        
        // The three companion rows and their separator dots become visible only when an app key is
        // present; otherwise they keep the visibility the layout gives them.
        if(AppListConfig.hasAppKey(this)) {
            findViewById(R.id.setting_kkdict_button_id).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_kkdict_line_dot_id).setVisibility(View.VISIBLE);
            
            findViewById(R.id.setting_kkpoem_button_id).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_kkpoem_line_dot_id).setVisibility(View.VISIBLE);
            
            findViewById(R.id.setting_kkyuwen_button_id).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_kkyuwen_line_dot_id).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * msgResId is used only for the mobile-data confirmation prompt, and downloadUrl is declared
     * final so the dialog's listener can capture it.
     */
    private void downloadPackage(String packageName, final String downloadUrl, int msgResId) {
        if(PackageChecker.isInstalled(this, packageName)) {
            AppLauncher.launchApp(this, packageName);
        } else {
            // On mobile data, ask before starting the download
            if(NetworkUtils.isMobileNetwork(this)) {
                // Declared final so both button listeners below can dismiss this same dialog.
                final CommonDialog dialog = new CommonDialog(this);
                dialog.setMessage(msgResId);
                dialog.setNegativeText(R.string.no);
                dialog.setPositiveText(R.string.yes);
                dialog.setNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The download is requested only on the positive answer, as a broadcast
                        // carrying the URL under param_download_url; the negative button just
                        // closes the dialog.
                        Intent intent = new Intent("com.kk.poem.wyw.action_broadcast_download_file");
                        intent.putExtra("param_download_url", downloadUrl);
                        sendBroadcast(intent);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else if(NetworkUtils.isWifiConnected(this)) {
                Intent intent = new Intent("com.kk.poem.wyw.action_broadcast_download_file");
                intent.putExtra("param_download_url", downloadUrl);
                sendBroadcast(intent);
                Toast.makeText(this, R.string.download_start, Toast.LENGTH_SHORT).show();
            } else {
                // Reached when neither mobile data nor Wi-Fi is detected, so nothing is requested.
                Toast.makeText(this, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Fills the app and platform sections of AdConfig, with the channel from AppUtils. It then
     * creates, enables and loads a banner inside bannerContainer, and ad clicks open their URL
     * through AppUtils.
     */
    private void initAds() {
        AdConfig adConfig = new AdConfig();
        adConfig.appInfo = new AdConfig.AppInfo();
        adConfig.platformInfo = new AdConfig.PlatformInfo();
        
        adConfig.appInfo.name = "wyw";
        adConfig.appInfo.secret = "YOUR_APP_SECRET";
        adConfig.appInfo.channel = AppUtils.getChannel(this);
        
        adConfig.platformInfo.appId = "YOUR_AD_APP_ID";
        adConfig.platformInfo.appKey = "YOUR_AD_PLACEMENT_ID";
        
        adBanner = new AdBanner(this, bannerContainer, adConfig);
        adBanner.setEnabled(true);
        adBanner.setAdClickListener(new AdBanner.AdClickListener() {
            
            @Override
            public void onAdClick(String url) {
                AppUtils.openUrl(SettingActivity.this, url);
            }
        });
        adBanner.setPosition(StatKeys.ADS_MAIN);
        adBanner.load();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adBanner stays null if onCreate did not reach initAds, hence the guard before destroying
        // it.
        if(adBanner != null) {
            adBanner.destroy();
        }
    }
}
