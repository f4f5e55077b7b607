/*
 * Turns a click on a server-described action widget into app behaviour, based on the action type
 * string held by the InputWidgetDataSource. onClick may play a scale animation and then calls
 * performAction. performAction dismisses MainActivity's custom dialog and then switches on the
 * type: it refreshes or fetches through the hosting activity, starts one of the app's screens with
 * extras, fires platform intents, or builds a payment request. Many branches depend on which
 * Activity subclass hosts the listener, and several do nothing unless the host is MainActivity.
 * TOGGLE changes the shared data source's next value and next icon before and after its API call,
 * and the two private helpers serve the shortcut and calendar long-press cases.
 */
package me.twig.twigme.listeners;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.gson.Gson;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PayuHashes;
import com.payu.payuui.Activity.PayUBaseActivity;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.twig.calendar.WeekViewEvent;
import me.twig.twigme.R;
import me.twig.twigme.activities.CreateFormActivity;
import me.twig.twigme.activities.FastScanActivity;
import me.twig.twigme.activities.FastScanAttendanceActivity;
import me.twig.twigme.activities.GetLocationActivity;
import me.twig.twigme.activities.ImageDetailActivity;
import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.activities.LTTrackLocationActivity;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.MessageActivity;
import me.twig.twigme.activities.PaymentActivity;
import me.twig.twigme.activities.PermissionManagerActivity;
import me.twig.twigme.activities.ProductAddEditActivity;
import me.twig.twigme.activities.ScanActivity;
import me.twig.twigme.activities.SearchActivity;
import me.twig.twigme.activities.SetGeoFenceLocationActivity;
import me.twig.twigme.activities.ShareMakeShowDownloadQRActivity;
import me.twig.twigme.activities.ShowCardsActivity;
import me.twig.twigme.activities.SubmitFormActivity;
import me.twig.twigme.activities.TableReportActivity;
import me.twig.twigme.activities.WebViewActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.helpers.CustomInformationDialog;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.NativeActionDataModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.DownloadShortcutImageFromURL;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * One instance serves one widget. Every constructor takes the context, the host activity and the
 * data source, and each sets a different subset of the optional fields. Fields a constructor
 * leaves alone keep their defaults: animation on, no recent-tag tracking, an empty businessTagID,
 * cardID 0 and saveOffline false.
 */
public class ActionsListener implements View.OnClickListener{

    /**
     * Used for loading resources, animations and toasts, while parentActivity is used to start
     * activities and is type-checked against the app's host activities.
     */
    Context context;
    Activity parentActivity;
    InputWidgetDataSource inputWidgetDataSource;

    /**
     * Set only by the first constructor. When it is non-null, TOGGLE restyles this button instead
     * of the view that was clicked.
     */
    Button actionButton;
    /**
     * Defaults to true, so the first constructor always animates. Only the boolean constructors
     * can turn the animation off.
     */
    boolean isAnimate=true;
    /**
     * Read only in the FETCH branch under a MainActivity host, which then passes businessTagID to
     * addToRecentTags. Only the last constructor sets the two values together.
     */
    boolean isBusinessStoreInRecentAccessDB = false;
    String businessTagID = "";
    /**
     * saveOffline and cardID are forwarded only as extras of the INPUT branch. They are public, so
     * callers may also set them after construction.
     */
    public boolean saveOffline = false;
    public int cardID = 0;
    /**
     * Keeps isAnimate at its default of true and is the only constructor that records a specific
     * button for TOGGLE to restyle.
     */
    public ActionsListener(Context context, Activity parentActivity, InputWidgetDataSource inputWidgetDataSource, Button actionButton){
        this.context = context;
        this.parentActivity = parentActivity;
        this.inputWidgetDataSource = inputWidgetDataSource;
        this.actionButton = actionButton;
    }

    /**
     * Sets no button, so TOGGLE falls back to restyling the clicked view.
     */
    public ActionsListener(Context context, Activity parentActivity, InputWidgetDataSource inputWidgetDataSource, boolean isAnimate){
        this.context = context;
        this.parentActivity = parentActivity;
        this.inputWidgetDataSource = inputWidgetDataSource;
        this.isAnimate = isAnimate;
    }

    /**
     * Sets the card id and offline flag, which only the INPUT action reads.
     */
    public ActionsListener(Context context, Activity parentActivity, InputWidgetDataSource inputWidgetDataSource, boolean isAnimate, int cardID, boolean saveOffline){
        this.context = context;
        this.parentActivity = parentActivity;
        this.inputWidgetDataSource = inputWidgetDataSource;
        this.isAnimate = isAnimate;
        this.cardID = cardID;
        this.saveOffline = saveOffline;
    }

