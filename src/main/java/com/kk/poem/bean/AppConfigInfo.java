/*
 * Holds a response made of an int status, a text message and a Data object carrying one int key.
 */
package com.kk.poem.bean;

public class AppConfigInfo {

    public int status;
    public Data data;
    public String message;

    public static class Data {

        public int key;

    }
}
