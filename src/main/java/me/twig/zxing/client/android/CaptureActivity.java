/*
 * Runs the camera barcode scan and, while in the foreground, also catches NFC tags, passing the
 * first text record to the handler registered in NFCInterfaceSingleton. The JSON extra data sets
 * the lock mode: an existing lock is carried on, and a lockScreen key starts screen pinning. A
 * decoded barcode finishes the activity with a result carrying the lock flag. The activity also
 * registers itself with the singleton to show upload outcomes as toasts, and unregisters on
 * destroy.
 */
package me.twig.zxing.client.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import me.twig.twigme.helpers.NFCInterfaceSingleton;
import me.twig.twigme.interfaces.InterfaceNFCScanDataSendToServer;

/**
 * The camera scanner (zxing-android-embedded's CaptureActivity). It also reads NFC tags while it is
 * open and hands their text to the screen that registered InterfaceNFCScanPerformed, and it keeps
 * the lock mode that the extra data asks for.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity implements InterfaceNFCScanDataSendToServer {

    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String IS_IN_LOCK_MODE = "isInLockMode";

    public interface InterfaceNFCScanPerformed {
        boolean afterNFCScanDataReceived(String data);
    }

    /**
     * True when the caller reports an active lock or when this activity started one; it is copied
     * into each scan result.
     */
    private boolean isInLockMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean lockScreen = false;
        String extraData = getIntent().getStringExtra(EXTRA_DATA);
        if (extraData != null) {
            try {
                JSONObject object = new JSONObject(extraData);
                isInLockMode = object.optBoolean(IS_IN_LOCK_MODE, false);
                // Only the key's presence counts, so {"lockScreen": false} still turns locking on.
                lockScreen = object.has("lockScreen");
            } catch (Exception e) {
                // Malformed JSON is logged and leaves both flags false, so scanning runs unlocked.
                e.printStackTrace();
            }
        }
        super.onCreate(savedInstanceState);

        // A caller that is already locked is not pinned again; its flag is simply carried forward.
        if (lockScreen && !isInLockMode) {
            startLockTask();
            isInLockMode = true;
        }
        // Registers this screen to receive upload outcomes; onDestroy clears the registration
        // again.
        NFCInterfaceSingleton.getInstance().setInterfaceNFCScanDataSendToServer(this);
    }

    // The scan result carries the lock mode back, so the caller can pass it to the next scan
    @Override
    protected DecoratedBarcodeView initializeContent() {
        DecoratedBarcodeView barcodeView = new DecoratedBarcodeView(this) {
            @Override
            public void decodeSingle(final BarcodeCallback callback) {
                // The wrapper replaces the caller's barcodeResult, which is never invoked, so the
                // intent built here is the one the activity returns. Only the hint points are
                // passed through.
                super.decodeSingle(new BarcodeCallback() {
                    @Override
                    public void barcodeResult(BarcodeResult result) {
                        Intent intent = CaptureManager.resultIntent(result, null);
                        // The flag is read at decode time, so a lock started in onCreate is
                        // included.
                        intent.putExtra(IS_IN_LOCK_MODE, isInLockMode);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void possibleResultPoints(List<ResultPoint> resultPoints) {
                        callback.possibleResultPoints(resultPoints);
                    }
                });
            }
        };
        // The view is built in code, so it has to be set as content here.
        setContentView(barcodeView);
        return barcodeView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // SINGLE_TOP delivers tag intents to this running instance through onNewIntent rather
            // than starting a new one.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The PendingIntent is mutable so the system can add the tag's extras to the intent it
            // sends.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            // Null filters and tech lists route every discovered tag to this activity while it is
            // resumed.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // Dispatch has to be turned off before the activity leaves the foreground, which is
            // why it happens here, before super.onPause.
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The registration is cleared only if it is still this instance, so a screen that
        // registered later keeps its own.
        if (NFCInterfaceSingleton.getInstance().getInterfaceNFCScanDataSendToServer() == this) {
            NFCInterfaceSingleton.getInstance().setInterfaceNFCScanDataSendToServer(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        InterfaceNFCScanPerformed interfaceNFCScanPerformed = NFCInterfaceSingleton.getInstance().getInterfaceNFCScanPerformed();
        if (messages != null && interfaceNFCScanPerformed != null) {
            // Only the first NDEF message is read, and a tag without a text record passes null to
            // the handler.
            interfaceNFCScanPerformed.afterNFCScanDataReceived(readText((NdefMessage) messages[0]));
        }
    }

    // The first text record's text, as in the main screen's NFC reading; null when there is none
    private String readText(NdefMessage message) {
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                byte[] payload = record.getPayload();
                // Bit 7 of the first (status) byte selects UTF-16 instead of UTF-8.
                String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                // The low six bits (octal 0077 is 63) give the language code length, and the text
                // follows the code. For example, status 0x02 means UTF-8 with a two-byte code, so
                // the text starts at index 3.
                int languageCodeLength = payload[0] & 0077;
                try {
                    return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                } catch (Exception e) {
                    // A failed decode is logged, and the loop moves on to the next record.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void dataSentToServer(boolean success, String message) {
        // Any message is shown, on success or failure alike; a null message shows nothing.
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
}