    /**
     * Enables recording businessTagID as a recent tag when a FETCH runs inside MainActivity.
     */
    public ActionsListener(Context context, Activity parentActivity, InputWidgetDataSource inputWidgetDataSource, boolean isAnimate, boolean isBusinessStoreInRecentAccessDB, String businessTagID) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.inputWidgetDataSource = inputWidgetDataSource;
        this.isAnimate = isAnimate;
        this.isBusinessStoreInRecentAccessDB = isBusinessStoreInRecentAccessDB;
        this.businessTagID = businessTagID;
    }

    @Override
    public void onClick(View v) {
        // The animation starts and performAction runs at once, on the same click; the action does
        // not wait for the animation to end.
        if(isAnimate){
            Animation animationTranslates = AnimationUtils.loadAnimation(context, R.anim.scale);
            v.startAnimation(animationTranslates);
        }
        performAction(v);
    }

    /**
     * Public so callers can run the action without a click or animation. The view v is read only
     * by TOGGLE, as the fallback button to restyle. An action type that matches no case does
     * nothing beyond the dialog dismissal.
     */
    public void performAction(final View v){

        // actionType must be non-null, because a Java switch on a null String throws
        // NullPointerException.
        String actionType = inputWidgetDataSource.actionType;
        // Runs before every action type, including unknown ones, whenever the host is
        // MainActivity.
        if(parentActivity instanceof MainActivity){
            ((MainActivity) parentActivity).dismissCustomDialog();
        }

        switch (actionType){

            // Only MainActivity and ShowCardsActivity hosts react. Under any other host this case
            // does nothing.
            case "ON_DEMAND":
                String url = inputWidgetDataSource.actionUrl;
                // method must be non-null, or toUpperCase throws. "get" is sent as "GET".
                String method = inputWidgetDataSource.method.toUpperCase();

                // The long-press date and time is appended first, so both the history-free
                // redirect and the plain refresh below receive the extended URL.
                if(parentActivity instanceof MainActivity){
                    //check if longPress date time is to be sent
                    if(inputWidgetDataSource.isLongPressSendDateTime()){
                        url = attachCalendarDayViewLongPressDateTimeToUrl(url);
                    }

                    // When history is off, url, method, the flag and any data (as "jsonData") are
                    // packed into one JSON string for fetchRedirectData instead of calling
                    // refresh. An example is
                    // {"url":"/a","method":"GET","do_not_store_in_history":true}.
                    if(inputWidgetDataSource.getDoNotStoreInHistory()){
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("url",url);
                            jsonObject.put("method",method);
                            jsonObject.put("do_not_store_in_history",inputWidgetDataSource.getDoNotStoreInHistory());
                            // The "jsonData" key is added only when data exists, so the JSON
                            // string never carries a null entry for it.
                            if(inputWidgetDataSource.data != null){
                                jsonObject.put("jsonData",inputWidgetDataSource.data);
                            }
                            ((MainActivity)parentActivity).fetchRedirectData(false,false,jsonObject.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if(inputWidgetDataSource.data != null)
                        ((MainActivity) parentActivity).refresh(url,method,inputWidgetDataSource.data,true,false);
                    else
                        ((MainActivity) parentActivity).refresh(url,method,true,false);
                }
                else if(parentActivity instanceof ShowCardsActivity){
                    // ShowCardsActivity gets no long-press or history handling and is always
                    // called with false where MainActivity's ON_DEMAND refresh passes true.
                    if(inputWidgetDataSource.data != null)
                        ((ShowCardsActivity) parentActivity).refresh(url,method,inputWidgetDataSource.data,false,false);
                    else
                        ((ShowCardsActivity) parentActivity).refresh(url,method,false,false);
                }

                break;

            // The picker is started only under a MainActivity host, with SET_LOCATION_REQUEST as
            // the request code. Under any other host the intent is built but never used.
            case "SET_LOCATION":
                // Starts empty so the comma test below fails cleanly when parsing throws.
                String locationStr = "";
                try {
                    // A missing or bad "locationData" leaves the string empty, and no lat and lng
                    // are passed below.
                    locationStr = new JSONObject(inputWidgetDataSource.data).getString("locationData");
                } catch (Exception e) {
                    Log.i("TwigMe","JSON syntax error");
                }

                //set initial location
                final String location = locationStr;
                // The raw "lat,lng" text is passed as well as the parsed numbers, so the picker
                // gets the location string even when no comma was found.
                Intent location_intent = new Intent(parentActivity, GetLocationActivity.class);
                location_intent.putExtra("location", location);
                // The location must be "lat,lng". For "12.5,77.6", lat is 12.5 and lng is 77.6. If
                // the JSON failed to parse, locationStr is "", indexOf returns -1, and the lat and
                // lng extras are left out.
                if (location.indexOf(",") >= 0) {
                    // Both halves must parse as doubles. This parsing sits outside any try, so
                    // text like "a,b" throws NumberFormatException out of performAction.
                    double lat = Double.parseDouble(location.substring(0, location.indexOf(",")));
                    double lng = Double.parseDouble(location.substring(location.indexOf(",") + 1));
                    location_intent.putExtra("lat", lat);
                    location_intent.putExtra("lng", lng);
                }
                // url and method are forwarded exactly as stored, without the uppercasing used by
                // ON_DEMAND and FETCH.
                location_intent.putExtra("url", inputWidgetDataSource.actionUrl);
                location_intent.putExtra("method", inputWidgetDataSource.method);
                if (parentActivity instanceof MainActivity){
                    parentActivity.startActivityForResult(location_intent, Constants.SET_LOCATION_REQUEST);
                }

                break;

            // Only a MainActivity host reacts. The start action is stored so it can be read back
            // from preferences, and then canTrackLocation is called.
            case "SHARE_LOCATION":
                if(parentActivity instanceof MainActivity){
                    try {
                        // The stored JSON looks like
                        // {"share_location":true,"startUrl":"/t","startMethod":"POST","data":"..."}.
                        // If a getter returns null, JSONObject.put removes that key instead of
                        // storing null.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("share_location",true);
                        jsonObject.put("startUrl",inputWidgetDataSource.getActionUrl());
                        jsonObject.put("startMethod",inputWidgetDataSource.getMethod());
                        jsonObject.put("data",inputWidgetDataSource.getData());
                        // The preferences file and the key inside it share the name
                        // SHARE_LOCATION_ACTION_DATA, and each run overwrites the previous value.
                        SharedPreferences sp = parentActivity.getSharedPreferences("SHARE_LOCATION_ACTION_DATA", Context.MODE_PRIVATE);
                        SharedPreferences.Editor spe = sp.edit();
                        spe.putString("SHARE_LOCATION_ACTION_DATA",jsonObject.toString());
                        // commit writes synchronously, so the value is persisted before
                        // canTrackLocation runs, unlike apply.
                        spe.commit();
                        ((MainActivity)parentActivity).canTrackLocation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Passes the raw data and the geofence data separately. As with SET_LOCATION, the
            // activity is started, with SET_GEOFENCE_REQUEST, only under MainActivity.
            case "SET_GEOFENCE":
                Intent geofenceIntent = new Intent(parentActivity, SetGeoFenceLocationActivity.class);
                geofenceIntent.putExtra("url", inputWidgetDataSource.actionUrl);
                geofenceIntent.putExtra("method", inputWidgetDataSource.method);
                geofenceIntent.putExtra("data", inputWidgetDataSource.data);
                geofenceIntent.putExtra("fenceData", inputWidgetDataSource.getGeoFenceData());
                if (parentActivity instanceof MainActivity) {
                    parentActivity.startActivityForResult(geofenceIntent, Constants.SET_GEOFENCE_REQUEST);
                }
                break;

            // Works under any host. The "isShowOnlyLine" flag is always true here, and any failure
            // to build or start the intent is printed and ignored.
            case "PLOT_LOCATION_LINE":
                try {
                    Intent mapIntent = new Intent(parentActivity, LTTrackLocationActivity.class);
                    mapIntent.putExtra("data", inputWidgetDataSource.getData());
                    mapIntent.putExtra("isShowOnlyLine", true);
                    parentActivity.startActivity(mapIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // The widget's data string, not actionUrl, is passed as the "url" extra, together with
            // the widget title.
            case "HTML_CHARTS":
                try {
                    Intent webIntent = new Intent(parentActivity, WebViewActivity.class);
                    webIntent.putExtra("url", inputWidgetDataSource.getData());
                    webIntent.putExtra("title", inputWidgetDataSource.getTitle());
                    parentActivity.startActivity(webIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "GET_DIRECTIONS":
                // mapData stays null when "locationData" is missing or data is not JSON. String
                // concatenation then yields the query "google.navigation:q=null".
                String mapData = null;
                try {
                    mapData = new JSONObject(inputWidgetDataSource.data).getString("locationData");
                } catch (Exception e) {
                    Log.i("TwigMe","JSON syntax error");
                }

                // The navigation URI uses the text as given, for example
                // "google.navigation:q=12.5,77.6" for coordinates.
                Uri mapUri = Uri.parse("google.navigation:q="+mapData);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                // Restricting the intent to the Google Maps package means no other app can handle
                // it, and startActivity throws ActivityNotFoundException if Maps is absent. The
                // intent is started only under MainActivity.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (parentActivity instanceof MainActivity){
                    parentActivity.startActivity(mapIntent);
                }
                break;

            // Opens or creates a local chat with the address in the data, and then starts
            // MessageActivity under a MainActivity host.
            case "MESSAGE":
                String nameto = null;
                String emailto = null;

                // emailto is read before nameto. A missing "nameto" therefore leaves emailto set
                // and nameto null, while a missing "emailto" leaves both null.
                try {
                    JSONObject json = new JSONObject(inputWidgetDataSource.data);
                    emailto = json.getString("emailto");
                    nameto = json.getString("nameto");
                } catch (Exception e) {
                    Log.i("TwigMe","JSON syntax error");
                }

                // The sender address is the stored "uname" value and may be null, in which case
                // nothing is logged and the lookups use null.
                String emailfrom = StoredData.get(context,"uname");
                if(emailfrom != null){
                    Log.d("TwigMe","User email is "+emailfrom);
                }

                // The helper is opened here and closed before the activity starts, so every
                // database call must stay between open and close.
                MessageDatabaseHelper messageHelper = new MessageDatabaseHelper(parentActivity);
                messageHelper.open();

                // A result of -1 is treated as "no contact for this sender and recipient pair",
                // which triggers creating both a contact and a chat room.
                long contact_id = messageHelper.get_contact_id(emailfrom,emailto);

                if(contact_id == -1) {
                    long row = messageHelper.createEntryContact(emailfrom, nameto, null, emailto, null);
                    // The id is looked up again after the insert instead of being taken from
                    // createEntryContact. That insert's return value is only logged.
                    contact_id = messageHelper.get_contact_id(emailfrom, emailto);
                    Log.d("TwigMe"," Entry done in contact table -"+ row +"  , " + contact_id);

                    Date time_date = new Date();
                    // hh with a gives a 12-hour clock with an AM/PM marker, and the default locale
                    // decides the marker text.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.getDefault());
                    String date = dateFormat.format(time_date);
                    row = messageHelper.createChatroomEntry(nameto,date);
                    Log.d("TwigMe"," Entry done in chat room table -"+ row);
                }

                messageHelper.close();

                // The extra keyed "emailfrom" is filled with emailto, the recipient address parsed
                // above. "Contact ID" is sent as a long.
                Intent message_intent= new Intent(parentActivity,MessageActivity.class);
                message_intent.putExtra("Contact ID", contact_id);
                message_intent.putExtra("Chat Room Name", nameto);
                message_intent.putExtra("emailfrom", emailto);
                if (parentActivity instanceof MainActivity){
                    parentActivity.startActivity(message_intent);
                }

                break;

            // Builds the payment parameters and hashes from the getPayData JSON. Every required
            // field is checked before anything starts, and a single missing one aborts the whole
            // action.
            case "PAYUBIZ":

                try {
                    // Non-JSON pay data throws here and lands in the catch at the end of this
                    // case, which shows a toast.
                    JSONObject payJson = new JSONObject(inputWidgetDataSource.getPayData());
                    final PaymentParams mPaymentParams = new PaymentParams();
                    final ArrayList<String> payError = new ArrayList<>();
                    PayuHashes mPayuHashes = new PayuHashes();

                    //Make sure to provide valid values of keys.
                    if (payJson.has("key") && payJson.getString("key") != null && payJson.getString("key").length() > 0) {
                        mPaymentParams.setKey(payJson.getString("key"));
                    } else {
                        payError.add(context.getString(R.string.payment_invalid_key));
                    }

                    if (payJson.has("txnid") && payJson.getString("txnid") != null && payJson.getString("txnid").length() > 0) {
                        mPaymentParams.setTxnId(payJson.getString("txnid"));
                    }else
                        payError.add(context.getString(R.string.invalid_transaction_id));

                    if (payJson.has("hash") && payJson.getString("hash") != null && payJson.getString("hash").length() > 0) {
                        mPaymentParams.setHash(payJson.getString("hash"));
                        mPayuHashes.setPaymentHash(payJson.getString("hash"));
                    }else
                        payError.add(context.getString(R.string.invalid_hash));

                    if (payJson.has("amount") && payJson.getString("amount") != null && payJson.getString("amount").length() > 0) {
                        mPaymentParams.setAmount(payJson.getString("amount"));
                    }else
                        payError.add(context.getString(R.string.invalid_amt));

                    if (payJson.has("productinfo") && payJson.getString("productinfo") != null && payJson.getString("productinfo").length() > 0) {
                        mPaymentParams.setProductInfo(payJson.getString("productinfo"));
                    }else
                        payError.add(context.getString(R.string.invalid_product_info));

                    if (payJson.has("firstname") && payJson.getString("firstname") != null && payJson.getString("firstname").length() > 0) {
                        mPaymentParams.setFirstName(payJson.getString("firstname"));
                    }else
                        payError.add(context.getString(R.string.invalid_name));

                    if (payJson.has("email") && payJson.getString("email") != null && payJson.getString("email").length() > 0) {
                        mPaymentParams.setEmail(payJson.getString("email"));
                    }else
                        payError.add(context.getString(R.string.invalid_email));

                    //Sets user defined values to pass through payment flow
                    if (payJson.has("udf1") && payJson.getString("udf1") != null) {
                        mPaymentParams.setUdf1(payJson.getString("udf1"));
                    }else
                        mPaymentParams.setUdf1("");

                    if (payJson.has("udf2") && payJson.getString("udf2") != null) {
                        mPaymentParams.setUdf2(payJson.getString("udf2"));
                    }else
                        mPaymentParams.setUdf2("");

                    if (payJson.has("udf3") && payJson.getString("udf3") != null) {
                        mPaymentParams.setUdf3(payJson.getString("udf3"));
                    }else
                        mPaymentParams.setUdf3("");

                    if (payJson.has("udf4") && payJson.getString("udf4") != null) {
                        mPaymentParams.setUdf4(payJson.getString("udf4"));
                    }else
                        mPaymentParams.setUdf4("");

                    if (payJson.has("udf5") && payJson.getString("udf5") != null) {
                        mPaymentParams.setUdf5(payJson.getString("udf5"));
                    }else
                        mPaymentParams.setUdf5("");

                    // surl must be present but may be empty. When its text is "null" in any case,
                    // a fixed fallback success URL is used instead, and furl below follows the
                    // same rule with a failure URL.
                    if (payJson.has("surl") && payJson.getString("surl") != null) {
                        if(payJson.getString("surl").equalsIgnoreCase("null"))
                            mPaymentParams.setSurl("https://payu.herokuapp.com/success");
                        else
                            mPaymentParams.setSurl(payJson.getString("surl"));
                    }else
                        payError.add(context.getString(R.string.invalid_url));

                    if (payJson.has("furl") && payJson.getString("furl") != null) {
                        if(payJson.getString("furl").equalsIgnoreCase("null"))
                            mPaymentParams.setFurl("https://payu.herokuapp.com/failure");
                        else
                            mPaymentParams.setFurl(payJson.getString("furl"));
                    }else
                        payError.add(context.getString(R.string.invalid_url));

                    // These two hashes go only into PayuHashes. A missing one adds the same
                    // invalid_hash message as the payment hash, so the error list can repeat that
                    // text.
                    if (payJson.has("vas_for_mobile_sdk_hash") && payJson.getString("vas_for_mobile_sdk_hash") != null && payJson.getString("vas_for_mobile_sdk_hash").length() > 0) {
                        mPayuHashes.setVasForMobileSdkHash(payJson.getString("vas_for_mobile_sdk_hash"));
                    }else
                        payError.add(context.getString(R.string.invalid_hash));

                    if (payJson.has("payment_related_details_for_mobile_sdk") && payJson.getString("payment_related_details_for_mobile_sdk") != null && payJson.getString("payment_related_details_for_mobile_sdk").length() > 0) {
                        mPayuHashes.setPaymentRelatedDetailsForMobileSdkHash(payJson.getString("payment_related_details_for_mobile_sdk"));
                    }else
                        payError.add(context.getString(R.string.invalid_hash));

                    // ArrayList.toString joins the messages as "[first, second]". The return
                    // leaves performAction entirely, so no payment screen opens.
                    if(payError.size() > 0){
                        Utils.showToast(context,payError.toString());
                        return;
                    }

                    // phone and lastName are optional and are read only after validation passes. A
                    // lastName whose text is "null" is skipped.
                    if (payJson.has("phone") && payJson.getString("phone") != null) {
                        mPaymentParams.setPhone(payJson.getString("phone"));
                    }

                    if (payJson.has("lastName") && payJson.getString("lastName") != null && !payJson.getString("lastName").equalsIgnoreCase("null")) {
                        mPaymentParams.setLastName(payJson.getString("lastName"));
                    }

                    //Sets the payment environment in PayuConfig object
                    mPaymentParams.setUserCredentials("default");
                    PayuConfig payuConfig = new PayuConfig();
                    // The environment value 0 is passed to PayuConfig exactly as written.
                    payuConfig.setEnvironment(0);

                    // The target action URL, method and JSON travel with the payment extras. The
                    // result comes back with REQUEST_PAYU_REQUEST_CODE.
                    Intent i = new Intent(parentActivity, PayUBaseActivity.class);
                    i.putExtra("targetActionUrl",inputWidgetDataSource.getTargetActionUrl());
                    i.putExtra("targetMethod",inputWidgetDataSource.getTargetMethod());
                    i.putExtra("targetJsondata",inputWidgetDataSource.getTargetJsondata());
                    i.putExtra("payuConfig", payuConfig);
                    i.putExtra("payment_params", mPaymentParams);
                    i.putExtra("payu_hashes", mPayuHashes);
                    parentActivity.startActivityForResult(i, Constants.REQUEST_PAYU_REQUEST_CODE);
                }
                catch (Exception e) {
                    // Any JSON error in the fields above ends here. The stack trace is printed and
                    // a toast is shown, and no payment screen is started.
                    e.printStackTrace();
                    Utils.showToast(context,null);
                }
                break;

            // Does something only when the listener is hosted by InteractionActivity, and then it
            // closes that activity's custom popup.
            case "CLOSE_POPUP":
                if(parentActivity instanceof InteractionActivity){
                    ((InteractionActivity) parentActivity).closeCustomPopup();
                }
                break;

            // url and method were declared in the ON_DEMAND case. Java keeps them in scope across
            // the switch, but they must be assigned again here because that case's assignments did
            // not run.
            case "FETCH":
                url = inputWidgetDataSource.actionUrl;
                method = inputWidgetDataSource.method.toUpperCase();

                // InteractionActivity receives the action type "FETCH" itself as the last
                // argument. A null data value is passed on as an explicit null.
                if(parentActivity instanceof InteractionActivity){
                    if(inputWidgetDataSource.data != null)
                        ((InteractionActivity) parentActivity).executeAPI(url,method,inputWidgetDataSource.data,actionType);
                    else
                        ((InteractionActivity) parentActivity).executeAPI(url,method,null,actionType);
                }
                else if(parentActivity instanceof MainActivity){
                    //check if longPress date time is to be sent
                    if(inputWidgetDataSource.isLongPressSendDateTime()){
                        // The long-press parameter is appended before the day-view filter. When
                        // both apply, for example on "/events", the URL becomes
                        // "/events?longPressDateTime=..." and the filter then adds "&filter=...".
                        url = attachCalendarDayViewLongPressDateTimeToUrl(url);
                    }

                    // Recording the business tag happens before the request is chosen, so it runs
                    // for every MainActivity FETCH from a listener built with that flag.
                    if(isBusinessStoreInRecentAccessDB){
                        ((MainActivity) parentActivity).addToRecentTags(businessTagID);
                    }

                    // Only when the current fragment is a CalendarFragment does the visible date,
                    // with its interval, get attached as an encoded "filter" query parameter.
                    if(inputWidgetDataSource.isShowInDayView()){
                        try {
                            Fragment currentFragment = ((MainActivity) parentActivity).getCurrentFragment();
                            if(currentFragment instanceof CalendarFragment){
                                Date dateTime = ((CalendarFragment) currentFragment).getCurrentDate();

                                //convert date to calendar object and calendar to json object
                                Calendar cal = Calendar.getInstance();
                                // Calendar.getInstance uses the default time zone, so year, month
                                // and day are read in local time.
                                cal.setTime(dateTime);

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("year", cal.get(Calendar.YEAR));
                                // Calendar.MONTH counts from zero, so March comes back as 2 and is
                                // sent as 3.
                                jsonObject.put("month",cal.get(Calendar.MONTH) + 1);
                                jsonObject.put("day",cal.get(Calendar.DAY_OF_MONTH));
                                // The filter is JSON such as
                                // {"year":Y,"month":3,"day":15,"interval":N}. URLEncoder encodes
                                // it as form data, turning spaces into "+", unlike Uri.encode in
                                // the long-press helper.
                                jsonObject.put("interval",((CalendarFragment) currentFragment).getInterval());

                                //attach with url
                                if(Uri.parse(url).getQueryParameterNames().size() == 0)
                                    url = url.concat("?filter="+ URLEncoder.encode(jsonObject.toString(),"UTF-8"));
                                else
                                    url = url.concat("&filter="+URLEncoder.encode(jsonObject.toString(),"UTF-8"));
                            }
                        } catch (Exception e) {e.printStackTrace();}
                    }

                    // The checks run in priority order: history-free redirect first, then time
                    // zone, then same-page fetch, then a plain refresh. Only the first matching
                    // branch runs.
                    if(inputWidgetDataSource.getDoNotStoreInHistory()){
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("url",url);
                            jsonObject.put("method",method);
                            jsonObject.put("do_not_store_in_history",inputWidgetDataSource.getDoNotStoreInHistory());
                            if(inputWidgetDataSource.data != null){
                                jsonObject.put("jsonData",inputWidgetDataSource.data);
                            }
                            ((MainActivity)parentActivity).fetchRedirectData(false,false, jsonObject.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if(inputWidgetDataSource.getSendTimeZone()) {
                        // The same {"sendTimeZone":true} string is passed on both paths.
                        // isFetchOnSamePage only chooses whether the fifth argument is true or
                        // false.
                        try {
                            JSONObject timeZoneObject = new JSONObject();
                            timeZoneObject.put("sendTimeZone", true);
                            if(inputWidgetDataSource.isFetchOnSamePage()){
                                if(inputWidgetDataSource.data != null)
                                    ((MainActivity) parentActivity).refresh(url,method,inputWidgetDataSource.data, timeZoneObject.toString(), true, false);
                                else
                                    ((MainActivity) parentActivity).refresh(url,method,null, timeZoneObject.toString(), true, false);
                            }
                            else{
                                if(inputWidgetDataSource.data != null)
                                    ((MainActivity) parentActivity).refresh(url,method,inputWidgetDataSource.data, timeZoneObject.toString(), false, false);
                                else
                                    ((MainActivity) parentActivity).refresh(url,method,null, timeZoneObject.toString(), false, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if(inputWidgetDataSource.isFetchOnSamePage()){
                        // Same-page fetches pass true as the fourth argument and other fetches
                        // pass false, with or without data.
                        if(inputWidgetDataSource.data != null)
                            ((MainActivity) parentActivity).refresh(url,method,inputWidgetDataSource.data,true,false);
                        else
                            ((MainActivity) parentActivity).refresh(url,method,true,false);
                    }
                    else{
                        if(inputWidgetDataSource.data != null)
                            ((MainActivity) parentActivity).refresh(url,method,inputWidgetDataSource.data,false,false);
                        else
                            ((MainActivity) parentActivity).refresh(url,method,false,false);
                    }
                }
                else if(parentActivity instanceof ShowCardsActivity){
                    // ShowCardsActivity gets none of MainActivity's long-press, filter, recent-tag
                    // or history handling, just a plain refresh with false.
                    if(inputWidgetDataSource.data != null)
                        ((ShowCardsActivity) parentActivity).refresh(url,method,inputWidgetDataSource.data,false,false);
                    else
                        ((ShowCardsActivity) parentActivity).refresh(url,method,false,false);
                }
                break;

            // A plain refresh for MainActivity or ShowCardsActivity hosts, always with false, and
            // without FETCH's extra URL or history handling.
            case "CUSTOMIZE_CARDS":
                url = inputWidgetDataSource.actionUrl;
                method = inputWidgetDataSource.method.toUpperCase();

                if(parentActivity instanceof MainActivity){
                    if(inputWidgetDataSource.data != null)
                        ((MainActivity) parentActivity).refresh(url,method,inputWidgetDataSource.data,false,false);
                    else
                        ((MainActivity) parentActivity).refresh(url,method,false,false);
                }
                else if(parentActivity instanceof ShowCardsActivity){
                    if(inputWidgetDataSource.data != null)
                        ((ShowCardsActivity) parentActivity).refresh(url,method,inputWidgetDataSource.data,false,false);
                    else
                        ((ShowCardsActivity) parentActivity).refresh(url,method,false,false);
                }
                break;

            // Does nothing when data is null. Otherwise the raw data becomes "PRODUCT_WIDGETS",
            // and the context data is added only under MainActivity.
            case "ADD_PRODUCT":
                 // overridePendingTransition is called right after starting the activity so the
                 // enter and exit animations apply to this transition.
                 if(inputWidgetDataSource.data != null){
                     Intent intent = new Intent(parentActivity, ProductAddEditActivity.class);
                     intent.putExtra("PRODUCT_WIDGETS",inputWidgetDataSource.data);
                     if (parentActivity instanceof MainActivity)
                         intent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                     parentActivity.startActivityForResult(intent, Constants.REQUEST_RESULT_PRODUCT_INPUT);
                     parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                 }
                break;

            // Uses the same extras and request code as ADD_PRODUCT. The result handler cannot tell
            // the two apart by request code alone.
            case "EDIT_PRODUCT":
                if(inputWidgetDataSource.data != null){
                    Intent intent = new Intent(parentActivity, ProductAddEditActivity.class);
                    intent.putExtra("PRODUCT_WIDGETS",inputWidgetDataSource.data);
                    if (parentActivity instanceof MainActivity)
                        intent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    parentActivity.startActivityForResult(intent, Constants.REQUEST_RESULT_PRODUCT_INPUT);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                break;

            // The search data object is turned back into JSON with Gson before it is put into the
            // intent. The activity is started without waiting for a result.
            case "SEARCH":
                if(inputWidgetDataSource.getSearchData() != null){
                    Intent intent = new Intent(parentActivity, SearchActivity.class);
                    intent.putExtra("SEARCH_DATA", new Gson().toJson(inputWidgetDataSource.getSearchData()));
                    if (parentActivity instanceof MainActivity)
                        intent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    parentActivity.startActivity(intent);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }

                break;

            // Shows the help text in a cancellable dialog. Its window is set up before show() so
            // the dim takes effect when the dialog appears.
            case "HELP_INFORMATION":
                CustomInformationDialog customInformationDialog = new CustomInformationDialog(parentActivity, inputWidgetDataSource.getHelpInformation());
                customInformationDialog.setCancelable(true);
                WindowManager.LayoutParams lp = customInformationDialog.getWindow().getAttributes();
                // 0.75 darkens whatever is behind the dialog by three quarters. The value only
                // applies because FLAG_DIM_BEHIND is added below.
                lp.dimAmount = 0.75f;
                customInformationDialog.getWindow().setAttributes(lp);
                customInformationDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                customInformationDialog.show();
                break;

            case "SHOW_TABLE":
                try {
                    Intent intent = new Intent(parentActivity, TableReportActivity.class);
                    // The table data is gzipped before it is put into the intent. A failure in
                    // gzip or in starting the activity is caught, and nothing opens.
                    intent.putExtra("TABLE", Utils.gzip(inputWidgetDataSource.getData()));
                    if (parentActivity instanceof MainActivity)
                        intent.putExtra("userContext", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    // SHOW_TABLE returns with REQUEST_RESULT_INTERACTION_INPUT, the same request
                    // code that INPUT uses.
                    parentActivity.startActivityForResult(intent, Constants.REQUEST_RESULT_INTERACTION_INPUT);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "INPUT":
                try{
                    // Requires at least one input. With a null or empty inputs array nothing is
                    // started.
                    if(inputWidgetDataSource.inputs != null && inputWidgetDataSource.inputs.length > 0) {
                        Intent intent = new Intent(parentActivity, InteractionActivity.class);
                        // The whole data source, not just its inputs, is serialised with Gson and
                        // then gzipped into one extra.
                        intent.putExtra("INPUT_WIDGETS", Utils.gzip(new Gson().toJson(inputWidgetDataSource)));
                        intent.putExtra("saveOffline",saveOffline);
                        intent.putExtra("cardID",cardID);
                        if (parentActivity instanceof MainActivity)
                            intent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                        // Only these four hosts start the activity. Under InteractionActivity or
                        // any other host the intent is built and dropped.
                        if(parentActivity instanceof MainActivity || parentActivity instanceof ShowCardsActivity || parentActivity instanceof ScanActivity || parentActivity instanceof ImageDetailActivity)
                        {
                            parentActivity.startActivityForResult(intent, Constants.REQUEST_RESULT_INTERACTION_INPUT);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Like INPUT, but without the saveOffline and cardID extras and with its own request
            // code. ImageDetailActivity is not an accepted host here.
            case "INPUT_FETCH":
                try{
                    if(inputWidgetDataSource.inputs != null && inputWidgetDataSource.inputs.length > 0) {
                        Intent intent = new Intent(parentActivity, InteractionActivity.class);
                        intent.putExtra("INPUT_WIDGETS", Utils.gzip(new Gson().toJson(inputWidgetDataSource)));
                        if (parentActivity instanceof MainActivity)
                            intent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                        if(parentActivity instanceof MainActivity || parentActivity instanceof ShowCardsActivity || parentActivity instanceof ScanActivity){
                            parentActivity.startActivityForResult(intent, Constants.REQUEST_RESULT_INTERACTION_INPUT_FETCH);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Maps an action name from the widget to a platform or app intent. Nothing happens
            // under a host outside these four.
            case "NATIVE":
                if(parentActivity instanceof MainActivity || parentActivity instanceof ShowCardsActivity || parentActivity instanceof ScanActivity  || parentActivity instanceof ImageDetailActivity){
                    Intent intent = new Intent();

                    String actionName = inputWidgetDataSource.actionNative;
                    // This intent with the raw action name is used only by the contact branch.
                    // Every other branch builds its own intent.
                    intent.setAction(actionName);

                    NativeActionDataModel nativeActionInfo = null;
                    if(inputWidgetDataSource.data != null){
                        // A null data value leaves nativeActionInfo null, and most branches below
                        // then do nothing.
                        nativeActionInfo = new Gson().fromJson(inputWidgetDataSource.data,NativeActionDataModel.class);
                    }

                    // actionNative must be non-null here too, because switching on a null String
                    // throws NullPointerException.
                    switch (inputWidgetDataSource.actionNative){

                        // Opens the contacts insert-or-edit screen, filling in the name, a mobile
                        // phone and a work email from the widget data.
                        case Intent.ACTION_INSERT_OR_EDIT:
                            if(nativeActionInfo != null){
                                intent.setType("vnd.android.cursor.item/contact");
                                intent.putExtra(ContactsContract.Intents.Insert.NAME, nativeActionInfo.name);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, nativeActionInfo.telephone);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, nativeActionInfo.email);
                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                                parentActivity.startActivity(intent);
                            }
                            break;

                        // This action name is handled by an ACTION_SEND intent with the
                        // message/rfc822 type, shown through a chooser so the user picks a mail
                        // app.
                        case "android.intent.action.EMAIL":
                            if(nativeActionInfo != null){
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, nativeActionInfo.emailIds);
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, nativeActionInfo.emailSubject);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, nativeActionInfo.emailBody);
                                try {
                                    // When no app can handle the chooser, the
                                    // ActivityNotFoundException is caught and replaced by a toast
                                    // saying no email client is installed.
                                    parentActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                } catch (ActivityNotFoundException ex) {
                                    Utils.showToast(parentActivity,context.getResources().getString(R.string.emailClientNotInstalled));
                                }
                            }
                            break;

                        // SENDTO is carried out as ACTION_VIEW on an "sms:" URI, with the share
                        // text in the "sms_body" extra. For example, the telephone "98765" gives
                        // "sms:98765".
                        case Intent.ACTION_SENDTO:
                            if(nativeActionInfo != null){
                                Intent messageIntent = new Intent(Intent.ACTION_VIEW);
                                messageIntent.setData(Uri.parse("sms:" + nativeActionInfo.telephone));
                                messageIntent.putExtra("sms_body", nativeActionInfo.shareText);
                                parentActivity.startActivity(messageIntent);
                            }
                            break;

                        case Intent.ACTION_DIAL:
                            if(nativeActionInfo != null){
                                // ACTION_DIAL only fills the dialer with the number and does not
                                // place the call, so the CALL_PHONE permission is not needed.
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + nativeActionInfo.telephone));
                                parentActivity.startActivity(dialIntent);
                            }
                            break;

                        case Intent.ACTION_SEND:
                            if(nativeActionInfo != null){
                                // Sharing goes through the app's own share screen. shareText is
                                // sent as "url" and the name as "file_name", together with the
                                // original action name.
                                Intent shareIntent = new Intent(parentActivity, ShareMakeShowDownloadQRActivity.class);
                                shareIntent.putExtra("url", nativeActionInfo.shareText);
                                shareIntent.putExtra("file_name",nativeActionInfo.name);
                                shareIntent.putExtra("intentName",actionName);
                                parentActivity.startActivity(shareIntent);
                            }
                            else
                                Utils.showToast(context,"Invalid data");
                            // This is the only branch that tells the user about missing data, with
                            // an "Invalid data" toast.
                            break;

                        case "android.intent.action.DOWNLOAD":
                            if(nativeActionInfo != null){
                                // Downloads are sent through PermissionManagerActivity with both
                                // storage permissions, and the URL and the "filename" field go
                                // along for it to use.
                                Intent downloadIntent = new Intent(parentActivity, PermissionManagerActivity.class);
                                downloadIntent.putExtra("permissionNames",new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE});
                                downloadIntent.putExtra("message", context.getResources().getString(R.string.writeToStorageAccessRequired));
                                downloadIntent.putExtra("url", nativeActionInfo.url);
                                downloadIntent.putExtra("fileName",nativeActionInfo.filename);
                                parentActivity.startActivityForResult(downloadIntent,Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                            break;

                        case Intent.ACTION_CREATE_SHORTCUT:
                            if(nativeActionInfo != null){
                                // Without an image URL, the shortcut uses the app launcher icon
                                // right away. A non-empty image URL goes through the image cache
                                // or download path instead.
                                if(nativeActionInfo.imgurl == null || nativeActionInfo.imgurl.equals("")){
                                    Intent shortcutIntent = new Intent(parentActivity, MainActivity.class);
                                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                                    shortcutIntent.putExtra("url", nativeActionInfo.url);
                                    shortcutIntent.putExtra("method", nativeActionInfo.method);
                                    shortcutIntent.putExtra("jsondata", nativeActionInfo.jsondata);

                                    // The launcher icon is given as a resource reference, so no
                                    // bitmap needs to be loaded.
                                    Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(parentActivity, R.mipmap.ic_launcher);
                                    Intent intentShortcut = new Intent();
                                    intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                                    intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,nativeActionInfo.name);
                                    intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);
                                    // The shortcut is requested by broadcasting the launcher's
                                    // INSTALL_SHORTCUT action, carrying the MainActivity intent
                                    // with its url, method and jsondata extras.
                                    intentShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                    parentActivity.sendBroadcast(intentShortcut);
                                    // The toast is shown right after the broadcast is sent. The
                                    // code neither waits for nor checks any reply from the
                                    // launcher.
                                    Utils.showToast(parentActivity,"Shortcut created.");
                                }
                                else{
                                    checkAndApplyShortcutImage(nativeActionInfo.imgurl);
                                }
                            }
                            break;

                        // Runs even when data is null, since it needs nothing from
                        // nativeActionInfo.
                        case "android.intent.action.BACK":
                            parentActivity.onBackPressed();
                            break;

                        case "android.intent.action.CAST":
                            // Tracks whether either settings screen opened. The wireless display
                            // settings are tried first, then the cast settings, and a toast
                            // appears only when both fail.
                            boolean casted = false;
                            try {
                                parentActivity.startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));
                                casted = true;
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }

                            // Any exception, not only ActivityNotFoundException, counts as a
                            // failure of the fallback attempt.
                            if(!casted){
                                try {
                                    parentActivity.startActivity(new Intent("android.settings.CAST_SETTINGS"));
                                    casted = true;
                                }
                                catch (Exception e){}
                            }

                            if(!casted){
                                Utils.showToast(context,context.getResources().getString(R.string.castScreenNotSupported));
                            }
                            break;

                        case Intent.ACTION_INSERT:
                            // This branch parses data as a WeekViewEvent instead of using
                            // nativeActionInfo. Gson returns null for null input, which skips the
                            // branch.
                            WeekViewEvent inputEvent = new Gson().fromJson(inputWidgetDataSource.data,WeekViewEvent.class);
                            if(inputEvent != null){
                                // HH is the 24-hour hour, so "2024-01-01 14:30:00"-style strings
                                // round-trip without an AM/PM marker.
                                String dateFormat = "yyyy-MM-dd HH:mm:ss";
                                try {
                                    // Start and end are normalised through
                                    // Utils.convertDateTimeLocal using the same pattern for input
                                    // and output, and then parsed back with that pattern.
                                    String startTime = Utils.convertDateTimeLocal(inputEvent.getStartDateTime(),"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm:ss");
                                    String endTime = Utils.convertDateTimeLocal(inputEvent.getEndDateTime(),"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm:ss");

                                    Calendar startTimeC = Calendar.getInstance();
                                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
                                    Date convertedTime = sdf.parse(startTime);
                                    startTimeC.setTime(convertedTime);

                                    Calendar endTimeC = Calendar.getInstance();
                                    sdf = new SimpleDateFormat(dateFormat,Locale.getDefault());
                                    convertedTime = sdf.parse(endTime);
                                    endTimeC.setTime(convertedTime);

                                    // The calendar app receives the begin and end as epoch
                                    // milliseconds taken from the local Calendar objects, plus the
                                    // title.
                                    Intent insertCalendarIntent = new Intent(Intent.ACTION_INSERT)
                                            .setData(CalendarContract.Events.CONTENT_URI)
                                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,startTimeC.getTimeInMillis())
                                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,endTimeC.getTimeInMillis())
                                            .putExtra(CalendarContract.Events.TITLE,inputEvent.getTitle());
                                    if(inputEvent.getDescription() != null)
                                        insertCalendarIntent.putExtra(CalendarContract.Events.DESCRIPTION,inputEvent.getDescription());
                                    if(inputEvent.getLocation() != null)
                                        insertCalendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION,inputEvent.getLocation());
                                    // Only the exact uppercase text "YES" marks an all-day event.
                                    // A null value makes equals throw, the catch below takes it,
                                    // and no calendar screen opens.
                                    if(inputEvent.getAllDayStr().equals("YES"))
                                        insertCalendarIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY,true);
                                    parentActivity.startActivity(insertCalendarIntent);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                    }
                }
                break;

            // Flips the boolean in "currentvalue", restyles the button at once, sends the new
            // value, and restyles the button again if the request fails.
            case "TOGGLE":
                Log.i("TwigMe","JSON DATA"+inputWidgetDataSource.data);
                // on stays false when data cannot be parsed, so the next value becomes true.
                boolean on = false;
                // The request body starts as an empty object. If parsing fails before
                // "currentvalue" is written, the body sent is "{}".
                JSONObject json = new JSONObject();
                try {
                    // With this flag on, the body copies every field of data and then overwrites
                    // "currentvalue". For {"currentvalue":true,"id":5} it becomes
                    // {"currentvalue":false,"id":5}. With the flag off, the body is just
                    // {"currentvalue":false}.
                    if(inputWidgetDataSource.isToggleSendOnlyData()){
                        json = new JSONObject(inputWidgetDataSource.data);
                    }

                    // data is parsed a second time just to read the current value. A missing or
                    // non-boolean "currentvalue" throws and leaves on at false.
                    JSONObject jsonObject = new JSONObject(inputWidgetDataSource.data);
                    on = jsonObject.getBoolean("currentvalue");

                    json.put("currentvalue",!on);
                } catch (Exception e) {
                    Log.i("TwigMe","JSON syntax error");
                }
                // The next value is set before any network call, so the widget state changes even
                // if the request later fails.
                inputWidgetDataSource.setNextValue(!on);

                // The recorded button wins over the clicked view. The callback below makes this
                // choice again in the same way.
                final View button = (actionButton != null)?actionButton:v;
                if(inputWidgetDataSource.icon != null){
                    // The icon is looked up by name among the mipmap resources. A result of 0
                    // means no such resource, and then neither the background nor nextIcon
                    // changes.
                    int drawableResourceId = parentActivity.getResources().getIdentifier(inputWidgetDataSource.nextIcon, "mipmap", parentActivity.getPackageName());
                    if(drawableResourceId != 0){
                        button.setBackground(ContextCompat.getDrawable(context,drawableResourceId));
                        // nextIcon alternates between icon and toggleIcon. With icon "a",
                        // toggleIcon "b" and nextIcon "b", the button shows "b" and nextIcon
                        // becomes "a" for the following swap.
                        if(inputWidgetDataSource.nextIcon.equals(inputWidgetDataSource.icon))
                            inputWidgetDataSource.setNextIcon(inputWidgetDataSource.toggleIcon);
                        else
                            inputWidgetDataSource.setNextIcon(inputWidgetDataSource.icon);
                    }
                }
                else{
                    // Without an icon the view must be a Button, or the cast throws
                    // ClassCastException. The text alternates between title and toggleTitle.
                    if(((Button)button).getText().equals(inputWidgetDataSource.toggleTitle))
                        ((Button)button).setText(inputWidgetDataSource.title);
                    else
                        ((Button)button).setText(inputWidgetDataSource.toggleTitle);
                }

                // The request runs after the button has already changed. The callback either
                // inverts the next value again or reverses the look.
                TwigmeAPI.fetch(parentActivity, inputWidgetDataSource.actionUrl, inputWidgetDataSource.method, json.toString(), true, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult result) {
                        // Inverts the next value that was set before the request was sent.
                        inputWidgetDataSource.setNextValue(!inputWidgetDataSource.getNextValue());
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult result) {
                        // The failure message is shown as a toast. Concatenating with "" turns a
                        // null message into the text "null" instead of throwing.
                        Utils.showToast(parentActivity, ""+result.getFailureMessage());

                        inputWidgetDataSource.setNextValue(inputWidgetDataSource.getNextValue());

                        android.util.Log.i("TwigMe",""+ result.getFailureMessage());

                        View button = v;
                        if(actionButton!=null)
                            button = actionButton;
                        // Repeats the same icon or text swap as before the request. Because
                        // nextIcon was advanced then, this swap puts the previous look back: with
                        // nextIcon "a", the button returns to "a" and nextIcon becomes "b".
                        if(inputWidgetDataSource.icon != null){
                            int drawableResourceId = parentActivity.getResources().getIdentifier(inputWidgetDataSource.nextIcon, "mipmap", parentActivity.getPackageName());
                            if(drawableResourceId != 0){
                                button.setBackground(ContextCompat.getDrawable(context,drawableResourceId));
                                if(inputWidgetDataSource.nextIcon.equals(inputWidgetDataSource.icon))
                                    inputWidgetDataSource.setNextIcon(inputWidgetDataSource.toggleIcon);
                                else
                                    inputWidgetDataSource.setNextIcon(inputWidgetDataSource.icon);
                            }
                        }
                        else{
                            if(((Button)button).getText().equals(inputWidgetDataSource.toggleTitle))
                                ((Button)button).setText(inputWidgetDataSource.title);
                            else
                                ((Button)button).setText(inputWidgetDataSource.toggleTitle);
                        }
                    }
                });
                break;

            // Starts FastScanActivity from any host. The method is uppercased, so it must be
            // non-null.
            case "FAST_SCAN":
                url = inputWidgetDataSource.actionUrl;
                method = inputWidgetDataSource.method.toUpperCase();
                String data = inputWidgetDataSource.data;
                String scanTitle = inputWidgetDataSource.scanTitle;
                Intent programInfoScan = new Intent(parentActivity, FastScanActivity.class);
                programInfoScan.putExtra("url", url);
                programInfoScan.putExtra("method", method);
                programInfoScan.putExtra("jsondata", data);
                programInfoScan.putExtra("SCAN_TITLE", scanTitle);
                // The same data string is sent twice, as "jsondata" and as "EXTRA_DATA".
                programInfoScan.putExtra("EXTRA_DATA", data);
                parentActivity.startActivity(programInfoScan);
                break;

            // Like FAST_SCAN, but it also passes the follow-up target action. The extra keys
            // "targetActionMethod" and "targetActionData" differ from the source field names.
            case "FAST_SCAN_ATTENDANCE":
                url = inputWidgetDataSource.actionUrl;
                method = inputWidgetDataSource.method.toUpperCase();
                data = inputWidgetDataSource.data;
                scanTitle = inputWidgetDataSource.scanTitle;
                String targetActionUrl = inputWidgetDataSource.targetActionUrl;
                // targetMethod must be non-null as well, because it is uppercased here.
                String targetMethod = inputWidgetDataSource.targetMethod.toUpperCase();
                String targetJsonData = inputWidgetDataSource.targetJsondata;
                Intent attendanceScan = new Intent(parentActivity, FastScanAttendanceActivity.class);
                attendanceScan.putExtra("url", url);
                attendanceScan.putExtra("method", method);
                attendanceScan.putExtra("jsondata", data);
                attendanceScan.putExtra("targetActionUrl",targetActionUrl);
                attendanceScan.putExtra("targetActionMethod",targetMethod);
                attendanceScan.putExtra("targetActionData",targetJsonData);
                attendanceScan.putExtra("SCAN_TITLE", scanTitle);
                attendanceScan.putExtra("EXTRA_DATA", data);
                parentActivity.startActivity(attendanceScan);
                break;

            case "SCAN":
                // finish() only schedules the host to close, so the code below still runs and
                // starts the new ScanActivity from the finishing host.
                if(parentActivity instanceof ShowCardsActivity)
                    parentActivity.finish();
                if(parentActivity instanceof ScanActivity)
                    parentActivity.finish();
                url = inputWidgetDataSource.actionUrl;
                method = inputWidgetDataSource.method.toUpperCase();
                data = inputWidgetDataSource.data;
                scanTitle = inputWidgetDataSource.scanTitle;
                Intent scanIntent = new Intent(parentActivity, ScanActivity.class);
                scanIntent.putExtra("url", url);
                scanIntent.putExtra("method", method);
                scanIntent.putExtra("jsondata", data);
                scanIntent.putExtra("SCAN_TITLE", scanTitle);
                parentActivity.startActivity(scanIntent);
                break;

            // The form JSON is gzipped into "jsondata". If gzip throws, the extra is left out but
            // CreateFormActivity still starts with REQUEST_REFRESH_NEEDED.
            case "ADD_FORM":
                url = inputWidgetDataSource.actionUrl;
                method = inputWidgetDataSource.method.toUpperCase();
                data = inputWidgetDataSource.data;

                Intent addIntent = new Intent(parentActivity, CreateFormActivity.class);
                addIntent.putExtra("url", url);
                addIntent.putExtra("method", method);
                try {
                    addIntent.putExtra("jsondata", Utils.gzip(data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Context data and the current fragment's background URL are added only when the
                // host is MainActivity.
                if (parentActivity instanceof MainActivity) {
                    addIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    addIntent.putExtra("background_url",((MainActivity) parentActivity).getCurrentFragmentBackgroundUrl());
                }
                parentActivity.startActivityForResult(addIntent, Constants.REQUEST_REFRESH_NEEDED);
                break;

            // Builds the same intent as ADD_FORM, with the gzipped JSON and the same request code,
            // and adds "edit" set to true.
            case "EDIT_FORM":
                url = inputWidgetDataSource.actionUrl;
                method = inputWidgetDataSource.method.toUpperCase();
                data = inputWidgetDataSource.data;
                Intent editIntent = new Intent(parentActivity, CreateFormActivity.class);
                editIntent.putExtra("url", url);
                editIntent.putExtra("method", method);

                try {
                    editIntent.putExtra("jsondata", Utils.gzip(data));
                } catch(Exception e) {
                    e.printStackTrace();
                }

                editIntent.putExtra("edit", true);
                if (parentActivity instanceof MainActivity) {
                    editIntent.putExtra("CONTEXT_DATA_Usertagid",((MainActivity) parentActivity).getCurrentSelectedContextData());
                    editIntent.putExtra("background_url",((MainActivity) parentActivity).getCurrentFragmentBackgroundUrl());
                }
                parentActivity.startActivityForResult(editIntent, Constants.REQUEST_REFRESH_NEEDED);
                break;

            // Unlike ADD_FORM and EDIT_FORM, the form data is passed as plain text without gzip,
            // and "edit" is always true.
            case "SUBMIT_FORM":
                url = inputWidgetDataSource.actionUrl;
                method = inputWidgetDataSource.method.toUpperCase();
                data = inputWidgetDataSource.data;
                Intent submitIntent = new Intent(parentActivity, SubmitFormActivity.class);
                submitIntent.putExtra("url", url);
                submitIntent.putExtra("method", method);
                submitIntent.putExtra("jsondata", data);
                submitIntent.putExtra("edit", true);
                if (parentActivity instanceof MainActivity){
                    // Under MainActivity, the context data comes from current_context_data as a
                    // string in the "CONTEXT_DATA" extra, not from getCurrentSelectedContextData.
                    submitIntent.putExtra("CONTEXT_DATA", ((MainActivity) parentActivity).current_context_data.toString());
                    submitIntent.putExtra("background_url",((MainActivity) parentActivity).getCurrentFragmentBackgroundUrl());
                }
                // The submit-and-fetch flag picks REQUEST_RESULT_FORM_SUBMIT_AND_FETCH. Otherwise
                // the result comes back as REQUEST_REFRESH_NEEDED and the flag extra is not sent.
                if(inputWidgetDataSource.isSubmitFetch()) {
                    submitIntent.putExtra("isSubmitAndFetch", inputWidgetDataSource.isSubmitFetch());
                    parentActivity.startActivityForResult(submitIntent, Constants.REQUEST_RESULT_FORM_SUBMIT_AND_FETCH);
                }
                else
                    parentActivity.startActivityForResult(submitIntent, Constants.REQUEST_REFRESH_NEEDED);
                break;

            case "RAZORPAY":
                Intent intent = new Intent(parentActivity, PaymentActivity.class);
                // The generic "url", "method" and "jsondata" extras carry the target action, not
                // actionUrl. The method is passed without uppercasing.
                intent.putExtra("url", inputWidgetDataSource.targetActionUrl);
                intent.putExtra("method", inputWidgetDataSource.targetMethod);
                intent.putExtra("jsondata", inputWidgetDataSource.targetJsondata);
                // The payment details travel as the raw data string, and the result returns with
                // REQUEST_RESULT_RAZOR_PAY_SUCCESS.
                intent.putExtra("payment_data", inputWidgetDataSource.data);
                parentActivity.startActivityForResult(intent, Constants.REQUEST_RESULT_RAZOR_PAY_SUCCESS);
                break;

        }
    }

    /**
     * Reuses a cached shortcut image when it exists. Otherwise it downloads the image if storage
     * write permission is held, and asks for the permission first if it is not.
     */
    private void checkAndApplyShortcutImage(String url){

        // Only the last path segment names the cached file, so ".../img/logo.png" maps to
        // "logo.png". Different URLs with the same last segment therefore share one cached file.
        String pdfFileName = FilenameUtils.getName(url);

        // The cache sits under the app's own directory on external storage:
        // Android/data/<package>/files/images/BusinessShortcutImageTemp/<name>.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "Android" + File.separator + "data" + File.separator +
                context.getApplicationContext().getPackageName() +
                File.separator + "files" + File.separator + "images" + File.separator + "BusinessShortcutImageTemp"+ File.separator + pdfFileName);
        // With the file already cached, the shortcut is created from it at once, but only under a
        // MainActivity host.
        if(file.exists()) {
            if (parentActivity instanceof MainActivity) {
                ((MainActivity) parentActivity).createShortcut(file.getAbsolutePath(),inputWidgetDataSource.data);
            }
        }
        else{
            //check permission
            if(ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                // The download is started with the widget data so the shortcut can be built once
                // the image arrives.
                new DownloadShortcutImageFromURL(parentActivity,inputWidgetDataSource.data).execute(url);
            } else {
                // ask for permission
                Intent downloadIntent = new Intent(parentActivity, PermissionManagerActivity.class);
                // "type" is set to "Shortcut", and the widget data goes in "extra_data". These let
                // the permission screen carry the shortcut request on once access is granted.
                downloadIntent.putExtra("permissionNames",new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE});
                downloadIntent.putExtra("message", context.getResources().getString(R.string.writeToStorageAccessRequired));
                downloadIntent.putExtra("extra_data",inputWidgetDataSource.data);
                downloadIntent.putExtra("url",url);
                downloadIntent.putExtra("type","Shortcut");
                parentActivity.startActivityForResult(downloadIntent,Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Returns the URL unchanged unless the host is MainActivity and its current fragment is a
     * CalendarFragment in day view.
     */
    private String attachCalendarDayViewLongPressDateTimeToUrl(String url){
        try {
            if(parentActivity instanceof MainActivity){
                Fragment currentFragment = ((MainActivity) parentActivity).getCurrentFragment();
                if(currentFragment instanceof CalendarFragment){
                    // Only the day view contributes a long-press time. Other calendar views leave
                    // the URL as it was.
                    if(((CalendarFragment) currentFragment).getViewType() == CalendarFragment.DAY_VIEW){
                        String longPressDateTime = ((CalendarFragment) currentFragment).getCurrentLongPressDateTime();

                        // "?" starts the query when the URL has no parameters yet, and "&" is used
                        // otherwise, so "/e" becomes "/e?longPressDateTime=..." and "/e?a=1" gets
                        // "&longPressDateTime=...". Uri.encode turns "10:30 AM" into
                        // "10%3A30%20AM".
                        if(Uri.parse(url).getQueryParameterNames().size() == 0)
                            url = url.concat("?longPressDateTime="+ Uri.encode(longPressDateTime));
                        else
                            url = url.concat("&longPressDateTime="+Uri.encode(longPressDateTime));
                    }
                }
            }
        }
        catch (Exception e){
            // url is reassigned only after concat succeeds, so a failure returns the URL as it was
            // before this helper ran.
            e.printStackTrace();
        }
        return url;
    }
}
