/*
 * Stand-in for the ad library's SplashDialog (com.lorvalin.ads.view), not the real ad SDK.
 * A plain Dialog holding an empty ImageView (no image is loaded): a tap on it calls
 * onImageClick, dismissing it calls onClose.
 */
package com.lorvalin.ads.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

public class SplashDialog extends Dialog {
    private String imageUrl;
    private SplashDialogListener listener;

    public SplashDialog(Activity activity) {
        super(activity);
        ImageView imageView = new ImageView(activity);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageClick();
                }
            }
        });
        setContentView(imageView);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setListener(SplashDialogListener listener) {
        this.listener = listener;
    }

    public interface SplashDialogListener {
        void onClose();

        void onImageClick();
    }
}
