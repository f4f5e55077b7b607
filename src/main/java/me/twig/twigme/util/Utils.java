package me.twig.twigme.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.ProjectTaskFormUrlDetails;
import me.twig.twigme.helpers.RealPathUtil;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.receivers.CardInteractionSyncAlarmReceiver;
import me.twig.twigme.receivers.OfflineProjectTasksFormFetchAlarmReceiver;

/**
 * Static helpers shared by the screens and services: dates and times, text and URL encoding,
 * gzip for intent payloads and the offline store, files and mime types, colours and drawables,
 * validation, and starting the background sync alarms.
 */
public class Utils {

    // Session: what api.TwigmeAPI stored in StoredData at login.

    /**
     * The name the user logs in with (email or mobile); null when nobody is logged in.
     */
    public static String getUsername(Context context) {
        return StoredData.get(context, "uname");
    }

    public static String getDisplayName(Context context) {
        return StoredData.get(context, "displayName");
    }

    public static String getUserEmail(Activity activity) {
        return StoredData.get(activity, "email");
    }

    public static String getUserPhone(Activity activity) {
        return StoredData.get(activity, "phone");
    }

    public static String getUserProfilePic(Activity activity) {
        return StoredData.get(activity, "profilePic");
    }

    /**
     * The user's own tag as a URL, URL_HOST/&lt;TAG&gt;.
     */
    public static String getUserID(Context context) {
        return StoredData.get(context, "uid");
    }

