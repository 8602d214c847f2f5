/*
 * Stand-in for the ad library's AdConfig (com.lorvalin.ads), not the real ad SDK.
 * Plain holder of the fields the activities set and view/AdBanner reads; `own` and `tencent`
 * start non-null with empty fields.
 */
package com.lorvalin.ads;

public class AdConfig {
    public String channel;
    public int timeout;
    public AppInfo appInfo;
    public PlatformInfo platformInfo;
    public SourceInfo own = new SourceInfo();
    public SourceInfo tencent = new SourceInfo();

    public static class AppInfo {
        public String appName;
        public String appKey;
        public String deviceId;
        public String slotId;
        public String version;
        public String name;
        public String secret;
        public String channel;
    }

    public static class PlatformInfo {
        public String appId;
        public String posId;
        public String positionId;
        public String placementId;
        public String appKey;
    }

    /**
     * One ad source (the app's own ad service, or Tencent) as view/AdBanner reads it.
     */
    public static class SourceInfo {
        public String appId;
        public String posId;
        public String channel;
    }
}
