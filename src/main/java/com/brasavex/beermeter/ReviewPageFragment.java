/*
 * Shows one logged fill as a pager page. newInstance copies the record at a position in
 * ViewPagerActivity.logs into the fragment's arguments as a formatted date string, a weight and a
 * fill index. onCreateView builds the text and tank image from those arguments alone, so a page
 * the system recreates needs only its Bundle.
 */
package com.brasavex.beermeter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public final class ReviewPageFragment extends Fragment {

    public static ReviewPageFragment newInstance(int position) {
        String date;
        double weight;
        int fillIndex;
        // position must be a valid index into ViewPagerActivity.logs; ReviewPagerAdapter takes its
        // page count from the same list.
        FillRecord log = ViewPagerActivity.logs.get(position);

        // Create a fragment
        ReviewPageFragment fragment = new ReviewPageFragment();

        // Add fill level data
        Bundle args = new Bundle();

        date = String.format(Locale.US, "%s", FillRecord.dateFormat.format(log.date));
        args.putString("date", date);

        // Assigning the record's Double to a primitive unboxes it, so a null weight throws here.
        weight = log.weight;
        args.putDouble("weight", weight);

        fillIndex = log.fillIndex;
        args.putInt("fillIndex", fillIndex);

        fragment.setArguments(args);

        return fragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the page layout
        View fragmentView = inflater.inflate(R.layout.review_pager, container, false);
        // Without arguments, the page returns the bare inflated layout.
        if (getArguments() != null) {
            double weight = getArguments().getDouble("weight");
            String message = getArguments().getString("date") + "\n";
            // -1 is the not-detected marker. Any other weight is printed with one decimal and the
            // unit text on the line below the date.
            if (weight == -1) {
                message += getString(R.string.not_detected);
            } else {
                message += String.format(Locale.US, "%.1f %s", weight, getString(R.string.display_units));
            }

            TextView entry = (TextView) fragmentView.findViewById(R.id.showReviewText);
            entry.setText(message);

            ImageView iv = (ImageView) fragmentView.findViewById(R.id.tank_image);
            Bitmap bitmap = ResultActivity.renderTank(getActivity(),
                    getArguments().getInt("fillIndex")).getBitmap();
            // renderTank's buffer is reused by later renders, so the page keeps its own copy.
            iv.setImageDrawable(new BitmapDrawable(getResources(), bitmap.copy(bitmap.getConfig(), false)));
        }
        return fragmentView;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
