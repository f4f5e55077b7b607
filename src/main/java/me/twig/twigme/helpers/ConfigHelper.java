/*
 * Reads settings from the properties file in the raw resource R.raw.config, using the app context
 * held by TwigMe. The constants are the property keys that callers pass to the two getters. Each
 * call reopens and reparses the whole file, and nothing is cached between calls.
 */
package me.twig.twigme.helpers;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import me.twig.twigme.R;
import me.twig.twigme.global.TwigMe;
import me.twig.twigme.logger.Log;

public final class ConfigHelper {
    public static String ALLOW_LOGIN_ONLY_BUSINESS_USER = "allow_login_only_business_user";
    public static String ALLOW_LOGIN_WITH_ONLY_EMAIL = "allow_login_with_only_email";
    public static String ALLOW_LOGIN_WITH_ONLY_MOBILE = "allow_login_with_only_mobile";
    public static String BLOCK_GOOGLE_LOGIN = "block_google_login";
    public static String SHOW_LANGUAGE_SELECTION_SCREEN_FIRST_TIME ="show_Language_selection_screen_first_time";
    public static String SHOW_ONLY_CAMERA_IN_IMAGE_FILE_PICKER ="show_only_camera_in_image_file_picker";
    public static String SHOW_ONLY_FILE_BROWSE_IN_IMAGE_FILE_PICKER = "show_only_file_browse_in_image_file_picker";
    public static String  IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION = "is_bottombar_with_home_and_notification";
    public static String NOTIFICATION_ON_TOPBAR ="notification_on_topbar";
    public static String NEW_CARD_ON_TOPBAR ="new_card_on_topbar";
    public static String CONFIG_CARD_ON_TOPBAR = "config_card_on_topbar";
    public static String SHOW_QR_ON_MENU = "show_qr_on_menu";
    public static String SHOW_LOGGED_IN_USERNAME_AS_TITLE_IN_APP = "show_logged_in_username_as_title_in_app";
    public static String IS_WORKFLOW_TYPE_BUSINESS = "is_workflow_type_business";
    public static String BY_PASS_CROP_IMAGE = "by_pass_crop_image";
    public static String SHOW_REQUEST_IN_PROGRESS_ON_CONNECTION_TIMEOUT = "show_request_in_progress_on_connection_timeout";
    public static String BY_PASS_COMPRESS_POPUP = "by_pass_compress_popup";
    /**
     * The constant name and the key text differ; lookups use the text
     * "number_of_project_to_be_cached".
     */
    public static String PROJECT_TO_BE_CACHED = "number_of_project_to_be_cached";
    public static String SHOW_LOGGEDIN_USER_DETAILS = "show_loggedin_user_details";
    public static String TITLE_BAR_TO_HOME_NAVIGATION = "title_bar_to_home_navigation";

    public static String FORM_CARD_IS_EXPAND = "form_card_is_expand";
    public static String FORM_CARD_EXPAND_COLLAPSE_TYPE = "form_card_expand_collapse_type";

    public static String TOOL_BAR_EXPAND_LOCK ="tool_bar_expand_lock";

    public static String KEY_APP_NAME = "app_name";
    public static String KEY_SHOW_THREE_DOTS_ACTION = "show_three_dots_action";
    public static String KEY_IS_FLAT_LAYOUT_WITH_BORDER = "flat_layout_with_border";

    public static String KEY_BUSINESS_TAG_ID = "business_tag_id";
    public static String KEY_GCM_SENDER_ID = "gcm_project_id";

    public static String KEY_DOMAIN = "domain";
    public static String KEY_PROTOCOL = "protocol";
    public static String KEY_IS_GROUP_TYPE_NOTIFICATIONS = "group_type_notification";
    public static String KEY_IS_FLAT_LAYOUT = "flat_layout";
    public static String KEY_THREE_DOTS_ICON_NAME = "three_dots_icon_name";
    public static String FORM_ELEMENT_SHOW_HIDDEN_ELEMENT_ON_FORM_CARD = "form_element_show_hidden_element_on_form_card";

    /**
     * The key must be present in the file, because getProperty returns null for an absent key and
     * the trim call would then throw a NullPointerException that neither catch clause handles. A
     * missing resource or a read failure is logged and yields null.
     */
    public static String getConfigValue(String key) {
        Resources resources = TwigMe.getAppContext().getResources();
        try (InputStream rawResource = resources.openRawResource(R.raw.config)) {

            // The stream is closed when the block exits.
            Properties properties = new Properties();
            properties.load(rawResource);

            // Trimming removes any trailing spaces left in the file, so a line "domain=example.org
            // " yields "example.org".
            return properties.getProperty(key).trim();
        } catch (Resources.NotFoundException e) {
            Log.e("TwigMe", "Unable to find the config file: " + e.getMessage());
        } catch (IOException e) {
            Log.e("TwigMe", "Failed to open config file.");
        }
        return null;
    }

    /**
     * Comparison ignores case after trimming, so "TRUE" and " True " give true, while "yes" or "1"
     * give false. A missing resource or a read failure also gives false, so false does not prove
     * the file was read. As with getConfigValue, an absent key throws a NullPointerException.
     */
    public static boolean getConfigValueBoolean(String key) {
        Resources resources = TwigMe.getAppContext().getResources();
        try (InputStream rawResource = resources.openRawResource(R.raw.config)) {
            Properties properties = new Properties();
            properties.load(rawResource);

            if(properties.getProperty(key).trim().equalsIgnoreCase("true")){
                return  true;
            }else {
                return  false;
            }
        } catch (Resources.NotFoundException e) {
            Log.e("TwigMe", "Unable to find the config file: " + e.getMessage());
        } catch (IOException e) {
            Log.e("TwigMe", "Failed to open config file.");
        }
        return false;
    }


}
