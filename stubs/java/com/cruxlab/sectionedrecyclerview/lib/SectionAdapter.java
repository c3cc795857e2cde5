// Stand-in for the sectioned RecyclerView library (com.cruxlab.sectionedrecyclerview): a section
// with an optional header row above its rows.
package com.cruxlab.sectionedrecyclerview.lib;

import android.view.ViewGroup;

public abstract class SectionAdapter<IVH extends BaseSectionAdapter.ItemViewHolder, HVH extends BaseSectionAdapter.HeaderViewHolder>
        extends BaseSectionAdapter<IVH> {

    final boolean headerVisible;

    // Pinning is not drawn by this stand-in: the header scrolls with its rows.
    public SectionAdapter(boolean isHeaderVisible, boolean isHeaderPinned) {
        headerVisible = isHeaderVisible;
    }

    public abstract HVH onCreateHeaderViewHolder(ViewGroup parent);

    public abstract void onBindHeaderViewHolder(HVH holder);
}
