/*
 * Holds the app's shared constants: login, page, card and list codes, activity and permission
 * request codes, preference keys, broadcast actions, feature switches and the server endpoint
 * addresses. Every field is static and is initialized once when the class is first used, in
 * declaration order, so a field can only build on fields declared above it. Server addresses join
 * PROTOCOL and DOMAIN from ConfigHelper with API_VERSION, and several also embed
 * BUSINESS_LEGACY_TAG_ID, read from StoredData through TwigMe.getAppContext() at that moment.
 * Feature switches come from ConfigHelper the same way, so a later change to config or stored data
 * does not reach the final fields.
 */
package me.twig.twigme.api;

import me.twig.twigme.global.TwigMe;
import me.twig.twigme.helpers.ConfigHelper;
import me.twig.twigme.util.StoredData;

/**
 * The class has only static members and no declared constructor, so callers read values as
 * Constants.NAME without creating an instance.
 */
@SuppressWarnings("ALL")
public class Constants {

    /**
     * Login method codes; they are plain ints with no enum behind them, so keeping them distinct
     * is up to this declaration.
     */
    public static final int LOGIN_TWIGME = 0;
    public static final int LOGIN_GOOGLE = 1;
	public static final String APP_TYPE = "WorkFlow";
    /**
     * API_VERSION becomes the path segment right after the host in most addresses below, so
     * changing it moves those requests to another versioned path; QR_SCAN_DEFAULT_URL,
     * RESEND_USER_ACTIVATION_LINK, ACCESS_DETAILSCARD_FROM_STRING and GANNT_CHART_URL do not
     * include it.
     */
    public final static String API_VERSION = "v17";
    public final static String BUILD_NUMBER = "1.1.13";

    /**
     * This duration, the retry count and SPLASH_DISPLAY_LENGTH are plain ints with no unit stated
     * here; only the broadcast durations and the carousel delay further down are marked as
     * milliseconds.
     */
    public static final int OFFLINE_SNACKBAR_VISIBLE_DURATION = 5000;

    public static final int OFFLINE_SYNC_FAIL_RETRY_COUNT = 5;

    public static final int SPLASH_DISPLAY_LENGTH = 3000;

    /**
     * In Java date pattern letters MM is the month and mm the minutes, and HH is the 24-hour
     * clock, so a time after noon prints as 15 rather than 03.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/************* Twig-Me specific Section -Start- ***************/

    public final static String APP_SCHEME = "twigme://";

	/** Base hostname for App and Cards **/
	public static final String BASE_HOST = "app.example";

    /**
     * Read once from ConfigHelper during class initialization. The media folder names below call
     * concat on it, so the config must supply a value: a null here would throw
     * NullPointerException inside the static initializer, and Constants would then fail on every
     * later use.
     */
    public static final String APP_NAME = ConfigHelper.getConfigValue(ConfigHelper.KEY_APP_NAME);

	/** App unique tag for Notification identify **/
    public static String BUSINESS_ID = StoredData.get(TwigMe.getAppContext(), "businessTagID") != null ? StoredData.get(TwigMe.getAppContext(), "businessTagID") : "";
    /**
     * Both business ids are read from StoredData during class initialization, with a second lookup
     * when the first is non-null, and fall back to an empty string so that concatenation below
     * never inserts the text null. They are not final, but each address built from
     * BUSINESS_LEGACY_TAG_ID takes its value at initialization, so assigning a new id later leaves
     * those addresses unchanged unless they are reassigned too.
     */
    public static String BUSINESS_LEGACY_TAG_ID = StoredData.get(TwigMe.getAppContext(), "business_legacy_id") != null ? StoredData.get(TwigMe.getAppContext(), "business_legacy_id") : "";

    /************* Twig-Me specific Section -End- ***************/

    public final static String GCM_SENDER_ID = ConfigHelper.getConfigValue(ConfigHelper.KEY_GCM_SENDER_ID);

