/*
 * Central list of string constants used as Umeng event ids and attribute keys. Only the string
 * values reach the SDK, so renaming a constant changes nothing in the reports, while changing a
 * value makes the SDK count a different event. Many ids come with a matching _KEY constant for use
 * as the attribute name in the map methods of Analytics.
 */
package com.kk.poem.report;

/**
 * StatKeys
 * Event ids and keys for the statistics sdk.
 */
public class StatKeys {

    /**
     * Package identity ids for signature, name, signature MD5 and channel, with a _KEY constant
     * paired by name to the channel id.
     */
    public static final String PACKAGE_SIGNATURE = "package_signature";
    public static final String PACKAGE_NAME = "package_name";
    public static final String PACKAGE_SIGNATURE_MD5 = "package_signature_md5";
    public static final String PACKAGE_CHANNEL = "package_channel";
    public static final String PACKAGE_CHANNEL_KEY = "package_channel_key";

    // activity cycle event
    public static final String ACTIVITY_RESUME = "activity_resume";
    /**
     * Sent by Analytics.onActivityPause, as ACTIVITY_RESUME above is by onActivityResume, in
     * release builds only.
     */
    public static final String ACTIVITY_PAUSE = "activity_pause";

    // network state event
    public static final String NETWORK_TYPE = "network_type";
    /**
     * Paired id and key, in the shape trackEventWithParam takes: event id, then attribute key,
     * then value.
     */
    public static final String NETWORK_TYPE_KEY = "network_type_key";

    // device cpu info
    public static final String MACHINE_CPU = "machine_cpu";
    public static final String MACHINE_CPU_KEY = "machine_cpu_key";

	// error info event
	public static final String ERROR_REPORT = "error_report3";
	/**
	 * Analytics.reportError sends ERROR_REPORT as the event id and stores the tagged message under
	 * this key; the id value ends in 3 while the constant name does not.
	 */
	public static final String ERROR_REPORT_KEY = "error_report_key";

	// root related event
	public static final String HAS_ROOT_PERMISSION = "has_root_permission";
	/**
	 * Two separate event ids share HAS_ROOT_KEY as their attribute name.
	 */
	public static final String HAS_ROOT_PERMISSION2 = "has_root_permission2";
	public static final String HAS_ROOT_KEY = "has_root_key";
	
	public static final String ROOT_INSTALL_RESULT = "root_install_result";
	public static final String ROOT_INSTALL_KEY = "root_install_key";
	
	public static final String INSTALL_NORMAL = "install_normal";
	public static final String INSTALL_NORMAL_KEY = "install_normal_key";

    // testin event
    public static final String TESTIN_STATE = "testin_state";
    public static final String TESTIN_STATE_KEY = "testin_state_key";
    /**
     * The names and string values differ here, the values carrying a 1 suffix; code refers to the
     * name, the SDK sees only the value.
     */
    public static final String TESTIN_IS_SCORE_APP = "testin_is_score_app1";
    public static final String TESTIN_IS_SCORE_APP_KEY = "testin_is_score_app1_key";
    public static final String TESTIN_CLICK_SCORE_APP = "testin_click_score_app";
    public static final String TESTIN_CLICK_SCORE_APP_KEY = "testin_click_score_app_key";

	// extract file missed event
	public static final String LOCAL_PACKAGE_MISSING3 = "local_package_missing3";
	/**
	 * The ids ending in 3 and 2 are distinct events in the SDK, each with its own key constant.
	 */
	public static final String LOCAL_PACKAGE_MISSING_KEY3 = "local_package_missing_key3";
	public static final String LOCAL_PACKAGE_MISSING2 = "local_package_missing2";
	public static final String LOCAL_PACKAGE_MISSING_KEY2 = "local_package_missing_key2";
	public static final String LOCAL_PACKAGE_DELETE = "local_package_delete";
	public static final String LOCAL_PACKAGE_DELETE_KEY = "local_package_delete_key";
	public static final String LOCAL_PACKAGE_RENAME = "local_package_rename";
	public static final String LOCAL_PACKAGE_RENAME_KEY = "local_package_rename_key";

	/**
	 * As with ERROR_REPORT, these id values end in 3, and only that value is seen by the SDK.
	 */
	public static final String DATABASE_CORRUPTION = "database_corruption3";
	public static final String DATABASE_CORRUPTION_KEY = "database_corruption_key";
    public static final String DOWNLOAD_MD5_CALC_FAILED = "download_md5_calc_failed3";
    public static final String DOWNLOAD_MD5_CALC_FAILED_KEY = "download_md5_calc_failed_key";


    // splash page event
    public static final String SPLASH_RESUME = "splash_resume";
    /**
     * Unlike the plain id and key pairs elsewhere, this group also names result strings:
     * SPLASH_KEY_RESULT plus four SPLASH_VALUE_ constants.
     */
    public static final String SPLASH_UPDATE_DATABASE = "splash_update_database";
    public static final String SPLASH_KEY_RESULT = "splash_key_result";
    public static final String SPLASH_VALUE_SUCC = "splash_value_succ";
    public static final String SPLASH_VALUE_WITHOUT_SDCARD = "splash_value_without_sdcard";
    public static final String SPLASH_VALUE_SDCARD_FULL = "splash_value_sdcard_full";
    public static final String SPLASH_VALUE_UPDATE_FAILED = "splash_value_update_failed";

