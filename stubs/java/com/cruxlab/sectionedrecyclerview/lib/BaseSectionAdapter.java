// Stand-in for the sectioned RecyclerView library (com.cruxlab.sectionedrecyclerview), which no
// registry here serves: the part of a section adapter that makes its rows.
package com.cruxlab.sectionedrecyclerview.lib;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseSectionAdapter<IVH extends BaseSectionAdapter.ItemViewHolder> {

    public abstract int getItemCount();

    public abstract IVH onCreateItemViewHolder(ViewGroup parent, short type);

    // position: the row's index inside this section, header excluded.
    public abstract void onBindItemViewHolder(IVH holder, int position);

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        SectionDataManager sectionDataManager;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        // The row's index inside its own section (header excluded), or -1 when it is not in the list.
        public int getSectionAdapterPosition() {
            int posicao = getBindingAdapterPosition();
            if (sectionDataManager == null || posicao == RecyclerView.NO_POSITION) {
                return -1;
            }
            return sectionDataManager.localiza(posicao)[1];
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
