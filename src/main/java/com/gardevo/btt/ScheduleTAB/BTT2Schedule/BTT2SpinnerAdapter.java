/*
 * Spinner adapter that inflates item_btt2_spinner_item for both the closed view and the dropdown
 * rows, with the text taken from its own array. When hide is set, the closed view's text turns
 * transparent while dropdown rows use the sub_text color. The closed view also hides the circle
 * and triangle images.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevo.btt.R;

public class BTT2SpinnerAdapter extends ArrayAdapter<String> {
    private Context mContext;
    private String[] items;
    private boolean hide;

    public BTT2SpinnerAdapter(@NonNull Context context, int resource,
                                    @NonNull String[] items, boolean hide) {
        super(context, resource, items);
        mContext = context;
        // A separate reference to the array, so both views index it directly by position.
        this.items = items;
        this.hide = hide;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses the recycled view and inflates only when none is given.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_btt2_spinner_item,parent,false);
        }

        TextView textView =convertView.findViewById(R.id.spinner_text_tv);
        // Only sets a color when hide is true; otherwise the layout's text color stays.
        if(hide) textView.setTextColor(ContextCompat.getColor(mContext,R.color.transparent));
        textView.setText(items[position]);

        ImageView circleBackground = convertView.findViewById(R.id.spinner_circle_iv);
        circleBackground.setBackgroundColor(mContext.getResources().getColor(R.color.black));
        // The closed view shows only text, so both images are set to GONE.
        circleBackground.setVisibility(View.GONE);
        ImageView triangleBackground = convertView.findViewById(R.id.spinner_triangle_iv);
        triangleBackground.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_btt2_spinner_item,parent,false);
        }

        TextView textView =convertView.findViewById(R.id.spinner_text_tv);
        // Dropdown rows leave the images as the layout defines them and only set text and color.
        if(hide) textView.setTextColor(ContextCompat.getColor(mContext,R.color.sub_text));
        textView.setText(items[position]);
        return convertView;
    }

}
