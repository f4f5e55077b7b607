/*
 * Turns a tap on an options-menu item into the action its InputWidgetDataSource describes, by
 * switching on the source's actionType string. Most cases read actionUrl, method and data from
 * that one source and then do one of two things: call a method on the hosting activity (refresh,
 * fetchRedirectData, executeAPI, closeCustomPopup, onBackPressed), or copy the values into intent
 * extras and start another screen. Screens are often started for a result whose Constants request
 * code lets the host tell the flows apart. The host is tested with instanceof before each cast, so
 * a case written for some host types does nothing on others, or builds an intent it never starts.
 * TOGGLE alone edits the menu item and keeps its state in the data source between taps, and a
 * shortcut with an image goes to a private helper that reuses a cached file or arranges a
 * download.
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
import android.view.MenuItem;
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
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CalendarFragment;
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
 * Holds no state beyond its three fields, which the constructor sets once; the same data source
 * object is read on every click, so changes TOGGLE writes into it carry over to the next tap on
 * the same item.
 */
public class MenuItemActionsListener implements MenuItem.OnMenuItemClickListener {

    /**
     * Used for string resources, toasts, StoredData and the permission check; starting screens and
     * casting go through parentActivity instead.
     */
    Context context;
    /**
     * Host activity: each case decides what to do by testing its concrete type, and every screen
     * this class opens is started from it, so results return to it.
     */
    Activity parentActivity;
    /**
     * Describes the item: actionType picks the case, actionUrl, method and data feed it, and the
     * TOGGLE case writes nextValue and nextIcon back into it.
     */
    InputWidgetDataSource inputWidgetDataSource;

