/*
 * Recognises strings seen by the app (links, bare codes, Wi-Fi network names and Bluetooth device
 * names) with whole-string regular expressions and extracts the code they carry. Every check calls
 * Pattern.matches, so the entire input must fit a pattern, and the pattern is compiled again on
 * each call. Each extractor first runs the matching check, then cuts the text after the last "/"
 * or ":". The only shared state is the constant patterns, some built from Constants when the class
 * loads.
 */
package me.twig.twigme.util;

import java.util.regex.Pattern;

import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;

public class TwigMeChecker {
    public static final String HTTPS_URL_REGEX = "https://twig\\.me/[A-Z2-9&&[^IO]]{13}";
    public static final String HTTPS_WWW_URL_REGEX = "https://www\\.twig\\.me/[A-Z2-9&&[^IO]]{13}";
    public static final String HTTP_URL_REGEX = "http://twig\\.me/[A-Z2-9&&[^IO]]{13}";
    public static final String HTTP_WWW_URL_REGEX = "http://www\\.twig\\.me/[A-Z2-9&&[^IO]]{13}";
    public static final String HTTP_URL_REGEX_OTHER_SERVER = Constants.URL_HOST.concat("/[A-Z2-9&&[^IO]]{13}");
    public static final String HTTP_WWW_URL_REGEX_OTHER_SERVER = "http://".concat("www.").concat(Constants.DOMAIN).concat("/[A-Z2-9&&[^IO]]{13}");
    public static final String TWIG_ME_SIMPLE_REGEX = "[A-Z2-9&&[^IO]]{13}";
    /**
     * An optional letters-and-digits prefix, then ":::", then 13 to 32 code symbols, for example
     * "Cafe:::ABCDEFGHJKLMN".
     */
    public static final String TWIG_ME_WIFI_SSID_REGEX = "[A-Za-z0-9]*:::[A-Z2-9&&[^IO]]{13,32}";
    /**
     * The name must start with ":" and be followed by at least 11 further characters.
     */
    public static final String TWIG_ME_BLUETOOTH_REGEX = ":[A-Za-z0-9-_]{11}[A-Za-z0-9-_]*";
    public static final String WWW_URL_REGEX = "www\\.twig\\.me/[A-Z2-9&&[^IO]]{13}";
    /**
     * Accepts a versioned path ("v" or "V" with 1 to 4 digits) followed by anything, so no code is
     * required at the end.
     */
    public static final String URL_REGEX_WITH_SERVER_API = Constants.URL_HOST.concat("/(v|V)[0-9]{1,4}/.*");
    public static final String HTTP_WWW_URL_REGEX_WITH_SERVER_API = "http://".concat("www.").concat(Constants.DOMAIN).concat("/(v|V)[0-9]{1,4}/.*");
    public static final String HTTPS_WWW_URL_REGEX_WITH_SERVER_API = "https://".concat("www.").concat(Constants.DOMAIN).concat("/(v|V)[0-9]{1,4}/.*");

    public static boolean isTwigMeShareURL(String input) {
        String shareUrlApiRegex = "/v[0-9]{1,3}/share/";
        String httpRegexSave = "http://".concat("www.").concat(Constants.DOMAIN).concat(shareUrlApiRegex).concat(".*");
        String httpsRegexSave = "https://".concat("www.").concat(Constants.DOMAIN).concat(shareUrlApiRegex).concat(".*");
        String httpRegex = "http://".concat(Constants.DOMAIN).concat(shareUrlApiRegex).concat(".*");
        String httpsRegex = "https://".concat(Constants.DOMAIN).concat(shareUrlApiRegex).concat(".*");

        return Pattern.matches(httpRegexSave, input) ||
                Pattern.matches(httpRegex, input) ||
                Pattern.matches(httpsRegexSave, input) ||
                Pattern.matches(httpsRegex, input);
    }

    /**
     * The path may be anything, even a single "/", so every share URL above also passes this
     * check.
     */
    public static boolean isTwigMeBusinessUrl(String input) {
        String businessUrlRegex = "/".concat(".*");
        String httpRegexSave = "http://".concat("www.").concat(Constants.DOMAIN).concat(businessUrlRegex);
        String httpsRegexSave = "https://".concat("www.").concat(Constants.DOMAIN).concat(businessUrlRegex);
        String httpRegex = "http://".concat(Constants.DOMAIN).concat(businessUrlRegex);
        String httpsRegex = "https://".concat(Constants.DOMAIN).concat(businessUrlRegex);

        return Pattern.matches(httpRegexSave, input) ||
                Pattern.matches(httpRegex, input) ||
                Pattern.matches(httpsRegexSave, input) ||
                Pattern.matches(httpsRegex, input);
    }

