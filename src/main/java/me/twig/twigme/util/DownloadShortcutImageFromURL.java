/*
 * Downloads one image, with no dialog, into a fixed temporary folder in the app's external files
 * area, then passes its local path and main_data to MainActivity.createShortcut. The path travels
 * through the downloaded_img_local_path field and not the return value, which is always null.
 * success decides between making the shortcut and showing a toast.
 */
package me.twig.twigme.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.logger.Log;

import org.apache.commons.io.FilenameUtils;

/**
 * Background Async Task to download file
 * */
@SuppressWarnings("deprecation")
public class DownloadShortcutImageFromURL extends AsyncTask<String, String, String> {
	
	Activity parentActivity;
	boolean success = false;
	String download_img_remote_path;
	String downloaded_img_local_path;
	/**
	 * Passed unchanged to createShortcut.
	 */
	String main_data;
	
	public DownloadShortcutImageFromURL(Activity parentActivity, String main_data){
		this.parentActivity = parentActivity;
		this.main_data = main_data;
	}

	/**
	 * Before starting background thread
	 * */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Downloading file in background thread
	 * */

	protected String doInBackground(String... f_url) {
		int count;
				
		download_img_remote_path = f_url[0];

		HttpURLConnection connection = null;
		try {
			URL url = new URL(download_img_remote_path);
			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(30 * 1000); // 30 secs
			connection.connect();

			connection.getContentLength();
			// input stream to read file - with 8k buffer
			InputStream input = new BufferedInputStream(url.openStream(), 8192);
			OutputStream output = null;

			try {

				File SDCardRoot = Environment.getExternalStorageDirectory();
				
				File dir = new File(SDCardRoot.getAbsolutePath()
			            + File.separator + "Android" + File.separator + "data"	+ File.separator + parentActivity.getApplicationContext().getPackageName() + File.separator
			            + "files" + File.separator + "images" + File.separator + "BusinessShortcutImageTemp");

				// mkdirs() also returns false when the folder already exists, so this only logs
				// and the download continues. A folder that really is missing fails at the
				// FileOutputStream below.
				if (!dir.mkdirs()) {
			        Log.i("TwigMe", "Unable to create directory. Either it exists or no SD card or no permissions.");
			    }
										
				// The file is named by the last path segment of the URL, so two downloads with the
				// same name overwrite each other.
				String fileName = FilenameUtils.getName(download_img_remote_path);
		
				File file = new File(dir, fileName);
			

			
			// Output stream to write file
				output = new FileOutputStream(file);

				byte data[] = new byte[1024];

				while ((count = input.read(data)) != -1) {
					// writing data to file
					output.write(data, 0, count);
				}
			
				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
						
				// Set before success, so onPostExecute always finds a path when success is true.
				downloaded_img_local_path = file.getAbsolutePath();
			
				success = true;
					
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			} finally {
				// Both streams are closed again on every path, and errors from this second close
				// are ignored.
				try { if (output != null) output.close(); } catch (Exception e) {}
				try { input.close(); } catch (Exception e) {}
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		finally {
			if(connection != null)
				connection.disconnect();
		}

		return null;
	}

		
	/**
	 * After completing background task create the shortcut with the downloaded image
	 * **/
	@Override
	protected void onPostExecute(String file_url) {
		
		if (success) {
			// parentActivity must be a MainActivity, or this cast throws ClassCastException.
			MainActivity mainActivity = (MainActivity) parentActivity;
			mainActivity.createShortcut(downloaded_img_local_path, main_data);
		} else {
			Utils.showToast(parentActivity, null);
		}
		
	}
}
