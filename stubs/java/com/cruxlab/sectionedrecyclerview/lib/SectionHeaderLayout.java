// Stand-in for the sectioned RecyclerView library (com.cruxlab.sectionedrecyclerview): the layout
// that wraps the RecyclerView. This stand-in pins no header; headers scroll with their rows.
package com.cruxlab.sectionedrecyclerview.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

public class SectionHeaderLayout extends RelativeLayout {

    public SectionHeaderLayout(Context context) {
        super(context);
    }

    public SectionHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachTo(RecyclerView recyclerView, SectionDataManager sectionDataManager) {
    }
}
