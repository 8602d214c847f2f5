/*
 * Requests a splash ad as soon as it is constructed and shows the first returned ad's image in a
 * SplashDialog. Each failure reaches the listener's onError with a code, and failures after a
 * response also pass its openThird and thirdType. Closing the dialog calls onDismiss, and tapping
 * the image goes through the shared click handling, where linkType 2 links reach onUrl.
 */
package com.lorvalin.ads.view;

import android.app.Activity;
import android.text.TextUtils;

import com.lorvalin.ads.AdItem;
import com.lorvalin.ads.core.AdsRequests;

import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;

/**
 *
 * @Description 请求开屏广告，并用对话框展示返回的第一条广告图片
 */
public class SplashAds extends BaseAds implements AdsRequests.AdsCallback {
    private SplashListener listener;
    private AdItem adItem;


    public SplashAds(Activity activity, String appId, String txAppId, String posId, String txPosId, SplashListener listener) {
        this.listener = listener;
        // posId is not checked. Bad input reports 105 before activityRef is set, so listener must
        // be non-null.
        if (!areParamsValid(appId, txAppId, txPosId)) {
            this.listener.onError(105, 0, "");
            return;
        }
        activityRef = new SoftReference<>(activity);
        // 参数符合要求
        AdsRequests.fetchAds(activity, appId, txAppId, posId, txPosId, this);
    }

    @Override
    public void onResult(int responseCode, AdsRequests.AdsResponse response) {
        // A non-200 code reports 105 with openThird 0 and an empty thirdType, the same as invalid
        // parameters.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            listener.onError(105, 0, "");
            return;
        }
        if (response == null) {
            listener.onError(102, 0, "");
            return;
        }
        // 成功返回
        if (response.ads != null && response.ads.size() != 0) {
            adItem = response.ads.get(0);
            SplashDialog dialog = new SplashDialog(activityRef.get());
            dialog.setImageUrl(adItem.imageUrl);
            dialog.setListener(new SplashDialog.SplashDialogListener() {

                @Override
                public void onClose() {
                    listener.onDismiss();
                }

                @Override
                public void onImageClick() {
                    // Acts on the ad the dialog shows.
                    handleClick(adItem);
                }
            });
            dialog.show();
        } else {
            // With no ads, the response's own result code is passed on, or 105 if it has none.
            if (response.result == null) {
                listener.onError(105, response.openThird, response.thirdType);
            } else {
                listener.onError(response.result.code, response.openThird, response.thirdType);
            }
        }
    }

    @Override
    protected void openUrl(String url) {
        listener.onUrl(url);
    }

    private boolean areParamsValid(String appId, String txAppId, String txPosId) {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(txAppId) && !TextUtils.isEmpty(txPosId);
    }

    public interface SplashListener {
        void onUrl(String url);

        void onDismiss();

        void onError(int errorCode, int openThird, String thirdType);
    }


}
