/*
 * Shows the poem list screen. On creation it takes a search condition from the launching intent,
 * or the stored one if the intent has none, and hands it to a single PoemListFragment kept under
 * one tag. An existing fragment is reused rather than a second one being added. Header taps open
 * the search or category screens, or restart this activity with a fresh empty condition.
 * onNewIntent repeats the condition lookup for an instance that is already running. The activity
 * also loads a banner ad and an interstitial ad, opens ad clicks through AppUtils.openUrl, and
 * needs two back presses before it exits.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.common.AppUtils;
import com.kk.poem.common.ConditionStore;
import com.kk.poem.common.FontApplier;
import com.kk.poem.common.Constants.SearchCondition;
import com.kk.poem.common.WxSubscribeManager;
import com.kk.poem.report.Analytics;
import com.kk.poem.report.StatKeys;
import com.kk.poem.wyw.R;
import com.lorvalin.ads.AdConfig;
import com.lorvalin.ads.core.AdBanner;
import com.lorvalin.ads.core.AdListener;
import com.lorvalin.ads.core.InterstitialAd;

public class MainActivity extends FragmentActivity implements View.OnClickListener, AdListener {

    /**
     * onCreate and onNewIntent both look the list fragment up by this tag, so a fragment restored
     * after recreation is found again instead of duplicated.
     */
    private final String fragmentTag = "content";

    private LinearLayout linearSelect;
    private FrameLayout contentLayout;
    private TextView appNameText;
    private LinearLayout linearSearch;
    private TextView selSearchButton;
    private LinearLayout linearCategory;
    private TextView toCategoryButton;
    private TextView randomText;
    private ViewGroup bannerContainer;
    private AdBanner bannerAd;
    /**
     * Starting at 0 makes the first back press always more than 2000 ms after it, so the first
     * press only shows the exit hint.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final SearchCondition condition = (SearchCondition) getIntent().getSerializableExtra(PoemListFragment.EXTRA_CONDITION);
        // A condition passed in the intent takes priority; the stored condition is only a
        // fallback.
        SearchCondition currentCondition = condition != null ? condition : ConditionStore.loadCondition(this);

        linearSelect = (LinearLayout) findViewById(R.id.linear_select);
        contentLayout = (FrameLayout) findViewById(R.id.content_layout);
        appNameText = (TextView) findViewById(R.id.appname_text);
        linearSearch = (LinearLayout) findViewById(R.id.linear_search);
        selSearchButton = (TextView) findViewById(R.id.sel_search_btn);
        linearCategory = (LinearLayout) findViewById(R.id.linear_category);
        toCategoryButton = (TextView) findViewById(R.id.toCategory_btn);
        randomText = (TextView) findViewById(R.id.random_text);
        bannerContainer = (ViewGroup) findViewById(R.id.bannerContainer);
        // bannerContainer must already be looked up, because initBannerAd attaches the banner to
        // it.
        initBannerAd();

        linearSearch.setOnClickListener(this);
        linearCategory.setOnClickListener(this);
        randomText.setOnClickListener(this);
        FontApplier.applyFont(this, appNameText, selSearchButton, toCategoryButton, randomText);

        // The selection panel stays hidden and only the fragment container is shown on this
        // screen.
        linearSelect.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment frag = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // After recreation the fragment manager has already restored the tagged fragment, so only
        // its condition is updated and the transaction stays empty.
        if (frag == null) {
            PoemListFragment listFragment = new PoemListFragment();
            listFragment.setCondition(currentCondition);
            ft.replace(R.id.content_layout, listFragment, fragmentTag);
        } else {
            PoemListFragment listFragment = (PoemListFragment) frag;
            listFragment.setCondition(currentCondition);
        }
        // Unlike commit, this does not throw if the activity state was already saved, but the
        // change can then be lost on restore.
        ft.commitAllowingStateLoss();
        // Runs 100 ms later on the main thread and calls initBannerAd a second time, which destroys
        // the banner set above before replacing it; the latest one is destroyed in onDestroy.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initBannerAd();
                initInterstitialAd();
            }
        }, 100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are reported as a pair so Analytics can track time spent on this
        // screen.
        Analytics.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onActivityPause(this);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(linearSearch)) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (view.equals(linearCategory)) {
            startActivity(new Intent(this, CategoryActivity.class));
        } else if (view.equals(randomText)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(PoemListFragment.EXTRA_CONDITION, new SearchCondition());
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final SearchCondition condition = (SearchCondition) intent.getSerializableExtra(PoemListFragment.EXTRA_CONDITION);
        SearchCondition currentCondition = condition != null ? condition : ConditionStore.loadCondition(this);
        // Unlike onCreate, a null condition here leaves the existing fragment unchanged.
        if (currentCondition != null) {
            Fragment frag = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (frag != null) {
                PoemListFragment listFragment = (PoemListFragment) frag;
                listFragment.setCondition(currentCondition);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A second back press within two seconds exits
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.exitApp), Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * This rebuilds the config on every call and destroys any earlier banner first, so at most one
     * banner held by this field is live.
     */
    private void initBannerAd() {
        AdConfig adConfig = new AdConfig();
        adConfig.appInfo = new AdConfig.AppInfo();
        adConfig.platformInfo = new AdConfig.PlatformInfo();
        adConfig.appInfo.appName = "wyw";
        adConfig.appInfo.slotId = "YOUR_BANNER_SLOT_ID";
        adConfig.appInfo.deviceId = AppUtils.getDeviceId(this);
        adConfig.platformInfo.appId = "YOUR_GDT_APP_ID";
        adConfig.platformInfo.positionId = "YOUR_GDT_BANNER_POS_ID";

        if (bannerAd != null) {
            bannerAd.destroy();
        }
        bannerAd = new AdBanner(this, bannerContainer, adConfig);
        bannerAd.setAutoRefresh(true);
        // Banner clicks are opened through AppUtils.openUrl, the same way the interstitial
        // onAdClicked callback does it.
        bannerAd.setClickListener(new AdBanner.AdClickListener() {
            @Override
            public void onAdClicked(final String url) {
                AppUtils.openUrl(MainActivity.this, url);
            }
        });
        bannerAd.setPositionKey(StatKeys.ADS_MAIN);
        bannerAd.loadAd();
    }

    private void initInterstitialAd() {
        AdConfig adConfig = new AdConfig();
        // Only the interstitial config carries the analytics channel; the banner config leaves it
        // unset.
        adConfig.channel = Analytics.getChannel(this);
        adConfig.appInfo = new AdConfig.AppInfo();
        adConfig.appInfo.appName = "wyw";
        adConfig.appInfo.slotId = "YOUR_INTERSTITIAL_SLOT_ID";
        adConfig.appInfo.deviceId = AppUtils.getDeviceId(this);
        adConfig.platformInfo = new AdConfig.PlatformInfo();
        adConfig.platformInfo.appId = "YOUR_GDT_APP_ID";
        adConfig.platformInfo.positionId = "YOUR_GDT_INTERSTITIAL_POS_ID";

        // The interstitial is not kept in a field; it reports back through this activity's
        // AdListener methods, and only onAdClicked does anything.
        new InterstitialAd(this, adConfig, this);
    }

    /**
     * This callback and the other empty ad callbacks below have no effect.
     */
    @Override
    public void onAdShown() {

    }

    @Override
    public void onAdProgress(int totalTime) {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdDismissed() {

    }

    @Override
    public void onAdTimeLeft(long timeLeft) {

    }

    @Override
    public void onAdClicked(String clickUrl) {
        AppUtils.openUrl(this, clickUrl);
    }

    @Override
    public void onAdError(int errorCode, String detail) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared WxSubscribeManager instance when this screen goes away, then frees
        // the current banner.
        WxSubscribeManager.getInstance().release();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }
}