    public static boolean isTwigMeTag(String input, boolean hasUrl) {
        if (hasUrl) {
            return Pattern.matches(HTTP_URL_REGEX, input) ||
                    Pattern.matches(HTTPS_URL_REGEX, input) ||
                    Pattern.matches(HTTP_WWW_URL_REGEX, input) ||
                    Pattern.matches(HTTPS_WWW_URL_REGEX, input) ||
                    Pattern.matches(WWW_URL_REGEX, input) ||
                    Pattern.matches(HTTP_WWW_URL_REGEX_OTHER_SERVER, input) ||
                    Pattern.matches(HTTP_URL_REGEX_OTHER_SERVER, input) ||
                    Pattern.matches(URL_REGEX_WITH_SERVER_API, input) ||
                    Pattern.matches(HTTP_WWW_URL_REGEX_WITH_SERVER_API, input) ||
                    Pattern.matches(HTTPS_WWW_URL_REGEX_WITH_SERVER_API, input);
        }

        return Pattern.matches(TWIG_ME_SIMPLE_REGEX, input);
    }

    public static boolean isTwigMeWiFiSsid(String input) {
        return Pattern.matches(TWIG_ME_WIFI_SSID_REGEX, input);
    }

    public static boolean isTwigMeBluetoothDevice(String input) {
        return Pattern.matches(TWIG_ME_BLUETOOTH_REGEX, input) || Pattern.matches(TWIG_ME_WIFI_SSID_REGEX, input);
    }

    public static boolean isTwigMeBluetoothDeviceBT(String input) {
        return Pattern.matches(TWIG_ME_BLUETOOTH_REGEX, input);
    }

    public static boolean isTwigMeBluetoothDeviceWifi(String input) {
        return Pattern.matches(TWIG_ME_WIFI_SSID_REGEX, input);
    }

    /**
     * Returns everything after the last "/"; for an API-form link ending in "/" this is the empty
     * string.
     */
    public static String getTwigMeTagFromTwigMeUrl(String twigMeUrl) {
        if(isTwigMeTag(twigMeUrl, true)) {
            return twigMeUrl.substring(twigMeUrl.lastIndexOf("/") + 1);
        } else {
            return null;
        }
    }

    /**
     * On a non-matching URL, concatenating null gives the literal text ":::null".
     */
    public static String getTwigMeNameFromTwigMeUrl(String twigMeUrl) {
        if(isTwigMeTag(twigMeUrl, true)) {
            return ":::" + twigMeUrl.substring(twigMeUrl.lastIndexOf("/") + 1);
        } else {
            return ":::" + null;
        }
    }

    public static String getTwigMeTagFromBluetoothDevice(String bluetoothDevice) {
        String result = null;
        if(isTwigMeBluetoothDeviceBT(bluetoothDevice)) {
            // The Bluetooth pattern forces ":" at index 0, so this keeps indexes 1 to 11:
            // ":ABCdef12345xyz" gives "ABCdef12345".
            result = bluetoothDevice.substring(bluetoothDevice.indexOf(":") + 1, 12);
        }else if(isTwigMeBluetoothDeviceWifi(bluetoothDevice)) {
            // The code of 13 to 32 characters follows the last ":", after any prefix.
            result = bluetoothDevice.substring(bluetoothDevice.lastIndexOf(":") + 1);
        }

        // Logs the input and the result, which is null when neither form matched.
        Log.i("BT CHECKER", "[" + bluetoothDevice + "] [" + result + "]");
        return result;
    }


    public static String getTwigMeTagFromWiFiSsid(String ssid) {
        if(isTwigMeWiFiSsid(ssid)) {
            // The SSID prefix cannot contain ":", so the last colon is the third of ":::" and the
            // remainder is the code.
            return ssid.substring(ssid.lastIndexOf(":") + 1);
        } else {
            return null;
        }
    }
}