    /**
     * PROTOCOL and DOMAIN are joined with no separator, so PROTOCOL has to carry the scheme
     * together with its slashes; string + turns a null from ConfigHelper into the text null.
     */
    public final static String PROTOCOL = ConfigHelper.getConfigValue(ConfigHelper.KEY_PROTOCOL);
    public final static String DOMAIN = ConfigHelper.getConfigValue(ConfigHelper.KEY_DOMAIN);
    public final static String URL_HOST = PROTOCOL + DOMAIN;
    /** Base addresses of the roads (snapToRoads) and distance matrix web services. */
    public final static String ROADS_API_HOST = ConfigHelper.getConfigValue(ConfigHelper.KEY_ROADS_API_HOST);
    public final static String DISTANCE_MATRIX_API_HOST = ConfigHelper.getConfigValue(ConfigHelper.KEY_DISTANCE_MATRIX_API_HOST);
    /**
     * Uses the fixed BASE_HOST instead of DOMAIN, so it follows the configured protocol but not
     * the configured domain.
     */
    public final static String QR_SCAN_DEFAULT_URL = PROTOCOL + BASE_HOST;
    public final static String BASECARD_URL = URL_HOST + "/" + API_VERSION + "/zvice/basecard";
    /**
     * Built from BUSINESS_LEGACY_TAG_ID at initialization. With no stored id it ends in
     * /detailscard/ with nothing after it, which is the same text as DETAILCARD_URL.
     */
    public final static String BUSINESS_DETAILCARD_URL = URL_HOST + "/" + API_VERSION + "/zvice/detailscard/" + BUSINESS_LEGACY_TAG_ID;
    /**
     * Ends in a slash, so a caller can append the card id directly.
     */
    public final static String DETAILCARD_URL = URL_HOST + "/" + API_VERSION + "/zvice/detailscard/";
    /**
     * Example: tag id ABC gives URL_HOST/v17/org/ABC/dashboard, and the empty fallback gives
     * /org//dashboard. This field is not final, so it can be assigned again after the business id
     * changes.
     */
    public static String DASHBOARD_URL = URL_HOST + "/" + API_VERSION + "/org/".concat(BUSINESS_LEGACY_TAG_ID).concat("/dashboard");
    /**
     * Takes the same text as APP_NAME.
     */
    public final static String TWIGME_DASHBOARD_TITLE = APP_NAME;
    public final static String TWIGME_DASHBOARD_URL = URL_HOST + "/" + API_VERSION + "/zvice/dashboard";
    /**
     * MAP_DETAILCARD_URL and CUSTOMIZE_CARDS_URL share the /zvice/interaction path; only
     * CUSTOMIZE_CARDS_URL ends in a slash ready for an appended segment.
     */
    public final static String MAP_DETAILCARD_URL = URL_HOST + "/" + API_VERSION + "/zvice/interaction";
    public final static String REGISTER_URL = URL_HOST + "/" + API_VERSION + "/user/apptoken";
    public final static String FAVORITE_TAGS_URL = URL_HOST + "/" + API_VERSION + "/zvice/favorites";
    public final static String REGISTERED_TAGS_URL = URL_HOST + "/" + API_VERSION + "/zvice/registered";
    public final static String OWNED_TAGS_URL = URL_HOST + "/" + API_VERSION + "/zvice/owned";
    public final static String FOLLOWING_TAGS_URL = URL_HOST + "/" + API_VERSION + "/zvice/following";
    public final static String SHARED_TAGS_URL = URL_HOST + "/" + API_VERSION + "/zvice/shared";
    public final static String FAVORITE_USERS_URL = URL_HOST + "/" + API_VERSION + "/user/favorite";
    public final static String FOLLOWING_USERS_URL = URL_HOST + "/" + API_VERSION + "/user/following";
    public final static String RECENT_USERS_URL = URL_HOST + "/" + API_VERSION + "/user/recent";
    public final static String NEARBY_TAGS_URL = URL_HOST + "/" + API_VERSION + "/user/proximitytags";
    public final static String CUSTOMIZE_CARDS_URL = URL_HOST + "/" + API_VERSION + "/zvice/interaction/";
    public final static String SEARCH_URL = URL_HOST + "/" + API_VERSION + "/tag/search";
    /**
     * Trailing slash so the ISBN can be appended directly.
     */
    public final static String ISBN_SEARCH_URL = URL_HOST + "/" + API_VERSION + "/book/isbn/";
    /**
     * Unlike its neighbours this address has no API_VERSION segment, so it stays the same when the
     * version changes.
     */
    public final static String RESEND_USER_ACTIVATION_LINK = URL_HOST + "/user/send_activate_link";
    public final static String IMAGE_UPLOAD_URL = URL_HOST + "/" + API_VERSION + "/image/upload";
    public final static String PASSWORD_INTERACTION = URL_HOST + "/" + API_VERSION + "/users/passwordinteraction";
    public final static String LOCATION_TRACKING_URL = URL_HOST + "/" + API_VERSION + "/entity/track";
    public final static String LOCATION_GET_SHARE_URL = URL_HOST + "/" + API_VERSION + "/track/shareurl";
    public final static String PRODUCT_GET_CATEGORY_FILTER_URL = URL_HOST + "/" + API_VERSION + "/products/filters";
    /**
     * Trailing slash so a caller can append the remaining path.
     */
    public final static String TASK_GET_LIST = URL_HOST + "/" + API_VERSION + "/user/tasks/get/";
    /**
     * Points at one fixed detailscard id instead of the business tag, so it does not depend on
     * stored data.
     */
    public final static String TWIGME_HELP_URL = URL_HOST + "/" + API_VERSION + "/zvice/detailscard/BAZ4WY2NLUZPW";
    public final static String MARK_AS_FAVOURITE = URL_HOST + "/" + API_VERSION + "/ztag/favourite/";
    /**
     * Only the host and a slash; the caller supplies the whole path after it.
     */
    public final static String ACCESS_DETAILSCARD_FROM_STRING = URL_HOST + "/";
    public final static String FEEDBACK_FORM = URL_HOST + "/" + API_VERSION + "/feedback_form";
    /**
     * Embeds the business tag and a fixed form number; with no stored tag the path becomes
     * /submit_action//form/170.
     */
    public final static String FEEDBACK_FORM_SEASONS_MALL = URL_HOST + "/" + API_VERSION + "/submit_action/" + BUSINESS_LEGACY_TAG_ID + "/form/170";
    /**
     * Ends with the query name data=, so whatever is appended becomes that parameter's value; this
     * address has no API_VERSION segment.
     */
    public final static String GANNT_CHART_URL = URL_HOST + "/ganttChart.html?data=";
    /**
     * Embeds the business tag twice. Example: tag ABC gives
     * URL_HOST/v17/search/ABC/tags/ABC/cards. String.concat throws on a null argument, and the
     * empty-string fallback above keeps the tag non-null.
     */
    public static String WORKFLOW_VIEW_TASKS = URL_HOST.concat("/").concat(API_VERSION).concat("/").concat("search").concat("/").concat(BUSINESS_LEGACY_TAG_ID).concat("/tags/").concat(BUSINESS_LEGACY_TAG_ID).concat("/cards");
    /**
     * Trailing slash so a card id can be appended; not final, so it can be rebuilt for another
     * business.
     */
    public static String WORKFLOW_GET_CARD = URL_HOST.concat("/").concat(API_VERSION).concat("/get/card/").concat(BUSINESS_LEGACY_TAG_ID).concat("/");
    /**
     * Here the tag follows the version directly, with no org or search segment, for example
     * URL_HOST/v17/ABC/textcard/29/page.
     */
    public final static String SEASONS_MALL_BOTTOM_BAR_OFFERS = URL_HOST + "/" + API_VERSION + "/" + BUSINESS_LEGACY_TAG_ID + "/textcard/29/page";
    public final static String SEASONS_MALL_BOTTOM_BAR_MY_COUPONS = URL_HOST + "/" + API_VERSION + "/" + BUSINESS_LEGACY_TAG_ID + "/loyalty/usercoupons";

    /**
     * A mutable static flag that starts as true; any assignment changes it for every reader in the
     * process.
     */
    public static boolean appendNotificationMessages = true;

