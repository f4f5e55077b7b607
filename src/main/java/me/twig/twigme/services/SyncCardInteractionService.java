/*
 * Syncs offline card-interaction rows stored in the local database to the server, one row at a
 * time, on a background work queue. onHandleWork reads the unsynced rows, then either cancels the
 * periodic sync alarm when there are none or, if online, passes them to SyncDataFromDB. For a row
 * whose json holds offline file lists, uploadFirstOfflineImages first uploads each local file as
 * base64 and rewrites the json with the returned urls, and getMedia reads and encodes each file. A
 * synced row is deleted (or marked SYNCED), and a row that fails has its retry count raised so it
 * stays for a later run.
 */
package me.twig.twigme.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.FileUploadOfflineFilesModel;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.CardInteractionSyncAlarmReceiver;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every database step opens a fresh OfflineDbHelper and closes it straight away, so the shared
 * helper field never stays open across a network call.
 */
public class SyncCardInteractionService extends JobIntentService {

    /**
     * JobIntentService expects one fixed job id per service class; this differs from the id used
     * by SyncDataService.
     */
    private static final int UNIQUE_JOB_ID = 199100;
    private Context context;
    private OfflineDbHelper offlineDbHelper;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SyncCardInteractionService.class, UNIQUE_JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        // Stored in a field because SyncDataFromDB, uploadFirstOfflineImages and getMedia all use
        // it after this point.
        context = getApplicationContext();
        try {
            Log.e("TwigMe", "Service : Card interaction : Started");
            offlineDbHelper = new OfflineDbHelper(context);
            offlineDbHelper.open();
            // The rows are read and the helper closed before any network work starts, so the list
            // is a snapshot for this run.
            ArrayList<SyncDataModel> cardInteractionDataList = offlineDbHelper.getUnSyncDataOfCardInteractionTable();
            offlineDbHelper.close();
            // A null or empty list means there is nothing left to sync, so the alarm that keeps
            // scheduling this work is cancelled; when rows exist but there is no connection, the
            // alarm is left running so a later run retries.
            if (cardInteractionDataList != null && cardInteractionDataList.size() > 0) {
                if (Utils.isInternetAvailable(getApplicationContext())) {
                    SyncDataFromDB(cardInteractionDataList);
                } else {
                    Log.e("TwigMe", "Service : Card interaction : Data available but no internet connection");
                }
            } else {
                Log.e("TwigMe", "Service : Card interaction : No data available");
                CardInteractionSyncAlarmReceiver cardInteractionSyncAlarmReceiver = new CardInteractionSyncAlarmReceiver();
                cardInteractionSyncAlarmReceiver.cancelAlarm(getApplicationContext());
                Log.e("TwigMe", "Service : Card interaction : Stopped");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rows are sent synchronously in list order, so each upload and server call finishes before
     * the next row starts.
     */
    private void SyncDataFromDB(ArrayList<SyncDataModel> cardInteractionDataList) {
        Log.e("TwigMe", "Service : Card interaction : Data and internet available. Now syncing...");
        try {
            for (SyncDataModel cardInteractionRow : cardInteractionDataList) {
                final long offlineCardInteractionID = cardInteractionRow.getId();
                // Row details
                Gson gson = new Gson();
                String syncingObjectString = gson.toJson(cardInteractionRow);
                Log.e("TwigMe", "Service : Card interaction : Sync Row Details=".concat(syncingObjectString));
                // If card interaction json has IMAGES then upload files to cloud S3
                if (cardInteractionRow.getJsonData() != null && cardInteractionRow.getJsonData().contains("upload_file_element_has_offline_upload_files")) {
                    String jsonWithS3Files = uploadFirstOfflineImages(cardInteractionRow.getJsonData());
                    // A null result means some upload, read or parse failed, so the row is not
                    // sent with local file paths still in it.
                    if (jsonWithS3Files != null) {
                        // S3 files received, now update received S3 url to the same json
                        cardInteractionRow.setJsonData(jsonWithS3Files);
                        // Now update Card interaction json which has S3 image urls to save in database as local json
                        // Later on server will receive the latest json which has S3 images, not base64 images
                        offlineDbHelper = new OfflineDbHelper(context);
                        offlineDbHelper.open();
                        // Storing the rewritten json at once means a later failure of the server
                        // call retries with the uploaded urls, so the files are not uploaded
                        // again.
                        offlineDbHelper.setOfflineInteractionSendDataOfOfflineCardInteraction(cardInteractionRow.getId(), jsonWithS3Files);
                        offlineDbHelper.close();
                    } else {
                        // Can't upload files
                        Log.e("TwigMe", "Service : Card interaction : Sync Row failed because it has file upload element, which has some problem");
                        offlineDbHelper = new OfflineDbHelper(context);
                        offlineDbHelper.open();
                        // The stored count is the row's current count plus one, so a row read with
                        // a count of 2 is saved with 3.
                        long updatedRows = offlineDbHelper.setFailRetryCountOfOfflineCardInteraction(cardInteractionRow.getId(), (cardInteractionRow.getSyncRetryCount() + 1));
                        offlineDbHelper.close();
                        if (updatedRows > 0) {
                            Log.e("TwigMe", "Service : Card interaction : Failed retry count is successfully updated");
                        } else {
                            Log.e("TwigMe", "Service : Card interaction : Issue in updating Failed retry count");
                        }
                        // Skips the server call for this row; it stays unsynced and the loop moves
                        // to the next row.
                        continue;
                    }
                }
                // Card interaction ready to sync, sync synchronously
                APILocalHelper apiLocalHelper = new APILocalHelper();
                // The helper carries this row's id into the call, so the result can name the row
                // it belongs to.
                apiLocalHelper.setSetOfflineConnectionTimeOut(true);
                apiLocalHelper.setShowToastMessage(false);
                apiLocalHelper.setUniqueId(offlineCardInteractionID);
                // Sync card interaction DB row to server
                TwigmeAPI.CallResult callResult = TwigmeAPI.fetchSynchronously(context, offlineCardInteractionID, cardInteractionRow.getUrl(), cardInteractionRow.getMethod(), cardInteractionRow.getJsonData(), true, apiLocalHelper, false);
                // Any non-null result counts as success; a null result is the only failure case
                // handled below.
                if (callResult != null) {
                    // Received success after API call
                    Log.e("TwigMe", "Service : Card interaction : Row is Synced");
                    // Delete the synced row; if that fails, mark it SYNCED instead
                    offlineDbHelper = new OfflineDbHelper(context);
                    offlineDbHelper.open();
                    // The row to delete is taken from the id carried on the result's helper, not
                    // from the loop variable.
                    final long callResultRowId = callResult.getApiLocalHelper().getUniqueId();
                    final long isRowDeleted = offlineDbHelper.deleteCardInteractionEntry(callResultRowId);
                    Log.e("TwigMe", "Offline interaction row deleted id=".concat(String.valueOf(callResultRowId)).concat(" for card= ").concat(cardInteractionRow.getCardId()));
                    offlineDbHelper.close();
                    if (isRowDeleted > 0) {
                        Log.e("TwigMe", "Service : Card interaction : Row is deleted after successful synced");
                    } else {
                        // When the delete changes no rows, the row is kept but marked SYNCED.
                        offlineDbHelper = new OfflineDbHelper(context);
                        offlineDbHelper.open();
                        offlineDbHelper.setSyncStatusOfOfflineCardInteraction(callResult.getApiLocalHelper().getUniqueId(), offlineDbHelper.getSyncStatusCardInteractionSynced());
                        offlineDbHelper.close();
                        Log.e("TwigMe", "Service : Card interaction : Row is not deleted because of some problem. So updating status SYNCED in database");
                    }
                } else {
                    // Failed to receive data after API call
                    Log.e("TwigMe", "Service : Card interaction : Failed to sync data.");
                    // Increase the failed retry count of this row
                    offlineDbHelper = new OfflineDbHelper(context);
                    offlineDbHelper.open();
                    long updatedRows = offlineDbHelper.setFailRetryCountOfOfflineCardInteraction(cardInteractionRow.getId(), (cardInteractionRow.getSyncRetryCount() + 1));
                    offlineDbHelper.close();
                    if (updatedRows > 0) {
                        Log.e("TwigMe", "Service : Card interaction : Failed retry count is successfully updated");
                    } else {
                        Log.e("TwigMe", "Service : Card interaction : Issue in updating Failed retry count");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the json with each file list rewritten to uploaded urls, or null if any upload, read
     * or parse fails. A null result leaves the stored row and its local files unchanged; the
     * uploaded local files are deleted only when every upload succeeded.
     */
    private String uploadFirstOfflineImages(String jsonString) {
        // Any exception outside the per-key JSONException catch, such as a null file list, is
        // caught at the end and also yields null.
        try {
            ArrayList<File> uploadedLocalFiles = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(jsonString);
            // Only top-level keys are checked; nested objects are not searched for file lists.
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                try {
                    String value = null;
                    // Values that are not strings are left as they are, since file-list data is
                    // stored as a json string inside the outer json.
                    if (jsonObject.get(key) instanceof String) {
                        value = (String) jsonObject.get(key);
                    }
                    if (value != null) {
                        String fileUploadOfflineCode = "upload_file_element_has_offline_upload_files";
                        String fileUploadDataCode = "upload_file_element_with_offline_upload_files";
                        // Both markers must appear before the value is parsed into the file-list
                        // model.
                        if (value.contains(fileUploadOfflineCode) && value.contains(fileUploadDataCode)) {
                            FileUploadOfflineFilesModel fileUploadOfflineFilesModel = new Gson().fromJson(value, FileUploadOfflineFilesModel.class);
                            if (fileUploadOfflineFilesModel != null && fileUploadOfflineFilesModel.getUploadFileElementWithOfflineUploadFiles().size() > 0) {
                                for (FileUploadOfflineFilesModel.FileDetails fileDetails : fileUploadOfflineFilesModel.getUploadFileElementWithOfflineUploadFiles()) {
                                    // Skip or send files, depending on whether the media is a local file ("file:///") or an already uploaded url ("https://")
                                    JSONObject jsonObject2 = new JSONObject();
                                    // Entries that already hold a remote url are skipped and kept
                                    // unchanged in the rewritten list.
                                    if (fileDetails.isMediaLocal()) {
                                        // For a POST upload the request body carries the base64
                                        // file and its metadata; for any other method the body
                                        // stays an empty json object.
                                        if (fileUploadOfflineFilesModel.getUploadUrlMethod().equals("POST")) {
                                            String media = null;
                                            if (fileDetails.isMediaLocal()) {
                                                media = getMedia(fileDetails.getMedia());
                                            } else {
                                                media = fileDetails.getMedia();
                                            }
                                            if (media != null) {
                                                jsonObject2.put("media_type", fileDetails.getMediaType());
                                                jsonObject2.put("media_ext", fileDetails.getMediaExt());
                                                jsonObject2.put("media_size", fileDetails.getMediaSize());
                                                jsonObject2.put("media", media);
                                                jsonObject2.put("media_compressed", fileDetails.getMediaCompressed());
                                            } else {
                                                // An unreadable local file stops the whole rewrite,
                                                // so no partly rewritten json is returned.
                                                return null;
                                            }
                                        }
                                        if (fileDetails.isMediaLocal()) {
                                            Log.e("TwigMe", "Service : Card interaction : Local file to S3 file=" + fileDetails.getMedia());
                                        }
                                        // Upload file
                                        APILocalHelper apiLocalHelper = new APILocalHelper();
                                        apiLocalHelper.setSetOfflineConnectionTimeOut(true);
                                        // The id -1 is passed because this upload belongs to a
                                        // file, not to a stored row.
                                        TwigmeAPI.CallResult callResult = TwigmeAPI.fetchSynchronously(context, -1, fileUploadOfflineFilesModel.getUploadUrl(), fileUploadOfflineFilesModel.getUploadUrlMethod(), jsonObject2.toString(), true, apiLocalHelper, false);
                                        if (callResult != null) {
                                            JSONObject callResultJson = new JSONObject(callResult.getResponseText());
                                            if (callResultJson.has("data")) {
                                                // The data value is read as text and parsed again,
                                                // so the server's file_url must sit inside that
                                                // object.
                                                JSONObject callResultJson_data = new JSONObject(callResultJson.getString("data"));
                                                // Offline file uploaded to S3, now delete offline copy
                                                if (callResultJson_data.has("file_url")) {
                                                    // The local copy is deleted only after the server
                                                    // returned a file_url for it and every other file,
                                                    // so a failed upload keeps them for a later retry.
                                                    uploadedLocalFiles.add(new File(URI.create(fileDetails.getMedia())));
                                                    // Now update Media url to give S3 file url
                                                    fileDetails.setMedia(callResultJson_data.getString("file_url"));
                                                    Log.e("TwigMe", "Service : Card interaction : S3 file received");
                                                    // If local file is not uploaded then stop further running files
                                                } else {
                                                    return null;
                                                }
                                                // If the response has no data then stop further running files
                                            } else {
                                                return null;
                                            }
                                            // If upload file json is failed, as expected server call response is null then stop further files upload
                                        } else {
                                            return null;
                                        }
                                    } else {
                                        Log.e("TwigMe", "Service : Card interaction : Skip file upload because already S3 file url");
                                    }
                                }
                                // The key's value is replaced with only the serialized file list,
                                // with each uploaded entry now holding its returned url; for
                                // example, a list of one local file and one remote url becomes the
                                // returned url followed by the unchanged remote url.
                                jsonObject.put(key, new Gson().toJson(fileUploadOfflineFilesModel.getUploadFileElementWithOfflineUploadFiles()));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // This deletion is reached only after the loop has finished every key; the existence
            // check skips files already gone.
            for (File offlineFile : uploadedLocalFiles) {
                if (offlineFile.exists()) {
                    offlineFile.delete();
                    Log.e("TwigMe", "Service : Card interaction : Local file deleted " + offlineFile.getPath());
                }
            }
            return jsonObject.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the file's bytes as base64, or null if the file cannot be opened or read, which
     * makes the caller give up on the row.
     */
    private String getMedia(String fileUrl) {
        try {
            // Convert offline file to base64 to prepare file upload request
            // Try to convert file to bytes
            Uri uri = Uri.fromFile(new File(URI.create(fileUrl)));
            InputStream inputStreamBytes = context.getContentResolver().openInputStream(uri);
            // Create base64 string from bytes
            return Base64.encodeToString(IOUtils.toByteArray(inputStreamBytes), Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
