/*
 * Pairs a text value with a color string, both public and unset until assigned.
 */
package com.kk.poem.bean;

public class WxContent {

    public String value;
    public String color;
}
