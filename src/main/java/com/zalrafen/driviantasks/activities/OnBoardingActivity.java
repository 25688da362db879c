/*
 * Decides at launch whether to show a six-page onboarding pager or to move on at once, based on a
 * "firstTime" flag in the "firstTimeLaunched" preferences. On a first start the inner adapter
 * fills the pager, and a single bottom button either advances one page or, on the last page,
 * clears the flag and opens login. On later starts the activity routes straight to login when
 * User.getCurrentUser returns null, and to MainActivity otherwise. The page-selected listener
 * restyles that same button so its look matches what a click will do.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.fragments.OnBoardingTipFragment;
import com.zalrafen.driviantasks.login.LoginActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class OnBoardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.initDB(this);
        setContentView(R.layout.activity_on_boarding);

        final SharedPreferences prefs = getSharedPreferences("firstTimeLaunched", Context.MODE_PRIVATE);
        // A missing key defaults to true, so a fresh install with nothing stored is treated as a
        // first start.
        Boolean firstStart = prefs.getBoolean("firstTime", true);
        RelativeLayout button = findViewById(R.id.buttonLayout);
        final ViewPager pager = findViewById(R.id.pager);
        button.setOnClickListener((v) -> {
            // Index 5 is the last page, because the adapter's getCount returns 6. A click there
            // ends onboarding, and a click on any other page moves one page forward.
            if (pager.getCurrentItem() == 5) {
                SharedPreferences settings = getSharedPreferences("firstTimeLaunched", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // clear() drops every other key in this preferences file, so "firstTime" is the
                // only entry left. Both edits are committed together by apply(), which writes
                // asynchronously.
                editor.clear();
                editor.putBoolean("firstTime", false);
                editor.apply();
                Intent loginActivity = new Intent(this, LoginActivity.class);
                loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginActivity);
            } else {
                pager.setCurrentItem((pager.getCurrentItem() + 1));
            }
        });

        // A stored false means onboarding was finished before. In this branch the pager gets no
        // adapter and no page listener, because the activity hands off immediately.
        if (!firstStart) {
            User currentUser = User.getCurrentUser(this);
            // A null user is sent to login, and any other value goes straight to MainActivity.
            if (currentUser == null) {
                Intent loginActivity = new Intent(this, LoginActivity.class);
                loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginActivity);
            } else {
                Intent mainActivity = new Intent(this, MainActivity.class);
                // As the login intents, CLEAR_TASK with NEW_TASK removes this activity, so back
                // does not return to onboarding.
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainActivity);
            }
        } else {
            // Only onPageSelected does any work. The two scroll callbacks are required by the
            // interface and left empty.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The views are looked up again by id on each selection. The RelativeLayout
                    // found here is the same view the click listener was set on in onCreate.
                    RelativeLayout button = findViewById(R.id.buttonLayout);
                    ImageView buttonImage = findViewById(R.id.buttonImage);
                    TextView buttonText = findViewById(R.id.buttonText);
                    // Position 5 turns the button into a red login label with no icon. Any earlier
                    // page, including a swipe back from 5, restores the white button with its icon
                    // and empty text.
                    if (position == 5) {
                        button.setBackground(ContextCompat.getDrawable(OnBoardingActivity.this, R
                                .drawable.rounded_red_button));
                        buttonText.setText(R.string.login);
                        buttonImage.setVisibility(View.GONE);
                    } else {
                        button.setBackground(ContextCompat.getDrawable(OnBoardingActivity.this, R
                                .drawable.background_white_button));
                        buttonText.setText("");
                        buttonImage.setVisibility(View.VISIBLE);
                    }
                }
            });
            setupViewPager(pager);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so that its inflation interceptors apply to the views
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Builds the adapter on the support fragment manager. It is called only from the first-start
     * branch of onCreate.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
    }

    /**
     * Serves six fixed pages, each an OnBoardingTipFragment built from a title string, a
     * description string, an image drawable and a fourth drawable argument.
     * FragmentStatePagerAdapter may destroy pages that are off screen and call getItem again
     * later, so every call builds a fresh instance.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Pages 0 and 5 pass 0 as the fourth argument, where the middle pages pass an
                    // icon drawable.
                    return OnBoardingTipFragment.newInstance(getResources().getString(R.string
                                    .onboarding_intro_fragment_title),
                            getResources().getString(R.string.onboarding_intro_fragment_description),
                            R.drawable.logo_vertical_red_background, 0);
                case 1:
                    return OnBoardingTipFragment.newInstance(getResources().getString(R.string
                                    .onboarding_dashboard_fragment_title),
                            getResources().getString(R.string.onboarding_dashboard_fragment_description),
                            R.drawable.onboarding_dashboard_image, R.drawable.onboarding_dashboard_icon);
                case 2:
                    return OnBoardingTipFragment.newInstance(getResources().getString(R.string
                                    .onboarding_tasks_fragment_title),
                            getResources().getString(R.string.onboarding_tasks_fragment_description),
                            R.drawable.onboarding_tasks_image, R.drawable.onboarding_tasks_icon);
                case 3:
                    return OnBoardingTipFragment.newInstance(getResources().getString(R.string
                                    .onboarding_expenses_fragment_title),
                            getResources().getString(R.string.onboarding_expenses_fragment_description),
                            R.drawable.onboarding_expenses_image, R.drawable.onboarding_expenses_icon);
                case 4:
                    return OnBoardingTipFragment.newInstance(getResources().getString(R.string
                                    .onboarding_driving_fragment_title),
                            getResources().getString(R.string.onboarding_driving_fragment_description),
                            R.drawable.onboarding_driving_image, R.drawable.onboarding_driving_icon);
                case 5:
                    return OnBoardingTipFragment.newInstance(getResources().getString(R.string
                                    .onboarding_start_fragment_title),
                            getResources().getString(R.string.onboarding_start_fragment_description),
                            R.drawable.onboarding_start_image, 0);
            }
            // Reached only for positions outside 0 to 5, which the pager does not request while
            // getCount returns 6.
            return null;
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page gets an empty title.
            return "";
        }
    }
}
