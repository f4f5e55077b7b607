/*
 * Shows the user's identity as a QR code, saves that code as a JPEG or shares its link, and
 * broadcasts the identity name for 60 seconds as the Bluetooth device name or as a Wi-Fi hotspot
 * SSID. onCreate reads the stored identity URL, derives the name and tag from it, and renders the
 * QR image. Each broadcast method first records the radio's prior name, configuration and on/off
 * state in fields, then changes them and posts a delayed runnable that calls the matching restore
 * method with those saved values. onBackPressed calls the restore methods early when a broadcast
 * was started, and each restore method removes its pending runnable so it does not run a second
 * time. The Bluetooth receiver is registered in onResume and unregistered in onPause.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.UUID;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;
import me.twig.twigme.receivers.BluetoothShowIdentityBroadcastReceiver;
import me.twig.twigme.util.ApManager;
import me.twig.twigme.util.FileOpen;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Keeps the state of both broadcasts in paired fields, holding what was changed and what it was
 * before, so the restore methods can undo exactly what the start methods did.
 */
public class ShowIdentityActivity extends BaseActivity {

    Toolbar toolbar;
    TextView toolbarTitle, txt_tag_id;
    ProgressBar progressBar;
    LinearLayout qr_ll;
    Button buttonBroadcastWifi, buttonBroadcastBluetooth, btn_download_qr, btn_share_link;

    /**
     * Recreated on every Bluetooth broadcast; turnBluetoothOff removes this runnable from this
     * handler, so an early restore cancels the timed one.
     */
    Handler bluetoothHandler;
    Runnable bluetoothRunnable;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Passed to turnBluetoothOff as turnOnBluetooth, so an adapter that was on before broadcasting
     * stays on and one that was off is disabled again.
     */
    boolean initialBluetoothState;
    String oldBluetoothDeviceName;

    WifiManager wifiManager;
    String oldWifiHotspotName;
    /**
     * Filled as a side effect of getHotspotName; when non-null, turnWifiHotspotOFF reapplies it in
     * full instead of rebuilding a configuration from the SSID alone.
     */
    WifiConfiguration oldWifiHotspotConfig;
    boolean wifiInitialState;
    Handler wifiHandler;
    Runnable wifiRunnable;
    /**
     * Each flag is set when its broadcast starts, and onBackPressed restores only the radios whose
     * flag is true.
     */
    boolean turnWifiHostspotOff = false;
    boolean turnBluetoothOff = false;

    /**
     * A new instance is created and registered on each onResume and unregistered on the following
     * onPause.
     */
    private BroadcastReceiver mBluetoothScanReceiver;