    /**
     * Each folder name is the app name plus a fixed suffix; for example, an app name App gives App
     * Images and App Other Files.
     */
    public final static String TWIGME_MEDIA_IMAGE_FOLDER = APP_NAME.concat(" Images");
    public final static String TWIGME_MEDIA_VIDEO_FOLDER = APP_NAME.concat(" Video");
    public final static String TWIGME_MEDIA_AUDIO_FOLDER = APP_NAME.concat(" Audio");
    public final static String TWIGME_MEDIA_DOCUMENTS_FOLDER = APP_NAME.concat(" Documents");
    public final static String TWIGME_MEDIA_OTHER_FOLDER = APP_NAME.concat(" Other Files");

    /**
     * Holds its own name as its value and is not final.
     */
    public static String NOTIFICATION_BUSINESS_TAG_ID = "NOTIFICATION_BUSINESS_TAG_ID";

    /**
     * From here to SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN, each switch is read
     * once from ConfigHelper during class initialization; a config value that changes later is not
     * seen through these final fields.
     */
    public final static boolean isFlatLayout = ConfigHelper.getConfigValueBoolean(ConfigHelper.KEY_IS_FLAT_LAYOUT);
    public final static boolean showFlatLayoutWithBorder = ConfigHelper.getConfigValueBoolean(ConfigHelper.KEY_IS_FLAT_LAYOUT_WITH_BORDER);

    public static final boolean SHOW_THREE_DOTS_ACTION = ConfigHelper.getConfigValueBoolean(ConfigHelper.KEY_SHOW_THREE_DOTS_ACTION);
    public static final String THREE_DOTS_ICON_NAME = ConfigHelper.getConfigValue(ConfigHelper.KEY_THREE_DOTS_ICON_NAME);

    public static final boolean SHOW_REQUEST_IN_PROGRESS_ON_CONNECTION_TIMEOUT = ConfigHelper.getConfigValueBoolean(ConfigHelper.SHOW_REQUEST_IN_PROGRESS_ON_CONNECTION_TIMEOUT);

    /**
     * FORM_CARD_EXPAND_COLLAPSE_TYPE and FORM_CARD_IS_EXPAND are separate config keys, each read
     * on its own.
     */
    public static final boolean FORM_CARD_EXPAND_COLLAPSE_TYPE = ConfigHelper.getConfigValueBoolean(ConfigHelper.FORM_CARD_EXPAND_COLLAPSE_TYPE);
    public static final boolean FORM_CARD_IS_EXPAND = ConfigHelper.getConfigValueBoolean(ConfigHelper.FORM_CARD_IS_EXPAND);
    public static final boolean SHOW_QR_ON_MENU = ConfigHelper.getConfigValueBoolean(ConfigHelper.SHOW_QR_ON_MENU);
    public static final boolean NEW_CARD_ON_TOPBAR = ConfigHelper.getConfigValueBoolean(ConfigHelper.NEW_CARD_ON_TOPBAR);
    public static final boolean CONFIG_CARD_ON_TOPBAR = ConfigHelper.getConfigValueBoolean(ConfigHelper.CONFIG_CARD_ON_TOPBAR);
    public final static boolean TOOL_BAR_EXPAND_LOCK = ConfigHelper.getConfigValueBoolean(ConfigHelper.TOOL_BAR_EXPAND_LOCK);

    public static final boolean TITLE_BAR_TO_HOME_NAVIGATION = ConfigHelper.getConfigValueBoolean(ConfigHelper.TITLE_BAR_TO_HOME_NAVIGATION);

    public static final boolean IS_WORKFLOW_TYPE_BUSINESS = ConfigHelper.getConfigValueBoolean(ConfigHelper.IS_WORKFLOW_TYPE_BUSINESS);
    public static final boolean IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION = ConfigHelper.getConfigValueBoolean(ConfigHelper.IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION);

    public static final boolean IS_GROUP_TYPE_NOTIFICATIONS = ConfigHelper.getConfigValueBoolean(ConfigHelper.KEY_IS_GROUP_TYPE_NOTIFICATIONS);
    public static final boolean NOTIFICATION_ON_TOP_BAR = ConfigHelper.getConfigValueBoolean(ConfigHelper.NOTIFICATION_ON_TOPBAR);
    public final static boolean BLOCK_GOOGLE_LOGIN = ConfigHelper.getConfigValueBoolean(ConfigHelper.BLOCK_GOOGLE_LOGIN);

    public final static boolean ALLOW_LOGIN_ONLY_BUSINESS_USER = ConfigHelper.getConfigValueBoolean(ConfigHelper.ALLOW_LOGIN_ONLY_BUSINESS_USER);
    public final static boolean SHOW_LOGGED_IN_USERNAME_AS_TITLE_IN_APP = ConfigHelper.getConfigValueBoolean(ConfigHelper.SHOW_LOGGED_IN_USERNAME_AS_TITLE_IN_APP);

    public static final boolean ALLOW_LOGIN_WITH_ONLY_EMAIL = ConfigHelper.getConfigValueBoolean(ConfigHelper.ALLOW_LOGIN_WITH_ONLY_EMAIL);
    public static final boolean ALLOW_LOGIN_WITH_ONLY_MOBILE = ConfigHelper.getConfigValueBoolean(ConfigHelper.ALLOW_LOGIN_WITH_ONLY_MOBILE);

    public static final boolean SHOW_LOGGEDIN_USER_DETAILS = ConfigHelper.getConfigValueBoolean(ConfigHelper.SHOW_LOGGEDIN_USER_DETAILS);
    public static final boolean BY_PASS_CROP_IMAGE = ConfigHelper.getConfigValueBoolean(ConfigHelper.BY_PASS_CROP_IMAGE);

    public static final boolean BY_PASS_COMPRESS_POPUP = ConfigHelper.getConfigValueBoolean(ConfigHelper.BY_PASS_COMPRESS_POPUP);
    public static final boolean SHOW_ONLY_CAMERA_IN_IMAGE_FILE_PICKER = ConfigHelper.getConfigValueBoolean(ConfigHelper.SHOW_ONLY_CAMERA_IN_IMAGE_FILE_PICKER);
    public static final boolean SHOW_ONLY_FILE_BROWSE_IN_IMAGE_FILE_PICKER = ConfigHelper.getConfigValueBoolean(ConfigHelper.SHOW_ONLY_FILE_BROWSE_IN_IMAGE_FILE_PICKER);

