/*
 * Shows tabbed card pages in a ViewPager whose tabs are read from the "cardsJson" argument each
 * time the fragment starts. The JSON gives the tab titles, an optional page type per tab and the
 * active tab. One child fragment is created per title, and each receives the whole JSON plus its
 * tab index. A nested adapter keeps the fragments and titles in two parallel lists.
 */
package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseCardPagerSource;

public class HomeScreenPagerFragment extends Fragment {

    PagerAdapter mPagerAdapter;
    ViewPager mPager;
    /**
     * Replaced by the parsed result on every onStart; it may become null when the JSON is null.
     */
    ApiResponseCardPagerSource apiResponseSource = new ApiResponseCardPagerSource();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home_screen_pager,container,false);
        return v;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs on every start, so the adapter and all its tab fragments are built again each time the
     * fragment becomes visible.
     */
    @Override public void onStart() {
        super.onStart();
        Bundle bundle = getArguments();
        if(bundle!=null){
            initViewPagerAndTabs(bundle.getString("cardsJson"));
        }
    }

    public void initViewPagerAndTabs(String cardsJson){
        // The pager is found in the activity's view hierarchy, not in the view inflated by this
        // fragment.
        mPager = (ViewPager) getActivity().findViewById(R.id.pager);
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        // Stays -1 when parsing fails or the JSON has no tab headers.
        int initiallySelectedTab = -1;
        try {
            Gson gson = new Gson();
            apiResponseSource = gson.fromJson(cardsJson, ApiResponseCardPagerSource.class);
            if (apiResponseSource != null && apiResponseSource.data!=null && apiResponseSource.data.tabheader!=null) {
                initiallySelectedTab = apiResponseSource.data.activeTab;
                // Types are matched to headers by index: 1 gives a list, 6 a grid, 10 a search
                // page, and anything else a list. For example, headers "A" and "B" with types 6
                // and 10 give a grid tab and a search tab.
                for(int i=0; i<apiResponseSource.data.tabheader.length; i++) {
                    if(apiResponseSource.data.tabPageType!=null && apiResponseSource.data.tabPageType.length>0){
                        switch (apiResponseSource.data.tabPageType[i]){
                            case 1 : mPagerAdapter.addFragment(CardsListFragment.createInstance(cardsJson, false, false, i),  apiResponseSource.data.tabheader[i]);
                                break;
                            case 6 : mPagerAdapter.addFragment(CardsGridFragment.createInstance(cardsJson, false, false, i, 1),  apiResponseSource.data.tabheader[i]);
                                break;
                            case 10 : mPagerAdapter.addFragment(SearchFragment.createInstance(cardsJson, false, false, i),  apiResponseSource.data.tabheader[i]);
                                break;
                            default  : mPagerAdapter.addFragment(CardsListFragment.createInstance(cardsJson, false, false, i),  apiResponseSource.data.tabheader[i]);
                                break;
                        }
                    } else
                        mPagerAdapter.addFragment(CardsListFragment.createInstance(cardsJson, false, false, i),  apiResponseSource.data.tabheader[i]);
                }
            }
        } catch (Exception e) {
            // The exception is only logged; the pager still receives the adapter holding any tabs
            // added before the failure.
            Log.i("TwigMe",""+e.getMessage());
        }
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(initiallySelectedTab);
    }

    /**
     * Keeps fragments and titles in two lists that addFragment fills together, so a position means
     * the same tab in both.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentList.clear();
            fragmentTitleList.clear();
        }

        public void addFragment(Fragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        @Override public Fragment getItem(int i) {
            return fragmentList.get(i);
        }

        @Override public int getCount() {
            return fragmentList.size();
        }

        @Override public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed whenever the data set changes,
         * so its pages are recreated.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
