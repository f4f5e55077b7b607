/*
 * Downloads one URL into a folder chosen by file type under external storage while a
 * ProgressDialog shows the percentage, then registers the file with the media system.
 * doInBackground picks the name, builds the folders, streams the body and sets success.
 * onPostExecute uses success to decide between opening the file or a toast, or, when sendBroadCast
 * is set, a local broadcast carrying currentUrlIndex.
 */
package me.twig.twigme.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.commons.io.IOUtils;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;

/**
 * Background Async Task to download file
 * */
@SuppressWarnings("deprecation")
public class DownloadFileFromUrl extends AsyncTask<String, String, String> {

	ProgressDialog progressDialog;
	Activity parentActivity;
	/**
	 * Set only after the file is written and registered; every failing path returns before
	 * reaching it.
	 */
	boolean success = false;
	boolean sendBroadCast = false;
	/**
	 * Sent back in the broadcast so a receiver can match the result to its request. It is -1 with
	 * the one-argument constructor.
	 */
	int currentUrlIndex = -1;
	
	
	/**
	 * With this constructor sendBroadCast is false, so doInBackground reads f_url[1]. Callers must
	 * pass a second argument, which may be null.
	 */
	public DownloadFileFromUrl(Activity parentActivity){
		this.parentActivity = parentActivity;
	}
	
	public DownloadFileFromUrl(Activity parentActivity, boolean sendBroadCast, int currentUrlIndex){
		this.parentActivity = parentActivity;
		this.sendBroadCast = sendBroadCast;
		this.currentUrlIndex = currentUrlIndex;
	}

	/**
	 * Before starting background thread
	 * */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(parentActivity, "Downloading", "Please wait!");
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Downloading file in background thread
	 * */

