/*
 * Holds two plain data types: SearchCondition, the serializable home-screen filter with six string
 * fields, and DownloadInfo, a mutable record that is also reused for reading-history entries.
 */
package com.kk.poem.common;

import java.io.Serializable;

public class Constants {

    /**
     * The home screen's filter. Empty fields do not filter.
     */
    public static class SearchCondition implements Serializable {
        private static final long serialVersionUID = 1L;
        public String dynasty = "";
        public String author = "";
        public String category = "";
        public String series = "";
        public String subject = "";
        public String stage = "";
    }

    public static class DownloadInfo {
        public int id;
        public String url;
        public String savePath;
        public String md5;
        public long totalSize;
    }
}