    public static final boolean SHOW_LANGUAGE_SELECTION_SCREEN_FIRST_TIME = ConfigHelper.getConfigValueBoolean(ConfigHelper.SHOW_LANGUAGE_SELECTION_SCREEN_FIRST_TIME);

    public static final boolean FORM_ELEMENT_SHOW_HIDDEN_ELEMENT_ON_FORM_CARD = ConfigHelper.getConfigValueBoolean(ConfigHelper.FORM_ELEMENT_SHOW_HIDDEN_ELEMENT_ON_FORM_CARD);
    /**
     * Parsed with Integer.parseInt, so the config value must be a decimal integer string such as
     * 5. A null, empty or non-numeric value throws NumberFormatException inside class
     * initialization, and Constants cannot be used after that.
     */
    public static final int PROJECT_TO_BE_CACHED = Integer.parseInt(ConfigHelper.getConfigValue(ConfigHelper.PROJECT_TO_BE_CACHED));

    public static final boolean ALLOW_BUSINESS_SWITCH = ConfigHelper.getConfigValueBoolean(ConfigHelper.ALLOW_BUSINESS_SWITCH);
    /**
     * Read as a String rather than a boolean, unlike the switches around it.
     */
    public static final String SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN = ConfigHelper.getConfigValue(ConfigHelper.SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN);




    /**
     * Each filter is a JSON object with one status array; the quotes are escaped because the JSON
     * sits inside Java string literals. The task filters split statuses three ways: active covers
     * Escalated, Delayed, Active and On hold, upcoming only Assigned, and completed both Completed
     * and Locked.
     */
    public static final String ACTIVE_PROJECTS_PAGE_FILTER = "{\"status\":[\"Active\",\"Active (Delayed)\"]}";
    public static final String COMPLETED_PROJECTS_PAGE_FILTER = "{\"status\":[\"Completed\"]}";
    public static final String ACTIVE_TASKS_PAGE_FILTER = "{\"status\":[\"Escalated\",\"Delayed\",\"Active\",\"On hold\"]}";
    public static final String UPCOMING_TASKS_PAGE_FILTER = "{\"status\":[\"Assigned\"]}";
    public static final String COMPLETED_TASKS_PAGE_FILTER = "{\"status\":[\"Completed\",\"Locked\"]}";
    /**
     * Tab identifiers named after the filter strings above; the pairing exists only in the names
     * and nothing here links them.
     */
    public static final String PROJECTS_ACTIVE_FILTER_TAB_VALUE = "activeProject";
    public static final String PROJECTS_COMPLETED_FILTER_TAB_VALUE = "completedProject";
    public final static String TASKS_ACTIVE_FILTER_TAB_VALUE = "activeTask";
    public final static String TASKS_UPCOMING_FILTER_TAB_VALUE = "upcomingTask";
    public final static String TASKS_COMPLETED_FILTER_TAB_VALUE = "completedTask";
    /**
     * Page context names are camelCase words, each distinct from the others.
     */
    public final static String TASKS_PAGE_CONTEXT = "myTasks";
    public final static String TASKS_ACTIVE_PAGE_CONTEXT = "tasksActive";
    public final static String TASKS_COMPLETED_PAGE_CONTEXT = "tasksCompleted";
    public final static String TASKS_UPCOMING_PAGE_CONTEXT = "tasksUpcoming";
    public final static String TASKS_ALL_PAGE_CONTEXT = "tasksAll";
    public final static String TASKS_FORM_PAGE_CONTEXT = "taskForm";
    /**
     * These status words are lower case, while the JSON filters above use capitalised forms such
     * as Active, so an exact String.equals between the two forms does not match.
     */
    public final static String TASKS_ACTIVE = "active";
    public final static String TASKS_COMPLETED = "completed";
    public final static String TASKS_LOCKED = "locked";

    public final static String TASKS_ESCALATED = "escalated";
    public final static String TASKS_DELAYED = "delayed";
    public final static String TASKS_ASSIGNED = "assigned";
    public final static String PROJECT_PAGE_CONTEXT = "myProjects";
    /**
     * 60 * 1000 ms is 60000 ms, one minute; the Wi-Fi duration on the next line uses the same
     * value.
     */
    public static final int BLUETOOTH_BROADCAST_IDENTITY_DURATION = 60 * 1000; //in ms
    public static final int WIFI_BROADCAST_IDENTITY_DURATION = 60 * 1000; //in ms

    /************ Cards Section -Start- ***************/
    public static final String BASE_CARD = "basecard";
    /**
     * Card type names are lower-case strings. Most have a numeric counterpart in the card type
     * legend further down; DUMMY_CARD and MESSAGE_SENT_UPDATE_STATUS do not. Some values differ
     * from their field names, for example EVENT_CARD is calendareventcard and LOCATION_TRACK_CARD
     * is ltcard.
     */
    public static final String HEADER_CARD = "headercard";
    public static final String FOOTER_CARD = "footercard";
    public static final String LINK_CARD = "linkcard";
    public static final String MASTER_CARD = "mastercard";
    public static final String LOCATION_CARD = "locationcard";
    public static final String IMAGE_CARD = "imagecard";
    public static final String SLID_SHOW_CARD = "slideshowcard";
    public static final String VIDEO_CARD = "videocard";
    public static final String NEXT_CARD = "nextcard";
    public static final String YOU_TUBE_CARD = "youtubecard";
    public static final String MESSAGE_SENT_UPDATE_STATUS = "message_sent_update_status";
    public static final String WEB_VEIW_CARD = "webviewcard";
    public static final String EVENT_CARD = "calendareventcard";
    public static final String LOCATION_TRACK_CARD = "ltcard";
    public static final String TEXT_CARD = "textcard";
    public static final String DUMMY_CARD = "dummycard";
    public static final String CAROUSEL_CARD = "carouselcard";
    public static final String BANNER_CARD = "bannercard";
    public static final String CHAT_CARD = "chatcard";
    public static final String BUTTON_CARD = "buttoncard";
    public static final String QR_CARD = "qrcard";
    public static final String PRODUCT_CARD = "productcard";
    public static final String INTERACTION_CARD = "interactioncard";
    public static final String FORM_CARD = "formcard";
    public static final String CHART_CARD = "chartcard";
    public final static String WEB = "www.";
    /**
     * These scheme prefixes include the slashes, the same form that PROTOCOL has to take.
     */
    public final static String HTTP_PROTOCOL = "http://";
    public final static String HTTPS_PROTOCOL = "https://";
    /*********** Cards Section -End- **************/


