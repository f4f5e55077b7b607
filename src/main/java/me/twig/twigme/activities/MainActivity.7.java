package me.twig.twigme.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.support.v7.widget.SearchView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.regex.Pattern;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
	Activity thisActivity;

	final ArrayList<String> scannedTagIDs = new ArrayList<>();
	final ArrayList<String> recentTagIDs = new ArrayList<>();

	private WifiManager wifiManager;
	private BluetoothAdapter bluetoothAdapter;

	boolean startScan = false;
    boolean autoScan = true;

    private void handleIntent(Intent intent) {
		String action = intent.getAction();

        if(action == null){
            return;
        }

        switch (action){
            case Intent.ACTION_MAIN:
            case Intent.ACTION_VIEW:
                startScan = false;
                if (intent.getStringExtra("url") != null) {
                    autoScan = false;

                    if (intent.getIntExtra("notifications_size", 0) > 1) {
                        Intent notIntent = new Intent(thisActivity, NotificationsActivity.class);
                        startActivityForResult(notIntent, 919);
                        overridePendingTransition(R.anim.enter, R.anim.exit);
                        break;
                    }

                    long insertedRowID = intent.getLongExtra("inserted_row_id", -1);
                    if (insertedRowID != -1) {
                        NotificationDatabaseHelper mNotificationDatabaseHelper = new NotificationDatabaseHelper(this);
                        mNotificationDatabaseHelper.open();
                        mNotificationDatabaseHelper.updateEntryNotificationMarkAsRead(String.valueOf(insertedRowID));
                        mNotificationDatabaseHelper.close();
                        updateNotificationCount(false);
                    }

                    refresh(

                            checkAndReplaceAPIVersionPattern(intent.getStringExtra("url")),
                            intent.getStringExtra("method"),
                            intent.getStringExtra("jsondata"),
                            false,
                            false);
                    return;
                }

                if (intent.getStringArrayExtra("tagIds") != null) {
                    String tagIds[] = intent.getStringArrayExtra("tagIds");

                    if (tagIds != null) {
                        autoScan = false;
                        for (String tagId : tagIds) {
                            addTag(tagId);
                        }

                        refresh(Constants.BASECARD_URL, "POST", false, false);
                    }
                    return;
                }

                String url = intent.getData().toString();

                if (url.startsWith("twigme://")) {
                    url = url.substring(url.indexOf("twigme://") + "twigme://".length());
                }

                // Share links: /v<version>/share/...
                String httpRegEx1 = "http://www." + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";

                // Tag links: 13 characters from A-Z and 2-9, without I and O
                String httpRegEx2 = "http://www." + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";

                String httpRegEx3 = "http://" + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";

                String httpRegEx4 = "http://" + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";



                String httpsRegEx1 = "https://www." + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";

                String httpsRegEx2 = "https://www." + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";

                String httpsRegEx3 = "https://" + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";

                String httpsRegEx4 = "https://" + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";



                // Any other path on the domain
                String httpRegEx5 =  "http://www." + Constants.DOMAIN + "/.*";

                String httpRegEx6 = "http://" + Constants.DOMAIN + "/.*";

                String httpsRegEx5 = "https://www." + Constants.DOMAIN + "/.*";

                String httpsRegEx6 = "https://" + Constants.DOMAIN + "/.*";

                if(Pattern.matches(httpRegEx1, url)
                        || Pattern.matches(httpRegEx3, url)
                        || Pattern.matches(httpsRegEx1, url)
                        || Pattern.matches(httpsRegEx3, url)){

                    refresh(url, "GET", null, false, false);
                } else if(Pattern.matches(httpRegEx2, url)
                        || Pattern.matches(httpRegEx4, url)
                        || Pattern.matches(httpsRegEx2, url)
                        || Pattern.matches(httpsRegEx4, url)){

                    String tag = url.substring(url.lastIndexOf("/") + 1);
                    if (TwigMeChecker.isTwigMeTag(tag, false)) {
                        scannedTagIDs.clear();
                        addTag(tag);

                        refresh(Constants.BASECARD_URL, "POST", false, false);
                    }
                } else if(Pattern.matches(httpRegEx5, url)
                        || Pattern.matches(httpRegEx6, url)
                        || Pattern.matches(httpsRegEx5, url)
                        || Pattern.matches(httpsRegEx6, url)){

                    String tag = url.substring(url.lastIndexOf("/") + 1);

                    refresh(Constants.ACCESS_DETAILSCARD_FROM_STRING.concat(tag), "GET", false, false);

                }else{
                    refresh(Constants.ACCESS_DETAILSCARD_FROM_STRING, "GET", false, false);
                }

                break;
            case NfcAdapter.ACTION_NDEF_DISCOVERED:
                startScan = false;

                String type = intent.getType();

                if (type != null && "text/plain".equals(type)) {
					Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

					new NdefReaderTask().execute(tag);
				} else {
					Uri uriData = intent.getData();
                    String url2 = uriData.getScheme() + "://" + uriData.getHost() + uriData.getPath().toUpperCase();

                    String twigTag = TwigMeChecker.getTwigMeTagFromTwigMeUrl(url2);
                    if (twigTag != null) {
                        scannedTagIDs.clear();
                        addTag(twigTag);

                        refresh(Constants.BASECARD_URL, "POST", false, false);
                        break;
                    }

                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeNFC) + url2, Toast.LENGTH_SHORT).show();
                }
                break;
            case Intent.ACTION_SEARCH:
                if (intent.getStringExtra("url") != null && intent.hasExtra("clickable_text_url")) {
                    if (intent.getStringExtra("method").equalsIgnoreCase("GET")) {
                        refresh(intent.getStringExtra("url"), intent.getStringExtra("method"), false, false);
                        break;
                    }

                    refresh(intent.getStringExtra("url"), intent.getStringExtra("method"), intent.getStringExtra("jsondata"), false, false);
                    break;
                }

                SearchView searchView = (SearchView) findViewById(R.id.action_search);
                if (searchView != null) {
                    searchView.onActionViewCollapsed();
                }

                searchTags(intent.getStringExtra("query"));
                break;
        }
	}

	private String checkAndReplaceAPIVersionPattern(String url){
		String replacement = "/".concat("v17").concat("/");
		String apiRegex = ".*/(v|V)[0-9]{1,4}/.*";

		if(Pattern.matches(apiRegex, url)){
			return Pattern.compile("/(v|V)[0-9]{1,4}/")
					.matcher(url).replaceFirst(replacement);
		}

		return url;
	}

    public void turnBluetoothOff() {
        if (bluetoothAdapter != null) {
            if (TURN_OFF_BLUETOOTH) {
                bluetoothAdapter.disable();
                TURN_OFF_BLUETOOTH = false;
            }
        }
    }

    private boolean isBluetoothOn() {
        return bluetoothAdapter.isEnabled();
    }

    public void startBluetoothDiscovery() {
        if (isBluetoothOn()) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
        }
    }

    private boolean isWifiOn() {
        return (wifiManager != null && wifiManager.isWifiEnabled());
    }

    public void startWifiScan() {
        if (isWifiOn()) {
            wifiManager.startScan();
        }
    }

    private boolean TURN_OFF_BLUETOOTH = false;
    public void startDeviceScan(int mode) {
        if (!Utils.isInternetAvailable(this)) {
            Utils.showToast(this, getApplicationContext().getResources().getString(R.string.no_internet_connection_message));
            return;
        }

        Log.e("TwigMe", "StartDeviceScan");

        showScanProgress(true);
        scannedTagIDs.clear();

        switch (mode) {
            case 0:
				/* Register the broadcast receivers */
                registerBroadcastReceivers();

                /* Start Bluetooth discovery */
                startBluetoothDiscovery();

                /* Start WiFi scan */
                startWifiScan();
            case 1:
                /* Start Bluetooth discovery */
                startBluetoothDiscovery();
                break;

            case 2:
                /* Start WiFi scan */
                startWifiScan();
                break;
        }
    }

    public void stopDeviceScan(int mode) {
        showScanProgress(false);

        switch (mode) {
            case 0:
                unregisterBroadcastReceivers();
            case 1:
                unregisterBluetoothReceiver();
                break;

            case 2:
                unregisterWifiReceiver();
                break;
        }
    }

    /* Fetch cards from the server */
    public void refresh(String url, String method, boolean sameLevel, boolean dontBackup) {
        fetchCards(sameLevel, dontBackup, url, method);
    }

    public void refresh(String url, String method, String jsonData, boolean sameLevel, boolean dontBackup) {
        fetchCards(sameLevel, dontBackup, url, method, jsonData);
    }

    public void refresh(String url, String method, String jsonData, String options, boolean sameLevel, boolean dontBackup) {
        fetchCards(sameLevel, dontBackup, url, method, jsonData, options);
    }

    /* This will also store the current URL parameters. */
    /* This will also call executeAPI() to fetch the cards */
    public void fetchCards(boolean sameLevel, boolean dontBackup, String... args) {
        String url = args[0];
        String method = args[1];
        JSONObject objToPush = new JSONObject();
        String jsonData;
        String options = null;

        if (args.length > 3) {
            options = args[3];
        }

        if (args.length > 2) {
            jsonData = args[2];
        } else {
            try {
                if (scannedTagIDs.size() > 0) {
                    objToPush.put("tagIds", new JSONArray(scannedTagIDs));
                }

                if (recentTagIDs.size() > 0) {
                    objToPush.put("recentTagIds", new JSONArray(recentTagIDs));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonData = objToPush.toString();
        }

        boolean isRedirect = false;
        if (options != null) {
            try {
                JSONObject optionsJSON = new JSONObject(options);

                if (optionsJSON.has("is_redirect") && optionsJSON.getBoolean("is_redirect")) {
                    isRedirect = true;
                }

                if (optionsJSON.has("change_level") && optionsJSON.getBoolean("change_level")) {
                    isRedirect = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isRedirect) {
            setCurrentUrlParameters(url, method, jsonData, false);
        } else {
            if (sameLevel) {
                setCurrentUrlParameters(url, method, jsonData, false);
            } else {
                setCurrentUrlParameters(url, method, jsonData, true);
            }
        }

        executeAPI(url, method, jsonData, options, sameLevel, dontBackup, false, false);
    }

    public void fetchRedirectData(boolean sameLevel, boolean dontBackup, String data) {
        try {
            JSONObject params = new JSONObject(data);

            String url = params.has("url") ? params.getString("url") : null;
            String method = params.has("method") ? params.getString("method") : null;
            String jsonData = params.has("jsonData") ? params.getString("jsonData") : null;
            boolean do_not_store = params.has("do_not_store_in_history") && params.getBoolean("do_not_store_in_history");

            if (jsonData == null) {
                JSONObject objToPush = new JSONObject();
                try {
                    if (scannedTagIDs.size() > 0) {
                        objToPush.put("tagIds", new JSONArray(scannedTagIDs));
                    }

                    if (recentTagIDs.size() > 0) {
                        objToPush.put("recentTagIds", new JSONArray(recentTagIDs));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                jsonData = objToPush.toString();
            }

            if (!do_not_store) {
                if (sameLevel) {
                    setCurrentUrlParameters(url, method, jsonData, false);
                } else {
                    setCurrentUrlParameters(url, method, jsonData, true);
                }
            }

            executeAPI(url, method, jsonData, null, sameLevel, dontBackup, false, do_not_store);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchSearchFilterSortData(String url, String method, String jsonData, boolean sameLevel, boolean dontBackup) {
        executeAPI(url, method, jsonData, null, sameLevel, dontBackup, true, false);
    }
}
