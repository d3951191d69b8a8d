/*
 * Binds each FillRecord to a review_list_row row. The row shows the date split across four text
 * views, the weight or a not-detected text, a tank picture chosen by fillIndex, and a check box
 * mirroring the record's selected flag.
 */
package com.brasavex.beermeter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ReviewListAdapter extends ArrayAdapter<FillRecord>{
    /**
     * Slot 0 is the not-a-tank picture and slots 1 to 8 are the fill levels. getView indexes this
     * directly with fillIndex, so any value outside 0..8 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] tankImages = {
            R.drawable.lv_nottank,
            R.drawable.lv_tank1,
            R.drawable.lv_tank2,
            R.drawable.lv_tank3,
            R.drawable.lv_tank4,
            R.drawable.lv_tank5,
            R.drawable.lv_tank6,
            R.drawable.lv_tank7,
            R.drawable.lv_tank8
    };

    private Context context;
    public final List<FillRecord> records;

    /**
     * These four formats split one date across the month-year, day, time and AM/PM views. In the
     * month-year pattern, ''yy prints an apostrophe before the two-digit year.
     */
    public static SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMM ''yy", Locale.US);
    public static SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.US);
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm", Locale.US);
    public static SimpleDateFormat amPmFormat = new SimpleDateFormat("a", Locale.US);

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups that run only when a row is first inflated.
     */
    static final class ViewHolder{
        public TextView monthView;
        public TextView dayView;
        public TextView timeView;
        public TextView amPmView;
        public TextView weightView;
        public ImageView iconView;
        public CheckBox checkBox;
    }

    public ReviewListAdapter(Context context, ArrayList<FillRecord> records){
        super(context, R.layout.review_list_row, records);
        this.context = context;
        this.records = records;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final View getView(int position, View convertView, ViewGroup parent){
        // If there is no view to recycle...
        if (convertView == null){
            // Set the layout we inflate to be this one
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.review_list_row, parent, false);

            // Store our view references for reuse
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.monthView = (TextView) convertView.findViewById(R.id.tv_date_month);
            viewHolder.dayView = (TextView) convertView.findViewById(R.id.tv_date_day);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_date_time);
            viewHolder.amPmView = (TextView) convertView.findViewById(R.id.tv_date_ampm);
            viewHolder.weightView = (TextView) convertView.findViewById(R.id.tv_weight);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);

            // Attach them
            convertView.setTag(viewHolder);
        }

        // Fill the row's views from the record at this position
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Every view is set on each call because a recycled row still shows the previous record's
        // values. position indexes records, the same list handed to the superclass.
        FillRecord record = records.get(position);
        String monthText = monthYearFormat.format(record.date);
        String dayText = dayFormat.format(record.date);
        String timeText = timeFormat.format(record.date);
        String amPmText = amPmFormat.format(record.date);
        viewHolder.monthView.setText(monthText);
        viewHolder.dayView.setText(dayText);
        viewHolder.timeView.setText(timeText);
        viewHolder.amPmView.setText(amPmText);
        // Comparing the Double with -1 unboxes it, so weight must not be null. Any other weight
        // prints with one decimal followed by the unit text, e.g. 12.46 becomes "12.5" and the
        // units.
        if (record.weight == -1) {
            viewHolder.weightView.setText(R.string.not_detected_XX);
        } else {
            viewHolder.weightView.setText(String.format(Locale.US, "%.1f %s",
                    record.weight,
                    context.getString(R.string.display_units)));
        }

        // Show the tank graphic for this entry
        Resources resources = context.getResources();
        int identifier = tankImages[record.fillIndex];
        Bitmap bitmap = BitmapFactory.decodeResource(resources, identifier);
        BitmapDrawable drawable =  new BitmapDrawable(resources, bitmap);
        viewHolder.iconView.setImageDrawable(drawable);

        // Show selection status
        viewHolder.checkBox.setChecked(record.selected);

        return convertView;
    }
}
