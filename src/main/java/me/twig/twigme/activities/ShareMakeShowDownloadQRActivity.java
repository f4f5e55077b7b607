/*
 * Encodes a URL passed in the intent as a QR code and shows it on screen. The user can save a
 * snapshot of the QR layout as a JPEG on external storage, or share the URL as plain text using an
 * intent action taken from the extras. Saving needs write-storage permission; without it,
 * PermissionManagerActivity is started for a result, and onActivityResult repeats the save when
 * that activity reports success. qr_bmp, set by generateQRCode, only controls whether the download
 * button does anything; the saved image is drawn from the qr_ll layout. After writing, the file is
 * registered with the media store by a route that depends on the API level, and then opened.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.util.FileOpen;
import me.twig.twigme.util.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ShareMakeShowDownloadQRActivity extends BaseActivity {

    String url;
    LinearLayout qr_ll;
    TextView toolbarTitle, txt_share_string;
    ImageView qr_image;

    Button btn_download_qr, btn_share_link;

    /**
     * file_name is a base name without extension; intentName is the action used for the share
     * intent.
     */
    String file_name, intentName;

    /**
     * Stays null if encoding throws before the bitmap is created, and the download button then
     * only shows a toast.
     */
    Bitmap qr_bmp;
    Toolbar toolbar;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_make_show_download_qr);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.download_qr_code_title));

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        qr_ll = (LinearLayout) findViewById(R.id.qr_ll);
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        txt_share_string = (TextView) findViewById(R.id.txt_qr_share_data);
        btn_download_qr = (Button) findViewById(R.id.btn_download_qr);
        btn_share_link = (Button) findViewById(R.id.btn_share_link);

        url = getIntent().getStringExtra("url");

        file_name = getIntent().getStringExtra("file_name");
        intentName = getIntent().getStringExtra("intentName");

        // A null or blank URL hides the download button; the share button stays visible but gets
        // no click listener.
        if( null == url || url.trim().length() == 0) {

            Utils.showToast( getApplicationContext(), "Invalid qr data");
            btn_download_qr.setVisibility(View.GONE);
        }
        else {

            txt_share_string.setText(url);

            // The QR code is generated before the listeners are set, so qr_bmp is ready by the
            // time the user can tap download.
            generateQRCode(url);

            btn_download_qr.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (qr_bmp != null) {

                        // Only write permission is checked, but read and write are requested
                        // together.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                            SaveImage(getBitmapFromView(qr_ll));

                        } else {

                            Intent permissionmanagerintent = new Intent(getApplicationContext(), PermissionManagerActivity.class);
                            // ask both read/write permissions at a time
                            String[] permissionnames = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            permissionmanagerintent.putExtra("permissionNames", permissionnames);
                            permissionmanagerintent.putExtra("message", getApplicationContext().getResources().getString(R.string.writeToStorageAccessRequired));
                            // The request code is matched in onActivityResult to repeat the save.
                            startActivityForResult(permissionmanagerintent, Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    }
                    else {

                        Utils.showToast( getApplicationContext(), null);
                    }

                }
            });

            btn_share_link.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    // The action comes from the intentName extra, so the caller decides which kind
                    // of share is started.
                    sendIntent.setAction( intentName );
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
                // PermissionManagerActivity reports through a boolean "result" extra; only true
                // repeats the save.
                if (data.getBooleanExtra("result", false) == true) {

                    SaveImage(getBitmapFromView(qr_ll));

                }
            }
        }
    }

    private Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // The background is drawn first, or white if there is none, because JPEG has no alpha and
        // transparent pixels would otherwise be saved dark.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    private void SaveImage(Bitmap finalBitmap) {

        String root = null;
        String myDir = null;

        try {
            // Builds <external>/APP_NAME/Media/<image folder> one level at a time, because mkdir
            // creates only a single missing directory.
            root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.APP_NAME;
            File myTwigMeDir = new File(root);
            if (!myTwigMeDir.exists()) {
                myTwigMeDir.mkdir();
            }

            root += File.separator + "Media";
            File mediaDir = new File(root);
            if (!mediaDir.exists()) {
                mediaDir.mkdir();
            }

            myDir = root + File.separator + Constants.TWIGME_MEDIA_IMAGE_FOLDER;
            // Spaces are percent-encoded because the URI parser rejects them; File(URI) decodes
            // them back into the real path.
            URI uri = new URI("file://" + "/" + myDir.replaceAll(" ", "%20"));
            File folder = new File(uri);

            if (!folder.exists()) {
                folder.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getApplicationContext(), null);
            return;
        }

        File dir = new File(myDir);
        dir.mkdir();
        String filename;

        // A file_name of "invite" gives "invite.JPG"; without one the name is APP_NAME_QR_<current
        // millis>.JPG.
        if (file_name != null) {
            filename = file_name + ".JPG";
        } else {
            filename = Constants.APP_NAME.concat("_QR_").concat( System.currentTimeMillis() + "").concat(".JPG");
        }
        File file = new File(dir, filename);
        // Any existing file with the same name is deleted so that the save replaces it.
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 100 keeps the black-and-white modules sharp; the finally block closes
                // the stream even if compress throws.
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }

            // API 21 and 22 insert a MediaStore row for the path, other levels from 19 up send a
            // media-scanner broadcast for the file, and older levels send ACTION_MEDIA_MOUNTED.
            if (Build.VERSION.SDK_INT >= 19) {

                if(Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22){

                    ContentValues values = new ContentValues();

                    values.put(MediaStore.Images.ImageColumns.DATA, file.toString());
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);

                } else {

                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    this.sendBroadcast(mediaScanIntent);

                }

            } else {

                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file)));
            }

            Utils.showToast(getApplicationContext(),getApplicationContext().getResources().getString(R.string.qrDownloadSuccessfully));
            FileOpen.openFile(getApplicationContext(),file);

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getApplicationContext(), null);
        }
    }

    private void generateQRCode(String data) {

        Bitmap qrcodebitmap = null;
        try {

            QRCodeWriter writer = new QRCodeWriter();

            // A 300x300 size is requested, but the loop uses the dimensions read back from the
            // BitMatrix rather than assuming them.
            BitMatrix bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, 300, 300);

            int height = bitMatrix.getHeight(), width = bitMatrix.getWidth();

            // RGB_565 is enough because every pixel is either black or white.
            qrcodebitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            qr_bmp = qrcodebitmap;

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // A pixel is black wherever the matrix bit is set; e.g. a 300x300 matrix gives
                    // 90,000 setPixel calls.
                    qrcodebitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            qr_image = (ImageView) findViewById(R.id.iv_qr_code);
            qr_image.setImageBitmap(qrcodebitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Plays the same slide-out animation used when leaving the search screen.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

    }
}