    /**
     * A user counts as logged in while a login token is stored; logout and the auto-logout code
     * remove it.
     */
    public static boolean checkUserIsLoggedIn(Context context) {
        return StoredData.get(context, "token") != null;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The phone's IMEI when READ_PHONE_STATE is granted and the system still hands it out, else
     * the ANDROID_ID.
     */
    public static String getUniqueDeviceId(Activity activity) {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (deviceId == null)
            deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }


    private static final String TAG = "TwigMe";
    // The server's date time form, always UTC.
    private static final String SERVER_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /*
    Dates and times
     */

    /**
     * The current time in format, in UTC when utc is set, else in local time.
     */
    public static String GetDateTimeAsString(boolean utc, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        if (utc) {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return simpleDateFormat.format(new Date());
    }

    /**
     * Reformats dateTime from inputFormat to outputFormat, time zone unchanged. An unreadable
     * value comes back as it was.
     */
    public static String convertDateTime(String dateTime, String inputFormat, String outputFormat) {
        return convert(dateTime, inputFormat, outputFormat, TimeZone.getDefault());
    }

    /**
     * Turns a server (UTC) dateTime into local time. An unreadable value comes back as it was.
     */
    public static String convertDateTimeLocal(String dateTime, String inputFormat, String outputFormat) {
        return convert(dateTime, inputFormat, outputFormat, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Same as convertDateTimeLocal, with the formats first.
     */
    public static String convertUTCTimeToLocalTime(String inputFormat, String outputFormat, String dateTime) {
        return convert(dateTime, inputFormat, outputFormat, TimeZone.getTimeZone("UTC"));
    }

    private static String convert(String dateTime, String inputFormat, String outputFormat, TimeZone inputTimeZone) {
        try {
            SimpleDateFormat input = new SimpleDateFormat(inputFormat, Locale.getDefault());
            input.setTimeZone(inputTimeZone);
            SimpleDateFormat output = new SimpleDateFormat(outputFormat, Locale.getDefault());
            return output.format(input.parse(dateTime));
        } catch (Exception e) {
            Log.e(TAG, "Unable to convert date " + dateTime);
            return dateTime;
        }
    }

    /**
     * @return the date, or null when dateString does not match format.
     */
    public static Date convertDateStringToDate(String dateString, String format) {
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String convertDateToStringDate(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * Whole units ("Days", "Hours", "Minutes", else seconds) from startDate to endDate.
     */
    public static long getDateDifference(Date startDate, Date endDate, String unit) {
        long millis = endDate.getTime() - startDate.getTime();
        switch (unit) {
            case "Days":
                return TimeUnit.MILLISECONDS.toDays(millis);
            case "Hours":
                return TimeUnit.MILLISECONDS.toHours(millis);
            case "Minutes":
                return TimeUnit.MILLISECONDS.toMinutes(millis);
            default:
                return TimeUnit.MILLISECONDS.toSeconds(millis);
        }
    }

    /**
     * A time in milliseconds as local "yyyy-MM-dd HH:mm:ss", the form the notification table
     * keeps.
     */
    public static String getDateTimeFromTimestamp(long timestamp) {
        return new SimpleDateFormat(SERVER_DATE_TIME_FORMAT, Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * A stored "yyyy-MM-dd HH:mm:ss" time as it reads relative to now ("5 minutes ago"); the text
     * itself when it has another form.
     */
    public static CharSequence getTimeStampFromString(String timestamp) {
        try {
            Date date = new SimpleDateFormat(SERVER_DATE_TIME_FORMAT, Locale.getDefault()).parse(timestamp);
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        } catch (Exception e) {
            return timestamp;
        }
    }

    /**
     * The device's offset from UTC, e.g. "+05:30".
     */
    public static String getCurrentTimezoneOffset() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
    }

    /*
    Date parts of a "yyyy-MM-dd" date and a "HH:mm" time, for the date and time pickers; an
    unreadable value gives today's part.
     */

    public static int getYearFromDateString(String date) {
        return dateCalendar(date).get(Calendar.YEAR);
    }

    /**
     * Zero based, like Calendar and DatePicker: "2020-03-05" gives 2.
     */
    public static int getMonthFromDateString(String date) {
        return dateCalendar(date).get(Calendar.MONTH);
    }

    public static int getDayFromDateString(String date) {
        return dateCalendar(date).get(Calendar.DAY_OF_MONTH);
    }

    private static Calendar dateCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        Date parsed = convertDateStringToDate(date, "yyyy-MM-dd");
        if (parsed != null) {
            calendar.setTime(parsed);
        }
        return calendar;
    }

    public static int getHourFromTimeString(String time) {
        return timeCalendar(time).get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinutesFromTimeString(String time) {
        return timeCalendar(time).get(Calendar.MINUTE);
    }

    private static Calendar timeCalendar(String time) {
        Calendar calendar = Calendar.getInstance();
        Date parsed = convertDateStringToDate(time, "HH:mm");
        if (parsed != null) {
            calendar.setTime(parsed);
        }
        return calendar;
    }

    /*
    Numbers
     */

    public static boolean checkDoubleIsInteger(double value) {
        return !Double.isInfinite(value) && value == Math.floor(value);
    }

    /**
     * @return the value of a decimal such as "9.5", or -1 for anything else (a whole number is
     * left to checkIsInteger).
     */
    public static double checkIsDouble(String value) {
        if (value == null || !value.contains(".")) {
            return -1d;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return -1d;
        }
    }

    /**
     * @return the value of a whole number, or -1 when value is not one.
     */
    public static int checkIsInteger(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /*
    Text, URLs and payloads
     */

    public static String URLEncodeString(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Chat text travels as the Latin-1 reading of its UTF-8 bytes: convertToUTF8 makes that form
     * for sending and convertFromUTF8 turns a received one back into the text.
     */
    public static String convertToUTF8(String value) {
        try {
            return new String(value.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String convertFromUTF8(String value) {
        try {
            return new String(value.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static Spanned getValueFromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    public static boolean isJSONValid(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            try {
                new JSONArray(text);
            } catch (JSONException e1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A web address, with or without its scheme ("example.com/a" counts).
     */
    public static boolean isUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text).matches();
    }

    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Ten digits, the mobile number form the login screens ask for.
     */
    public static boolean isValidMobile(String text) {
        return text != null && text.matches("^[0-9]{10}$");
    }

    /**
     * The "users" query parameter that tells the server which context (user tag) the context bar
     * has selected: users={"selected":"<usertagid>"}, left unencoded as the other callers add it.
     */
    public static String makeUserContextUrlParameter(String usertagid) {
        JSONObject users = new JSONObject();
        try {
            users.put("selected", usertagid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "users=".concat(users.toString());
    }

    /**
     * Drops the parts of a request body that change from one request to the next without
     * changing the page (the recently visited tags), so the offline store finds a page again by
     * its payload. A body that is not a JSON object comes back as it was.
     */
    public static String removeNotRequiredFieldFromPayload(String payload) {
        try {
            JSONObject jsonObject = new JSONObject(payload);
            jsonObject.remove("recentTagIds");
            return jsonObject.toString();
        } catch (JSONException e) {
            return payload;
        }
    }

    /**
     * The page a tap on the card opens (its click-through request), to fetch and keep for
     * offline use under the project's all-tasks context, which the offline store keeps its
     * latest projects by; null when the card opens nothing.
     */
    public static ProjectTaskFormUrlDetails getOnClickProjectCardUrl(CardModel cardModel, String projectId) {
        if (cardModel.getCtUrl() == null || cardModel.getCtUrl().trim().length() == 0) {
            return null;
        }
        return new ProjectTaskFormUrlDetails(cardModel.getCtUrl(), cardModel.getCtMethod(), cardModel.getCtJsonData(), Constants.TASKS_ALL_PAGE_CONTEXT, projectId);
    }

    /**
     * Gzip of the UTF-8 text, for large intent extras and the offline store.
     */
    public static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bos);
        gzipOutputStream.write(text.getBytes("UTF-8"));
        gzipOutputStream.close();
        return bos.toByteArray();
    }

    public static String ungzip(byte[] bytes) throws IOException {
        InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, read);
        }
        inputStream.close();
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Logs text of any length: the platform log cuts a line at about 4000 characters.
     */
    public static void logComplete(String text) {
        int chunk = 4000;
        for (int i = 0; i < text.length(); i += chunk) {
            Log.d(TAG, text.substring(i, Math.min(text.length(), i + chunk)));
        }
    }

    /**
     * A null message shows the general error text.
     */
    public static void showToast(final Context context, String message) {
        if (message == null) {
            message = context.getResources().getString(R.string.oopsSomethingWentWrong);
        }
        // A toast needs a looper: from a job's background thread it is shown on the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final String text = message;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /*
    Files
     */

    /**
     * The extension of a file name without the dot ("a.PDF" gives "PDF"), null when it has none.
     */
    public static String getExtensionFromFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1 || dot < fileName.lastIndexOf('/')) {
            return null;
        }
        return fileName.substring(dot + 1);
    }

    /**
     * The last path segment of a URL or path, without query or fragment.
     */
    public static String getFileNameFromUrl(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The lower case extension of the file a URL or path names, "" when it has none.
     */
    public static String getFileExtensionFromUrl(String url) {
        String extension = getExtensionFromFileName(getFileNameFromUrl(url));
        return extension == null ? "" : extension.toLowerCase(Locale.US);
    }

    /**
     * A new file name for a download with no name of its own, e.g. "IMG_20200305_160701.jpg".
     */
    public static String getUniqueImageFilename(String extension) {
        return "IMG_" + GetDateTimeAsString(false, "yyyyMMdd_HHmmssSSS") + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * The media sub-folder a download goes to by its kind: Images, Videos, Audio or Documents.
     */
    public static String getTwigMeFolderNameBasedOnFileExtension(String fileName) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtensionFromUrl(fileName));
        if (mimeType == null) {
            return "Documents";
        } else if (mimeType.startsWith("image/")) {
            return "Images";
        } else if (mimeType.startsWith("video/")) {
            return "Videos";
        } else if (mimeType.startsWith("audio/")) {
            return "Audio";
        }
        return "Documents";
    }

    /**
     * @param file        a file name or path, or its extension alone when isExtension is set.
     */
    public static boolean isImageFile(String file, boolean isExtension) {
        String extension = isExtension ? file : getExtensionFromFileName(file);
        if (extension == null) {
            return false;
        }
        switch (extension.toLowerCase(Locale.US)) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return true;
            default:
                return false;
        }
    }

    /**
     * Mime type of a picked file: the provider's answer, else by its extension.
     */
    public static String getFileMimeType(Context context, Uri uri) {
        String mimeType = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        }
        if (mimeType == null) {
            mimeType = getMimeType(context, uri);
        }
        return mimeType;
    }

    /**
     * Mime type by the extension of the file the URI names.
     */
    public static String getMimeType(Context context, Uri uri) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtensionFromUrl(uri.toString()));
    }

    public static String getFileNameFromUri(Context context, Uri uri) {
        String name = queryOpenable(context, uri, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : uri.getLastPathSegment();
    }

    public static long getFileSize(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        String size = queryOpenable(context, uri, OpenableColumns.SIZE);
        try {
            return size != null ? Long.parseLong(size) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The path of the file on the device, null when the provider gives none.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return RealPathUtil.getRealPathFromURI_API19(context, uri);
    }

    private static String queryOpenable(Context context, Uri uri, String column) {
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /*
    Colours, drawables and bitmaps
     */

    /**
     * True for colours on which white text reads better than black.
     */
    public static boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    /**
     * The colour with its brightness times factor: 0.6 and 0.8 give the darker status bar shades
     * of a toolbar colour.
     */
    public static int makeColorDarkLight(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(1f, hsv[2] * factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * A copy of the drawable resource painted in color.
     */
    public static Drawable changeDrawableColor(Context context, int drawableResId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Tints the icon of a menu item with a colour resource.
     */
    public static void tintMenuIcon(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        Drawable wrapped = DrawableCompat.wrap(icon).mutate();
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorResId));
        item.setIcon(wrapped);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int cornerRadius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /*
    Device and app
     */

    public static float getPixelDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Height of the theme's action bar in pixels.
     */
    public static int getToolbarHeight(Context context) {
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return toolbarHeight;
    }

    /**
     * The app's version code; 1 when it can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True while the app is pinned to the screen (lock task mode).
     */
    public static boolean isAppInLockTaskMode(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        }
        return activityManager.isInLockTaskMode();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Arms the repeating alarm that uploads card interactions kept offline.
     */
    public static void startCardInteractionDataSynService(Context context) {
        CardInteractionSyncAlarmReceiver cardInteractionSyncAlarmReceiver = new CardInteractionSyncAlarmReceiver();
        cardInteractionSyncAlarmReceiver.setAlarm(context, context.getResources().getInteger(R.integer.SYNC_DATA_SERVICE_REPEAT_INTERVAL));
    }

    /**
     * Arms the repeating alarm that fetches the stored project, task and form pages for offline
     * use.
     */
    public static void startProjectTaskFormService(Context context) {
        OfflineProjectTasksFormFetchAlarmReceiver offlineProjectTasksFormFetchAlarmReceiver = new OfflineProjectTasksFormFetchAlarmReceiver();
        offlineProjectTasksFormFetchAlarmReceiver.setAlarm(context, context.getResources().getInteger(R.integer.SYNC_DATA_SERVICE_REPEAT_INTERVAL));
    }
}