    /*SHARED PREFERENCES*/
    public static final String IS_WORKFLOW_TASKSVIEW = "isWorkFlowTasksView=true";
    /**
     * These preference strings already end in =true, so each is a whole name=value pair rather
     * than a bare key.
     */
    public static final String IS_WORKFLOW_TASKS_FORM_SUBMISSION_VIEW = "isWorkFlowTasksFormSubmissionFromAppView=true";
    public static final String IS_WORKFLOW_TASKS_FORM_SUBMISSION_VIEW_WITHOUT_ACTION = "isWorkFlowTasksFormSubmissionWithoutActionFromAppView=true";

    public static final String FIRST_TIME_HELP_SHOWN = "FIRST_TIME_HELP_SHOWN";
    public final static String SHARE_LOCATION_ACTION_DATA = "SHARE_LOCATION_ACTION_DATA";
    public final static String SHARE_PREF_LOCATION_IS_JOURNEY_STARTED = "SHARE_PREF_LOCATION_IS_JOURNEY_STARTED";
    /**
     * Holds the same text as SHARE_LOCATION_ACTION_DATA above, so storing under one name and
     * reading under the other reaches the same entry.
     */
    public final static String SHARE_PREF_LOCATION_ACTION_DATA = "SHARE_LOCATION_ACTION_DATA";
    public final static String JOURNEY_STARTED_FOR_ROUTE = "JOURNEY_STARTED_FOR_ROUTE";
    public final static String SHARE_PREF_SCREENS_HISTORY_VARIABLES = "SHARE_PREF_SCREENS_HISTORY_VARIABLES";

    /*
     * Friendly name for logging
     */
    public static final String TAG = "TwigMe";
    public final static String temporaryHolderFileName = "temporary_holder.jpg";
    public final static String temporaryHolderBeforeCropFileName = "temporary_holder_before_crop.jpg";

    public final static String BROADCAST_NEW_VERSION_AVAILABLE = "broadcast_new_version_available";
    public final static String BROADCAST_DASHBOARD_THROUGH_LOGIN_AVAILABLE = "broadcast_dashboard_through_login_available";
    /**
     * METHOD holds the same text as METHOD_POST, and DEFAULT_FETCH_METHOD further down holds the
     * same text as METHOD_GET.
     */
    public final static String METHOD = "POST";
    public final static String METHOD_GET = "GET";
    public final static String METHOD_POST = "POST";
    public final static String METHOD_PUT = "PUT";
    public final static String METHOD_DELETE = "DELETE";
    /**
     * Registration Constants
     ***/
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    /**
     * Background thread request types
     **/
    public final static int THREAD_REQUEST_TYPE_SYNC_ATTENDANCE_DATA = 1;
    /**
     * Background request types are 1 to 3, each used once.
     */
    public final static int THREAD_REQUEST_TYPE_SYNC_LOCATION_DATA = 2;
    public final static int THREAD_REQUEST_TYPE_RECEIVE_LOCATION_DATA = 3;

    /**
     * Location tracker broadcasts
     **/
    public final static String LTS_SHARE_RESULT = "me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_UPDATED";
    /**
     * Like GEOFENCE_TRACK_RESULT, the location broadcast actions start with the tracker service's
     * full class name, which sets them apart from the plain push notification action names; a
     * receiver has to match the whole string.
     */
    public final static String LTS_TRACK_RESULT = "me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_RECEIVED";

    /**
     * Push notification broadcasts
     **/
    public final static String PUSH_NOTIFICATION = "push_message_notification";
    public final static String PUSH_NOTIFICATION_LAST_MESSAGE_UNREAD_UPDATE = "push_message_notification_last_message_unread_update";
    public final static String PUSH_NOTIFICATION_CHAT_CARD = "push_chat_card_notification";
    public final static String OFFLINE_INTERACTION_IMAGES_FOLDER = "OfflineInteractionImages";
    public final static String CARD_IMAGE_CACHE_FOLDER = "CardImageCache";
    public final static String UPLOAD_FILE_ELEMENT_HAS_OFFLINE_UPLOAD_FILES = "upload_file_element_has_offline_upload_files";
    public final static String UPLOAD_FILE_ELEMENT_WITH_OFFLINE_UPLOAD_FILES = "upload_file_element_with_offline_upload_files";
    /**
     * The method and URL keys use different casing (upload_url_method, upload_Url); keys are
     * case-sensitive strings, so they must be written exactly as here.
     */
    public final static String UPLOAD_FILE_ELEMENT_WITH_OFFLINE_UPLOAD_FILES_METHOD = "upload_url_method";
    public final static String UPLOAD_FILE_ELEMENT_WITH_OFFLINE_UPLOAD_FILES_URL = "upload_Url";
    public final static String OFFLINE_IMAGES_IN_SUBMIT_FORM = "offlineImagesInSubmitForm";
    public final static String SYNC_TYPE_INTERACTION = "interaction";

    /**
     * Location tracking service
     **/
    public final static String LT_TRACK_SERVICE_STOP = "lt_track_service_stop";
    public final static String GEOFENCE_TRACK_RESULT = "me.twig.twigme.service.LocationTrackerService.GEO_FENCE_ENTER_EXIT_RESULT";

    /**
     * LEGENDS FOR TOAST MESSAGE
     **/
    public final static int TOAST_MESSAGE_LENGTH = 200;

    /**
     * LEGENDS FOR PUSH NOTIFICATION MESSAGE TYPE
     **/
    public final static int PUSH_TYPE_CHATROOM = 1;
    /**
     * The push message types are 1 and 2.
     */
    public final static int PUSH_TYPE_USER = 2;

