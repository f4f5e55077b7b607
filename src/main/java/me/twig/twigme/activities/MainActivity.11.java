/*
 * Pushes calendar and single-card screens as fragments stacked in the R.id.fragment container, and
 * loads card pages through TwigmeAPI. Each push turns off swipe-to-refresh, plays custom
 * animations and adds a back-stack entry. callLoader adds the selected context user to the request
 * url and passes successful JSON to updateCards. Static fields hold the current url, method, body
 * and level, and these are shared by every instance. currentLevel both names fragment tags and
 * decides which API responses still count.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Spinner;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardFragment;
import me.twig.twigme.helpers.UpdateCardsParam;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
	private static String currentUrl = Constants.DASHBOARD_URL;
	private static String currentJsonData;
	private static String currentMethod = "GET";
	/**
	 * Defaults to 0; used as the fragment tag suffix and as the id that fetch results must match.
	 */
	private static int currentLevel;

	private Spinner spinner_context;
	Activity thisActivity;
	List<ContextModel> contextUserList = new ArrayList<ContextModel>();

	ApiResponseSource apiResponseSource = new ApiResponseSource();
	private UpdateCardsParam updateCardsParam = null;

	public void changeCalendarView(String nextUrl, int level, String calendarViewDate, String dateRange, String currentDate, String month, String callFrom) {
		Log.e("TwigMe", "changeCalendarView:" + nextUrl);
		// Records the current static url, method and body rather than nextUrl, so the stored
		// values are those in effect before this navigation.
		setCurrentUrlParameters(currentUrl, currentMethod, currentJsonData, true);
		setCurrentSwipeToRefreshStatus(false);
		enableSwipeToRefresh(false);

		Fragment calendarFragment = CalendarFragment.newInstance(nextUrl, level, calendarViewDate, false, dateRange, currentDate, month, callFrom);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		// Uses add rather than replace, so the previous fragment stays underneath; at level 2 the
		// tag is "fragment2".
		ft.add(R.id.fragment, calendarFragment, "fragment" + currentLevel);
		ft.addToBackStack(null);
		// Commits even if the activity state has already been saved, so this transaction can be
		// lost if the activity is later restored.
		ft.commitAllowingStateLoss();
	}

    public void showSingleCardFragment(CardModel json, String url, String method, String jsonData, String parentCardId, String location) {

		setCurrentSwipeToRefreshStatus(false);
		enableSwipeToRefresh(false);

		Fragment cardFragment = CardFragment.createInstance(json, url, method, jsonData, parentCardId, location);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		// A calendar underneath is hidden so the card is shown on its own
		Fragment existingCalendarFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (existingCalendarFragment instanceof CalendarFragment) {
			ft.hide(existingCalendarFragment);
		}
		ft.add(R.id.fragment, cardFragment, "fragment" + currentLevel);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

    public void callLoader(Bundle bundle) {
		// Whatever the "POST" key holds is used as the method; when the key is absent the method
		// is GET.
		String urlMode = bundle.getString("POST") != null ? bundle.getString("POST") : "GET";

		String url = bundle.getString("NEXT_PAGE_JSON_URL");
		if (contextUserList.size() > 0) {
			try {
				// Append the selected context user to the request url
				JSONObject usersData = new JSONObject();
				usersData.put("selected", ((ContextModel) spinner_context.getSelectedItem()).getUsertagid());
				Uri uri = Uri.parse(url);
				Set<String> keys = uri.getQueryParameterNames();
				// For example, "/cards" becomes "/cards?users={...}", while "/cards?p=1" has
				// "&users={...}" added to it.
				url = keys.size() == 0 ? url.concat("?users=").concat(usersData.toString()) : url.concat("&users=").concat(usersData.toString());
			} catch (Exception e) {
				// The url is assigned last, so any exception here leaves the request url
				// unchanged.
				e.printStackTrace();
			}
		}

		// currentLevel is sent as the call id so that success can recognise a reply to a request
		// made at an older level.
		TwigmeAPI.fetch(thisActivity, currentLevel, url, urlMode, bundle.getString("NEXT_PAGE_JSON"), true, null, new TwigmeAPI.IAPICallback() {
			@Override
			public void success(TwigmeAPI.CallResult result) {
				// Responses for a level that is no longer current are ignored
				if (currentLevel == result.getId()) {
					apiResponseSource.sourceJson = result.getResponseText();
					// Keeps the raw text for updateCards, because the next step replaces
					// apiResponseSource with the parsed object.
					String json = result.getResponseText();
					if (apiResponseSource.sourceJson == null) {
						showToast("Error in loading.");
					}
					else {
						apiResponseSource = new Gson().fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);

						if (apiResponseSource.error == true) {
							showToast("Error in loading.");
						}
						else {
							// Reset on every success so that a tab page from an earlier load is
							// not carried over; -1 means the bundle had no tabPageNumber.
							updateCardsParam = null;
							if (bundle.getInt("tabPageNumber", -1) != -1) {
								updateCardsParam = new UpdateCardsParam();
								updateCardsParam.setTabPageNumber(bundle.getInt("tabPageNumber"));
							}

							// position falls back to 0 when the bundle lacks it.
							updateCards(json, true, true, bundle.getInt("position"), false, updateCardsParam);
						}
					}
				}
			}

			@Override
            public void failure(TwigmeAPI.CallResult result) {
                // Failures are not checked against currentLevel, so a stale request still shows
                // its message.
                Utils.showToast(thisActivity, "" + result.getFailureMessage());
                Log.e("TwigMe", "" + result.getFailureMessage());
            }
        });
    }
}