    public MenuItemActionsListener(Context context, Activity parentActivity, InputWidgetDataSource inputWidgetDataSource) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.inputWidgetDataSource = inputWidgetDataSource;
    }

    /**
     * Each return yields true, telling the menu the click was consumed even when no case matched
     * or a step failed and was only logged.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // actionType must be non-null, since switching on a null String throws
        // NullPointerException; an unrecognised value matches no case and falls through to the
        // final return.
        switch(inputWidgetDataSource.actionType) {
            case "ON_DEMAND":
                String url = inputWidgetDataSource.actionUrl;
                // method must be non-null; it is upper-cased, so "post" is sent as "POST".
                String method = inputWidgetDataSource.method.toUpperCase();

                if (parentActivity instanceof MainActivity) {
                    // When the page must stay out of history, the request is packed into one JSON
                    // string for fetchRedirectData, e.g.
                    // {"url":"/orders","method":"GET","do_not_store_in_history":true}, with
                    // jsonData added only when data exists.
                    if (inputWidgetDataSource.getDoNotStoreInHistory()) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("url", url);
                            jsonObject.put("method", method);
                            jsonObject.put("do_not_store_in_history", inputWidgetDataSource.getDoNotStoreInHistory());

                            if (inputWidgetDataSource.data != null) {
                                // data is a String, so jsonData holds it as an escaped JSON string
                                // value rather than as a nested object.
                                jsonObject.put("jsonData", inputWidgetDataSource.data);
                            }
                            ((MainActivity) parentActivity).fetchRedirectData(false, false, jsonObject.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Otherwise refresh gets true as its first flag, the same position FETCH
                        // fills from isFetchOnSamePage; the overload without data is used when
                        // data is null.
                        if (inputWidgetDataSource.data != null)
                            ((MainActivity)parentActivity).refresh(url, method, inputWidgetDataSource.data, true, false);
                        else
                            ((MainActivity)parentActivity).refresh(url, method, true, false);
                    }
                } else if (parentActivity instanceof ShowCardsActivity) {
                    // ShowCardsActivity hosts pass false for both flags and ignore the history
                    // setting; any other host type makes this case a no-op.
                    if (inputWidgetDataSource.data != null)
                        ((ShowCardsActivity) parentActivity).refresh(url, method, inputWidgetDataSource.data, false, false);
                    else
                        ((ShowCardsActivity) parentActivity).refresh(url, method, false, false);
                }

                break;

            case "SET_LOCATION":
                String locationStr = "";
                try {
                    JSONObject dataJSON = new JSONObject(inputWidgetDataSource.data);
                    locationStr = dataJSON.getString("locationData");
                } catch(Exception e) {
                    Log.i("TwigMe", "JSON syntax error");
                }

                // The intent is built even after a parse failure, so GetLocationActivity always
                // receives the raw location string alongside url and method.
                Intent intent = new Intent(parentActivity, GetLocationActivity.class);
                intent.putExtra("location", locationStr);
                // locationStr must have the form "lat,lng". For "12.5,77.1" this gives lat 12.5
                // and lng 77.1. If parsing failed, locationStr stays empty, and indexOf returns
                // -1. Then the lat and lng extras are left out.
                if (locationStr.indexOf(",") >= 0) {
                    intent.putExtra("lat", Double.parseDouble(locationStr.substring(0, locationStr.indexOf(","))));
                    intent.putExtra("lng", Double.parseDouble(locationStr.substring(locationStr.indexOf(",")+1)));
                }
                intent.putExtra("url", inputWidgetDataSource.actionUrl);
                // url and method are passed unchanged here, without the upper-casing that
                // ON_DEMAND applies.
                intent.putExtra("method", inputWidgetDataSource.method);

                // Only a MainActivity host starts the screen, for SET_LOCATION_REQUEST, so its
                // result comes back to that host; on other hosts the built intent is dropped.
                if(parentActivity instanceof MainActivity)
                    parentActivity.startActivityForResult(intent, Constants.SET_LOCATION_REQUEST);

                break;

            case "SHARE_LOCATION":
                // Sharing location works only on a MainActivity host: the start request is saved
                // first, then canTrackLocation is called.
                if (parentActivity instanceof MainActivity) {
                    try {
                        JSONObject locationDataObject = new JSONObject();
                        locationDataObject.put("share_location", true);
                        locationDataObject.put("startUrl", inputWidgetDataSource.getActionUrl());
                        locationDataObject.put("startMethod", inputWidgetDataSource.getMethod());
                        // Android's JSONObject.put removes the key when the value is null, so null
                        // data leaves no data entry in the saved record.
                        locationDataObject.put("data", inputWidgetDataSource.getData());
                        // The preferences file and the key inside it share the name
                        // SHARE_LOCATION_ACTION_DATA; a later tap overwrites the previous record
                        // under that key.
                        SharedPreferences settings = parentActivity.getSharedPreferences("SHARE_LOCATION_ACTION_DATA", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("SHARE_LOCATION_ACTION_DATA", locationDataObject.toString());
                        // commit writes synchronously and returns after the write, so the record
                        // is stored before canTrackLocation runs.
                        editor.commit();
                        ((MainActivity) parentActivity).canTrackLocation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case "SET_GEOFENCE":
                // Carries the request parts plus getGeoFenceData as fenceData; as with
                // SET_LOCATION, the screen opens only from MainActivity, for SET_GEOFENCE_REQUEST.
                Intent setGeofencing = new Intent(parentActivity, SetGeoFenceLocationActivity.class);
                setGeofencing.putExtra("url", inputWidgetDataSource.actionUrl);
                setGeofencing.putExtra("method", inputWidgetDataSource.method);
                setGeofencing.putExtra("data", inputWidgetDataSource.data);
                setGeofencing.putExtra("fenceData", inputWidgetDataSource.getGeoFenceData());
                if(parentActivity instanceof MainActivity)
                    parentActivity.startActivityForResult(setGeofencing, Constants.SET_GEOFENCE_REQUEST);
                break;

            case "PLOT_LOCATION_LINE":
                try {
                    // Opens the tracking screen from any host with isShowOnlyLine set; a failure
                    // to start is printed, and the tap is still reported as handled.
                    Intent locationLineIntent = new Intent(parentActivity, LTTrackLocationActivity.class);
                    locationLineIntent.putExtra("data", inputWidgetDataSource.getData());
                    locationLineIntent.putExtra("isShowOnlyLine", true);
                    parentActivity.startActivity(locationLineIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "GET_DIRECTIONS":
                String latitudeLongitude = null;
                try {
                    // latitudeLongitude stays null when data lacks locationData or is not JSON.
                    JSONObject dataJSON = new JSONObject(inputWidgetDataSource.data);
                    latitudeLongitude = dataJSON.getString("locationData");
                } catch(Exception e) {
                    Log.i("TwigMe", "JSON syntax error");
                }
                // The navigation URI takes the coordinate pair as its query, e.g. "12.5,77.1"
                // gives google.navigation:q=12.5,77.1.
                String start = "google.navigation:q=" + latitudeLongitude;
                Uri gmmIntentUri = Uri.parse(start);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // setPackage limits the view intent to the maps app, so no chooser appears; the
                // intent is started only from a MainActivity host.
                mapIntent.setPackage("com.google.android.apps.maps");
                if(parentActivity instanceof MainActivity)
                    parentActivity.startActivity(mapIntent);
                break;

            case "MESSAGE":
                // Both stay null when data cannot be parsed; if emailto is missing, the nameto
                // lookup is never reached, and nameto stays null too.
                String emailto = null;
                String nameto = null;
                try {
                    JSONObject dataJSON = new JSONObject(inputWidgetDataSource.data);
                    emailto = dataJSON.getString("emailto");
                    nameto = dataJSON.getString("nameto");
                } catch(Exception e) {
                    Log.i("TwigMe", "JSON syntax error");
                }

                Log.d("TwigMe","Inside menuactionlistener");

                // -1 marks that no contact is known yet, which the test below relies on.
                long id = -1;
                MessageDatabaseHelper helper;
                // The sender is the address stored under uname; when nothing is stored, emailfrom
                // stays null and is used that way in the lookups.
                String emailfrom = StoredData.get(context,"uname");
                if(emailfrom!=null)
                    Log.d("TwigMe","User email is "+emailfrom);
                else
                    emailfrom = null;
                // The helper is opened before any query and closed once the contact and chat room
                // exist, before the message screen starts.
                helper = new MessageDatabaseHelper(parentActivity);
                helper.open();
                id = helper.get_contact_id(emailfrom,emailto);
                Log.d("TwigMe","Id is "+id);
                // For a new pair, a contact row and a chat room are created, then the id is looked
                // up again so the intent carries the new contact's id rather than -1.
                if(id==-1){
                    long contactEntry = helper.createEntryContact(emailfrom,nameto,null,emailto,null);
                    id = helper.get_contact_id(emailfrom,emailto);
                    Log.d("TwigMe"," Entry done in contact table -"+contactEntry+"  , "+id);
                    Date c = new Date();
                    // hh is the 12-hour clock paired with the a marker, so 15:05 is formatted as
                    // 03:05 PM in an English locale; the stamp is passed with nameto to
                    // createChatroomEntry.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.getDefault());
                    String formattedDate = df.format(c);
                    long chatroom = helper.createChatroomEntry(nameto,formattedDate);
                    Log.d("TwigMe"," Entry done in chat room table -"+chatroom);
                }
                helper.close();

                Intent intent1 = new Intent(parentActivity, MessageActivity.class);
                intent1.putExtra("Contact ID", id);
                intent1.putExtra("Chat Room Name",nameto);
                // The key emailfrom carries the other party's address, emailto, not the signed-in
                // user's address.
                intent1.putExtra("emailfrom",emailto);
                // Only a MainActivity host opens the message screen, but the database rows above
                // are written for any host.
                if(parentActivity instanceof MainActivity)
                    parentActivity.startActivity(intent1);
                break;

            case "CLOSE_POPUP":
                // Only an InteractionActivity host can close its popup; other hosts ignore this
                // action.
                if(parentActivity instanceof InteractionActivity) {
                    ((InteractionActivity) parentActivity).closeCustomPopup();
                }
                break;

            case "FETCH":
                String fetchUrl = inputWidgetDataSource.actionUrl;
                String fetchMethod = inputWidgetDataSource.method.toUpperCase();
                // An InteractionActivity runs the request itself through executeAPI and gets
                // actionType ("FETCH") as the last argument; null data is passed through as null.
                if (parentActivity instanceof InteractionActivity) {
                    if (inputWidgetDataSource.data != null)
                        ((InteractionActivity) parentActivity).executeAPI(fetchUrl, fetchMethod, inputWidgetDataSource.data, inputWidgetDataSource.actionType);
                    else
                        ((InteractionActivity) parentActivity).executeAPI(fetchUrl, fetchMethod, null, inputWidgetDataSource.actionType);

                } else if (parentActivity instanceof MainActivity){
                    // For a calendar day view, the shown date and interval are added to the URL as
                    // a filter query parameter before any request is made.
                    if (inputWidgetDataSource.isShowInDayView()) {
                        try {
                            Fragment currentFragment = ((MainActivity) parentActivity).getCurrentFragment();
                            if (currentFragment instanceof CalendarFragment) {
                                Date date = ((CalendarFragment) currentFragment).getCurrentDate();
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);

                                JSONObject filterJsonObject = new JSONObject();
                                filterJsonObject.put("year", calendar.get(Calendar.YEAR));
                                // Calendar.MONTH counts from 0, so March (2) is sent as 3.
                                filterJsonObject.put("month", calendar.get(Calendar.MONTH) + 1);
                                filterJsonObject.put("day", calendar.get(Calendar.DAY_OF_MONTH));
                                filterJsonObject.put("interval", ((CalendarFragment) currentFragment).getInterval());
                                Uri uri =  Uri.parse(fetchUrl);
                                // The separator depends on existing query parameters: "/events"
                                // becomes "/events?filter=...", while "/events?page=2" becomes
                                // "/events?page=2&filter=...". The JSON is URL-encoded, e.g.
                                // {"day":7} becomes %7B%22day%22%3A7%7D.
                                if (uri.getQueryParameterNames().size() == 0)
                                    fetchUrl = fetchUrl.concat("?filter=") + URLEncoder.encode(filterJsonObject.toString(), "UTF-8");
                                else
                                    fetchUrl = fetchUrl.concat("&filter=") + URLEncoder.encode(filterJsonObject.toString(), "UTF-8");

                            }
                        } catch (Exception e) {
                            // Any failure leaves fetchUrl as it was, since the assignment is the
                            // last step, and the fetch goes on without the filter.
                            e.printStackTrace();
                        }
                    }

                    // The no-history route mirrors ON_DEMAND but uses the fetchUrl that may now
                    // carry the filter.
                    if (inputWidgetDataSource.getDoNotStoreInHistory()) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("url", fetchUrl);
                            jsonObject.put("method", fetchMethod);
                            jsonObject.put("do_not_store_in_history", inputWidgetDataSource.getDoNotStoreInHistory());

                            if (inputWidgetDataSource.data != null) {
                                jsonObject.put("jsonData", inputWidgetDataSource.data);
                            }
                            ((MainActivity)parentActivity).fetchRedirectData(false, false, jsonObject.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With sendTimeZone set, the string {"sendTimeZone":true} is passed to a
                        // refresh overload that takes this extra options argument; the data
                        // argument is null when there is no data.
                        if (inputWidgetDataSource.getSendTimeZone()) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("sendTimeZone", true);

                                // isFetchOnSamePage is passed on as refresh's first flag; the
                                // second flag is false on every FETCH path.
                                if (inputWidgetDataSource.isFetchOnSamePage()) {
                                    if (inputWidgetDataSource.data != null) {
                                        ((MainActivity) parentActivity).refresh(fetchUrl, fetchMethod, inputWidgetDataSource.data, jsonObject.toString(), true, false);
                                    } else {
                                        ((MainActivity) parentActivity).refresh(fetchUrl, fetchMethod, null, jsonObject.toString(), true, false);
                                    }
                                } else {
                                    if (inputWidgetDataSource.data != null) {
                                        ((MainActivity) parentActivity).refresh(fetchUrl, fetchMethod, inputWidgetDataSource.data, jsonObject.toString(), false, false);
                                    } else {
                                        ((MainActivity) parentActivity).refresh(fetchUrl, fetchMethod, null, jsonObject.toString(), false, false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (inputWidgetDataSource.isFetchOnSamePage()) {
                                if (inputWidgetDataSource.data != null) {
                                    ((MainActivity) parentActivity).refresh(fetchUrl, fetchMethod, inputWidgetDataSource.data, true, false);
                                } else {
                                    ((MainActivity) parentActivity).refresh(fetchUrl, fetchMethod, true, false);
                                }
                            } else {
                                if (inputWidgetDataSource.data != null) {
                                    ((MainActivity) parentActivity).refresh(fetchUrl, fetchMethod, inputWidgetDataSource.data, false, false);
                                } else {
                                    ((MainActivity) parentActivity).refresh(fetchUrl, fetchMethod, false, false);
                                }
                            }
                        }
                    }
                } else if (parentActivity instanceof ShowCardsActivity) {
                    // ShowCardsActivity ignores the day-view, history, time-zone and same-page
                    // settings and always refreshes with both flags false.
                    if (inputWidgetDataSource.data != null)
                        ((ShowCardsActivity) parentActivity).refresh(fetchUrl, fetchMethod, inputWidgetDataSource.data, false, false);
                    else
                        ((ShowCardsActivity) parentActivity).refresh(fetchUrl, fetchMethod, false, false);
                }
                break;

            // Works like ON_DEMAND, except that MainActivity also gets both flags false and the
            // history setting is not consulted.
            case "CUSTOMIZE_CARDS":
                String cardsUrl = inputWidgetDataSource.actionUrl;
                String cardsMethod = inputWidgetDataSource.method.toUpperCase();

                if (parentActivity instanceof MainActivity) {
                    if (inputWidgetDataSource.data != null)
                        ((MainActivity)parentActivity).refresh(cardsUrl, cardsMethod, inputWidgetDataSource.data, false, false);
                    else
                        ((MainActivity)parentActivity).refresh(cardsUrl, cardsMethod, false, false);
                } else if (parentActivity instanceof ShowCardsActivity) {
                    if (inputWidgetDataSource.data != null)
                        ((ShowCardsActivity) parentActivity).refresh(cardsUrl, cardsMethod, inputWidgetDataSource.data, false, false);
                    else
                        ((ShowCardsActivity) parentActivity).refresh(cardsUrl, cardsMethod, false, false);
                }
                break;

            case "ADD_PRODUCT":
                // The product screen opens from any host, for REQUEST_RESULT_PRODUCT_INPUT;
                // PRODUCT_WIDGETS may be null here, unlike in EDIT_PRODUCT, which requires data.
                Intent addProductIntent = new Intent(parentActivity, ProductAddEditActivity.class);
                addProductIntent.putExtra("PRODUCT_WIDGETS", inputWidgetDataSource.data);
                if (parentActivity instanceof  MainActivity) {
                    // Only MainActivity can supply the selected context, so other hosts leave out
                    // CONTEXT_DATA_Usertagid.
                    addProductIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                }
                parentActivity.startActivityForResult(addProductIntent, Constants.REQUEST_RESULT_PRODUCT_INPUT);
                // overridePendingTransition must follow the start call so the enter and exit
                // animations apply to this transition.
                parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                break;

            case "EDIT_PRODUCT":
                // Without data nothing opens, since the edit screen is fed only through
                // PRODUCT_WIDGETS.
                if (inputWidgetDataSource.data != null) {
                    Intent editProductIntent = new Intent(parentActivity, ProductAddEditActivity.class);
                    editProductIntent.putExtra("PRODUCT_WIDGETS", inputWidgetDataSource.data);
                    if (parentActivity instanceof  MainActivity) {
                        editProductIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    }
                    parentActivity.startActivityForResult(editProductIntent, Constants.REQUEST_RESULT_PRODUCT_INPUT);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                break;

            case "SEARCH":
                if (inputWidgetDataSource.getSearchData() != null) {
                    Intent searchIntent = new Intent(parentActivity, SearchActivity.class);
                    // The search settings object is serialised with Gson into one JSON string;
                    // nothing opens when it is null.
                    searchIntent.putExtra("SEARCH_DATA", new Gson().toJson(inputWidgetDataSource.getSearchData()));
                    if (parentActivity instanceof  MainActivity) {
                        searchIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    }
                    parentActivity.startActivity(searchIntent);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                break;

            case "SHOW_TABLE":
                try {
                    Intent tableReportActivity = new Intent(parentActivity, TableReportActivity.class);
                    // The table JSON goes through Utils.gzip before it is put in the extra; if
                    // anything here throws, nothing opens and the failure is only printed.
                    tableReportActivity.putExtra("TABLE", Utils.gzip(inputWidgetDataSource.getData()));
                    if (parentActivity instanceof  MainActivity) {
                        // This screen gets the selected context under the key userContext, not the
                        // CONTEXT_DATA_Usertagid key that the other screens use.
                        tableReportActivity.putExtra("userContext", ((MainActivity)parentActivity).getCurrentSelectedContextData());
                    }
                    parentActivity.startActivityForResult(tableReportActivity, Constants.REQUEST_RESULT_INTERACTION_INPUT);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "INPUT":
                try {
                    // An input form needs at least one input; a null or empty inputs array makes
                    // the tap do nothing.
                    if(inputWidgetDataSource.inputs!=null && inputWidgetDataSource.inputs.length>0) {
                        // The whole data source, not only data, is serialised with Gson and passed
                        // through Utils.gzip, so every serialised field reaches the interaction
                        // screen.
                        String jsonString = new Gson().toJson(inputWidgetDataSource);
                        Intent intent12;
                        intent12 = new Intent(parentActivity, InteractionActivity.class);
                        intent12.putExtra("INPUT_WIDGETS", Utils.gzip(jsonString));
                        if (parentActivity instanceof  MainActivity) {
                            intent12.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                        }

                        // Only these four host types start the form, all with
                        // REQUEST_RESULT_INTERACTION_INPUT; any other host builds the intent and
                        // drops it.
                        if (parentActivity instanceof MainActivity) {
                            parentActivity.startActivityForResult(intent12, Constants.REQUEST_RESULT_INTERACTION_INPUT);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        } else if (parentActivity instanceof ShowCardsActivity) {
                            parentActivity.startActivityForResult(intent12, Constants.REQUEST_RESULT_INTERACTION_INPUT);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        } else if (parentActivity instanceof ScanActivity) {
                            parentActivity.startActivityForResult(intent12, Constants.REQUEST_RESULT_INTERACTION_INPUT);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        } else if (parentActivity instanceof ImageDetailActivity){
                            parentActivity.startActivityForResult(intent12, Constants.REQUEST_RESULT_INTERACTION_INPUT);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "INPUT_FETCH":
                try {
                    if(inputWidgetDataSource.inputs!=null && inputWidgetDataSource.inputs.length>0) {
                        String jsonString = new Gson().toJson(inputWidgetDataSource);
                        Intent intent13;
                        intent13 = new Intent(parentActivity, InteractionActivity.class);
                        intent13.putExtra("INPUT_WIDGETS", Utils.gzip(jsonString));

                        if (parentActivity instanceof  MainActivity) {
                            intent13.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                        }

                        // INPUT_FETCH differs from INPUT only in its request code,
                        // REQUEST_RESULT_INTERACTION_INPUT_FETCH, and in not opening from
                        // ImageDetailActivity.
                        if (parentActivity instanceof MainActivity) {
                            parentActivity.startActivityForResult(intent13, Constants.REQUEST_RESULT_INTERACTION_INPUT_FETCH);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        } else if (parentActivity instanceof ShowCardsActivity) {
                            parentActivity.startActivityForResult(intent13, Constants.REQUEST_RESULT_INTERACTION_INPUT_FETCH);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        } else if (parentActivity instanceof ScanActivity) {
                            parentActivity.startActivityForResult(intent13, Constants.REQUEST_RESULT_INTERACTION_INPUT_FETCH);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case "NATIVE":
                // Native actions run only for these four host types. actionNative must be
                // non-null, as it both sets the intent action and drives the inner switch.
                if (parentActivity instanceof MainActivity || parentActivity instanceof ShowCardsActivity || parentActivity instanceof ScanActivity || parentActivity instanceof ImageDetailActivity) {
                    Intent nativeIntent = new Intent();
                    nativeIntent.setAction(inputWidgetDataSource.actionNative);
                    NativeActionDataModel nativeActionDataModel = null;
                    if (inputWidgetDataSource.data != null) {
                        // data is parsed into NativeActionDataModel once for all native cases;
                        // with null data the model stays null, and the cases that need it do
                        // nothing. The calendar case parses data into its own type instead.
                        nativeActionDataModel = new Gson().fromJson(inputWidgetDataSource.data, NativeActionDataModel.class);
                    }

                    switch (inputWidgetDataSource.actionNative) {
                        case "android.intent.action.CAST":
                            boolean castLaunched = false;
                            try {
                                // Opens the wireless display settings first; castLaunched becomes
                                // true only if startActivity returns without throwing.
                                Intent wifiDisplaySettingsIntent = new Intent("android.settings.WIFI_DISPLAY_SETTINGS");
                                parentActivity.startActivity(wifiDisplaySettingsIntent);
                                castLaunched = true;
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Falls back to the cast settings; if that also fails, the user sees
                            // the castScreenNotSupported message.
                            if (!castLaunched) {
                                try {
                                    Intent castIntent = new Intent("android.settings.CAST_SETTINGS");
                                    parentActivity.startActivity(castIntent);
                                } catch (Exception e1) {
                                    Utils.showToast(context, context.getResources().getString(R.string.castScreenNotSupported));
                                }
                            }
                            break;

                        case Intent.ACTION_SEND:
                            if (nativeActionDataModel != null) {
                                // Sharing is delegated: shareText travels in the url extra, name
                                // in file_name, and the action string tells the screen which
                                // native action asked.
                                Intent shareMakeShowDownloadIntent = new Intent(parentActivity, ShareMakeShowDownloadQRActivity.class);
                                shareMakeShowDownloadIntent.putExtra("url", nativeActionDataModel.shareText);
                                shareMakeShowDownloadIntent.putExtra("file_name", nativeActionDataModel.name);
                                shareMakeShowDownloadIntent.putExtra("intentName", inputWidgetDataSource.actionNative);
                                parentActivity.startActivity(shareMakeShowDownloadIntent);
                            }
                            break;

                        case Intent.ACTION_DIAL:
                            if (nativeActionDataModel != null) {
                                // ACTION_DIAL only fills the dialer with the number, e.g.
                                // tel:5551234, and does not place the call.
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + nativeActionDataModel.telephone));
                                parentActivity.startActivity(dialIntent);
                            }
                            break;

                        case Intent.ACTION_SENDTO:
                            if (nativeActionDataModel != null) {
                                // The case matches ACTION_SENDTO, but the intent it sends is
                                // ACTION_VIEW on an sms: URI, with the text in sms_body.
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.setData(Uri.parse("sms:" + nativeActionDataModel.telephone));
                                smsIntent.putExtra("sms_body", nativeActionDataModel.shareText);
                                parentActivity.startActivity(smsIntent);
                            }
                            break;

                        case Intent.ACTION_INSERT_OR_EDIT:
                            if (nativeActionDataModel != null) {
                                // Reuses nativeIntent, which already carries actionNative, and
                                // targets a single contact item; the phone is typed mobile and the
                                // email work.
                                nativeIntent.setType("vnd.android.cursor.item/contact");
                                nativeIntent.putExtra(ContactsContract.Intents.Insert.NAME, nativeActionDataModel.name);
                                nativeIntent.putExtra(ContactsContract.Intents.Insert.PHONE, nativeActionDataModel.telephone);
                                nativeIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                nativeIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, nativeActionDataModel.email);
                                nativeIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
                                        ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                                parentActivity.startActivity(nativeIntent);
                            }
                            break;

                        case Intent.ACTION_INSERT:
                            // The calendar case parses data as a WeekViewEvent rather than the
                            // native model; Gson returns null for null data, which skips the case.
                            WeekViewEvent weekViewEvent = new Gson().fromJson(inputWidgetDataSource.data, WeekViewEvent.class);
                            if (weekViewEvent != null) {
                                try {
                                    // Start and end go through Utils.convertDateTimeLocal with the
                                    // same pattern in and out. They are then parsed with that
                                    // pattern into Calendar values, whose millisecond times become
                                    // the begin and end extras. A string in any other form throws
                                    // and is caught below, so no editor opens.
                                    String utcStartTime = Utils.convertDateTimeLocal(weekViewEvent.getStartDateTime(),"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm:ss");
                                    String utcEndTime = Utils.convertDateTimeLocal(weekViewEvent.getEndDateTime(),"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm:ss");

                                    Calendar beginTime =  Calendar.getInstance();

                                    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                    beginTime.setTime(dateformat.parse(utcStartTime));
                                    Calendar endTime = Calendar.getInstance();
                                    endTime.setTime(dateformat.parse(utcEndTime));
                                    Intent insertCalendarIntent = new Intent(Intent.ACTION_INSERT);
                                    insertCalendarIntent.setData(CalendarContract.Events.CONTENT_URI);
                                    insertCalendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
                                    insertCalendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
                                    insertCalendarIntent.putExtra(CalendarContract.Events.TITLE, weekViewEvent.getTitle());
                                    if (weekViewEvent.getDescription() != null) insertCalendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, weekViewEvent.getDescription());
                                    if (weekViewEvent.getLocation() != null) insertCalendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, weekViewEvent.getLocation());
                                    // All-day is set only for the exact, case-sensitive value YES;
                                    // description and location are added only when present.
                                    if (weekViewEvent.getAllDayStr().equals("YES")) insertCalendarIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);

                                    parentActivity.startActivity(insertCalendarIntent);
                                } catch (Exception e1) {
                                    // Any failure while converting or starting is printed, and the
                                    // case ends without opening the calendar.
                                    e1.printStackTrace();
                                }
                            }
                            break;

                        case "android.intent.action.BACK":
                            // Hands the action to the host's own back handling.
                            parentActivity.onBackPressed();
                            break;

                        case "android.intent.action.DOWNLOAD":
                            if (nativeActionDataModel != null) {
                                // The file is not fetched here: PermissionManagerActivity is
                                // opened with the storage permissions, the rationale text, url and
                                // fileName, and its result returns under
                                // PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE. The shortcut helper
                                // uses the same code, but adds type and extra_data instead of
                                // fileName.
                                Intent downloadFileIntent = new Intent(parentActivity, PermissionManagerActivity.class);
                                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                downloadFileIntent.putExtra("permissionNames", permissions);
                                downloadFileIntent.putExtra("message", context.getResources().getString(R.string.writeToStorageAccessRequired));
                                downloadFileIntent.putExtra("url", nativeActionDataModel.url);
                                downloadFileIntent.putExtra("fileName", nativeActionDataModel.filename);
                                parentActivity.startActivityForResult(downloadFileIntent, Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                            break;

                        case "android.intent.action.EMAIL":
                            if (nativeActionDataModel != null) {
                                Intent openEmailClientIntent = new Intent(Intent.ACTION_SEND);
                                // message/rfc822 narrows the chooser to apps that handle mail;
                                // recipients, subject and body come from the native model.
                                openEmailClientIntent.setType("message/rfc822");
                                openEmailClientIntent.putExtra(Intent.EXTRA_EMAIL, nativeActionDataModel.emailIds);
                                openEmailClientIntent.putExtra(Intent.EXTRA_SUBJECT, nativeActionDataModel.emailSubject);
                                openEmailClientIntent.putExtra(Intent.EXTRA_TEXT, nativeActionDataModel.emailBody);
                                try {
                                    parentActivity.startActivity(Intent.createChooser(openEmailClientIntent, context.getResources().getString(R.string.sendEmail)));
                                } catch (ActivityNotFoundException e1) {
                                    // If starting throws ActivityNotFoundException, a toast
                                    // reports that no email client is installed.
                                    Utils.showToast(parentActivity, context.getResources().getString(R.string.emailClientNotInstalled));
                                }
                            }
                            break;

                        case "android.intent.action.CREATE_SHORTCUT":
                            if (nativeActionDataModel != null) {

                                // A non-empty imgurl needs an icon file, so that route goes
                                // through checkAndApplyShortcutImage; otherwise the app's launcher
                                // icon is used at once.
                                if (nativeActionDataModel.imgurl != null && !nativeActionDataModel.imgurl.equals("")) {
                                    checkAndApplyShortcutImage(nativeActionDataModel.imgurl);

                                } else {
                                    // The shortcut relaunches MainActivity with ACTION_MAIN,
                                    // carrying the url, method and jsondata from the native model.
                                    Intent shortcutIntent = new Intent(parentActivity, MainActivity.class);
                                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                                    shortcutIntent.putExtra("url", nativeActionDataModel.url);
                                    shortcutIntent.putExtra("method", nativeActionDataModel.method);
                                    shortcutIntent.putExtra("jsondata", nativeActionDataModel.jsondata);

                                    Intent.ShortcutIconResource iconResource;
                                    iconResource = Intent.ShortcutIconResource.fromContext(parentActivity, R.mipmap.ic_launcher);

                                    Intent installShortcutIntent = new Intent();
                                    installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                                    installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nativeActionDataModel.name);
                                    installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                                    // The INSTALL_SHORTCUT broadcast asks the launcher to add the
                                    // icon; sendBroadcast returns without any reply, so the toast
                                    // is shown whether or not a launcher acted on it.
                                    installShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                    parentActivity.sendBroadcast(installShortcutIntent);
                                    Utils.showToast(parentActivity, context.getResources().getString(R.string.shortcutCreated));
                                }
                            }
                            break;
                    }
                }
                break;

            case "TOGGLE":
                Log.i("TwigMe", "JSON DATA" + inputWidgetDataSource.data);
                // The request body starts as an empty object, or as a copy of all of data when
                // toggleSendOnlyData is set; either way currentvalue is inverted. With data
                // {"currentvalue":false,"id":4}, the flag gives {"currentvalue":true,"id":4},
                // otherwise {"currentvalue":true}.
                JSONObject postToggleDataJSON = new JSONObject();
                boolean currentValue = false;
                try {
                    if (inputWidgetDataSource.isToggleSendOnlyData()) {
                        postToggleDataJSON = new JSONObject(inputWidgetDataSource.data);
                    }
                    JSONObject toggleDataJSON = new JSONObject(inputWidgetDataSource.data);
                    currentValue = toggleDataJSON.getBoolean("currentvalue");
                    postToggleDataJSON.put("currentvalue", !currentValue);
                } catch (Exception e) {
                    // If data is not JSON, the body stays {} and currentValue stays false. If only
                    // currentvalue is missing, the body keeps data unchanged when the flag is set,
                    // or stays {} when it is not.
                    Log.i("TwigMe", "JSON syntax error");
                }

                // nextValue is set to the new value before the request, optimistically, and both
                // callbacks read it again later.
                inputWidgetDataSource.setNextValue(!currentValue);

                if (inputWidgetDataSource.icon != null) {
                    // nextIcon names a mipmap resource looked up by name; 0 means there is no such
                    // resource, and then neither the icon nor nextIcon changes.
                    int iconId = parentActivity.getResources().getIdentifier(inputWidgetDataSource.nextIcon,"mipmap",parentActivity.getPackageName());

                    if (iconId != 0) {
                        item.setIcon(iconId);
                        // nextIcon alternates between icon and toggleIcon. With icon A, toggleIcon
                        // B and nextIcon B, a tap shows B and sets nextIcon to A; the next tap
                        // shows A and sets it back to B.
                        if (inputWidgetDataSource.nextIcon.equals(inputWidgetDataSource.icon)) {
                            inputWidgetDataSource.setNextIcon(inputWidgetDataSource.toggleIcon);
                        } else {
                            inputWidgetDataSource.setNextIcon(inputWidgetDataSource.icon);
                        }
                    }
                } else {
                    // This branch is taken whenever icon is null. It swaps the item's title
                    // between title and toggleTitle.
                    if (String.valueOf(item.getTitle()).equals(inputWidgetDataSource.toggleTitle)) {
                        item.setTitle(inputWidgetDataSource.title);
                    } else {
                        item.setTitle(inputWidgetDataSource.toggleTitle);
                    }
                }

                // sync the new toggle value with the server
                TwigmeAPI.fetch(parentActivity, inputWidgetDataSource.actionUrl, inputWidgetDataSource.method, postToggleDataJSON.toString(), true, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult result) {
                        // The callbacks run once the call finishes and act on the same item and
                        // data source. Success inverts nextValue again; with currentvalue false,
                        // it became true at the tap and becomes false here.
                        inputWidgetDataSource.setNextValue(!inputWidgetDataSource.getNextValue());
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult result) {
                        // On failure the message is shown, and the icon or title is swapped once
                        // more by the same rules. Because nextIcon was already advanced at the
                        // tap, this returns the item to what it showed before; in the example
                        // above, B is replaced by A and nextIcon goes back to B.
                        Utils.showToast(parentActivity, "" + result.getFailureMessage());

                        inputWidgetDataSource.setNextValue(inputWidgetDataSource.getNextValue());
                        android.util.Log.i("TwigMe", result.getFailureMessage());

                        if (inputWidgetDataSource.icon != null) {
                            int id = parentActivity.getResources().getIdentifier(inputWidgetDataSource.nextIcon,"mipmap",parentActivity.getPackageName());

                            if (id != 0) {
                                item.setIcon(id);
                                if (inputWidgetDataSource.nextIcon.equals(inputWidgetDataSource.icon)) {
                                    inputWidgetDataSource.setNextIcon(inputWidgetDataSource.toggleIcon);
                                } else {
                                    inputWidgetDataSource.setNextIcon(inputWidgetDataSource.icon);
                                }
                            }
                        } else {
                            if (String.valueOf(item.getTitle()).equals(inputWidgetDataSource.toggleTitle)) {
                                item.setTitle(inputWidgetDataSource.title);
                            } else {
                                item.setTitle(inputWidgetDataSource.toggleTitle);
                            }
                        }
                    }
                });
                break;

            case "FAST_SCAN":
                String aUrl = inputWidgetDataSource.actionUrl;
                String aMethod = inputWidgetDataSource.method.toUpperCase();
                String aData = inputWidgetDataSource.data;
                String scanTitle = inputWidgetDataSource.scanTitle;

                // Both jsondata and EXTRA_DATA carry the same data string; the scanner opens with
                // a plain start, so no result comes back to the host.
                Intent fastScanIntent = new Intent(parentActivity, FastScanActivity.class);
                fastScanIntent.putExtra("url", aUrl);
                fastScanIntent.putExtra("method", aMethod);
                fastScanIntent.putExtra("jsondata", aData);
                fastScanIntent.putExtra("SCAN_TITLE", scanTitle);
                fastScanIntent.putExtra("EXTRA_DATA", aData);

                parentActivity.startActivity(fastScanIntent);
                break;

            case "FAST_SCAN_ATTENDANCE":
                String bUrl = inputWidgetDataSource.actionUrl;
                String bMethod = inputWidgetDataSource.method.toUpperCase();
                String bData = inputWidgetDataSource.data;
                String bScanTitle = inputWidgetDataSource.scanTitle;
                String bTargetActionUrl = inputWidgetDataSource.targetActionUrl;
                // targetMethod must be non-null; the target fields give the attendance scanner a
                // second URL, method and data alongside the scan request itself.
                String bTargetMethod = inputWidgetDataSource.targetMethod.toUpperCase();
                String bTargetJsondata = inputWidgetDataSource.targetJsondata;

                Intent fastScanAttendanceIntent = new Intent(parentActivity, FastScanAttendanceActivity.class);
                fastScanAttendanceIntent.putExtra("url", bUrl);
                fastScanAttendanceIntent.putExtra("method", bMethod);
                fastScanAttendanceIntent.putExtra("jsondata", bData);
                fastScanAttendanceIntent.putExtra("targetActionUrl", bTargetActionUrl);
                fastScanAttendanceIntent.putExtra("targetActionMethod", bTargetMethod);
                fastScanAttendanceIntent.putExtra("targetActionData", bTargetJsondata);
                fastScanAttendanceIntent.putExtra("SCAN_TITLE", bScanTitle);
                fastScanAttendanceIntent.putExtra("EXTRA_DATA", bData);

                parentActivity.startActivity(fastScanAttendanceIntent);
                break;

            case "SCAN":
                // From a cards or scan screen, the current screen is finished first so that the
                // new ScanActivity replaces it; finish only schedules the close, so the start
                // below still runs from this host.
                if (parentActivity instanceof ShowCardsActivity)
                    parentActivity.finish();
                if (parentActivity instanceof ScanActivity)
                    parentActivity.finish();
                String url1 = inputWidgetDataSource.actionUrl;
                String method1 = inputWidgetDataSource.method.toUpperCase();
                String data1 = inputWidgetDataSource.data;
                String scanTitle1 = inputWidgetDataSource.scanTitle;

                Intent nextScanIntent = new Intent(parentActivity, ScanActivity.class);
                nextScanIntent.putExtra("url", url1);
                nextScanIntent.putExtra("method", method1);
                nextScanIntent.putExtra("jsondata", data1);
                nextScanIntent.putExtra("SCAN_TITLE", scanTitle1);

                parentActivity.startActivity(nextScanIntent);
                break;

            case "ADD_FORM":
                String addformUrl = inputWidgetDataSource.actionUrl;
                String addformMethod = inputWidgetDataSource.method.toUpperCase();
                String addformData = inputWidgetDataSource.data;

                Intent addIntent = new Intent(parentActivity, CreateFormActivity.class);
                addIntent.putExtra("url", addformUrl);
                addIntent.putExtra("method", addformMethod);
                try {
                    // If gzip fails, the form still opens, just without jsondata; the result comes
                    // back under REQUEST_REFRESH_NEEDED.
                    addIntent.putExtra("jsondata", Utils.gzip(addformData));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (parentActivity instanceof MainActivity) {
                    addIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity)parentActivity).getCurrentSelectedContextData());
                    // A MainActivity host adds the selected context and the background URL of its
                    // current fragment.
                    addIntent.putExtra("background_url", (((MainActivity)parentActivity).getCurrentFragmentBackgroundUrl()));
                }

                parentActivity.startActivityForResult(addIntent, Constants.REQUEST_REFRESH_NEEDED);
                break;

            case "EDIT_FORM":
                String editformUrl = inputWidgetDataSource.actionUrl;
                String editformMethod = inputWidgetDataSource.method.toUpperCase();
                String editformData = inputWidgetDataSource.data;

                Intent editIntent = new Intent(parentActivity, CreateFormActivity.class);
                editIntent.putExtra("url", editformUrl);
                editIntent.putExtra("method", editformMethod);
                try {
                    editIntent.putExtra("jsondata", Utils.gzip(editformData));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // edit=true is the only extra that sets this case apart from ADD_FORM.
                editIntent.putExtra("edit", true);
                if (parentActivity instanceof MainActivity) {
                    editIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity)parentActivity).getCurrentSelectedContextData());
                    editIntent.putExtra("background_url", (((MainActivity)parentActivity).getCurrentFragmentBackgroundUrl()));
                }
                parentActivity.startActivityForResult(editIntent, Constants.REQUEST_REFRESH_NEEDED);
                break;

            case "SUBMIT_FORM":
                String subformUrl = inputWidgetDataSource.actionUrl;
                String subformMethod = inputWidgetDataSource.method.toUpperCase();
                String subformData = inputWidgetDataSource.data;

                Intent submitIntent = new Intent(parentActivity, SubmitFormActivity.class);
                submitIntent.putExtra("url", subformUrl);
                submitIntent.putExtra("method", subformMethod);
                // Unlike in the add and edit forms, jsondata is passed as the plain string, and
                // the context travels as current_context_data's string form under CONTEXT_DATA.
                submitIntent.putExtra("jsondata", subformData);
                submitIntent.putExtra("edit", true);
                if (parentActivity instanceof MainActivity) {
                    submitIntent.putExtra("CONTEXT_DATA", ((MainActivity)parentActivity).current_context_data.toString());
                    submitIntent.putExtra("background_url", (((MainActivity)parentActivity).getCurrentFragmentBackgroundUrl()));
                }
                // isSubmitFetch picks the request code, REQUEST_RESULT_FORM_SUBMIT_AND_FETCH or
                // REQUEST_REFRESH_NEEDED; the isSubmitAndFetch extra is present only with the
                // first.
                if (inputWidgetDataSource.isSubmitFetch()) {
                    submitIntent.putExtra("isSubmitAndFetch", inputWidgetDataSource.isSubmitFetch());
                    parentActivity.startActivityForResult(submitIntent, Constants.REQUEST_RESULT_FORM_SUBMIT_AND_FETCH);
                } else {
                    parentActivity.startActivityForResult(submitIntent, Constants.REQUEST_REFRESH_NEEDED);
                }
                break;

            case "RAZORPAY":
                Intent paymentIntent = new Intent(parentActivity, PaymentActivity.class);
                // The target fields travel as url, method and jsondata, with data as payment_data;
                // the outcome comes back under REQUEST_RESULT_RAZOR_PAY_SUCCESS.
                paymentIntent.putExtra("url", inputWidgetDataSource.targetActionUrl);
                paymentIntent.putExtra("method", inputWidgetDataSource.targetMethod);
                paymentIntent.putExtra("jsondata", inputWidgetDataSource.targetJsondata);
                paymentIntent.putExtra("payment_data", inputWidgetDataSource.data);
                parentActivity.startActivityForResult(paymentIntent, Constants.REQUEST_RESULT_RAZOR_PAY_SUCCESS);
                break;

            case "PAYUBIZ":
                try {
                    // getPayData must be a JSON object string; a parse failure jumps to the catch
                    // below, and no payment screen opens.
                    JSONObject jsonObject = new JSONObject(inputWidgetDataSource.getPayData());
                    PaymentParams mPaymentParams = new PaymentParams();

                    // Missing required fields are collected instead of stopping at the first one,
                    // so a single toast lists them all.
                    ArrayList<String> errorList = new ArrayList<String>();
                    PayuHashes payuHashes = new PayuHashes();

                    // With Android's org.json, getString returns the text "null" for a JSON null
                    // value, so required fields are checked with has and a length test that
                    // rejects empty strings.
                    if (jsonObject.has("key") && jsonObject.getString("key") != null && jsonObject.getString("key").length() > 0) {
                        mPaymentParams.setKey(jsonObject.getString("key"));
                    } else {
                        errorList.add(context.getString(R.string.payment_invalid_key));
                    }

                    if (jsonObject.has("txnid") && jsonObject.getString("txnid") != null && jsonObject.getString("txnid").length() > 0) {
                        mPaymentParams.setTxnId(jsonObject.getString("txnid"));
                    } else {
                        errorList.add(context.getString(R.string.invalid_transaction_id));
                    }

                    if (jsonObject.has("hash") && jsonObject.getString("hash") != null && jsonObject.getString("hash").length() > 0) {
                        mPaymentParams.setHash(jsonObject.getString("hash"));
                        payuHashes.setPaymentHash(jsonObject.getString("hash"));
                    } else {
                        errorList.add(context.getString(R.string.invalid_hash));
                    }

                    if (jsonObject.has("amount") && jsonObject.getString("amount") != null && jsonObject.getString("amount").length() > 0) {
                        mPaymentParams.setAmount(jsonObject.getString("amount"));
                    } else {
                        errorList.add(context.getString(R.string.invalid_amt));
                    }

                    if (jsonObject.has("productinfo") && jsonObject.getString("productinfo") != null && jsonObject.getString("productinfo").length() > 0) {
                        mPaymentParams.setProductInfo(jsonObject.getString("productinfo"));
                    } else {
                        errorList.add(context.getString(R.string.invalid_product_info));
                    }

                    if (jsonObject.has("firstname") && jsonObject.getString("firstname") != null && jsonObject.getString("firstname").length() > 0) {
                        mPaymentParams.setFirstName(jsonObject.getString("firstname"));
                    } else {
                        errorList.add(context.getString(R.string.invalid_name));
                    }

                    if (jsonObject.has("email") && jsonObject.getString("email") != null && jsonObject.getString("email").length() > 0) {
                        mPaymentParams.setEmail(jsonObject.getString("email"));
                    } else {
                        errorList.add(context.getString(R.string.invalid_email));
                    }

                    // The five user-defined fields are optional and are set to empty text when
                    // absent.
                    if (jsonObject.has("udf1") && jsonObject.getString("udf1") != null) {
                        mPaymentParams.setUdf1(jsonObject.getString("udf1"));
                    } else {
                        mPaymentParams.setUdf1("");
                    }

                    if (jsonObject.has("udf2") && jsonObject.getString("udf2") != null) {
                        mPaymentParams.setUdf2(jsonObject.getString("udf2"));
                    } else {
                        mPaymentParams.setUdf2("");
                    }

                    if (jsonObject.has("udf3") && jsonObject.getString("udf3") != null) {
                        mPaymentParams.setUdf3(jsonObject.getString("udf3"));
                    } else {
                        mPaymentParams.setUdf3("");
                    }

                    if (jsonObject.has("udf4") && jsonObject.getString("udf4") != null) {
                        mPaymentParams.setUdf4(jsonObject.getString("udf4"));
                    } else {
                        mPaymentParams.setUdf4("");
                    }

                    if (jsonObject.has("udf5") && jsonObject.getString("udf5") != null) {
                        mPaymentParams.setUdf5(jsonObject.getString("udf5"));
                    } else {
                        mPaymentParams.setUdf5("");
                    }

                    // surl and furl must be present. A value equal to "null", in any letter case,
                    // is replaced with a fixed fallback address; any other value is used as given.
                    if (jsonObject.has("surl") && jsonObject.getString("surl") != null) {
                        if(!jsonObject.getString("surl").equalsIgnoreCase("null")) {
                            mPaymentParams.setSurl(jsonObject.getString("surl"));
                        } else {
                            mPaymentParams.setSurl("https://payu.herokuapp.com/success");
                        }
                    } else {
                        errorList.add(context.getString(R.string.invalid_url));
                    }

                    if (jsonObject.has("furl") && jsonObject.getString("furl") != null) {
                        if(!jsonObject.getString("furl").equalsIgnoreCase("null")) {
                            mPaymentParams.setFurl(jsonObject.getString("furl"));
                        } else {
                            mPaymentParams.setFurl("https://payu.herokuapp.com/failure");
                        }
                    } else {
                        errorList.add(context.getString(R.string.invalid_url));
                    }

                    // Two more hashes are required; both report the invalid_hash text when
                    // missing, so that text can appear up to three times in one toast.
                    if (jsonObject.has("vas_for_mobile_sdk_hash") && jsonObject.getString("vas_for_mobile_sdk_hash") != null && jsonObject.getString("vas_for_mobile_sdk_hash").length() > 0) {
                        payuHashes.setVasForMobileSdkHash(jsonObject.getString("vas_for_mobile_sdk_hash"));
                    } else {
                        errorList.add(context.getString(R.string.invalid_hash));
                    }

                    if (jsonObject.has("payment_related_details_for_mobile_sdk") && jsonObject.getString("payment_related_details_for_mobile_sdk") != null && jsonObject.getString("payment_related_details_for_mobile_sdk").length() > 0) {
                        payuHashes.setPaymentRelatedDetailsForMobileSdkHash(jsonObject.getString("payment_related_details_for_mobile_sdk"));
                    } else {
                        errorList.add(context.getString(R.string.invalid_hash));
                    }

                    // With any error, the toast shows the list in ArrayList form, e.g. [first
                    // message, second message], and the method returns before the optional fields
                    // and the payment screen.
                    if (errorList.size() > 0) {
                        Utils.showToast(context, errorList.toString());
                        return true;
                    }

                    // Phone and lastName are optional and are read only after validation passes; a
                    // lastName equal to "null" is left out.
                    if (jsonObject.has("phone") && jsonObject.getString("phone") != null) {
                        mPaymentParams.setPhone(jsonObject.getString("phone")); // optional field
                    }

                    if (jsonObject.has("lastName") && jsonObject.getString("lastName") != null && !jsonObject.getString("lastName").equalsIgnoreCase("null") ) {
                        mPaymentParams.setLastName(jsonObject.getString("lastName")); // optional field
                    }

                    mPaymentParams.setUserCredentials("default");

                    PayuConfig payuConfig = new PayuConfig();
                    payuConfig.setEnvironment(0);

                    Intent payUIntent = new Intent(parentActivity, PayUBaseActivity.class);
                    // The follow-up target fields go to the payment screen together with the
                    // config, parameters and hashes as extras, and the result comes back under
                    // REQUEST_PAYU_REQUEST_CODE.
                    payUIntent.putExtra("targetActionUrl", inputWidgetDataSource.getTargetActionUrl());
                    payUIntent.putExtra("targetMethod", inputWidgetDataSource.getTargetMethod());
                    payUIntent.putExtra("targetJsondata", inputWidgetDataSource.getTargetJsondata());

                    payUIntent.putExtra("payuConfig", payuConfig);
                    payUIntent.putExtra("payment_params", mPaymentParams);
                    payUIntent.putExtra("payu_hashes", payuHashes);
                    parentActivity.startActivityForResult(payUIntent, Constants.REQUEST_PAYU_REQUEST_CODE);
                } catch (Exception e) {
                    // Bad JSON or any other failure here ends with a stack trace and a toast
                    // instead of the payment screen.
                    e.printStackTrace();
                    Utils.showToast(context, null);
                }
                break;
        }

        return true;
    }

    /**
     * Creates the shortcut from a cached icon file, or arranges for the icon to be fetched first.
     * The cache file is named after the last path segment of the URL, e.g. .../img/logo.png gives
     * logo.png, so two URLs ending in the same file name share one cached image.
     */
    private void checkAndApplyShortcutImage(String imageUrl) {

        String imageURL = imageUrl;

        String filename = FilenameUtils.getName(imageURL);

        File externalDir = Environment.getExternalStorageDirectory();
        // The cache lives on external storage under the app-specific directory
        // Android/data/<package>/files/images/BusinessShortcutImageTemp.
        String packageName = context.getApplicationContext().getPackageName();
        File imageRoot = new File(externalDir.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + packageName
                + File.separator + "files"
                + File.separator + "images"
                + File.separator + "BusinessShortcutImageTemp"
                + File.separator + filename);

        // A cached file is used straight away, but only a MainActivity host can create the
        // shortcut; the raw data JSON is passed along with the path.
        if (imageRoot.exists()) {
            if (parentActivity instanceof MainActivity)
                ((MainActivity)parentActivity).createShortcut(imageRoot.getAbsolutePath(), inputWidgetDataSource.data);
        } else {
            // When write permission is already granted, a DownloadShortcutImageFromURL task is
            // given the host and data and executed with the URL.
            if(ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DownloadShortcutImageFromURL(parentActivity, inputWidgetDataSource.data).execute(imageURL);
            } else {
                // Otherwise the permission screen is opened with the URL, data as extra_data and
                // type Shortcut. The type extra marks the shortcut flow, which shares
                // PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE with plain downloads.
                Intent downloadFileIntent = new Intent(parentActivity, PermissionManagerActivity.class);
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                downloadFileIntent.putExtra("permissionNames", permissions);
                downloadFileIntent.putExtra("message", context.getResources().getString(R.string.writeToStorageAccessRequired));
                downloadFileIntent.putExtra("extra_data", inputWidgetDataSource.data);
                downloadFileIntent.putExtra("url", imageURL);
                downloadFileIntent.putExtra("type", "Shortcut");
                parentActivity.startActivityForResult(downloadFileIntent, Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }
}