    /**
     * LEGENDS FOR NOTIFICATIONS
     **/
    public final static int NOTIFICATION_ID = 100;
    /**
     * NOTIFICATION_MESSAGE and NOTIFICATION_MESSAGE_ID both hold 1, and the GENERAL pair both hold
     * 2, so either name of a pair gives the same number; the two ids 100 and 101 lie outside that
     * range.
     */
    public final static int NOTIFICATION_ID_BIG_IMAGE = 101;
    public final static int NOTIFICATION_MESSAGE = 1;
    public final static int NOTIFICATION_GENERAL = 2;
    public final static int NOTIFICATION_MESSAGE_ID = 1;
    public final static int NOTIFICATION_GENERAL_ID = 2;

    /**
     * LEGENDS FOR PAGE TYPES
     **/
    public final static int PAGE_TYPE_LIST = 1; //Cards in Single List type
    /**
     * Page types run from 1 to 15, each value used once, so a switch on these ints can tell every
     * page type apart; a new type needs a number not yet taken.
     */
    public final static int PAGE_TYPE_PAGER = 2;//Cards in Viewpager Type
    public final static int PAGE_TYPE_MAP = 3;
    public final static int PAGE_TYPE_CUSTOMIZE_CARDS = 4;
    public final static int PAGE_TYPE_LIST_WITH_COLLAPSING_TOOLBAR = 5;//Cards in Single List type	with collapsing toolbar
    public final static int PAGE_TYPE_GRID = 6; //Cards in Grid View
    public final static int PAGE_TYPE_GRID_WITH_COLLAPSING_TOOLBAR = 7; //Cards in Grid View with collapsing toolbar
    public final static int PAGE_TYPE_CALENDAR = 8;
    public final static int PAGE_TYPE_HOME = 9;
    public final static int PAGE_TYPE_SEARCH = 10;
    public final static int PAGE_TYPE_CHAT = 11;
    public final static int PAGE_TYPE_NOTIFICATIONS_PAGER = 12;
    public final static int PAGE_TYPE_TABLES = 13;
    public final static int PAGE_TYPE_GANTT_VIEW = 14;
    public final static int PAGE_TYPE_GANNT_VIEW_FROM_BAR_CHART = 15;

    /**
     * LEGENDS FOR CARDS TYPE
     **/
    public final static int HEADER_CARD_TYPE = 1;
    /**
     * Card type numbers are declared out of order. The values 1 through 24 are each used exactly
     * once: BUTTON is 12, FORM 13, QR 21, PRODUCT 22, CHART 23 and INTERACTION 24, all placed
     * after CHAT at 20.
     */
    public final static int FOOTER_CARD_TYPE = 2;
    public final static int BASE_CARD_TYPE = 3;
    public final static int LOCATION_CARD_TYPE = 4;
    public final static int LINK_CARD_TYPE = 5;
    public final static int MASTER_CARD_TYPE = 6;
    public final static int IMAGE_CARD_TYPE = 7;
    public final static int SLIDE_SHOW_CARD_TYPE = 8;
    public final static int VIDEO_CARD_TYPE = 9;
    public final static int YOUTUBE_CARD_TYPE = 10;
    public final static int NEXT_CARD_TYPE = 11;
    public final static int WEB_VIEW_CARD_TYPE = 14;
    public final static int EVENT_CARD_TYPE = 15;
    public final static int LOCATION_TRACK_CARD_TYPE = 16;
    public final static int TEXT_CARD_TYPE = 17;
    public final static int CAROUSEL_CARD_TYPE = 18;
    public final static int BANNER_CARD_TYPE = 19;
    public final static int CHAT_CARD_TYPE = 20;
    public final static int BUTTON_CARD_TYPE = 12;
    public final static int INTERACTION_CARD_TYPE = 24;
    public final static int FORM_CARD_TYPE = 13;
    public final static int CHART_CARD_TYPE = 23;
    public final static int QR_CARD_TYPE = 21;

    public final static int PRODUCT_CARD_TYPE = 22;
    public final static String CHART_FORMAT_PLAIN = "plain";

    // Carousel auto scroll delay in ms
    public final static int CAROUSEL_CARD_AUTO_SCROLL_AFTER_TIME = 2000;

    /**
     * LEGENDS FOR CARD LIST TYPE
     **/
    public final static String CARD_LAYOUT_TYPE_LITE = "lite";

    /**
     * Geofence transitions
     **/
    public final static String GEO_FENCE_ENTRY = "geoFenceEntry";
    public final static String GEO_FENCE_EXIT = "geoFenceExit";

    public final static String DEFAULT_FETCH_METHOD = "GET";

    public final static String IMAGE_DOWNLOADED_LOCALLY = "image_download_locally";

    /**
     * Chart types
     **/

    public final static String PIE_CHART_TYPE = "pie";

    /**
     * Chart type strings are case-sensitive; barGroup and barHorizontal are camelCase.
     */
    public final static String BAR_CHART_TYPE = "bar";

    public final static String BAR_CHART_GROUP_TYPE = "barGroup";

    public final static String BAR_CHART_HORIZONTAL_TYPE = "barHorizontal";

    public final static String LINE_CHART_TYPE = "line";

    /**
     * TABLE INTERACTION KEYS
     */
    public final static String TABLE_CELL_CLICKED = "###table_cell_clicked###";

    /**
     * End of TABLE INTERACTION KEYS
     */

    public final static String IS_JOURNEY_STARTED = "IS_JOURNEY_STARTED";

