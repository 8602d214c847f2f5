/*
 * Asks the user, through the installed WeChat app, to allow a one-off subscribe message, then
 * pushes that message through WeChat's server API. requestSubscribe hands a SubscribeMessage
 * request to the app and stores the page URL that buildSubscribeBody later puts into the message
 * body, so it has to run before sendSubscribeMsg for the link to be set. sendSubscribeMsg fetches
 * an access token over HTTP and then posts a Gson-built JSON body with that token. Failures along
 * the way are logged and swallowed rather than thrown. release tears down the API handle and
 * clears the shared instance.
 */
package com.kk.poem.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.kk.poem.bean.WxContent;
import com.kk.poem.bean.WxData;
import com.kk.poem.bean.WxSubscribeMsg;
import com.google.gson.Gson;
import com.kk.poem.wyw.R;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WxSubscribeManager {
    /**
     * Created on the first getInstance call; release sets it back to null, so the next getInstance
     * builds a fresh object with a new API handle.
     */
    private static WxSubscribeManager instance;
    /**
     * The same value goes into the app-side request and, as the string "100", into the posted
     * message body.
     */
    private static final int SCENE_SUBSCRIBE = 100;
    private static final String TOKEN_URL =  "https://api.weixin.qq.com/cgi-bin/token?";
    private static final String SUBSCRIBE_URL =  "https://api.weixin.qq.com/cgi-bin/message/template/subscribe?";
    private static final String PARAM_APPID =  "appid";
    private static final String PARAM_SECRET =  "secret";
    private static final String PARAM_ACCESS_TOKEN =  "access_token";
    private static String TAG = "WXSubscribe";

    private IWXAPI wxApi;
    /**
     * Written only by requestSubscribe when WeChat is installed, and read by buildSubscribeBody;
     * it stays null if no such request has been made.
     */
    private String pageUrl;

    private WxSubscribeManager() {
        // The handle exists once per instance; after release nulls it, this instance cannot send
        // requests and getInstance must be called again.
        wxApi = WXAPIFactory.createWXAPI(AppConfig.appContext, "YOUR_WX_APP_ID", false);
    }

    /**
     * Builds a new instance on the first call, or on the first call after release.
     */
    public static WxSubscribeManager getInstance() {
        if (instance == null) {
            instance = new WxSubscribeManager();
        }
        return instance;
    }

    /**
     * When WeChat is missing, only a toast is shown and pageUrl keeps its earlier value. Otherwise
     * the URL is remembered for the later message body and the request goes to the WeChat app.
     */
    public void requestSubscribe(Context context, String templateID, String url) {
        if(!wxApi.isWXAppInstalled()){
            Toast.makeText(context, R.string.pls_install_wx,Toast.LENGTH_SHORT).show();
        }else{
            this.pageUrl = url;
            // Registration happens before sendReq; release reverses it with unregisterApp.
            wxApi.registerApp("YOUR_WX_APP_ID");
            SubscribeMessage.Req req = new SubscribeMessage.Req();
            req.scene = SCENE_SUBSCRIBE;
            req.templateID = templateID;
            req.reserved = "lizi_subscribe";
            wxApi.sendReq(req);
        }
    }

    /**
     * Runs two blocking HTTP requests one after the other on the calling thread. If the token step
     * yields an empty string, postSubscribeMessage returns without sending anything.
     */
    public void sendSubscribeMsg(String toOpenID, String templateID) {
        Log.d(TAG, "sendSubscribeMsgToWx toOpenID:" + toOpenID + " templateID:" + templateID);
        String accessToken = fetchAccessToken();
        postSubscribeMessage(toOpenID, templateID, accessToken);
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1; closing the stream
     * is left to the caller.
     */
    private byte[] readStreamBytes(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

    /**
     * Returns the token, or an empty string when the request code is not 200, the body is empty,
     * or parsing fails.
     */
    private String fetchAccessToken() {
        String url = TOKEN_URL + "grant_type=client_credential" + "&appid=" + "YOUR_WX_APP_ID" +"&secret=" +
                "YOUR_WX_APP_SECRET";
        ResultHolder<String> holder = new ResultHolder<>(null);
        int retCode = AppUtils.requestUrl(url, holder);
        Log.d(TAG, "getAccessToken url:" + TOKEN_URL + " retCode:" + retCode);
        String accessToken = "";
        if(retCode == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(holder.value)){
            accessToken = parseAccessToken(holder.value);
        }else{
            Log.d(TAG, "getAccessToken err code:" + retCode);
        }
        return accessToken;
    }

    /**
     * Both access_token and expires_in must be present. A missing key throws JSONException, and
     * the catch block then turns the result into an empty string.
     */
    private String parseAccessToken(String jsonResult) {
        String accessToken = "";
        try {
            JSONObject json = new JSONObject(jsonResult);
            accessToken = json.getString("access_token");
            String expires_in = json.getString("expires_in");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "parse accessToken err :" + jsonResult);
            accessToken = "";
        }
        return accessToken;
    }

    /**
     * Sends the JSON body to the subscribe endpoint with the token as a query parameter. The
     * server's errcode and errmsg are only logged, and any exception, including network errors, is
     * caught and logged.
     */
    private void postSubscribeMessage(String toOpenID, String templateID, String accessToken) {
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }
        String requestUrl = SUBSCRIBE_URL + PARAM_ACCESS_TOKEN + "=" + accessToken;

        URL url = null;
        try {
            url = new URL(requestUrl);
            HttpURLConnection uc = (HttpURLConnection) url.openConnection();
            uc.setConnectTimeout(30000);
            uc.setReadTimeout(60000);
            uc.setUseCaches(false);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setRequestProperty("Content-Type", "application/json");
            uc.connect();

            // The body is written and the stream closed before getResponseCode, and that call is
            // what completes the request and reads the reply.
            DataOutputStream outStream = new DataOutputStream(uc.getOutputStream());
            String subscribeBody = buildSubscribeBody(toOpenID, templateID);
            // On Android the default charset is UTF-8, which matches how the response is decoded
            // below.
            outStream.write(subscribeBody.getBytes());
            outStream.flush();
            outStream.close();

            int retCode = uc.getResponseCode();
            // A non-200 reply is only logged; its body is not read.
            if(retCode == HttpURLConnection.HTTP_OK){
                InputStream inputStream = uc.getInputStream();
                byte[] body = readStreamBytes(inputStream);
                inputStream.close();
                String resultContent = new String(body, "UTF-8");
                try {
                    JSONObject json = new JSONObject(resultContent);
                    String errorCode = json.getString("errcode");
                    String errorMsg = json.getString("errmsg");
                    Log.d(TAG, "subscribe result code:" + errorCode + " msg:" + errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Log.d(TAG, "subscribe result err code:" + retCode);
            }
            uc.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "subscribe result err "  + e.getMessage());
        }
    }

    /**
     * Gson turns the field names of WxSubscribeMsg, WxData and WxContent into the JSON keys. url
     * comes from the last requestSubscribe call, and with Gson's default settings a null url is
     * left out of the JSON.
     */
    private String buildSubscribeBody(String toOpenID, String templateID){
        WxSubscribeMsg subscribeMsg = new WxSubscribeMsg();
        subscribeMsg.touser = toOpenID;
        subscribeMsg.template_id = templateID;
        subscribeMsg.url = pageUrl;
        subscribeMsg.scene = String.valueOf(SCENE_SUBSCRIBE);
        subscribeMsg.title = "开启公众号提醒";

        WxData data = new WxData();
        WxContent content = new WxContent();
        content.value = "关注【墨香书斋】公众号，获取每日免费派送，每天提升一点点。\n\n点击开始关注>>";
        data.content = content;

        subscribeMsg.data = data;

        return new Gson().toJson(subscribeMsg);
    }

    /**
     * Unregisters and detaches the handle, then drops the shared instance; a second call only
     * resets instance, because of the null check.
     */
    public void release(){
        if (wxApi != null) {
            wxApi.unregisterApp();
            wxApi.detach();
            wxApi = null;
        }
        instance = null;
    }
}
