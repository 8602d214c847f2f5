/*
 * Shows a banner ad inside a container supplied by the caller. load() requests ads through
 * AdsRequests, and the callback does one of three things: it slides the first returned image into
 * a frame under a close button and corner badge, starts a third-party UnifiedBannerView when the
 * response asks for one, or reports an error code. Outcomes are stored in the AdsRecord and sent
 * as named events through AdsDispatcher. The constructor must pass validation for load() or the
 * views to exist. Two ImageViews take turns so that the new image slides in while the old one is
 * removed.
 */
package com.lorvalin.ads.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvalin.ads.AdConfig;
import com.lorvalin.ads.AdItem;
import com.lorvalin.ads.image.config.ImageOptions;
import com.lorvalin.ads.image.core.ImageLoader;
import com.lorvalin.ads.core.AdsDispatcher;
import com.lorvalin.ads.core.AdsRecord;
import com.lorvalin.ads.core.AdsRequests;
import com.lorvalin.ads.core.AdsResult;
import com.lorvalin.ads.core.ConfigChecker;
import com.lorvalin.ads.core.Encoder;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.List;

/**
 *
 * @Description 展示一个广告，带有图片的广告、URL、和RECY  还可以带有自定义的 key-value 当用户点击时，
 *              返回客户端。
 */

public class AdBanner extends BaseAds implements View.OnClickListener {
    private boolean closed;
    private ViewGroup container;
    private FrameLayout frame;
    /**
     * Whichever of imageA and imageB holds the ad now on screen. showImage loads the next ad into
     * the other one and makes it current.
     */
    private View currentImage;
    private ImageView imageA;
    private ImageView imageB;
    private RelativeLayout layout;
    private View closeButton;
    /**
     * Receives the links of ads whose linkType is 2. If it is null, such clicks do nothing.
     */
    private AdClickListener listener;
    private UnifiedBannerView bannerView;
    /**
     * Latest non-empty ad list from the response. Only element 0 is shown and opened on tap, and
     * closing clears the list.
     */
    public List<AdItem> ads;
    /**
     * Set when the user taps the ad and cleared by resume(). While it is set, reportStatus records
     * nothing.
     */
    private boolean paused;
    private AdConfig config;
    /**
     * Event name for AdsDispatcher. Null or empty falls back to "ads_banner".
     */
    private String eventKey;
    private AdsRequests.AdsCallback fetchListener = new AdsRequests.AdsCallback() {
        @Override
        public void onResult(int responseCode, AdsRequests.AdsResponse response) {
            // Views missing because the constructor's check failed report 101, a null response 102
            // and a non-200 code 104. These codes are below 500, so reportEvent sends them as the
            // _kkc events.
            if (container == null || frame == null || imageA == null || imageB == null) {
                reportError(101);
                return;
            }
            if (response == null) {
                reportError(102);
                return;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                reportError(104);
                return;
            }

            // The request id is stored before any branch, so it is set even when no ad is shown.
            record.setReqId(response.reqId);
            // 成功返回
            if(response.ads != null && response.ads.size() != 0){
                container.setVisibility(View.VISIBLE);
                // The frame and then the overlay are attached only on the first successful load,
                // which keeps the close button and badge drawn above the images. Later loads reuse
                // them.
                if (frame.getParent() == null) {
                    container.addView(frame);
                    container.addView(layout);
                }
                ads = response.ads;
                record.setAdsId(ads.get(0).id);
                showImage(ads.get(0).imageUrl);
            } else if (response.openThird == 1) {
                if ("tengxun".equalsIgnoreCase(response.thirdType)) {
                    showBannerAd();
                }
            } else {
                if (response.result == null) {
                    reportError(105);
                } else {
                    // Ad id -1 is stored when the response carries a result but no ads.
                    record.setAdsId(-1);
                    reportResult(response.result);
                }
            }
        }
    };
    /**
     * Callbacks from the third-party banner. No fill reports 701, which is above 500 and so goes
     * to the plain error events. A received ad shows the container, closing hides it and records
     * 505, and a click records 503.
     */
    private UnifiedBannerADListener bannerListener = new UnifiedBannerADListener() {
        @Override
        public void onNoAD(AdError adError) {
            reportError(701);
        }

        @Override
        public void onADReceive() {
            container.setVisibility(View.VISIBLE);
        }

        @Override
        public void onADExposure() {
        }

        @Override
        public void onADClosed() {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            reportStatus(505);
        }

        @Override
        public void onADClicked() {
            reportClicked(503);
        }

        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADOpenOverlay() {
        }

        @Override
        public void onADCloseOverlay() {
        }
    };