	protected String doInBackground(String... f_url) {
		int count;
		File file = null;
		String fileURL = f_url[0];
		String fileName;
		
		// In broadcast mode the name comes from the URL and is URL-decoded, so "a%20b.jpg" becomes
		// "a b.jpg". If decoding throws, the raw name is used instead.
		if (sendBroadCast) {
			try {
				fileName = Utils.getFileNameFromUrl(fileURL);
				fileName = URLDecoder.decode(fileName,"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				fileName = Utils.getFileNameFromUrl(fileURL);
			}
		}
			else if (f_url[1] != null) {
				fileName = f_url[1];
		} else {
				fileName = Utils.getUniqueImageFilename(Utils.getFileExtensionFromUrl(fileURL));
		}

		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(fileURL);
			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(30 * 1000); // 30 secs
			connection.connect();

			// This is -1 when the server sends no length, which turns off progress updates below.
			// The body is read through url.openStream(), a separate stream from connection.
			int lengthOfFile = connection.getContentLength();
			// input stream to read file - with 8k buffer
			input = new BufferedInputStream(url.openStream(), 8192);

			try {

				String SDCardRoot = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				String appFolderPath = SDCardRoot + File.separator + Constants.APP_NAME;
				File dir = new File(appFolderPath);
				// mkdir makes one level only, so each parent folder is created before its child.
				if (!dir.exists())
					dir.mkdir();
				
				String mediaPath = appFolderPath.concat(File.separator + "Media");
				dir = new File(mediaPath);
				if (!dir.exists()) {
					dir.mkdir();
				}
				
				String mediaTwigMePath = Utils.getTwigMeFolderNameBasedOnFileExtension(fileName);	
				String dirToSaveImage = mediaPath.concat(File.separator
						+ mediaTwigMePath);
				// Spaces become %20 so that the string parses as a file URI.
				URI uri = new URI("file:///" + dirToSaveImage.replaceAll(" ", "%20") );
				dir = new File(uri);
				if (!dir.exists()) {
					dir.mkdir();
				}	
				
				file = new File(
						dirToSaveImage, fileName);
				// Rejects names whose canonical path leaves the target folder, such as names
				// containing "../", before anything is written.
				if (!isInsideFolder(new File(dirToSaveImage), file)) {
					throw new IOException("Invalid file name: " + fileName);
				}
				
			} catch (Exception e) {
				e.printStackTrace();

				// Any failure while preparing the folder or name ends the task with null and
				// success still false.
				Utils.showToast(parentActivity, null);
				return null;
			}

			// Output stream to write file
			output = new FileOutputStream(file);

			byte data[] = new byte[1024];

			long total = 0;

			// Percent is total*100/lengthOfFile in long arithmetic: 512 of 2048 bytes gives 25.
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....
				// After this onProgressUpdate will be called
				if (lengthOfFile > 0)
					publishProgress("" + (int) ((total * 100) / lengthOfFile));

				// writing data to file
				output.write(data, 0, count);
			}

			// flushing output
			output.flush();

			// closing streams
			output.close();
			input.close();
			
			
			// On API 21 and 22 a MediaStore row typed image/jpeg is inserted for any file. Other
			// versions from KitKat on ask the media scanner to scan this file. Older versions
			// broadcast ACTION_MEDIA_MOUNTED with the file path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // devices running KitKat and above
			    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) { // for Lollipop devices, insert into the media store directly
			        ContentValues values = new ContentValues();
			        values.put(MediaStore.Images.Media.DATA, file.toString());
			        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			        parentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			       
			    } 
			    else { // devices KitKat and above, except Lollipop
			        Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			        Uri contentUri = Uri.fromFile(file);
			        in.setData(contentUri);
			        parentActivity.sendBroadcast(in);
			         
			    }
			}
			else {
			    parentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(file.getAbsolutePath())));
			}
			
			success = true;
			
		} catch (Exception e) {
			Log.e("Error: ", e.getMessage());
			return null;
		}
		finally {
			// closeQuietly ignores nulls and errors, so closing again after the explicit closes is
			// harmless. The connection is dropped on every path.
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(input);
			if(connection != null)
				connection.disconnect();
		}

		// Reached only on success, so file is non-null here.
		return file.getAbsolutePath();
	}

	/**
	 * A trailing separator is added so that a sibling such as Images2 does not match a base of
	 * Images by prefix.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Updating progress bar
	 * */
	protected void onProgressUpdate(String... progress) {
		// setting progress percentage

		progressDialog.setProgress(Integer.parseInt(progress[0]));
		// progress[0] is the whole-number percentage from doInBackground, shown as e.g. "25%".
		progressDialog.setMessage(String.valueOf(progress[0]).concat("%"));

	}

	/**
	 * After completing background task Dismiss the progress dialog
	 * **/
	@Override
	protected void onPostExecute(String file_url) {

		progressDialog.dismiss();
		
		if (success) {
			if (!sendBroadCast) {
				Utils.showToast(parentActivity, "File downloaded");
				if (file_url != null) {
					File file = new File(file_url);
					try {
						FileOpen.openFile(parentActivity.getApplicationContext(), file);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			} else {
				// Receivers of "image_download_locally" get isError, the local path and
				// currentUrlIndex.
				Intent intent = new Intent("image_download_locally");
				intent.putExtra("isError", false);
				intent.putExtra("localFilePath", file_url);
				intent.putExtra("currentUrlIndex", currentUrlIndex);
				LocalBroadcastManager.getInstance(parentActivity.getApplicationContext()).sendBroadcast(intent);
			}
		} else {
			Utils.showToast(parentActivity, parentActivity.getResources().getString(R.string.errorInDownloadingFile));
			
			if (sendBroadCast) {
				Intent intent = new Intent("image_download_locally");
				intent.putExtra("isError", true);
				// file_url is null here, because every failure path in doInBackground returns
				// null.
				intent.putExtra("localFilePath", file_url);
				intent.putExtra("currentUrlIndex", currentUrlIndex);
				LocalBroadcastManager.getInstance(parentActivity.getApplicationContext()).sendBroadcast(intent);
			}
		}

	}
}
