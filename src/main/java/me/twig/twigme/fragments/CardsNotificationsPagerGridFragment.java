/*
 * Hosts a two-tab pager. Tab 0 shows notification groups, or a no-results page when the
 * notification database is empty, and tab 1 shows the card list built from the JSON argument.
 * createInstance stores the JSON and flags in the arguments. onCreateView reads them and calls
 * initViewPagerAndTabs to build the adapter, tabs and icons. The options menu is rebuilt from
 * menu_main plus one item per action in the same JSON. activeTab records the selected tab. Page
 * selection and onFragmentPopBack refresh or swap the notification tab when unread notifications
 * appear, and scrolling toggles swipe-to-refresh on MainActivity.
 */
package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.helpers.HackyViewPager;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.InputWidgetDataSource;

public class CardsNotificationsPagerGridFragment extends Fragment {

    HackyViewPager viewPager;
    PagerAdapter pagerAdapter;
    View rootView;
    TabLayout tabLayout;

    private Menu menu;
    private MenuInflater menuInflater;

    /**
     * Tab indices; initViewPagerAndTabs adds the notification tab first and the home tab second,
     * so these must match that order.
     */
    int groupPager = 0;
    int dashboard = 1;
    /**
     * Set at the end of onCreateView; onFragmentPopBack does nothing until then, because
     * pagerAdapter and tabLayout do not exist before it.
     */
    private boolean isLoaded = false;
    int activeTab = groupPager;


    public CardsNotificationsPagerGridFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        super.onCreateOptionsMenu(this.menu, inflater);
        this.menu.clear();
        inflater.inflate(R.menu.menu_main, this.menu);
        this.menuInflater = inflater;