    // Action types
    public final static String ACTION_TYPE_INPUT = "INPUT";
    /**
     * Action type codes are upper-case strings, and some differ from their field names, for
     * example ACTION_TYPE_PLOT_LOCATION is PLOT_LOCATION_LINE and ACTION_TYPE_LIST_TO_CALENDAR is
     * LIST_TO_CAL, so match on the value, not the name.
     */
    public final static String ACTION_TYPE_SEARCH = "SEARCH";
    public final static String ACTION_TYPE_SCAN = "SCAN";
    public final static String ACTION_TYPE_ADD_FORM = "ADD_FORM";
    public final static String ACTION_TYPE_INPUT_FETCH = "INPUT_FETCH";
    public final static String ACTION_TYPE_EDIT_FORM = "EDIT_FORM";
    public final static String ACTION_TYPE_CLOSE_POPUP = "CLOSE_POPUP";
    public final static String ACTION_TYPE_SUBMIT_FORM = "SUBMIT_FORM";
    public final static String ACTION_TYPE_PAYUBIZ = "PAYUBIZ";
    public final static String ACTION_TYPE_RAZOR_PAY = "RAZORPAY";
    public final static String ACTION_TYPE_FETCH = "FETCH";
    public final static String ACTION_TYPE_MESSAGE = "MESSAGE";
    public final static String ACTION_TYPE_SHOW_TABLE = "SHOW_TABLE";
    public final static String ACTION_TYPE_PLOT_LOCATION = "PLOT_LOCATION_LINE";
    public final static String ACTION_TYPE_GET_DIRECTIONS = "GET_DIRECTIONS";
    public final static String ACTION_TYPE_ADD_PRODUCT = "ADD_PRODUCT";
    public final static String ACTION_TYPE_EDIT_PRODUCT = "EDIT_PRODUCT";
    public final static String ACTION_TYPE_ON_DEMAND = "ON_DEMAND";
    public final static String ACTION_TYPE_LIST_TO_CALENDAR = "LIST_TO_CAL";
    public final static String ACTION_TYPE_CUSTOMIZE_CARDS = "CUSTOMIZE_CARDS";
    public final static String ACTION_TYPE_HTML_CHARTS = "HTML_CHARTS";
    public final static String ACTION_TYPE_FAST_SCAN = "FAST_SCAN";
    public final static String ACTION_TYPE_FAST_SCAN_ATTENDANCE = "FAST_SCAN_ATTENDANCE";
    public final static String ACTION_TYPE_NATIVE = "NATIVE";
    public final static String ACTION_TYPE_TOGGLE = "TOGGLE";
    public final static String ACTION_TYPE_SHARE_LOCATION = "SHARE_LOCATION";
    public final static String ACTION_TYPE_SET_LOCATION = "SET_LOCATION";
    public final static String ACTION_TYPE_SET_GEOFENCE = "SET_GEOFENCE";
    public final static String ACTION_TYPE_HELP_INFORMATION = "HELP_INFORMATION";

    // App themes
    public final static String APP_THEME_DEFAULT = "default";
    /**
     * Theme names are lower case except blueGrey.
     */
    public final static String APP_THEME_BLUE = "blue";
    public final static String APP_THEME_RED = "red";
    public final static String APP_THEME_PURPLE = "purple";
    public final static String APP_THEME_BROWN = "brown";
    public final static String APP_THEME_ORANGE = "orange";
    public final static String APP_THEME_LIME = "lime";
    public final static String APP_THEME_BLUE_GREY = "blueGrey";
    public final static String APP_THEME_PINK = "pink";
    public final static String APP_THEME_TEAL = "teal";
    public final static String APP_THEME_YELLOW = "yellow";
    public final static String CURRENT_PAGE_DATA_BEFORE_THEME_CHANGE = "CurrentPageDataBeforeThemeChange";

    public final static String RANGE_TYPE_FILTER = "Range";

    /**
     * Filter type names begin with a capital letter, and CheckBox also has a capital inside the
     * word.
     */
    public final static String RADIO_TYPE_FILTER = "Radio";
    public final static String CHECKBOX_TYPE_FILTER = "CheckBox";

    //API Header Device
    public final static String API_HEADER_DEVICE = "android";

    public static final String MIME_TEXT_PLAIN = "text/plain";

    /**
     * Request code for activities
     **/

    final public static int REQUEST_SCAN_QR = 49374; // for QR Scanning
    /**
     * Activity request codes count down from 932 to 909. The outliers are 9000, 1000, 6 and 1, and
     * REQUEST_INTERACTION_FROM_INTERACTION further down takes 933.
     */
    public final static int REQUEST_LOCATION_SAVE_SETTINGS = 932;
    public final static int REQUEST_LANGUAGE_SET = 931;
    public final static int REQUEST_PAYU_REQUEST_CODE = 930;
    public final static int REQUEST_RESULT_RAZOR_PAY_SUCCESS = 929;
    public final static int REQUEST_RESULT_FORM_SUBMIT_AND_FETCH = 928;
    public final static int SET_GEOFENCE_REQUEST = 927;
    public final static int REQUEST_LOCATIONS_GEOFENCE = 926;
    public final static int REQUEST_RESULT_MULTIPLE_ATTACHMENT = 925;
    public final static int REQUEST_RESULT_PRODUCT_INPUT = 924;
    public final static int REQUEST_CONTACTS_READ = 923;
    public final static int REQUEST_LOCATION_TRACK_SETTINGS = 922;
    public final static int REQUEST_INBOX = 921;
    public final static int REQUEST_REFRESH_NEEDED = 921;
    public final static int REQUEST_RESULT_FILE_PICK = 920;
    public final static int REQUEST_NOTIFICATIONS = 919; //Notifications
    public final static int REQUEST_RETURN = 918;
    public final static int REQUEST_ISBN_IDENTITY = 917;
    public final static int REQUEST_LOCATION_SETTINGS = 916;
    public final static int REQUEST_USER_IDENTITY_WIFI = 915;
    public final static int REQUEST_USER_IDENTITY_BT = 914;
    public final static int REQUEST_USER_IDENTITY_QR = 913;
    public final static int REQUEST_USER_IDENTITY = 912;
    public final static int REQUEST_RESULT_INTERACTION = 911;
    public final static int REQUEST_RESULT_INTERACTION_INPUT_FETCH = 910;
    public final static int REQUEST_RESULT_INTERACTION_INPUT = 909;
    public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public final static int RESULT_SETTINGS = 1;
    public final static int SET_LOCATION_REQUEST = 1000;
    public final static int SHOW_IDENTITY = 6;
    /**
     * String flags, as opposed to the int request codes above.
     */
    public final static String DO_NOT_STORE_IN_HISTORY = "do_not_store_in_history";
    public final static String SHOW_ATTENDANCE_MARKED_UNMARKED_IN_LOCK_MODE = "show_attendance_marked_unmarked_in_lock_mode";
    /***
     * Nav Drawer Constants
     ***/
    public static final int SIDEBAR_HOME = 24;
    /**
     * Drawer item ids are 1 to 9 without 6, then SIDEBAR_HOME at 24, 26 to 29, and 999 for the
     * powered-by entry.
     */
    public final static int SIDEBAR_INBOX = 1;
    public final static int SIDEBAR_SETTINGS = 2;
    public final static int SIDEBAR_LOGOUT = 3;
    public final static int SIDEBAR_FEEDBACK = 4;
    public final static int SIDEBAR_ABOUT = 5;
    public final static int SIDEBAR_NOTIFICATIONS = 7;
    public final static int SIDEBAR_HELP = 8;
    public final static int SIDEBAR_TEST = 9;
    public final static int SIDEBAR_POWERED_BY = 999;
    public final static int SIDEBAR_MYTASK = 26;
    public final static int SIDEBAR_MY_CONNECTION = 27;
    public final static int SIDEBAR_SCAN_OPTIONS = 28;
    public final static int SIDEBAR_SCAN_QR = 29;

