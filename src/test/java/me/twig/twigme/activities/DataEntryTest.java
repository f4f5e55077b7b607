/*
 * Drives the main screen under Robolectric against the server held in server, checking that each
 * data entry path reaches the server and comes back onto a card. Before each test, open() logs in
 * and builds a new main screen. A test then opens a page, runs a card's action, builds the
 * activity that action started from its recorded intent, works its views, and hands that
 * activity's result intent back with receiveResult, because Robolectric only records a start for
 * result and never delivers the result by itself. The waitFor calls cover uploads and page loads
 * that finish after the triggering call returns.
 */
package me.twig.twigme.activities;

import static me.twig.stubserver.StubServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import me.twig.stubserver.Projects;
import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.UploadFileWidget;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.receivers.CardInteractionSyncAlarmReceiver;
import me.twig.twigme.services.SyncCardInteractionService;
import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * Data entry reached from the cards screen: the upload widget of an INPUT action, products, card
 * chat attachments, the image viewer of a card's photos and the share/QR screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DataEntryTest extends ServerScreenTest {

    /**
     * The main screen of the current test; the offline test replaces it with a second one for the
     * same login, to act as the app started again.
     */
    private MainActivity activity;
    /**
     * The login that open() got, kept so a later main screen can be built for the same user.
     */
    private String login;

    @Before
    public void open() {
        // The file provider keeps the roots it first saw; each test has its own storage folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Logs in, then builds the main screen for that login and keeps both.
        activity = mainScreen(login = logInAnn()).get();
        // Registers the category "shoes", whose filter has one INT field named "7" with suffix UK.
        // The product test picks this category and expects a field with view id 7 to appear and
        // its value to be saved under key "7".
        server.entry.categories.put("shoes", json("title", "Shoes",
                "filter", "[{\"display\":\"Size\",\"field_name\":\"7\",\"data_type\":\"INT\",\"suffix\":\"UK\"}]"));
    }

    /**
     * Finds a card on the main screen by title; the waits below treat null as the card not shown
     * yet.
     */
    private CardModel card(String title) {
        return card(activity, title);
    }

    /** Opens a page from the dashboard's "Show more" sheet. */
    private void open(String entry, String cardTitle) {
        openFromMore(activity, entry);
        // The page loads after the call returns, so this waits until a card with the given title
        // appears.
        waitFor(() -> card(cardTitle) != null);
    }

    /** Opens a page the server hands out, as a FETCH to it does. */
    private void show(String path, String cardTitle) {
        // Loads the server's page with GET at its host plus path, as a FETCH action would; the
        // wait below covers the load finishing later.
        activity.refresh(server.urlHost + path, "GET", false, false);
        waitFor(() -> card(cardTitle) != null);
    }

    private ShadowActivity.IntentForResult run(String cardTitle, String actionType) {
        // Runs the named action type of the card with that title and returns what it started for a
        // result, whose intent and request code the tests read.
        return run(activity, cardTitle, actionType);
    }

    /** A photo as the camera or gallery leaves it: a noisy JPEG, large enough to be compressed. */
    private Uri photo(String name, int size) throws Exception {
        // The file goes under the app's external files folder and is handed over as a file URI.
        Uri file = Uri.fromFile(new File(context.getExternalFilesDir(null), name));
        photo(file, size);
        return file;
    }

    private void photo(Uri file, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Seeding with the size makes each size give the same pixels on every run; random noise
        // keeps JPEG from shrinking the picture much, so the later size checks have a large file
        // to work on.
        Random random = new Random(size);
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        // A content URI the app shares is one of its own files (the provider's path last).
        File target = "file".equals(file.getScheme()) ? new File(file.getPath()) : new File(context.getExternalFilesDir(null), file.getLastPathSegment());
        // Quality 100 writes the file as large as JPEG makes this content, so an upload the app
        // recompresses comes out smaller than the file, as the gallery test asserts.
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** Picks the file as the gallery returns it, and takes the size dialog's choice. */
    private static void pick(Activity screen, ShadowActivity.IntentForResult picker, Uri file) {
        pick(screen, picker, file, null);
    }

    /** Picks the file as the gallery returns it, and takes that row of the size dialog (null: its choice). */
    private static void pick(Activity screen, ShadowActivity.IntentForResult picker, Uri file, String size) {
        // Delivers the gallery's answer, a result intent whose data is the file URI, to the screen
        // that asked; the app then shows its size dialog.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The latest dialog is taken to be the size dialog that this result opened.
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a size given, the first list row containing that text is clicked, for example
        // "Original"; with null, the dialog's own choice stays.
        if (size != null)
            shadowOf(sizes.getListView()).clickFirstItemContainingText(size);
        // Confirming with the positive button lets the picked file be processed and uploaded.
        sizes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Where a camera or crop intent is told to write. */
    private static Uri output(Intent intent) {
        // Camera and crop intents carry their target URI in the MediaStore output extra; the tests
        // write a photo there before returning the result.
        return intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    @Test
    public void galleryAndCroppedCameraPhotosAreCompressedUploadedAndShowOnTheAlbum() throws Exception {
        open("Photo album", "Album");
        ShadowActivity.IntentForResult started = run("Album", "INPUT");
        // The INPUT action's screen is expected to be started for a result with request code 909.
        assertEquals(909, started.requestCode);
        // Builds the recorded intent into a real InteractionActivity, since Robolectric does not
        // start it.
        InteractionActivity input = Robolectric.buildActivity(InteractionActivity.class, started.intent).setup().get();
        // The upload widget's view id is the hash code of its field name, "files".
        UploadFileWidget widget = input.findViewById("files".hashCode());
        widget.uploadButton.performClick();
        Uri photo = photo("beach.jpg", 600);
        // Returns the 600-pixel photo from the gallery and keeps the size dialog's choice.
        pick(input, shadowOf(input).getNextStartedActivityForResult(), photo);
        // First one upload for "album" has to reach the server, then the widget has to hold its
        // file data.
        waitFor(() -> server.sink.received("upload", "album").size() == 1);
        waitFor(() -> widget.getFileWidgetData(false) != null);
        // The camera writes where the chooser's capture intent says; the crop is kept.
        widget.uploadButton.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(input).getNextStartedActivityForResult();
        // The chooser's first initial intent is the capture one; a 500-pixel photo is written to
        // its output before the chooser returns an empty result, after which the app starts a
        // crop.
        photo(output((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]), 500);
        shadowOf(input).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult crop = shadowOf(input).getNextStartedActivityForResult();
        // The crop writes a 300-pixel photo to its own output; the width check below shows that
        // this cropped photo is the one uploaded.
        photo(output(crop.intent), 300);
        shadowOf(input).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.sink.received("upload", "album").size() == 2);
        // With two uploads the widget data names media_name twice, so splitting on that key gives
        // three pieces.
        waitFor(() -> widget.getFileWidgetData(false).split("media_name").length == 3);

        // Submits the input; once the activity finishes, the server holds both photos.
        input.findViewById(R.id.btn_interaction_submit).performClick();
        waitFor(input::isFinishing);
        assertEquals(2, server.entry.photos.size());
        String fileUrl = server.entry.photos.get(0).get("file_url").getAsString();
        // The sink holds the file body as MIME Base64 text, so it is decoded before its length and
        // width are checked.
        byte[] uploaded = Base64.getMimeDecoder().decode(server.sink.file(fileUrl));
        // The upload is smaller than the 600-pixel file yet still 600 wide, so the default size
        // recompressed it without scaling.
        assertTrue(uploaded.length < new File(photo.getPath()).length());
        assertEquals(600, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());

        // The input screen's result goes back to the main screen, which then reloads the album
        // card.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        // The reloaded card's first image is the first upload's URL, captioned with the picked
        // file's name.
        waitFor(() -> "2 photos".equals(card("Album").getContent()));
        assertEquals(fileUrl, card("Album").getImageUrls()[0]);
        assertEquals("beach.jpg", card("Album").getImageCaptions()[0]);
        String cropped = server.entry.photos.get(1).get("file_url").getAsString();
        byte[] croppedBytes = Base64.getMimeDecoder().decode(server.sink.file(cropped));
        assertEquals(300, BitmapFactory.decodeByteArray(croppedBytes, 0, croppedBytes.length).getWidth());
        // The camera photo's caption follows the app's generated pattern: two digits, an
        // underscore, word characters, an underscore, four digits, an underscore, anything, then
        // .jpg.
        assertTrue(card("Album").getImageCaptions()[1].matches("\\d\\d_\\w+_\\d{4}_.*\\.jpg"));
    }

    @Test
    public void photoKeptAtItsOriginalSizeIsAttachedAndUploadedAsItIs() throws Exception {
        open("Photo album", "Album");
        InteractionActivity input = Robolectric.buildActivity(InteractionActivity.class, run("Album", "INPUT").intent).setup().get();
        UploadFileWidget widget = input.findViewById("files".hashCode());
        widget.uploadButton.performClick();
        Uri photo = photo("beach.jpg", 300);
        // Choosing the "Original" row keeps the photo as it is.
        pick(input, shadowOf(input).getNextStartedActivityForResult(), photo, "Original");
        waitFor(() -> widget.getFileWidgetData(false) != null);
        // Reads the media of the first upload request, Base64 decoded; its length equals the
        // file's exactly.
        byte[] uploaded = Base64.getMimeDecoder().decode(server.sink.received("upload", "album").get(0).get("media").getAsString());
        assertEquals(new File(photo.getPath()).length(), uploaded.length);
    }

    @Test
    public void offlineNoteAndPhotoAreKeptOnTheDeviceAndSentWhenTheSyncRuns() throws Exception {
        // My projects, which the server marks for offline use, is kept as it is asked for: first
        // from the dashboard, then again in the user context that the page sets
        open("My projects", "Shop fit-out");
        // Leaves the page so it can be opened a second time.
        activity.onBackPressed();
        open("My projects", "Shop fit-out");
        // no network, the app started again: it opens from its kept copy, and its project card
        // keeps what is entered
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the connected network info for restoring later; a null active network makes the
        // app see no connection.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // A new main screen for the same login acts as the app started again.
        activity = mainScreen(login).get();
        open("My projects", "Shop fit-out");
        ShadowActivity.IntentForResult started = run("Shop fit-out", "INPUT");
        InteractionActivity input = Robolectric.buildActivity(InteractionActivity.class, started.intent).setup().get();
        ((EditText) input.findViewById("note".hashCode())).setText("Shelves came short");
        UploadFileWidget widget = input.findViewById("files".hashCode());
        widget.uploadButton.performClick();
        // Picks a 600-pixel photo while offline; the widget still records it, keeping the file on
        // the device.
        pick(input, shadowOf(input).getNextStartedActivityForResult(), photo("hill.jpg", 600));
        waitFor(() -> widget.getFileWidgetData(false) != null);
        input.findViewById(R.id.btn_interaction_submit).performClick();
        waitFor(input::isFinishing);
        // the page reloads, from its kept copy
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        // The offline snackbar text showing on the screen marks the page as loaded from its kept
        // copy.
        waitFor(() -> shows(activity.getWindow().getDecorView(), context.getString(R.string.snack_bar_offline_message_for_offline_mode)));
        assertNotNull(card("Shop fit-out"));

        // Nothing reached the server while offline: no upload for project1 and no note on the
        // first project.
        assertTrue(server.sink.received("upload", "project1").isEmpty());
        assertTrue(server.projects.projects.get(0).notes.isEmpty());
        // Reads the pending interaction straight from the offline database.
        OfflineDbHelper db = new OfflineDbHelper(context);
        db.open();
        android.database.Cursor c = ((android.database.sqlite.SQLiteDatabase) org.robolectric.util.ReflectionHelpers.getField(db, "readDatabase")).rawQuery("select cardId, sync_status, sync_fail_retry_count, offline_interaction_url from table_card_interaction_offline_table", null);
        // The first unsynced row's JSON holds the entered note and, under files, a list of offline
        // upload files.
        JSONObject kept = new JSONObject(db.getUnSyncDataOfCardInteractionTable().get(0).getJsonData());
        db.close();
        assertEquals("Shelves came short", kept.getString("note"));
        JSONObject file = new JSONObject(kept.getString("files")).getJSONArray("upload_file_element_with_offline_upload_files").getJSONObject(0);
        File photo = new File(Uri.parse(file.getString("media")).getPath());
        // The kept photo lives in a folder named OfflineInteractionImages, and the stored
        // media_size matches its length on disk.
        assertEquals("OfflineInteractionImages", photo.getParentFile().getName());
        assertEquals(file.getLong("media_size"), photo.length());

        // back online, the sync's alarm runs the service: the photo goes up, then the note
        shadowOf(network).setActiveNetworkInfo(online);
        // With the network back, an alarm for the sync receiver must still be set.
        assertNotNull(alarm(CardInteractionSyncAlarmReceiver.class));
        Intent work = new Intent(context, SyncCardInteractionService.class);
        // Builds the service and calls its work method directly with the intent, so the sync has
        // finished before the next line runs.
        Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);
        // After the sync the first project has the note, and its files JSON names the uploaded
        // media.
        JsonObject note = server.projects.projects.get(0).notes.get(0);
        assertEquals("Shelves came short", note.get("note").getAsString());
        JSONObject sent = new JSONArray(note.get("files").getAsString()).getJSONObject(0);
        // Exactly one upload went to project1, and the file it names is not empty.
        assertEquals(1, server.sink.received("upload", "project1").size());
        assertTrue(server.sink.file(sent.getString("media")).length() > 0);
        // A sent photo is deleted from the device, and no unsynced row is left in the offline
        // table.
        assertFalse(photo.exists());
        db.open();
        assertTrue(db.getUnSyncDataOfCardInteractionTable().isEmpty());
        db.close();
        // nothing left: the next run stops the alarm
        Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);
        assertNull(alarm(CardInteractionSyncAlarmReceiver.class));
    }

    @Test
    public void imageViewerEditsACaptionThroughItsActionAndTheAlbumShowsIt() throws Exception {
        // Puts two photos on the server first, so the album card shows two images whose URLs point
        // at the server's files.
        server.entry.photos.add(json("file_url", server.urlHost + "/files/0", "media_name", "a.jpg", "caption", "a.jpg"));
        server.entry.photos.add(json("file_url", server.urlHost + "/files/1", "media_name", "b.jpg", "caption", "b.jpg"));
        open("Photo album", "Album");
        // Tapping the second image, index 1, opens the viewer on that image.
        View card = activity.getCurrentFragment().getView().findViewById(R.id.card_images);
        ((ViewGroup) card).getChildAt(1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The viewer is expected to be started for a result with request code 921.
        assertEquals(921, started.requestCode);
        ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class, started.intent).setup().get();
        // Running the main looper's pending tasks lets the pager build its pages before they are
        // searched.
        ShadowLooper.idleMainLooper();

        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View page = null;
        // The page is found by its caption, because the fragment manager can hold more than one
        // page.
        for (Fragment f : viewer.getSupportFragmentManager().getFragments())
            if ("b.jpg".equals(((TextView) f.getView().findViewById(R.id.txt_img_caption)).getText().toString()))
                page = f.getView();
        ((ViewGroup) page.findViewById(R.id.actions_ll)).getChildAt(0).performClick();
        // The page's first action starts the same input screen as a card's INPUT action, with
        // request code 909.
        ShadowActivity.IntentForResult edit = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(909, edit.requestCode);
        InteractionActivity input = Robolectric.buildActivity(InteractionActivity.class, edit.intent).setup().get();
        ((EditText) input.findViewById("caption".hashCode())).setText("Sunset");
        input.findViewById(R.id.btn_interaction_submit).performClick();
        waitFor(input::isFinishing);
        // The server keeps the new caption on the second photo.
        assertEquals("Sunset", server.entry.photos.get(1).get("caption").getAsString());

        // The result goes to the viewer and back press finishes it; the result code and intent it
        // set are then passed on to the main screen, which shows the new caption.
        shadowOf(viewer).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        ShadowLooper.idleMainLooper();
        viewer.onBackPressed();
        shadowOf(activity).receiveResult(started.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        waitFor(() -> "Sunset".equals(card("Album").getImageCaptions()[1]));
    }

    private ProductAddEditActivity openProductScreen(ShadowActivity.IntentForResult started) {
        // Product screens are expected to be started for a result with request code 924, and the
        // screen is built from the recorded intent.
        assertEquals(924, started.requestCode);
        return Robolectric.buildActivity(ProductAddEditActivity.class, started.intent).setup().get();
    }

    @Test
    public void productAddedWithItsCategoryFilterIsListedAndEdited() throws Exception {
        open("Products", "Products");
        ProductAddEditActivity screen = openProductScreen(run("Products", "ADD_PRODUCT"));
        // Pairs of view id name and text; each id is looked up by name at run time.
        String[][] fields = {{"txt_product_name", "Trail runner"}, {"txt_product_desc", "Light"}, {"txt_product_brand", "Hill"},
                {"txt_product_mrp", "90"}, {"txt_product_msp", "80"}};
        for (String[] field : fields)
            ((EditText) screen.findViewById(context.getResources().getIdentifier(field[0], "id", context.getPackageName()))).setText(field[1]);
        AutoCompleteTextView category = screen.findViewById(R.id.auto_complete_product_category);
        category.setText("sho");
        // After typing "sho", advancing the main looper by a second lets the suggestions come in;
        // exactly one, the shoes category, is expected.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        waitFor(() -> category.getAdapter() != null && category.getAdapter().getCount() == 1);
        // Calls the suggestion listener for position 0, the only match.
        category.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Picking the category adds its filter field, whose view id is 7, from the filter's
        // field_name.
        waitFor(() -> screen.findViewById(7) != null);
        ((EditText) screen.findViewById(7)).setText("9");

        shadowOf(screen).clickMenuItem(R.id.menu_action_okay);
        waitFor(screen::isFinishing);
        // The saved product is kept under id "1" with its title, the category key and the filter
        // value as an int under "7".
        JSONObject saved = new JSONObject(server.entry.products.get("1").toString());
        assertEquals("Trail runner", saved.getString("title"));
        assertEquals("shoes", saved.getString("category"));
        assertEquals(9, saved.getJSONObject("filter").getInt("7"));

        show("/v17/entry/products", "Trail runner");
        // The list card's content joins MRP, MSP and the filter JSON.
        assertEquals("MRP 90, MSP 80, {\"7\":9}", card("Trail runner").getContent());

        // Editing opens with what the server holds; a lower MSP replaces the product.
        ProductAddEditActivity edit = openProductScreen(run("Trail runner", "EDIT_PRODUCT"));
        // The edit screen is filled from the server's copy, including the filter field.
        assertEquals("Trail runner", ((EditText) edit.findViewById(R.id.txt_product_name)).getText().toString());
        assertEquals("9", ((EditText) edit.findViewById(7)).getText().toString());
        ((EditText) edit.findViewById(R.id.txt_product_msp)).setText("75");
        shadowOf(edit).clickMenuItem(R.id.menu_action_okay);
        waitFor(edit::isFinishing);
        assertEquals(1, server.entry.products.size());
        activity.refresh(server.urlHost + "/v17/entry/products", "GET", false, false);
        // Reloading the list shows the lowered MSP of 75.
        waitFor(() -> "MRP 90, MSP 75, {\"7\":9}".equals(card("Trail runner").getContent()));
    }

    @Test
    public void productQrCodeIsMadeSavedAndShared() throws Exception {
        // Puts the product on the server directly under id "1".
        server.entry.products.put("1", json("title", "Trail runner", "desc", "Light", "brand", "Hill", "mrp", 90, "msp", 80,
                "category", "shoes", "filter", json("7", 9)));
        open("Products", "Trail runner");
        // Runs the card's NATIVE action by hand through an ActionsListener, passing a new Button
        // as the clicked view.
        for (InputWidgetDataSource action : card("Trail runner").getInputWidgetDataSources())
            if (action.actionType.equals("NATIVE"))
                new ActionsListener(context, activity, action, (Button) null).performAction(new Button(activity));
        Intent started = nextStarted(activity);
        assertEquals(ShareMakeShowDownloadQRActivity.class.getName(), started.getComponent().getClassName());
        ShareMakeShowDownloadQRActivity screen = Robolectric.buildActivity(ShareMakeShowDownloadQRActivity.class, started).setup().get();

        // Reads the code image back pixel by pixel and decodes it with ZXing; its text joins
        // title, brand and MRP.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("Trail runner by Hill, MRP 90", text);

        // Grants storage permission first so the download can write.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String shown = toastAfter(() -> screen.findViewById(R.id.btn_download_qr).performClick());
        assertEquals(context.getString(R.string.qrDownloadSuccessfully), shown);
        File saved = null;
        // Looks for the saved image by name anywhere under external storage; its name carries the
        // product id, 1.
        for (File f : org.apache.commons.io.FileUtils.listFiles(Environment.getExternalStorageDirectory(), null, true))
            if (f.getName().equals("product-1.JPG"))
                saved = f;
        // A decoded width above zero shows the saved file is a readable image.
        assertTrue(BitmapFactory.decodeFile(saved.getPath()).getWidth() > 0);

        screen.findViewById(R.id.btn_share_link).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        // Sharing can start other activities first, so started intents are skipped until the SEND
        // one, whose text must equal the code's text.
        while (share != null && !Intent.ACTION_SEND.equals(share.getAction()))
            share = shadowOf(screen).getNextStartedActivity();
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chatAttachmentsAndTheirMessageArePostedAndShowOnTheChat() throws Exception {
        // Registers a second user so the project's chat already holds a message from someone else.
        api(cb -> TwigmeAPI.register(context, "Bob", "bob@example.com", "secret", "email", cb));
        // Posts that user's message to the chat room of project 1 with no attachments.
        server.chat.post(Projects.chatRoom(1), server.accounts.user("bob@example.com"), "Hike on Sunday?", new ArrayList<>());
        open("My projects", "Shop fit-out");
        // The project's FETCH action opens its chat page; the wait covers the fragment and its
        // attach button appearing.
        run("Shop fit-out", "FETCH");
        waitFor(() -> activity.getCurrentFragment() != null && activity.getCurrentFragment().getView() != null
                && activity.getCurrentFragment().getView().findViewById(R.id.btnAttach) != null);
        activity.getCurrentFragment().getView().findViewById(R.id.btnAttach).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The attachments screen is expected to be started for a result with request code 925.
        assertEquals(925, started.requestCode);
        AddMultiAttachment screen = Robolectric.buildActivity(AddMultiAttachment.class, started.intent).setup().get();

        // Attaches a photo and a text file; only the photo brings up the size dialog.
        attach(screen, photo("plan.jpg", 300));
        File notes = new File(context.getExternalFilesDir(null), "notes.txt");
        org.apache.commons.io.FileUtils.writeStringToFile(notes, "bring boots", "UTF-8");
        attach(screen, Uri.fromFile(notes));
        ((EditText) screen.findViewById(R.id.edtMessage)).setText("Route and kit");
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(screen::isFinishing);

        // Back on the main screen, the sent message shows as a card titled with the sender's name,
        // with two attachments; the text file's caption is its name.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor(() -> card("Ann") != null);
        assertEquals("Route and kit", card("Ann").getContent());
        assertEquals(2, card("Ann").getImageCaptions().length);
        assertEquals("notes.txt", card("Ann").getImageCaptions()[1]);
    }

    /** Taps the list's add row, allows storage and picks the file. */
    private static void attach(AddMultiAttachment screen, Uri file) {
        ListView list = screen.findViewById(R.id.lstMultiAttachment);
        // The add row is the adapter's last position; its view is made through the adapter and its
        // add layout clicked.
        int last = list.getAdapter().getCount() - 1;
        list.getAdapter().getView(last, null, list).findViewById(R.id.layAddAttachment).performClick();
        ShadowActivity.IntentForResult permission = shadowOf(screen).getNextStartedActivityForResult();
        // No started activity means the tap was refused, as when ten files are already attached;
        // the caller then reads the toast.
        if (permission == null)
            return;
        // The permission screen answers with a "result" extra of true.
        shadowOf(screen).receiveResult(permission.intent, Activity.RESULT_OK, new Intent().putExtra("result", true));
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        // A .jpg brings up the size dialog, which is confirmed with its choice.
        if (file.getPath().endsWith(".jpg"))
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper's pending tasks lets the list update before the next attach counts
        // its rows.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void harmlessMistakesAreCaught() throws Exception {
        // More than ten attachments: the eleventh is refused.
        Intent attachments = new Intent(context, AddMultiAttachment.class).putExtra("url", server.chat.pageUrl("77"));
        // Opens the attachments screen directly with a chat page URL, without a card.
        AddMultiAttachment screen = Robolectric.buildActivity(AddMultiAttachment.class, attachments).setup().get();
        // Ten text files fill the screen up to its limit.
        for (int i = 0; i < 10; i++) {
            File file = new File(context.getExternalFilesDir(null), "part" + i + ".txt");
            org.apache.commons.io.FileUtils.writeStringToFile(file, "part " + i, "UTF-8");
            attach(screen, Uri.fromFile(file));
        }
        // The eleventh tap starts no picker, so the empty URI is never used, and the toast tells
        // the limit.
        assertEquals(context.getString(R.string.moreThanTenAttachment), toastAfter(() -> attach(screen, Uri.EMPTY)));

        // An empty product name.
        show("/v17/entry/products", "Products");
        // Saving with no name shows a toast, keeps the screen open and sends nothing to the
        // server.
        ProductAddEditActivity product = openProductScreen(run("Products", "ADD_PRODUCT"));
        assertEquals("Please enter product name", toastAfter(() -> shadowOf(product).clickMenuItem(R.id.menu_action_okay)));
        assertFalse(product.isFinishing());
        assertTrue(server.entry.products.isEmpty());

        // A share action without data to put in the code.
        Intent share = new Intent(context, ShareMakeShowDownloadQRActivity.class).putExtra("url", " ").putExtra("intentName", Intent.ACTION_SEND);
        // A blank url extra leaves no data for the code, so building the screen toasts "Invalid qr
        // data".
        String shown = toastAfter(() -> Robolectric.buildActivity(ShareMakeShowDownloadQRActivity.class, share).setup());
        assertEquals("Invalid qr data", shown);
    }
}
