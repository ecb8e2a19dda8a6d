/*
 * Builds the rows of a ListView from an array of LVAVideo chapters, recycling rows the list hands
 * back and filling them from each chapter's data.
 */
package com.brideno.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brideno.DaveSammelLearnToPlayTennis.R;

/**
 * The rows of a chapter list: each chapter's name, in the title colour, and its running time.
 * Rows are a little taller on larger screens. The last flag is taken as the preview passes it; no
 * row depends on it.
 */
public class LVAChaptersListArrayAdapter extends ArrayAdapter<LVAVideo> {

    int rowHeight;
    int titleColour;

    public LVAChaptersListArrayAdapter(Context context, LVAVideo[] chapters, int screenWidth, int screenHeight, int titleColour, boolean unusedFlag) {
        super(context, R.layout.chapter_row, chapters);
        // Eight percent of the longer side, so the height is the same in both orientations: on
        // 1080 by 1920 this gives 0.08 × 1920 = 153 pixels.
        this.rowHeight = (int) (0.08 * Math.max(screenWidth, screenHeight));
        this.titleColour = titleColour;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has both text views, so only their contents and the height are
        // set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.chapter_row, parent, false);
        row.setMinimumHeight(rowHeight);
        TextView name = (TextView) row.findViewById(R.id.chapterName);
        name.setText(getItem(position).getDisplayName());
        name.setTextColor(titleColour);
        // The typeface is the one LVAMainActivity loads at start, so rows drawn before then would
        // get none. The running time rounds seconds down to minutes and adds one: 125 seconds
        // gives 2 + 1 = 3, and an exact 120 also gives 3.
        name.setTypeface(LVATabUtilities.latoRegular);
        ((TextView) row.findViewById(R.id.chapterRunningTime)).setText(
                "Running Time: " + ((getItem(position).getRunningTime() / 60) + 1) + " minutes");
        return row;
    }
}
