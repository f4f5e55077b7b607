/*
 * Works through queued project-task-form URLs and caches their responses for offline use.
 * onHandleWork first counts the unfetched entries. If there are none, it cancels the fetch alarm
 * and stops; otherwise, when the internet is available, fetchData requests each URL synchronously.
 * Each valid JSON response is stored in the offline cache, and the cache row id is recorded
 * against its entry. For task-list pages whose response has saveOffline set, it derives a form URL
 * per card, queues these as new taskForm entries and calls itself again to fetch them.
 */
package me.twig.twigme.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Set;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.OfflineStoreProjectTaskFormDbHelper;
import me.twig.twigme.helpers.ProjectTaskFormUrlDetails;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.receivers.OfflineProjectTasksFormFetchAlarmReceiver;
import me.twig.twigme.util.Utils;

public class OfflineProjectTaskFetchService extends JobIntentService {
	private static final int UNIQUE_JOB_ID = 199101;
	private OfflineStoreProjectTaskFormDbHelper offlineStoreProjectTaskFormDbHelper;
	private Context context;

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, OfflineProjectTaskFetchService.class, UNIQUE_JOB_ID, work);
	}

	@Override
	public void onHandleWork(Intent intent) {
		// Stored for fetchData, which opens its database helpers with it.
		context = getApplicationContext();

		Log.e("TwigMe", "Service : Project Task Form Fetch : Started");

		// If this count check throws, the error is printed and the method goes on to the
		// connectivity check and fetch.
		try {
			offlineStoreProjectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
			offlineStoreProjectTaskFormDbHelper.open();
			long unFetchedEntryCount = offlineStoreProjectTaskFormDbHelper.getNumberOfUnFetchEntries();
			offlineStoreProjectTaskFormDbHelper.close();

			if (unFetchedEntryCount == 0) {
				Log.e("TwigMe", "Service : Project Task Form Fetch : Stopped : No url available for fetch");
				OfflineProjectTasksFormFetchAlarmReceiver alarmReceiver = new OfflineProjectTasksFormFetchAlarmReceiver();
				alarmReceiver.cancelAlarm(getApplicationContext());
				// Returning here skips fetching entirely.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean isInternetAvailable = Utils.isInternetAvailable(getApplicationContext());
		// Without connectivity nothing is fetched, and the entries stay queued for a later run.
		if (isInternetAvailable) {
			fetchData();
		}
	}

	private void fetchData() {
		try {
			offlineStoreProjectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
			offlineStoreProjectTaskFormDbHelper.open();
			// The list is read and the database closed before any network call, so no helper stays
			// open during fetches.
			ArrayList<SyncDataModel> entryArrayList = offlineStoreProjectTaskFormDbHelper.getUnFetchedUrls();
			offlineStoreProjectTaskFormDbHelper.close();

			ArrayList<ProjectTaskFormUrlDetails> formUrlDetailArrayList = new ArrayList<>();
			for (SyncDataModel offlineDataModel : entryArrayList) {

				APILocalHelper apiCallHelper = new APILocalHelper();
				// Requests use the offline timeout, show no toast and carry the entry id.
				apiCallHelper.setSetOfflineConnectionTimeOut(true);
				apiCallHelper.setShowToastMessage(false);
				apiCallHelper.setUniqueId(offlineDataModel.getId());

				TwigmeAPI twigmeAPI = new TwigmeAPI();

				Log.e("TwigMe", "Service : Project Task Form Fetch : Fetching url :" + offlineDataModel.getUrl());
				TwigmeAPI.CallResult callResult = twigmeAPI.fetchSynchronously(context,  offlineDataModel.getId(), offlineDataModel.getUrl(), offlineDataModel.getMethod(), offlineDataModel.getJsonData(), true, apiCallHelper, false);
				// A null result is only logged; this entry gets no cache row and no update.
				if (callResult != null) {
					Log.e("TwigMe", "Service : Project Task Form Fetch : Data Received ");

					String jsonData = callResult.getResponseText();
					// A response that is not valid JSON is neither cached nor recorded against its
					// entry.
					if (Utils.isJSONValid(jsonData)) {
						if (offlineDataModel.getPageContext().equals("tasksActive") || offlineDataModel.getPageContext().equals("tasksCompleted")) {
							Gson gson = new Gson();
							ApiResponseCardListSource apiResponseCardListSource = gson.fromJson(jsonData, ApiResponseCardListSource.class);
							if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.elements != null) {
								for (CardModel cardModel : apiResponseCardListSource.data.elements) {
									// The flag is read per card but belongs to the whole response,
									// so when it is false no form URLs come from this page.
									if (apiResponseCardListSource.saveOffline) {

										ProjectTaskFormUrlDetails projectTaskFormUrlDetails = Utils.getOnClickProjectCardUrl(cardModel, offlineDataModel.getProjectId());
										if (projectTaskFormUrlDetails != null) {

											Uri uri = Uri.parse(offlineDataModel.getUrl());
											String usersQueryParamValue = uri.getQueryParameter("users");
											// If the source URL has no users parameter, the form
											// URL is kept as it is.
											String usersQueryParam = usersQueryParamValue != null ? "users=".concat(usersQueryParamValue) : null;

											String queryParamPrefix = "?";
											Uri formUri = Uri.parse(projectTaskFormUrlDetails.getUrl());

											Set<String> queryParams = formUri.getQueryParameterNames();
											// For example, the form URL form?id=5 with source
											// users=7 becomes form?id=5&users=7, while a form URL
											// with no query becomes form?users=7.
											if (queryParams.size() > 0)
												queryParamPrefix = "&";

											String formFinalUrl = usersQueryParam != null ? projectTaskFormUrlDetails.getUrl().concat(queryParamPrefix).concat(usersQueryParam) : projectTaskFormUrlDetails.getUrl();
											projectTaskFormUrlDetails.setUrl(formFinalUrl);
											projectTaskFormUrlDetails.setPageContext("taskForm");

											formUrlDetailArrayList.add(projectTaskFormUrlDetails);
										}
									}
								}
							}
						}

						// Cache the data
						OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
						offlineDbHelper.open();
						// The response is cached under the source URL, method and body; the
						// returned row id links it to the entry below.
						long offlineDataId = offlineDbHelper.createEntry(offlineDataModel.getUrl(), offlineDataModel.getMethod(), offlineDataModel.getJsonData(), callResult.getResponseText());
						offlineDbHelper.close();

						offlineStoreProjectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
						offlineStoreProjectTaskFormDbHelper.open();
						// Records the cache row id against this entry; a positive result is only
						// logged.
						long offlineResult = offlineStoreProjectTaskFormDbHelper.updateProjectTaskFormEntry(String.valueOf(offlineDataModel.getId()), String.valueOf(offlineDataId));
						offlineStoreProjectTaskFormDbHelper.close();
						if (offlineResult > 0) {
							Log.e("TwigMe", "Service : Project Task Form Fetch : Data updated in Offline table");
						}
					}
				} else {
					Log.e("TwigMe", "Service : Project Task Form Fetch : Failed to fetch data.");
				}
			}

			if(formUrlDetailArrayList.size() > 0) {
				for (ProjectTaskFormUrlDetails projectTaskFormUrlDetails : formUrlDetailArrayList) {
					OfflineStoreProjectTaskFormDbHelper offlineStoreProjectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
					offlineStoreProjectTaskFormDbHelper.open();
					// Null URL, method or body are stored as empty strings; the page context is
					// taskForm from the loop above.
					offlineStoreProjectTaskFormDbHelper.createProjectTaskFormEntry(
							projectTaskFormUrlDetails.getUrl() != null ? projectTaskFormUrlDetails.getUrl() : "",
							projectTaskFormUrlDetails.getMethod() != null ? projectTaskFormUrlDetails.getMethod() : "",
							projectTaskFormUrlDetails.getJsonData() != null ? projectTaskFormUrlDetails.getJsonData() : "",
							projectTaskFormUrlDetails.getPageContext(),
							projectTaskFormUrlDetails.getProjectId());
					offlineStoreProjectTaskFormDbHelper.close();
				}

				// Recursion ends on a pass that queues no form URLs. The new entries have page
				// context taskForm, which never adds more.
				fetchData();
			}
		} catch (Exception e) {
			// Any exception ends this pass, but entries handled before it keep their cache rows
			// and updates.
			e.printStackTrace();
		}
	}
}
