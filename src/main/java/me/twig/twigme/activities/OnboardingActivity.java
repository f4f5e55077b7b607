package me.twig.twigme.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import me.twig.twigme.R;
import me.twig.twigme.fragments.OnboardingFragment1;
import me.twig.twigme.fragments.OnboardingFragment2;
import me.twig.twigme.fragments.OnboardingFragment3;
import me.twig.twigme.fragments.OnboardingFragment4;

/**
 * The four onboarding pages. Done or Skip marks onboarding complete in "my_preferences" and
 * returns to AuthenticationActivity; opened as help ("isShowHelp") it only closes.
 */
public class OnboardingActivity extends BaseActivity {

    ViewPager pager;
    Button btnSkip, btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        pager = (ViewPager) findViewById(R.id.onboarding_pager);
        btnSkip = (Button) findViewById(R.id.btn_onboarding_skip);
        btnNext = (Button) findViewById(R.id.btn_onboarding_next);

        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new OnboardingFragment1();
                    case 1:
                        return new OnboardingFragment2();
                    case 2:
                        return new OnboardingFragment3();
                    default:
                        return new OnboardingFragment4();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                btnNext.setText(position == 3 ? R.string.onboardingDone : R.string.onboardingNext);
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnboarding();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() == 3) {
                    finishOnboarding();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        });
    }

    private void finishOnboarding() {
        if (!getIntent().getBooleanExtra("isShowHelp", false)) {
            SharedPreferences pref = getSharedPreferences("my_preferences", MODE_PRIVATE);
            pref.edit().putBoolean("onboarding_complete", true).apply();
            startActivity(new Intent(this, AuthenticationActivity.class));
        }
        finish();
    }
}