    /**
     * The name and tag are both parsed from the stored URL in onCreate.
     */
    String userTagId;
    String userTagIdName;
    String userTagIdUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_identity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.my_identity));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar)findViewById(R.id.progress_spinner);
        qr_ll = (LinearLayout)findViewById(R.id.qr_ll);

        buttonBroadcastBluetooth = (Button)findViewById(R.id.btn_broadcast_bluetooth_id);
        buttonBroadcastWifi = (Button)findViewById(R.id.btn_broadcast_wifi_id);

        txt_tag_id = (TextView)findViewById(R.id.txt_tag_id);

        btn_download_qr = (Button)findViewById(R.id.btn_download_qr);
        btn_share_link = (Button)findViewById(R.id.btn_share_link);

        // Saving needs write-storage permission; without it the request goes to
        // PermissionManagerActivity, and onActivityResult performs the save once the grant comes
        // back.
        btn_download_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Permission is already granted, so save the image
                    SaveImage(getBitmapFromView(qr_ll));

                } else {

                    Intent permissionActivityIntent = new Intent(getApplicationContext(), PermissionManagerActivity.class);
                    // Both read and write permissions are requested, though only the write
                    // permission is checked above.
                    permissionActivityIntent.putExtra("permissionNames", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    permissionActivityIntent.putExtra("message", getApplicationContext().getResources().getString(R.string.writeToStorageAccessRequired));
                    ShowIdentityActivity.this.startActivityForResult(permissionActivityIntent, Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
        });

        btn_share_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The URL is sent as plain text to whatever app handles ACTION_SEND, with no
                // chooser wrapped around the intent.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, userTagIdUrl);
                sharingIntent.setType("text/plain");
                startActivity(sharingIntent);
            }
        });

        // The value stored under "uid" is the full identity URL; the QR code encodes the whole
        // URL, while the text view shows only the tag parsed from it.
        userTagIdUrl = StoredData.get(this, "uid");
        if (userTagIdUrl == null) {
            userTagIdName = "ThisShouldNotWork";
        }

        userTagIdName = TwigMeChecker.getTwigMeNameFromTwigMeUrl(userTagIdUrl);
        userTagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(userTagIdUrl);

        txt_tag_id.setText(userTagId);

        generateQRCode(userTagIdUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is routed through onBackPressed so the broadcast restores and the
        // exit transition also run on this path.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The save happens only when the permission screen finished with RESULT_OK and its boolean
        // "result" extra is true; a missing extra counts as false.
        if(resultCode == Activity.RESULT_OK && requestCode == Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (data.getBooleanExtra("result", false)) {
                SaveImage(getBitmapFromView(qr_ll));
            }
        }
    }

    /**
     * Renders the view at its current laid-out size, so it must already be measured, because
     * Bitmap.createBitmap throws on a zero width or height. The background, or white when there is
     * none, is painted first so transparent areas get an opaque fill before JPEG compression,
     * which has no alpha channel.
     */
    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
        //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
        //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Builds the folder chain external storage / APP_NAME / Media / TWIGME_MEDIA_IMAGE_FOLDER,
     * creating one level at a time with mkdir, which is why each parent is made before its child.
     * Any failure while setting up the folders shows the toast and returns without writing.
     */
    private void SaveImage(Bitmap finalBitmap) {

        String mediaImageFolderPath;

        try {

            String TwigMeAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.APP_NAME;
            File twigMeAppFolder = new File(TwigMeAppFolderPath);

            if (!twigMeAppFolder.exists()) {
                twigMeAppFolder.mkdir();
            }

            String mediaFolderPath = TwigMeAppFolderPath.concat(File.separator + "Media");
            File mediaFolder = new File(mediaFolderPath);

            if (!mediaFolder.exists()) {
                mediaFolder.mkdir();
            }

            mediaImageFolderPath = mediaFolderPath.concat(File.separator + Constants.TWIGME_MEDIA_IMAGE_FOLDER);

            // Spaces are escaped as %20 to form a file URI; any other character that is illegal in
            // a URI makes the URI constructor throw, which the catch below handles.
            URI uri = new URI("file:///" + mediaImageFolderPath.replaceAll(" ", "%20"));

            File mediaImageFolder = new File(uri);

            if (!mediaImageFolder.exists()) {
                mediaImageFolder.mkdir();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Utils.showToast(getApplicationContext(), null);
            return;
        }

        File twigMeMediaImageFolder = new File(mediaImageFolderPath);
        // Returns false with no effect when the folder already exists.
        twigMeMediaImageFolder.mkdir();

        // For example, an APP_NAME of "App" and a tag of "abc" give "App_QR_abc.JPG"; an existing
        // file with that name is deleted first, so each save replaces the previous one.
        String fileName = Constants.APP_NAME.concat("_QR_").concat(userTagId).concat(".JPG");

        File file = new File(twigMeMediaImageFolder, fileName);

        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            // The inner finally closes the stream even when compress or flush throws; the outer
            // catch then reports the error.
            try {
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }

            // How the image is indexed depends on the API level: KitKat and later, except the two
            // Lollipop levels, send a scan request for the file; the Lollipop levels insert a
            // MediaStore row directly, with the path and JPEG MIME type; anything older sends
            // ACTION_MEDIA_MOUNTED with the file path.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                if(Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    this.sendBroadcast(mediaScanIntent);
                }
                else {
                    // force the MediaScanner to index the file as jpeg
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, file.toString());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            else {
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(file.getAbsolutePath())));
            }

            // Reached only when writing and indexing raised nothing; after the toast, the saved
            // file is handed to FileOpen to open.
            Utils.showToast(getApplicationContext(),getApplicationContext().getResources().getString(R.string.qrDownloadSuccessfully));

            FileOpen.openFile(getApplicationContext(), file);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Utils.showToast(getApplicationContext(), null);
        }
    }

    /**
     * Any exception during encoding, such as one for empty contents, is only printed, and the
     * ImageView keeps whatever image it had.
     */
    private void generateQRCode(String qrData) {

        try {

            QRCodeWriter writer = new QRCodeWriter();
            // Requests a 300×300 matrix and copies each cell into one RGB_565 pixel, black when
            // the cell is set and white otherwise, so a 300×300 result takes 90,000 setPixel
            // calls.
            BitMatrix matrix = writer.encode(qrData, BarcodeFormat.QR_CODE, 300, 300);
            int height = matrix.getHeight();
            int width = matrix.getWidth();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            ImageView imageView = (ImageView) findViewById(R.id.iv_qr_identity);
            imageView.setImageBitmap(bmp);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBroadcastReceivers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Running discovery is cancelled before the receiver goes away, so no scan keeps running
        // while the activity is paused.
        unregisterBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        this.mBluetoothScanReceiver = new BluetoothShowIdentityBroadcastReceiver(this);
        this.registerReceiver(mBluetoothScanReceiver, mIntentFilter);
    }

    private void unregisterBroadcastReceivers() {

        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        unregisterReceiver(mBluetoothScanReceiver);
    }

    /**
     * Restores the saved name, then disables the adapter only when turnOnBluetooth is false, so
     * passing the initial state returns the adapter to its prior on/off state. It also hides the
     * spinner, re-enables the button, and cancels the pending timer so a back press followed by
     * the timeout does not restore twice.
     */
    public void turnBluetoothOff(BluetoothAdapter adapter, String oldName, boolean turnOnBluetooth) {
        if(adapter != null) {
            adapter.setName(oldName);
            if(!turnOnBluetooth) {
                adapter.disable();
            }
        }
        showScanProgress(false);
        buttonBroadcastBluetooth.setEnabled(true);

        if(bluetoothHandler != null)
            bluetoothHandler.removeCallbacks(bluetoothRunnable);
    }

    /**
     * Sets the adapter name to the identity name and asks the system to make the device
     * discoverable for 60 seconds, the same length as the broadcast timer.
     */
    public void setBluetoothDeviceName() {
        // nothing to rename until broadcasting has picked up an adapter
        if(bluetoothAdapter == null) {
            return;
        }

        String name = userTagIdName;
        bluetoothAdapter.setName(name);

        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        int time = 60;
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, time);
        startActivity(discoverableIntent);

        Log.i("TwigMe-BT", "Bluetooth new name:[" + bluetoothAdapter.getName() + "]");
    }

    /**
     * Records the adapter's current name and enabled state before enabling it, because the restore
     * runnable uses those values. The toast appears only when the button was still enabled. Each
     * call replaces the handler and runnable fields and posts a new 60000 ms (60 s) restore.
     */
    public void broadcastBluetoothIdentity(View view) {

        turnBluetoothOff = true;
        if(view.isEnabled()) {
            view.setEnabled(false);
            Toast.makeText(this, "Broadcasting...", Toast.LENGTH_LONG).show();
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth hardware, the button is re-enabled and nothing else changes; the
        // spinner is not shown on this path.
        if (bluetoothAdapter == null) {
            view.setEnabled(true);
            return;
        }
        oldBluetoothDeviceName = bluetoothAdapter.getName();
        initialBluetoothState = bluetoothAdapter.isEnabled();
        if(!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        showScanProgress(true);
        bluetoothHandler = new Handler();
        bluetoothRunnable = new Runnable() {
            @Override
            public void run() {
                turnBluetoothOff(bluetoothAdapter, oldBluetoothDeviceName, initialBluetoothState);
            }
        };

        bluetoothHandler.postDelayed(bluetoothRunnable, 60000);
    }

    /**
     * Reads the current hotspot configuration through reflection on getWifiApConfiguration, and
     * stores the whole configuration for restoring later. Any failure, including a null
     * configuration whose SSID read throws, is printed and returns null.
     */
    public String getHotspotName(WifiManager manager) {
        try {
            Method method = manager.getClass().getMethod("getWifiApConfiguration");
            WifiConfiguration config = (WifiConfiguration) method.invoke(manager);
            oldWifiHotspotConfig = config;
            return config.SSID;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reapplies the saved hotspot configuration, or the saved SSID with no password if none was
     * read, then switches Wi-Fi client mode back on
     * only if it was on before broadcasting.
     */
    public void turnWifiHotspotOFF(WifiManager manager, String oldSSID, boolean oldState) {

        showScanProgress(false);

        ApManager.configApState(this, oldWifiHotspotConfig != null ? oldWifiHotspotConfig : getWifiConfiguration(oldSSID, null));
        if(manager != null && oldState) {
            manager.setWifiEnabled(true);
        }
        buttonBroadcastWifi.setEnabled(true);

        // Cancels the timed restore so an early call made from onBackPressed is not repeated when
        // the timeout fires.
        if(wifiHandler != null)
            wifiHandler.removeCallbacks(wifiRunnable);
    }

    /**
     * Only the SSID and the optional pre-shared key vary; status and the cipher, key-management
     * and protocol bits are set to the same values for every configuration built here. A null
     * password leaves the key unset.
     */
    public WifiConfiguration getWifiConfiguration(String pSSID, String password) {
        WifiConfiguration netConfig = new WifiConfiguration();
        netConfig.SSID = pSSID;

        if(password != null)
            netConfig.preSharedKey = password;

        netConfig.status = 2;

        netConfig.allowedGroupCiphers.set(2);
        netConfig.allowedGroupCiphers.set(3);
        netConfig.allowedKeyManagement.set(1);
        netConfig.allowedPairwiseCiphers.set(1);
        netConfig.allowedPairwiseCiphers.set(2);
        netConfig.allowedProtocols.set(1);

        return netConfig;
    }

    public void broadcastWifiIdentity(View view) {

        // The spinner is shown before the enabled check, so it appears even on a repeated call.
        showScanProgress(true);

        turnWifiHostspotOff = true;

        if(view.isEnabled()) {
            view.setEnabled(false);
            Toast.makeText(this, "Broadcasting...", Toast.LENGTH_LONG).show();
        }

        // The state and the old hotspot configuration must be read before Wi-Fi client mode is
        // switched off and the new hotspot applied, since turnWifiHotspotOFF restores from these
        // values.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInitialState = wifiManager.isWifiEnabled();
        oldWifiHotspotName = getHotspotName(wifiManager);
        wifiManager.setWifiEnabled(false);
        // The identity name is the hotspot SSID, which scanners read; its pre-shared key is random.
        ApManager.configApState(this, getWifiConfiguration(userTagIdName, UUID.randomUUID().toString()));

        // Each call replaces the handler and runnable and posts a new restore 60000 ms (60 s)
        // later.
        wifiHandler = new Handler();
        wifiRunnable = new Runnable() {
            @Override
            public void run() {
                turnWifiHotspotOFF(wifiManager, oldWifiHotspotName, wifiInitialState);
            }
        };

        wifiHandler.postDelayed(wifiRunnable, 60000);
    }

    public void showScanProgress(boolean showProgress) {
        if(showProgress)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        // The restores run after super.onBackPressed, and only for the broadcasts whose flags were
        // set.
        super.onBackPressed();

        if(turnBluetoothOff) {
            turnBluetoothOff(bluetoothAdapter, oldBluetoothDeviceName, initialBluetoothState);
        }

        if(turnWifiHostspotOff) {
            turnWifiHotspotOFF(wifiManager, oldWifiHotspotName, wifiInitialState);
        }

        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    public void showMyIdentity(View view) {

        // Opens MainActivity for this user's own tag, passed as a one-element array, with the
        // sidebar menu shown, the floating action menu hidden, and a fixed title.
        Intent intent = new Intent(ShowIdentityActivity.this, MainActivity.class);
        intent.putExtra("tagIds",new String[]{userTagId});
        intent.putExtra("showSidebarMenu", true);
        intent.putExtra("showFloatingActionMenu", false);
        intent.putExtra("title", "My Profile");
        startActivity(intent);
    }
}