    /***** NFC Activity Section -Start- *****/
    /** Constants for NFC Activty Requests **/
    public static final int NFC_NOT_AVAILABEL = -1;
    /**
     * The NFC states are ordered -1 for not available, 0 for disabled and 1 for enabled.
     */
    public final static int NFC_DISABLED = 0;
    public final static int NFC_ENABLED = 1;
    public final static int NFC_ENABLE_REQUEST_CODE = 10;
    /***** NFC Activity Section -End- *****/

    public static final int MANUAL_TAG_REQUEST = 10240;

    public static final int REQUEST_INTERACTION_FROM_INTERACTION = 933;
    /**
     * The error codes use 1 to 5 and 8, each once.
     */
    public final static int AUTO_LOGOUT_ERROR_CODE = 5;
    public final static int USER_INVALID_ERROR_CODE = 2;
    public final static int EMAIL_USER_NOT_ACTIVE_ERROR_CODE = 1;
    public final static int INVALID_LOGIN_TOKEN_ERROR_CODE = 3;
    public final static int INVALID_PASSWORD_ERROR_CODE = 8;
    public final static int USER_INACTIVE_PHONE_ERROR_CODE = 4;

    public final static String NEXT_PAGE_JSON = "NEXT_PAGE_JSON";
    public final static String NEXT_PAGE_JSON_URL = "NEXT_PAGE_JSON_URL";
    /**
     * Permission request codes run from 200 to 209, each used once; PERMISSION_REQUEST_PHONE_STATE
     * stands apart at 501.
     */
    public final static int PERMISSION_REQUEST_CODE = 200;
    public final static int PERMISSION_REQUEST_CAMERA = 201;
    public final static int PERMISSION_REQUEST_CALL_PHONE = 202;
    public final static int PERMISSION_REQUEST_LOCATION = 203;
    public final static int PERMISSION_REQUEST_LOCATION_FOR_WIFI = 204;
    public final static int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 205;
    public final static int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FILE_PICK = 206;
    public final static int PERMISSION_REQUEST_LOCATION_TRACK = 207;
    public final static int PERMISSION_REQUEST_READ_CONTACTS = 208;
    public final static int PERMISSION_REQUEST_LOCATION_SAVE = 209;

    public final static int PERMISSION_REQUEST_PHONE_STATE = 501;

    /**
     * Scan modes: 0 for both radios, 1 for Bluetooth only, 2 for Wi-Fi only.
     */
    public final static int SCAN_ALL = 0;
    public final static int SCAN_BLUETOOTH_ONLY = 1;
    public final static int SCAN_WIFI_ONLY = 2;

    public final static String SCAN_PERFORM_IN_LOCK_MODE = "scan_perform_in_lock_mode";

    public final static int ENABLE_LOCATION_TRACKING = 23;

    /**
     * Tag lists use 10 to 16 and user lists 20 to 22. Across this block, ENABLE_LOCATION_TRACKING
     * and the drawer ids, each value from 20 to 29 is used once.
     */
    public final static int RECENT_TAGS = 10;
    public final static int FAVORITE_TAGS = 11;
    public final static int OWNED_TAGS = 12;
    public final static int FOLLOWING_TAGS = 13;
    public final static int SHARED_TAGS = 14;
    public final static int REGISTERED_TAGS = 15;
    public final static int NEARBY_TAGS = 16;
    public final static int RECENT_USERS = 20;
    public final static int FAVORITE_USERS = 21;
    public final static int FOLLOWING_USERS = 22;
    public final static int DRAWER_HEADER_PROFILE_PIC = 25;

    public final static String ENTRY_CHECKLIST = "ENTRY";
    public final static String EXIT_CHECKLIST = "EXIT";
    public final static String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public final static String CARD_IN_TAB_TABLE_INDEX = "card_in_tab_table_index";
    /**
     * The value INTERACTION_TO_INTERACTION differs from the field name.
     */
    public final static String SUBMIT_TYPE_INPUT = "INTERACTION_TO_INTERACTION";

    /**
     * Table cell display styles are upper-case words.
     */
    public final static String TABLE_CELL_CIRCULAR = "CIRCULAR";
    public final static String TABLE_CELL_BAR = "BAR";
    public final static String TABLE_CELL_RATING = "RATING";

    /**
     * The report types gantt and table are lower case.
     */
    public final static String TABLE_REPORT_GANTT_TYPE = "gantt";
    public final static String TABLE_REPORT_TABLE_TYPE = "table";

    /**
     * The input widget type strings mix styles, label and editText, then text, int and float; each
     * has to be matched exactly as written.
     */
    public final static String TABLE_INPUT_WIDGET_TEXT_TYPE = "label";
    public final static String TABLE_INPUT_WIDGET_INPUT_TYPE = "editText";
    public final static String TABLE_INPUT_WIDGET_INPUT_TEXT_TYPE = "text";
    public final static String TABLE_INPUT_WIDGET_INPUT_INT_TYPE = "int";
    public final static String TABLE_INPUT_WIDGET_INPUT_FLOAT_TYPE = "float";

}