    /**
     * 初始化Ads类
     *
     * @param activity: 当前的Activity上下文
     * @param container : 广告背景View
     * @param config 广告SDK配置
     */
    public AdBanner(Activity activity, ViewGroup container,
                    AdConfig config) {
        // The record exists even if validation below fails. In that case activityRef, config and
        // all views stay null, which load() and fetchListener check for.
        record = new AdsRecord();
        // config and its own and tencent parts are read before validation, so they must be
        // non-null.
        if (!validateParams(activity, container, config.own.appId, config.tencent.appId, config.own.posId, config.tencent.posId,
                config.own.channel))
            return;

        this.container = container;
        activityRef = new SoftReference<>(activity);
        this.config = config;
        frame = new FrameLayout(activityRef.get());
        // Both images fill the width at 48 dp high. Only imageA starts in the frame; showImage
        // adds imageB on first use.
        imageA = createImageView(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                Encoder.dpToPx(activity, 48));
        frame.addView(imageA);
        currentImage = imageA;
        imageB = createImageView(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                Encoder.dpToPx(activity, 48));

        // The overlay puts the close button at top-left and the corner badge at bottom-right.
        layout = createRootLayout(activity);
        closeButton = createCloseButton(activity);
        layout.addView(closeButton);
        layout.addView(createCornerView(activity));
        // The container stays hidden until an ad arrives. Taps on it and on the close button both
        // reach onClick.
        this.container.setVisibility(View.GONE);
        this.container.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    public void setListener(AdClickListener listener) {
        this.listener = listener;
    }

    public void load() {
        // activityRef and config stay null when the constructor's check failed
        if (activityRef == null || !validateParams(activityRef.get(), container, config.own.appId, config.tencent.appId, config.own.posId, config.tencent.posId,
                config.own.channel))
            return;
        // The reply comes back through fetchListener.
        AdsRequests.fetchAds(activityRef.get(), config.own.appId, config.own.posId,
                Encoder.encodeClientInfo(activityRef.get()), config.own.channel, fetchListener);
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    /**
     * Releases the third-party banner if one was created and records 205, the same code as
     * closing. Like any reportStatus call, it records nothing while paused.
     */
    public void destroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }
        reportStatus(205);
    }

    public void resume() {
        paused = false;
        // Only a start result that already has a positive time is stamped again with the current
        // time. One whose time is 0 keeps it.
        if (record != null
                && record.startResult != null
                && record.startResult.time > 0) {
            record.startResult.time = System.currentTimeMillis();
        }
    }

    /**
     * 设置关闭按钮的可见性
     *
     * @param visible
     */
    public void setCloseVisible(boolean visible) {
        // Does nothing when the constructor's check failed and no button exists.
        if (closeButton != null) {
            if (visible)
                closeButton.setVisibility(View.VISIBLE);
            else
                closeButton.setVisibility(View.GONE);
        }
    }

    private void reportError(int error) {
        AdsResult result = new AdsResult(error);
        reportEvent(error, result);
    }

    private void reportResult(AdsResult result) {
        reportEvent(result.code, result);
    }

    /**
     * Records the result and sends two events under getEventName(). Codes above 500 use
     * ads_banner_result and ads_banner_error, and the rest use the _kkc names, so 104 sends
     * ads_banner_result_kkc=error and ads_banner_error_kkc=errorCode:104.
     */
    private void reportEvent(int error, AdsResult result) {
        // Nothing is recorded once the activity has been reclaimed.
        if (activityRef.get() == null || record == null) {
            return;
        }
        record.start(activityRef.get(), result);
        if (error > 500) {
            AdsDispatcher.dispatchDetail(activityRef.get(), getEventName(), "ads_banner_result", "error");
            AdsDispatcher.dispatchDetail(activityRef.get(), getEventName(), "ads_banner_error", "errorCode:" + error);
        } else {
            AdsDispatcher.dispatchDetail(activityRef.get(), getEventName(), "ads_banner_result_kkc", "error");
            AdsDispatcher.dispatchDetail(activityRef.get(), getEventName(), "ads_banner_error_kkc", "errorCode:" + error);
        }
    }

