package com.brasavex.beermeter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter that shows one page per loaded log.
 */

final class ReviewPagerAdapter extends FragmentStatePagerAdapter {
    public ReviewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Builds a fresh page from the current logs each time one is requested.
     */
    @Override
    public final Fragment getItem(int position) {
        // Create a new page fragment for this position
        return ReviewPageFragment.newInstance(position);
    }

    // This is simple based on the number of loaded logs
    @Override
    public final int getCount() {
        // A null log list counts as no pages.
        return ViewPagerActivity.logs == null ? 0 : ViewPagerActivity.logs.size();
    }

    @Override
    public final int getItemPosition(Object object){
        return POSITION_NONE;
    }
}
