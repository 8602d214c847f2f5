/*
 * A short-lived activity that hands each incoming intent to the WeChat SDK, which calls back onReq
 * or onResp on this handler, and then finishes. Only subscription responses with the confirm
 * action lead to work: their openId and template id go to WxSubscribeManager on a new thread.
 */
package com.kk.poem.wyw.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.kk.poem.common.WxSubscribeManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's answers; a confirmed subscription is handed to WxSubscribeManager.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    private static final String ACTION_CONFIRM = "confirm";

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        wxApi.handleIntent(getIntent(), this);
        // Finished right after handing the intent over, so the activity does not stay on screen.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other response types, and actions other than confirm, are ignored or only logged.
        if (resp instanceof SubscribeMessage.Resp) {
            final SubscribeMessage.Resp subscribeResp = (SubscribeMessage.Resp) resp;
            Log.d(TAG, "subscribe resp action:" + subscribeResp.action);
            if (ACTION_CONFIRM.equals(subscribeResp.action)) {
                // Runs on its own thread so that onResp, and the finish that follows it, are not
                // held up.
                new Thread() {
                    @Override
                    public void run() {
                        WxSubscribeManager.getInstance().sendSubscribeMsg(subscribeResp.openId, subscribeResp.templateID);
                    }
                }.start();
            }
        }
    }
}