    /**
     * Hides the frame and overlay, adds a new third-party banner to the container at the size from
     * createBannerLayoutParams, and starts its load. Results arrive in bannerListener.
     */
    private void showBannerAd() {
        container.setVisibility(View.VISIBLE);
        frame.setVisibility(View.GONE);
        layout.setVisibility(View.GONE);
        bannerView = new UnifiedBannerView(activityRef.get(), config.tencent.appId, config.tencent.posId, bannerListener);
        container.addView(bannerView, createBannerLayoutParams());
        bannerView.loadAD();
        AdsDispatcher.dispatchDetail(activityRef.get(), getEventName(), "ads_banner_result", "BannerAdsView");
    }

    private FrameLayout.LayoutParams createBannerLayoutParams() {
        Point screenPoint = new Point();
        activityRef.get().getWindowManager().getDefaultDisplay().getSize(screenPoint);
        // Full screen width with height width / 6.4. A 1080 px wide screen gives 1080 × 169, since
        // 168.75 rounds up.
        return new FrameLayout.LayoutParams(screenPoint.x, Math.round(screenPoint.x / 6.4f));
    }

    private void showImage(String url) {
        ImageOptions options = new ImageOptions.Builder().build();
        // The incoming image starts one parent height below its place and slides up to it over 500
        // ms.
        final TranslateAnimation forIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f);
        forIn.setDuration(500);
        // The ad goes into the image that is not current, and that image becomes current. The
        // outgoing one leaves the frame when the slide ends, so the two alternate.
        if (imageA.equals(currentImage)) {
            currentImage = imageB;
            container.setVisibility(View.VISIBLE);
            ImageLoader.with(options).display(imageB, url, null,
                    new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onLoaded(ImageView view, Bitmap loadedImage, String url) {
                        }
                    });
            forIn.setAnimationListener(new ViewRemovingListener(imageA));
            imageB.startAnimation(forIn);
            // The incoming view is added only if an earlier swap removed it from the frame.
            if (imageB.getParent() == null)
                frame.addView(imageB);
        } else if (imageB.equals(currentImage)) {
            currentImage = imageA;
            container.setVisibility(View.VISIBLE);
            ImageLoader.with(options).display(imageA, url, null,
                    new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onLoaded(ImageView view, Bitmap loadedImage, String url) {
                        }
                    });
            forIn.setAnimationListener(new ViewRemovingListener(imageB));
            imageA.startAnimation(forIn);
            if (imageA.getParent() == null)
                frame.addView(imageA);
        }
        recordStatus(201);
    }

    /**
     * Replaces the record's start result. 201 sends the _kkc show event, 501 the plain one, and
     * other codes send no event.
     */
    private void recordStatus(int status) {
        record.startResult = new AdsResult(status);
        if (status == 201) {
            AdsDispatcher.dispatchDetail(activityRef.get(), getEventName(), "ads_banner_result_kkc", "show");
        } else if (status == 501) {
            AdsDispatcher.dispatchDetail(activityRef.get(), getEventName(), "ads_banner_result", "show");
        }

    }

    /**
     * 将点击的链接交给监听器处理
     */
    @Override
    protected void openUrl(String url) {
        if (listener != null) {
            listener.openUrl(url);
        }
    }

    /**
     * 计算下一张展示广告的索引
     *
     * @param currentIndex 当前索引
     * @return
     */
    private int nextIndex(int currentIndex) {
        if (ads == null || ads.size() == 0)
            return 0;
        currentIndex++;
        if (currentIndex < 0)
            currentIndex = 0;
        if (currentIndex >= ads.size())
            return 0;
        else
            return currentIndex;
    }

    private void reportStatus(int status) {
        // While paused, which lasts from a tap on the ad until resume(), status reports are
        // dropped, including close and destroy.
        if (paused) {
            return;
        }
        if (record != null && activityRef != null && activityRef.get() != null) {
            record.start(activityRef.get(), new AdsResult(status));
        }
    }

    /**
     * Unlike reportStatus, this records even while paused. That is why the 203 recorded right
     * after paused is set still goes through.
     */
    private void reportClicked(int status) {
        if (record != null && activityRef.get() != null) {
            record.start(activityRef.get(), new AdsResult(status));
        }
    }

    @Override
    public void onClick(View v) {
        // Closing hides the container and empties the ad list, so a tap reports 111 until a later
        // load fills it again.
        if (v.equals(closeButton)) {
            closed = true;
            container.setVisibility(View.GONE);
            if (ads != null)
                ads.clear();
            reportStatus(205);
        } else if (v.equals(container)) {
            if (ads != null && !ads.isEmpty()) {
                // paused is set before the ad opens, so reportStatus ignores everything until
                // resume().
                paused = true;
                handleClick(ads.get(0));
                reportClicked(203);
                AdsDispatcher.dispatchDetail(activityRef.get(), getEventName(), "ads_banner_result_kkc", "Clicked");
            } else {
                reportError(111);
            }
        }
    }

    /**
     * 检查输入参数的有效性
     *
     * @return 返回输入参数是否有效
     */
    private boolean checkParams(SoftReference<Activity> activityRef,
                                ViewGroup adContainer, String appId, String txAppId, String posId,
                                String txPosId, String channel) {
        if (activityRef == null)
            return false;
        return validateParams(activityRef.get(), adContainer, appId, txAppId, posId, txPosId, channel);
    }

    private boolean validateParams(Activity activity, ViewGroup adContainer,
                                   String appId, String txAppId, String posId, String txPosId, String channel) {
        // Checks run in order, and only the first failure is logged, with the stack-trace position
        // of a new Throwable. Passing needs a live activity, ConfigChecker approval, a container
        // and five non-empty strings.
        boolean result = false;
        if (activity == null) {
            Log.e("ADS", "SplashAds -- checkoutSplashAdsParams["
                    + new Throwable().getStackTrace()[0].getLineNumber()
                    + "]  : activity == null");
        } else if (!ConfigChecker.isConfigured(activity)) {
            Log.e("ADS", "SplashAds -- SplashAds["
                    + new Throwable().getStackTrace()[0].getLineNumber()
                    + "]   AndroidManifest.xml is no "
                    + activity.getLocalClassName());
        } else if (adContainer == null) {
            Log.e("ADS", "SplashAds -- checkoutSplashAdsParams["
                    + new Throwable().getStackTrace()[0].getLineNumber()
                    + "]  : adContainer == null");
        } else if (TextUtils.isEmpty(appId)) {
            Log.e("ADS", "SplashAds -- checkoutSplashAdsParams["
                    + new Throwable().getStackTrace()[0].getLineNumber()
                    + "]  : appId is null");
        } else if (TextUtils.isEmpty(txAppId)) {
            Log.e("ADS", "SplashAds -- checkoutSplashAdsParams["
                    + new Throwable().getStackTrace()[0].getLineNumber()
                    + "]  : txAppId is null");
        } else if (TextUtils.isEmpty(posId)) {
            Log.e("ADS", "SplashAds -- checkoutSplashAdsParams["
                    + new Throwable().getStackTrace()[0].getLineNumber()
                    + "]  : posId is null");
        } else if (TextUtils.isEmpty(txPosId)) {
            Log.e("ADS", "SplashAds -- checkoutSplashAdsParams["
                    + new Throwable().getStackTrace()[0].getLineNumber()
                    + "]  : txPosId is null");
        } else if (TextUtils.isEmpty(channel)) {
            Log.e("ADS", "SplashAds -- checkoutSplashAdsParams["
                    + new Throwable().getStackTrace()[0].getLineNumber()
                    + "]  : channel is null");
        } else {
            result = true;
        }
        return result;
    }

    private String getEventName() {
        return TextUtils.isEmpty(eventKey) ? "ads_banner" : eventKey;
    }

    /**
     * Removes the outgoing image from its parent when the incoming image's slide ends. A view with
     * no parent is left alone.
     */
    private class ViewRemovingListener implements Animation.AnimationListener {
        private ImageView view;

        public ViewRemovingListener(ImageView view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ViewParent viewParent = view.getParent();
            if (viewParent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) viewParent;
                viewGroup.removeView(view);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Implemented by the host app to open the links of ads whose linkType is 2.
     */
    public interface AdClickListener {
        void openUrl(String url);
    }

}
