/*
 * Wraps a single WxContent under the field content, with no logic of its own.
 */
package com.kk.poem.bean;

public class WxData {

    public WxContent content;
}