    // main page event
    public static final String MAIN_RESUME = "main_resume";

    // search page event
    public static final String SEARCH_RESUME = "search_resume";

    // detail page event
    public static final String DETAIL_RESUME = "detail_resume";

    // setting page event
    public static final String SETTING_RESUME = "setting_resume";
    /**
     * Font size choices are three separate event ids rather than one id with a value.
     */
    public static final String SETTING_FONTSIZE_SMALL = "setting_fontsize_small";
    public static final String SETTING_FONTSIZE_MIDDLE = "setting_fontsize_middle";
    public static final String SETTING_FONTSIZE_LARGE = "setting_fontsize_large";
    public static final String SETTING_SAVE_HISTORY = "setting_save_history";

    // about page event
    public static final String ABOUT_RESUME = "about_resume";

    // trade page event
    public static final String TRADE_PAGE_RESUME = "trade_page_resume";

    // download page event
    public static final String DOWNLOAD_PAGE_RESUME = "download_page_resume";
    public static final String DOWNLOAD_PAGE_WIFI_AUTO = "download_page_wifi_auto";

    // request download package event
    public static final String REQUEST_PACKAGE = "request_package";
    /**
     * Three strings for one request: an id, a key and a further message string.
     */
    public static final String REQUEST_PACKAGE_KEY = "request_package_key";
    public static final String REQUEST_PACKAGE_MESSAGE = "request_package_message";

    // actual download package event
    public static final String DOWNLOAD_PACKAGE_REQUEST = "download_package_request";
    public static final String DOWNLOAD_PACKAGE_REQUEST_KEY = "download_package_request_key";
    public static final String DOWNLOAD_PACKAGE_MESSAGE = "download_package_message";
    /**
     * Start and finish are separate event ids for each of seven download kinds, so finishes and
     * starts are counted as different events.
     */
    public static final String DOWNLOAD_ZHUJIE_START = "download_zhujie_start";
    public static final String DOWNLOAD_BEIJING_START = "download_beijing_start";
    public static final String DOWNLOAD_YIWEN_START = "download_yiwen_start";
    public static final String DOWNLOAD_SHANGXI_START = "download_shangxi_start";
    public static final String DOWNLOAD_YINGWEN_START = "download_yingwen_start";
    public static final String DOWNLOAD_GELV_START = "download_gelv_start";
    public static final String DOWNLOAD_CIPAI_START = "download_cipai_start";
    public static final String DOWNLOAD_ZHUJIE_FINISH = "download_zhujie_finish";
    public static final String DOWNLOAD_BEIJING_FINISH = "download_beijing_finish";
    public static final String DOWNLOAD_YIWEN_FINISH = "download_yiwen_finish";
    public static final String DOWNLOAD_SHANGXI_FINISH = "download_shangxi_finish";
    public static final String DOWNLOAD_YINGWEN_FINISH = "download_yingwen_finish";
    public static final String DOWNLOAD_GELV_FINISH = "download_gelv_finish";
    public static final String DOWNLOAD_CIPAI_FINISH = "download_cipai_finish";

    public static final String UPDATE_DIALOG_RESUME = "update_dialog_resume";
    public static final String UPDATE_DIALOG_CONFIRM = "update_dialog_confirm";

    public static final String EVENT_RESUME = "event_resume";

    public static final String SHORTCUT_RESUME = "shortcut_resume";

    public static final String QQ_GROUP_RESUME = "qq_group_resume";

    public static final String ADS_SPLASH = "ads_splash";
    /**
     * Each ads placement, splash, main and detail, has a base id plus _RESULT and _ERROR strings.
     */
    public static final String ADS_SPLASH_RESULT = "ads_splash_result";
    public static final String ADS_SPLASH_ERROR = "ads_splash_error";
    
    public static final String ADS_MAIN = "ads_main";
    public static final String ADS_MAIN_RESULT = "ads_main_result";
    public static final String ADS_MAIN_ERROR = "ads_main_error";
    public static final String ADS_DETAIL = "ads_detail";
    public static final String ADS_DETAIL_RESULT = "ads_detail_result";
    public static final String ADS_DETAIL_ERROR = "ads_detail_error";

    public static final String WX_ACCOUNT_REPORT = "wx_account_report";
    public static final String WX_ACCOUNT_CHANNEL = "wx_account_channel";
    
    /**
     * Three distinct ids, one per suffix: main, detail and setting.
     */
    public static final String DOWNLOAD_YUWEN_MAIN = "download_yuwen_main";
    public static final String DOWNLOAD_YUWEN_DETAIL = "download_yuwen_detail";
    public static final String DOWNLOAD_YUWEN_SETTING = "download_yuwen_setting";
}
