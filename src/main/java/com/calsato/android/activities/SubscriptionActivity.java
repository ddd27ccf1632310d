/*
 * Hosts three subscription pages in a ViewPager. Before inflating the layout it picks a
 * no-action-bar theme from the stored theme value. The adapter builds a new fragment for each page
 * index. setCurrentPage lets other code move the pager with animation, and it works only after
 * onCreate has assigned the pager.
 */
package com.calsato.android.activities;

import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jj.wancheng.R;
import com.calsato.android.fragment.SubscriptionOneFragment;
import com.calsato.android.fragment.SubscriptionSyncFragment;
import com.calsato.android.fragment.SubscriptionTwoFragment;
import com.calsato.android.util.AppPreferences;

public class SubscriptionActivity extends AppCompatActivity {

    //
    // Pager adapter
    //
    private class SubscriptionPagerAdapter extends FragmentPagerAdapter {
        SubscriptionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 and any value not listed fall through to SubscriptionOneFragment, so the
            // three cases cover indices 0 to 2 returned by getCount.
            switch (position) {
                case 1: return new SubscriptionTwoFragment();
                case 2: return new SubscriptionSyncFragment();
                default: return new SubscriptionOneFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    private ViewPager pager;

    // Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1 selects dark and 2 selects black. Any other value sets the light theme only on
        // Lollipop and later; older devices keep the theme the activity already has.
        switch (AppPreferences.getTheme(this)) {
            case 1:
                setTheme(R.style.AppTheme_NoActionBar_Dark);
                break;
            case 2:
                setTheme(R.style.AppTheme_NoActionBar_Black);
                break;
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setTheme(R.style.AppTheme_NoActionBar_Light);
                }
                break;
        }

        setContentView(R.layout.activity_subcription);

        // Called only for its side effect; the returned instance is not kept.
        FirebaseAnalytics.getInstance(this);

        // View pager
        pager = findViewById(R.id.pager);
        pager.setAdapter(new SubscriptionPagerAdapter(getSupportFragmentManager()));
    }

    public void setCurrentPage(int page) {
        pager.setCurrentItem(page, true);
    }
}
