package com.kk.poem.bean;

/**
 * Subscribe message body; field names match the JSON keys sent, so renaming them changes the
 * payload.
 */
public class WxSubscribeMsg {

    /**
     * touser : 绑定端openID
     * template_id : 模板ID
     * url : 跳转网页地址
     * scene : 订阅场景
     * title : 消息标题
     */

    public String touser;
    public String template_id;
    public String url;
    public String scene;
    public String title;
    public WxData data;
}