        // Requires arguments to be set, as createInstance does; the menu and inflater are kept so
        // generatePageLevelMenu can rebuild the menu later.
        generatePageLevelMenu(getArguments().getString("cardsJson"));
    }

    /**
     * Clears and re-inflates menu_main each time, so repeated calls replace the menu rather than
     * add to it. It needs onCreateOptionsMenu to have run first, since menu and menuInflater are
     * only set there.
     */
    private void generatePageLevelMenu(String jsonData) {

        menu.clear();

        menuInflater.inflate(R.menu.menu_main, menu);
        MenuItem progressMenuItem = menu.findItem(R.id.action_progress);
        progressMenuItem.setVisible(false);


        MenuItem searchMenuItem = menu.findItem(R.id.action_map_view);
        searchMenuItem.setVisible(false);
        searchMenuItem = menu.findItem(R.id.action_me);
        searchMenuItem.setVisible(false);


        if (getActivity() instanceof MainActivity) {
            // The search item is shown only when MainActivity reports the app dashboard.
            if (((MainActivity) getActivity()).isDashBoardOfApp()) {
                menu.findItem(R.id.action_search).setVisible(true);
            } else {
                menu.findItem(R.id.action_search).setVisible(false);
            }

            ((MainActivity) getActivity()).setSearchViewMenu(menu);
        }

        if (jsonData != null) {
            Gson gson = new Gson();
            ApiResponseCardListSource response = gson.fromJson(jsonData, ApiResponseCardListSource.class);
            if (response != null && response.data != null && response.data.actions != null) {
                // Each action in the JSON becomes one extra menu item titled with its title, whose
                // listener is given that action.
                for (int i = 0; i < response.data.actions.size(); i++) {
                    InputWidgetDataSource action = response.data.actions.get(i);
                    menu.add(action.title).
                            setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), response.data.actions.get(i)));
                }
            }
        }
    }



    public static CardsNotificationsPagerGridFragment createInstance(
            String jsonData, boolean renderMenu, boolean retainState, int position) {
        CardsNotificationsPagerGridFragment fragment = new CardsNotificationsPagerGridFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", jsonData);
        // The renderMenu flag is stored under the key samePage.
        args.putBoolean("samePage", renderMenu);
        args.putBoolean("retainState", retainState);
        args.putInt("index", position);
        fragment.setArguments(args);
        return fragment;
    }

    public static CardsNotificationsPagerGridFragment createInstance(
            String jsonData, boolean renderMenu, boolean retainState, int position,
            int homeScreenFragmentLeftRight) {
        CardsNotificationsPagerGridFragment fragment = new CardsNotificationsPagerGridFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", jsonData);
        args.putBoolean("samePage", renderMenu);
        args.putBoolean("retainState", retainState);
        args.putInt("index", position);
        // Same as the other overload, plus the homeScreenFragmentLeftRight value.
        args.putInt("homeScreenFragmentLeftRight", homeScreenFragmentLeftRight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification_pager_cards, container, false);

        final Bundle bundle = getArguments();

        if (bundle != null) {
            // Neither createInstance writes numColumns or the image, theme and org keys, so unless
            // a caller adds them, Bundle yields 0 and null here.
            initViewPagerAndTabs(false, bundle.getString("cardsJson"), bundle.getInt("numColumns"), bundle.getString("bgImageUrl"), bundle.getString("toolbarbgimgurl"), bundle.getString("toolBarThemeData"), bundle.getString("orgZviceID"));
        }
        isLoaded = true;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }



    public void initViewPagerAndTabs(boolean samePage, String jsonData, int numColumns, String bgImageUrl, String toolbarbgimgurl, String toolBarThemeData, String orgZviceID) {
        Bundle bundle = getArguments();
        if (samePage) {
            generatePageLevelMenu(jsonData);
        }
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        // Tabs and pager views are cleared before a fresh adapter is attached, so calling this
        // again rebuilds both tabs from scratch.
        tabLayout.removeAllTabs();
        viewPager = (HackyViewPager) rootView.findViewById(R.id.viewPager);


        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        viewPager.removeAllViews();

        try {
            if (bundle != null) {
                NotificationDatabaseHelper notificationDatabaseHelper = new NotificationDatabaseHelper(getContext());
                notificationDatabaseHelper.open();
                // On a first build (samePage false) the selected tab depends on the database. With
                // 0 notifications the placeholder fills tab 0 and activeTab becomes 1, so Home
                // opens. Otherwise activeTab becomes 0. With samePage true, activeTab keeps
                // whatever the user last selected.
                if (notificationDatabaseHelper.getNotificationsCount() == 0){
                    if (!samePage) {
                        activeTab = dashboard;
                    }
                    NoResultsFoundFragment noResultsFoundFragment = new NoResultsFoundFragment();
                    Bundle args = new Bundle();
                    args.putString("no_results_pri_text", getString(R.string.no_results_pri_text));
                    args.putString("no_results_sec_text", "");
                    noResultsFoundFragment.setArguments(args);
                    pagerAdapter.addFragment(noResultsFoundFragment ,getString(R.string.quickLinks));
                } else {
                    if (!samePage) {
                        activeTab = groupPager;
                    }
                    pagerAdapter.addFragment(CardNotificationsGroupFragment.createInstance(),getString(R.string.quickLinks));
                }
                notificationDatabaseHelper.close();

                pagerAdapter.addFragment(CardsListFragment.createInstance(jsonData, false, false, numColumns, bgImageUrl, toolbarbgimgurl, toolBarThemeData, orgZviceID), getString(R.string.home));

            }

            // If there are no arguments, nothing is added and the adapter is empty. getTabAt then
            // returns null in setupTabIcons, and the exception is caught and logged below, while
            // the page listener is still attached.
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);

            viewPager.setCurrentItem(activeTab);

            // Icons are set after setupWithViewPager because that call recreates the tabs from the
            // adapter. getPageTitle returns null, so the tabs show icons only.
            setupTabIcons(groupPager, R.mipmap.ic_notifications_white);
            setupTabIcons(dashboard, R.mipmap.ic_action_home_white);


        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("TwigMe",""+ex.getMessage());
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == groupPager){
                    activeTab = groupPager;
                    Fragment curr_item = pagerAdapter.getItem(groupPager);
                    NotificationDatabaseHelper db = new NotificationDatabaseHelper(getContext());
                    db.open();
                    // The group view is rebuilt only when more notifications are unread than it
                    // currently shows.
                    long unreadCount = db.getUnreadNotificationsCount();
                    db.close();

                    if (curr_item instanceof CardNotificationsGroupFragment){
                        CardNotificationsGroupFragment currFragment = (CardNotificationsGroupFragment) curr_item;

                        if (unreadCount > currFragment.getTotalCurrUnreadCount()) {
                            currFragment.initView();
                        }

                    } else if (curr_item instanceof NoResultsFoundFragment){
                        // The placeholder is swapped for the group fragment once any unread
                        // notification exists. notifyDataSetChanged, together with POSITION_NONE,
                        // makes the pager rebuild the page.
                        if (unreadCount > 0 ) {
                            pagerAdapter.fragmentList.set(groupPager, CardNotificationsGroupFragment.createInstance());
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    activeTab = dashboard;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is the idle state, so swipe-to-refresh is off while the pager is being
                // dragged or settling, and on again once it stops.
                if (state != 0) {
                    ((MainActivity) getActivity()).enableSwipeToRefresh(false);
                } else {
                    ((MainActivity) getActivity()).enableSwipeToRefresh(true);
                }
            }
        });
    }

    /**
     * Holds the page fragments in fragmentList, which is public so callers can replace a page by
     * index before calling notifyDataSetChanged.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        public final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public PagerAdapter(FragmentManager manager) {
            super(manager);
            fragmentList.clear();
            fragmentTitleList.clear();
        }

        public void addFragment(Fragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance, so the pager and the callers that inspect
            // getItem(groupPager) see the same fragment object.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so each notifyDataSetChanged recreates
            // all pages and swaps made with fragmentList.set take effect.
            return POSITION_NONE;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Sets the support Fragment's private child manager field to null through reflection,
            // so a later getChildFragmentManager creates a new one instead of reusing the detached
            // one. Any reflection failure is only printed.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFragmentPopBack(){
        if (isLoaded) {
            Fragment curr_item = pagerAdapter.getItem(groupPager);
            // Unlike page selection, a pop back always reloads the group fragment, whatever the
            // unread count.
            if (curr_item instanceof CardNotificationsGroupFragment){
                CardNotificationsGroupFragment currFragment = (CardNotificationsGroupFragment) curr_item;
                currFragment.initView();
            } else if (curr_item instanceof NoResultsFoundFragment){

                NotificationDatabaseHelper db = new NotificationDatabaseHelper(getContext());
                db.open();
                long unreadCount = db.getUnreadNotificationsCount();
                db.close();

                if (unreadCount > 0 ) {
                    pagerAdapter.fragmentList.set(groupPager, CardNotificationsGroupFragment.createInstance());
                    pagerAdapter.notifyDataSetChanged();
                }
            }
            // Icons are applied again because a TabLayout tied to the pager rebuilds its tabs when
            // the adapter's data changes.
            setupTabIcons(groupPager, R.mipmap.ic_notifications_white);
            setupTabIcons(dashboard, R.mipmap.ic_action_home_white);
        }
    }

    private void setupTabIcons(int index, int icon) {
        // getTabAt returns null for an index at or past the tab count, so this needs both tabs to
        // exist.
        tabLayout.getTabAt(index).setIcon(icon);
    }
}
