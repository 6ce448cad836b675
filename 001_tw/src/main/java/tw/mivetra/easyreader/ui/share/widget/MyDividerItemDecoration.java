package tw.mivetra.easyreader.ui.share.widget;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * The theme's list divider between the rows of a linear list of the given orientation.
 */
public class MyDividerItemDecoration extends DividerItemDecoration {

    public MyDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
