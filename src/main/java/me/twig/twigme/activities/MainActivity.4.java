/*
 * Drives level-based navigation between card screens. Each level's request url, method, JSON body,
 * titles, context bar, floating menu and bottom bar data are kept in maps keyed by currentLevel.
 * showCurrentFragmentData rebuilds the chrome for the current level from those maps and from
 * public image and theme fields on the visible fragment. gotoTwigMeHome walks currentLevel down
 * while popping the back stack. initViews wires the shadow, swipe-to-refresh and context spinner,
 * and it needs toolbar and floatHeaderView already assigned. initDB must run before anything that
 * reads recent tags.
 */
package me.twig.twigme.activities;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.HashMap;
import me.twig.collapsibleToolbar.HeaderView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardFragment;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.helpers.RecentlySearchedDbHelper;
import me.twig.twigme.helpers.RecentlyVisitedDbHelper;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the floating menu listener so the shadow overlay appears while the menu is expanded.
 */
public class MainActivity extends BaseActivity implements
		FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
	Toolbar toolbar;
	boolean showSidebarMenu = true;
	boolean showFloatingActionMenu = true;

	private ToolBarThemeDataSource[] toolBarTheme;

	View mShadowView;

	/**
	 * These are static, so they are shared by every instance of the activity in the process and
	 * outlive a recreated activity.
	 */
	private static String currentUrl = Constants.DASHBOARD_URL;
	private static String currentMethod = "GET",currentJsonData;
	/**
	 * Defaults to 0 and is the key into every per-level map below.
	 */
	private static int currentLevel ;


	//Per-level navigation state
	private HashMap<Integer,String> url = new HashMap<>();
	private HashMap<Integer,String> method = new HashMap<>();
	private HashMap<Integer,String> jsonData = new HashMap<>();
	private HashMap<Integer,String> levelTitle = new HashMap<>();
	private HashMap<Integer,String> levelSubitle = new HashMap<>();
	/**
	 * When true for a level above 0, showCurrentFragmentData reloads that level once and then
	 * resets the flag to false.
	 */
	private HashMap<Integer,Boolean> refreshLevel = new HashMap<>();
	private HashMap<Integer,Boolean> swipeToRefresh = new HashMap<>();
	private HashMap<Integer,String> levelContextData = new HashMap<>();
	private HashMap<Integer,String> levelContextSelectedIndexData = new HashMap<>();
	private HashMap<Integer,String> levelFloatingActionButtonData = new HashMap<>();
	private HashMap<Integer,String> levelBottomBarData = new HashMap<>();
	/**
	 * A missing entry here serves as the sign that the level has no saved data, which sends
	 * showCurrentFragmentData back to the dashboard.
	 */
	private HashMap<Integer,Boolean> levelDashBoard = new HashMap<>();
	private HashMap<Integer,Boolean> levelBusinessExpandToolbar = new HashMap<>();

	private TransparentProgressDialog transparentProgressDialog;
	/**
	 * Flips on each spinner selection event, so only every second event reloads cards.
	 */
	private boolean contextIsLoaded = false;

	private LinearLayout lay_context;
	private Spinner spinner_context;
	private RecentlySearchedDbHelper recentlySearchedDbHelper;
	private RecentlyVisitedDbHelper recentlyVisitedDbHelper;
	private String[] searchSuggestions;
	RelativeLayout overlayHelpScreen;
	/**
	 * Blocks overlapping swipe refreshes; only stopRefresh clears it.
	 */
	boolean isRefreshing = false;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	HeaderView toolbarHeaderView,floatHeaderView;


	private boolean isDashBoard =false;
	private boolean expandBusinessToolbar =false;

	/**
	 * Final and reused: setRecenTagIds clears and refills this same list, so the swipe listener
	 * always reads the latest tags.
	 */
	final ArrayList<String> recentTagIDs = new ArrayList<>();


	//Restores the screen state stored for the current level
	private void showCurrentFragmentData(){
		// Drops an overlaid notification group fragment first, so the fragment looked up below is
		// the level's own screen.
		checkAndRemoveNotificationGroupFragment();
		// If the level has no saved data, every back stack entry is popped synchronously and the
		// dashboard is loaded with GET.
		if (levelDashBoard.get(currentLevel) == null){
			//level data not exists, go to dashboard
			while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStackImmediate();
			}
			refresh(Constants.DASHBOARD_URL, "GET", false, false);
			return;
		}
		isDashBoard = levelDashBoard.get(currentLevel);
		// Unboxed directly, so both this map and levelDashBoard are expected to be filled together
		// for every saved level.
		expandBusinessToolbar = levelBusinessExpandToolbar.get(currentLevel);
		if (!isDashBoard) {
			expandToolBar(expandBusinessToolbar);
		}
		String _title =levelTitle.get(currentLevel);
		String _subTitle =levelSubitle.get(currentLevel);
		setPageTitle(_title);
		setPageSubtitle(_subTitle);
		// For business workflows, a non-null other title replaces the stored title, and the
		// subtitle is cleared.
		if (Constants.IS_WORKFLOW_TYPE_BUSINESS && getOtherTitle() != null) {
			setPageTitle(getOtherTitle());
			setPageSubtitle(null);
		}
		setContextBar(levelContextData.get(currentLevel));
		// The index is stored as a string; when it is null or empty, the selection made by
		// setContextBar is kept.
		if (levelContextSelectedIndexData.get(currentLevel) != null && levelContextSelectedIndexData.get(currentLevel).length() != 0)
			spinner_context.setSelection(Integer.parseInt(levelContextSelectedIndexData.get(currentLevel)));

		String toolbarbgimgurl = null;
		String bgImgUrl = null;
		String toolBarThemeData = null;
		HeaderViewBackGroundColor(toolbarHeaderView, false);
		HeaderViewBackGroundColor(floatHeaderView, false);


		Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment);

		checkDataHasFAM(levelFloatingActionButtonData.get(currentLevel));
		checkDataHasBottomBar(levelBottomBarData.get(currentLevel));

		boolean hasFAMLevelTarget = checkFloatingButtonData(true);
		boolean hasBottomBarLevelTarget = checkBottomBar(true);

		// Dynamic buttons are rebuilt from the level's stored data only when the matching check
		// reports no level target.
		clearBottomBarVariables(hasBottomBarLevelTarget, hasFAMLevelTarget);
		if (!hasFAMLevelTarget)
			generateBottomBarShowMoreFloatingButtons(levelFloatingActionButtonData.get(currentLevel));
		if (!hasBottomBarLevelTarget)
			generateBottomBarDynamicButtons(levelBottomBarData.get(currentLevel));

		String _orgZviceId = getCurrentOrgZviceIDFromFragment();
		// The bottom bar is rebuilt when either kind lacks a level target. Otherwise only the
		// notification counts are refreshed: the business count when the fragment yields an org
		// id, and the general count when it does not.
		if(!hasBottomBarLevelTarget || !hasFAMLevelTarget) {
			createAndHandleBottomBar(getCurrentOrgZviceIDFromFragment());
		} else {
			if (_orgZviceId != null) {
				updateBusinessNotificationCount(_orgZviceId);
			} else {
				updateNotificationCount(true);
			}
		}

		checkAndActivateBottomBarButton(null, _orgZviceId);

		// Reads the public image and theme fields of whichever known fragment is showing.
		// TableReportPagerFragment supplies no theme data, and an unknown fragment leaves all
		// three values null.
		if (currentFrag instanceof CardsListFragment) {
			bgImgUrl = ((CardsListFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CardsListFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CardsListFragment) currentFrag).toolBarThemeData;
		}else if (currentFrag instanceof CardsGridFragment) {
			bgImgUrl = ((CardsGridFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CardsGridFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CardsGridFragment) currentFrag).toolBarThemeData;
		}else if (currentFrag instanceof CardsChatFragment) {
			bgImgUrl = ((CardsChatFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CardsChatFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CardsChatFragment) currentFrag).toolBarThemeData;
		} else if (currentFrag instanceof CalendarFragment) {
			bgImgUrl = ((CalendarFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CalendarFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CalendarFragment) currentFrag).toolBarThemeData;
		} else if(currentFrag instanceof CardFragment) {
			bgImgUrl = ((CardFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CardFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CardFragment) currentFrag).toolBarThemeData;
		} else if(currentFrag instanceof CustomizeCardsListFragment) {
			bgImgUrl = ((CustomizeCardsListFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CustomizeCardsListFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CustomizeCardsListFragment) currentFrag).toolBarThemeData;
		}else if (currentFrag instanceof NoResultsFoundFragment) {
			bgImgUrl = ((NoResultsFoundFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((NoResultsFoundFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((NoResultsFoundFragment) currentFrag).toolBarThemeData;
		} else if (currentFrag instanceof TableReportPagerFragment) {
			bgImgUrl = ((TableReportPagerFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((TableReportPagerFragment) currentFrag).toolbarbgimgurl;
		}

		extractColorFromBgImage(bgImgUrl);
		// Cleared so the previous level's theme never carries over; it is regenerated only when
		// the fragment has theme data.
		toolBarTheme = null;
		if (toolBarThemeData != null)
			generateToolbarThemeData(toolBarThemeData);
		setToolbarBackGroundFromBgImage(toolbarbgimgurl);

		if (swipeToRefresh != null && swipeToRefresh.containsKey(currentLevel))
			enableSwipeToRefresh(swipeToRefresh.get(currentLevel));

		// The null check avoids unboxing a missing flag. Level 0 is never auto-reloaded here.
		if (refreshLevel.get(currentLevel) != null)
			if (currentLevel > 0 && refreshLevel.get(currentLevel)) {
				// Uses the static current request, so callers must already have set currentUrl,
				// currentMethod and currentJsonData for this level.
				refresh(currentUrl,currentMethod,currentJsonData,true,false);
				refreshLevel.put(currentLevel,false);
			}
	}

	/*Goes back to the dashboard, restoring url, method and data
	* of each level while popping the back stack*/
	private void gotoTwigMeHome(){
		//Pop levels until the dashboard is reached
		while (getSupportFragmentManager().getBackStackEntryCount() > 1 && currentUrl != null && !currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL)){
			if (!checkAndRemoveNotificationGroupFragment()) {
				currentLevel--;
				currentUrl = url.get(currentLevel);
				currentMethod = method.get(currentLevel);
				currentJsonData = jsonData.get(currentLevel);
				getSupportFragmentManager().popBackStackImmediate();
			}
		}
		// Reaching the dashboard only changes the screen. Any other outcome reloads the dashboard
		// with POST and a null body.
		if (currentUrl != null && currentUrl.equals(Constants.DASHBOARD_URL)){
			checkAndRemoveNotificationGroupFragment();
			backPressChangeScreen(false);
		}else{
			if (currentUrl == null || !currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL)){
				refresh(Constants.DASHBOARD_URL, "POST", null, false, false);
			}
		}
	}

	/**
	 * Checks only the top fragment and pops at most once; returns whether it popped.
	 */
	public boolean checkAndRemoveNotificationGroupFragment(){
		Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (currentFrag instanceof CardNotificationsGroupFragment){
			getSupportFragmentManager().popBackStackImmediate();
			return true;
		}else
			return false;
	}

	/**
	 * Same single-pop check as above, for the no-results screen.
	 */
	public boolean checkAndRemoveNoResultFoundFragment(){
		Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (currentFrag instanceof NoResultsFoundFragment){
			getSupportFragmentManager().popBackStackImmediate();
			return true;
		}else
			return false;
	}

	private void initViews() {
		Intent i = getIntent();

		mShadowView = findViewById(R.id.shadowView);
		// An empty listener still makes the shadow consume taps, so views behind it don't react
		// while the menu is open.
		mShadowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		overlayHelpScreen = (RelativeLayout)findViewById(R.id.overlayHelpScreen);

		// Both extras default to true when the launching intent omits them.
		showSidebarMenu = i.getBooleanExtra("showSidebarMenu", true);

		if(showSidebarMenu){
			setSidebarMenu(toolbar);
		}
		// Built with no org id; showCurrentFragmentData rebuilds it per level later.
		createAndHandleBottomBar(null);

		showFloatingActionMenu = i.getBooleanExtra("showFloatingActionMenu", true);

		//SwipeToRefresh
		mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setDistanceToTriggerSync(400);
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					if (!isRefreshing) {
						isRefreshing = true;
						setRecenTagIds();
						// Replaces any earlier recentTagIds in the request body with the fresh
						// list. If currentJsonData can't be parsed as a JSON object, the exception
						// is caught and the body is left as it was.
						if (recentTagIDs.size() > 0)
							try {
								JSONObject jsonObject = new JSONObject(currentJsonData);
								if (jsonObject.has("recentTagIds")) {
									jsonObject.remove("recentTagIds");
								}
								jsonObject.put("recentTagIds", new JSONArray(recentTagIDs));
								currentJsonData = jsonObject.toString();
							} catch (Exception e) {
								e.printStackTrace();
							}
						Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment);
						// A notification group screen reloads itself and stops the spinner at
						// once; every other screen reloads through refreshCards.
						if (currentFrag instanceof CardNotificationsGroupFragment) {
							((CardNotificationsGroupFragment) currentFrag).initView();
							stopRefresh();
						} else
							refreshCards(false);

						// Fallback that hides the spinner after 20 seconds; isRefreshing stays set
						// until stopRefresh runs.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mSwipeRefreshLayout.setRefreshing(false);
							}
						}, 20000);
					}
				}
			});
			// Starts disabled; enableSwipeToRefresh turns it on per level from the swipeToRefresh
			// map.
			mSwipeRefreshLayout.setEnabled(false);
		}

		// floatHeaderView must already be assigned, or this lookup fails.
		lay_context = (LinearLayout)floatHeaderView.findViewById(R.id.lay_context);
		spinner_context = (Spinner) lay_context.findViewById(R.id.spinner_context);
		contextIsLoaded = false;
		setContextBarVisibility(false);
		spinner_context.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Trace: with contextIsLoaded false, the event only sets it to true. The next
				// event reloads cards and sets it back to false.
				if (contextIsLoaded){
					refreshCards(false);
					contextIsLoaded = false;
				}else
					contextIsLoaded = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
		// Not cancelable, so the user can't dismiss it with back.
		transparentProgressDialog.setCancelable(false);
	}

	/**
	 * isRefreshing is reset only when the layout exists; without it, the flag is never set in the
	 * first place.
	 */
	public void stopRefresh(){
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
			isRefreshing = false;
		}
	}

	@Override
	public void onMenuExpanded() {

		mShadowView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onMenuCollapsed() {
		mShadowView.setVisibility(View.GONE);
	}

	/**
	 * Opens both helpers and loads the search suggestions. setRecenTagIds and swipe refresh read
	 * recentlyVisitedDbHelper, so this must run before either.
	 */
	public void initDB(){
		recentlyVisitedDbHelper = new RecentlyVisitedDbHelper(this);
		recentlyVisitedDbHelper.open();
		recentlySearchedDbHelper = new RecentlySearchedDbHelper(this);
		recentlySearchedDbHelper.open();
		searchSuggestions = recentlySearchedDbHelper.getAllSearchedQueries().toArray(new String[recentlySearchedDbHelper.getAllSearchedQueries().size()]);
		setRecenTagIds();
	}

	private void setRecenTagIds(){
		recentTagIDs.clear();
		for (String d : recentlyVisitedDbHelper.getAllTags()) {
			recentTagIDs.add(d);
		}
	}

	/**
	 * Returns the flag read before any write, so the first run returns false. The flag is written
	 * only when the language screen is enabled; otherwise this returns false on every call.
	 * Request code 931 identifies the language screen's result.
	 */
	private boolean isFirstTime()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		boolean ranBefore = preferences.getBoolean("isFirstTime", false);
		if (!ranBefore && Constants.SHOW_LANGUAGE_SELECTION_SCREEN_FIRST_TIME) {
			Intent intent = new Intent(getApplicationContext(),LanguageSettingsActivity.class);
			startActivityForResult(intent, 931);
			// first time
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isFirstTime", true);
			editor.commit();
		}
		return ranBefore;
	}

	public void initShowHelp() {
		// Help is shown while the stored value is 0; this method never changes that value.
		int first_time_help_shown = PreferenceManager.getDefaultSharedPreferences(this).getInt("FIRST_TIME_HELP_SHOWN", 0);
		if (first_time_help_shown == 0) {
			showHelp();
		}
	}
}
