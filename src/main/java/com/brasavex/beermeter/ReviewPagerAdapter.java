package com.brasavex.beermeter;

import android.support.v4.app.i;
import android.support.v4.app.n;

/**
 * Pager adapter that shows one page per loaded log.
 */

final class ReviewPagerAdapter extends n {
    public ReviewPagerAdapter(i fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Builds a fresh page from the current logs each time one is requested.
     */
    @Override
    public final android.support.v4.app.d a(int position) {
        // Create a new page fragment for this position
        return ReviewPageFragment.newInstance(position);
    }

    // This is simple based on the number of loaded logs
    @Override
    public final int c() {
        // A null log list counts as no pages.
        return ViewPagerActivity.logs == null ? 0 : ViewPagerActivity.logs.size();
    }

    @Override
    public final int d(){
        return -2;
    }
}
