/*
 * Drives the help screen's ViewPager with one HelpFragment for each entry in
 * HelpFragment.HELP_STRINGS, built on demand by getItem. As the page-change listener, it tells the
 * owning HelpActivity which navigation buttons to hide or show when a page is selected.
 */
package me.twig.twigme.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import me.twig.twigme.R;
import me.twig.twigme.activities.HelpActivity;
import me.twig.twigme.fragments.HelpFragment;
import me.twig.twigme.providers.HelpLinearLayout;

/**
 * This is the adapter used for the pager
 */
public class HelpPagerAdapter extends FragmentPagerAdapter implements
        ViewPager.OnPageChangeListener {

    private FragmentManager fm;
    private HelpActivity context;

    public HelpPagerAdapter(HelpActivity context, FragmentManager fm) {
        super(fm);
        this.fm = fm;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks for an item only when the manager holds no fragment with that
        // page's tag; otherwise it reuses the stored one.
        return HelpFragment.newInstance(context, position);
    }

    public int getCount() {
        return HelpFragment.HELP_STRINGS.length;
    }

    public void onPageScrollStateChanged(int position) {
    }

    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    // get the current HelpLinearLayout View in the HelpFragment
    private HelpLinearLayout getRootView(int position) {
        return (HelpLinearLayout) fm
                .findFragmentByTag(getFragmentTag(position)).getView()
                .findViewById(R.id.root);
    }

    private String getFragmentTag(int position) {
        // Rebuilds the tag that FragmentPagerAdapter gives each page fragment, from the pager's
        // view id and the position, so findFragmentByTag can find an already added page.
        return "android:switcher:" + context.pager.getId() + ":" + position;
    }

    @Override
    public void onPageSelected(int position) {
        // With four help strings, page 3 calls hideNextButton and pages 0 to 2 call
        // hideDoneButton. Page 0 also hides the Previous button.
        if (position == HelpFragment.HELP_STRINGS.length - 1)
            context.hideNextButton();
        else
            context.hideDoneButton();

        if (position == 0)
            context.hidePreviousButton();
        else
            context.showPreviousButton();
    }

}
