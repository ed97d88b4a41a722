/*
 * Loads the app's settings from a properties file in the raw resources and serves them by key. The
 * private config() loads the file on first use and keeps it in a static field. getConfigValue and
 * getConfigValueBoolean both read from that cache, so the file is read at most once per process
 * after a successful load. The public constants are the key names that callers pass to these two
 * getters.
 */
package me.twig.twigme.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import me.twig.twigme.R;
import me.twig.twigme.global.TwigMe;

/**
 * The app's settings, read once from res/raw/twigme_config.properties.
 */
public class ConfigHelper {

    /**
     * Each constant below is a property name in the settings file, used as the key argument of
     * getConfigValue or getConfigValueBoolean, whether or not it carries the KEY_ prefix.
     */
    public static final String KEY_APP_NAME = "app_name";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_ROADS_API_HOST = "roads_api_host";
    public static final String KEY_DISTANCE_MATRIX_API_HOST = "distance_matrix_api_host";
    public static final String KEY_GCM_SENDER_ID = "gcm_sender_id";
    public static final String KEY_BUSINESS_DOMAIN = "business_domain";
    public static final String KEY_BUSINESS_TAG_ID = "business_tag_id";
    public static final String KEY_IS_FLAT_LAYOUT = "is_flat_layout";
    public static final String KEY_IS_FLAT_LAYOUT_WITH_BORDER = "is_flat_layout_with_border";
    public static final String KEY_IS_GROUP_TYPE_NOTIFICATIONS = "is_group_type_notifications";
    public static final String KEY_SHOW_THREE_DOTS_ACTION = "show_three_dots_action";
    public static final String KEY_THREE_DOTS_ICON_NAME = "three_dots_icon_name";
    public static final String ALLOW_BUSINESS_SWITCH = "allow_business_switch";
    public static final String ALLOW_LOGIN_ONLY_BUSINESS_USER = "allow_login_only_business_user";
    public static final String ALLOW_LOGIN_WITH_ONLY_EMAIL = "allow_login_with_only_email";
    public static final String ALLOW_LOGIN_WITH_ONLY_MOBILE = "allow_login_with_only_mobile";
    public static final String BLOCK_GOOGLE_LOGIN = "block_google_login";
    public static final String BY_PASS_COMPRESS_POPUP = "by_pass_compress_popup";
    public static final String BY_PASS_CROP_IMAGE = "by_pass_crop_image";
    public static final String CONFIG_CARD_ON_TOPBAR = "config_card_on_topbar";
    public static final String FORM_CARD_EXPAND_COLLAPSE_TYPE = "form_card_expand_collapse_type";
    public static final String FORM_CARD_IS_EXPAND = "form_card_is_expand";
    public static final String FORM_ELEMENT_SHOW_HIDDEN_ELEMENT_ON_FORM_CARD = "form_element_show_hidden_element_on_form_card";
    public static final String IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION = "is_bottombar_with_home_and_notification";
    public static final String IS_WORKFLOW_TYPE_BUSINESS = "is_workflow_type_business";
    public static final String NEW_CARD_ON_TOPBAR = "new_card_on_topbar";
    public static final String NOTIFICATION_ON_TOPBAR = "notification_on_topbar";
    public static final String PROJECT_TO_BE_CACHED = "project_to_be_cached";
    public static final String SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN = "show_information_popup_with_message_in_my_task_list_screen";
    public static final String SHOW_LANGUAGE_SELECTION_SCREEN_FIRST_TIME = "show_language_selection_screen_first_time";
    public static final String SHOW_LOGGEDIN_USER_DETAILS = "show_loggedin_user_details";
    public static final String SHOW_LOGGED_IN_USERNAME_AS_TITLE_IN_APP = "show_logged_in_username_as_title_in_app";
    public static final String SHOW_ONLY_CAMERA_IN_IMAGE_FILE_PICKER = "show_only_camera_in_image_file_picker";
    public static final String SHOW_ONLY_FILE_BROWSE_IN_IMAGE_FILE_PICKER = "show_only_file_browse_in_image_file_picker";
    public static final String SHOW_QR_ON_MENU = "show_qr_on_menu";
    public static final String SHOW_REQUEST_IN_PROGRESS_ON_CONNECTION_TIMEOUT = "show_request_in_progress_on_connection_timeout";
    public static final String TITLE_BAR_TO_HOME_NAVIGATION = "title_bar_to_home_navigation";
    public static final String TOOL_BAR_EXPAND_LOCK = "tool_bar_expand_lock";

    /**
     * Stays null until the first load succeeds. It is written and read only inside the
     * synchronized config().
     */
    private static Properties config;

    /**
     * Synchronized so that concurrent first calls load the file only once. It needs TwigMe's
     * application context to be available when it is first called.
     */
    private static synchronized Properties config() {
        if (config == null) {
            Properties properties = new Properties();
            // Try-with-resources closes the raw resource stream whether or not load throws.
            try (InputStream in = TwigMe.getAppContext().getResources().openRawResource(R.raw.twigme_config)) {
                properties.load(in);
            } catch (IOException e) {
                // The checked IOException becomes an unchecked one. Because config is still null
                // at this point, the next call tries the load again.
                throw new IllegalStateException("the settings file can't be read", e);
            }
            // Assigned only after load finishes, so a failed load never leaves a half-filled
            // cache.
            config = properties;
        }
        return config;
    }

    /** The setting's text, or null when the settings file lacks it. */
    public static String getConfigValue(String key) {
        // A key absent from the file gives null, not an empty string.
        return config().getProperty(key);
    }

    /** True only for a setting whose text is "true". */
    public static boolean getConfigValueBoolean(String key) {
        // Boolean.parseBoolean ignores case, so "TRUE" also counts. A missing key (null) or any
        // other text gives false.
        return Boolean.parseBoolean(getConfigValue(key));
    }
}
