package me.twig.twigme.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import me.twig.twigme.R;
import me.twig.twigme.adapters.HelpPagerAdapter;
import me.twig.twigme.fragments.HelpFragment;
import me.twig.twigme.helpers.ViewPagerIndicator;

/**
 * Swipeable help screens with dot indicators, Previous/Next/Done buttons, and a flag saved so the
 * screens are marked as already shown.
 */
public class HelpActivity extends FragmentActivity {

    public ViewPager pager;
    public HelpPagerAdapter adapter;

    /**
     * Activity Lifecycle Method that is called right before HelpActivity screen is made visible
     * through inflating activity's widgets and setting listeners on those widgets.
     *
     * @param savedInstanceState : saved state passed on to the superclass
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Inflate the activity from the layout xml description
        setContentView(R.layout.activity_help);

        //setup the page viewer to show on what step of the help screen the user is
        // on with dots
        pager = (ViewPager)findViewById(R.id.myviewpager);
        adapter = new HelpPagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(adapter);
        // The adapter also listens to page changes, probably to switch the Previous, Next and Done
        // buttons through the methods below.
        pager.addOnPageChangeListener(adapter);
        pager.setOffscreenPageLimit(3);
        ViewPagerIndicator indicator = (ViewPagerIndicator)findViewById(R.id.page_indicator);
        indicator.setViewPager(pager);
        indicator.notifyDataSetChanged();

        //This bit of code lets app know that user has already done help step once and
        // shall be no longer asked to do the help steps again
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is written on opening, not on Done, so leaving early still counts as shown.
        editor.putInt("FIRST_TIME_HELP_SHOWN", 1);
        editor.apply();



    }

    /**
     * If a button is pressed on Help activity, then do the following:
     * 1. If user presses previous or next buttons then show either
     *    the previous or next help screen page
     * 2. If user hits "done" button then send them back to previous activity.
     * @param view : Represents the generalized object Next, Done, or Previous button on a screen
     *             that is labelled appropriately to user.
     */
    public void finishActivity(View view) {

        if(view.getId() == R.id.done){
            finish();
        }else if(view.getId() == R.id.previous){
            if(pager.getCurrentItem() - 1 >= 0)
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        }else if(view.getId() == R.id.next){
            // The page count is taken from HelpFragment.HELP_STRINGS, so it must match what the
            // adapter returns or Next stops too early or too late.
            if(pager.getCurrentItem() + 1 < HelpFragment.HELP_STRINGS.length)
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    /**
     * If user is not on the last page of help screen, then next button appears. So next button
     * can be hidden and the done button shown on last page.
     */
    public void hideNextButton() {
        findViewById(R.id.next).setVisibility(View.GONE);
        findViewById(R.id.done).setVisibility(View.VISIBLE);
    }

    /**
     * Since user is not on last page of help screen, then the next button has to be shown and
     * done button hidden
     */
    public void hideDoneButton() {
        findViewById(R.id.next).setVisibility(View.VISIBLE);
        findViewById(R.id.done).setVisibility(View.GONE);
    }

    /**
     * Since user is on the first page of help screen, then previous button shouldn't be shown to
     * user
     */
    public void hidePreviousButton(){
        findViewById(R.id.previous).setVisibility(View.GONE);
    }

    /**
     * If user is not on the first page of help screen, then previous button can be shown
     * to user
     */
    public void showPreviousButton() {
        findViewById(R.id.previous).setVisibility(View.VISIBLE);
    }


}
