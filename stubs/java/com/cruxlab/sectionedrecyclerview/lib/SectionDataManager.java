// Stand-in for the sectioned RecyclerView library (com.cruxlab.sectionedrecyclerview): the list of
// sections and the one RecyclerView adapter that shows them one after another.
package com.cruxlab.sectionedrecyclerview.lib;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SectionDataManager {

    private final ArrayList<SectionAdapter> secoes = new ArrayList<>();
    // Each section added gets a new number, so its rows get their own view types and a view
    // holder is never reused by another section.
    private final ArrayList<Integer> numeros = new ArrayList<>();
    private int proximoNumero = 0;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() {
            int total = 0;
            for (SectionAdapter secao : secoes) {
                total += tamanho(secao);
            }
            return total;
        }

        // Even: a row of the section; odd: its header.
        @Override
        public int getItemViewType(int position) {
            int[] local = localiza(position);
            return numeros.get(local[0]) * 2 + (local[1] < 0 ? 1 : 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SectionAdapter secao = secoes.get(numeros.indexOf(viewType / 2));
            if (viewType % 2 == 1) {
                return secao.onCreateHeaderViewHolder(parent);
            }
            BaseSectionAdapter.ItemViewHolder holder = secao.onCreateItemViewHolder(parent, (short) 0);
            holder.sectionDataManager = SectionDataManager.this;
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int[] local = localiza(position);
            if (local[1] < 0) {
                secoes.get(local[0]).onBindHeaderViewHolder((BaseSectionAdapter.HeaderViewHolder) holder);
            } else {
                secoes.get(local[0]).onBindItemViewHolder((BaseSectionAdapter.ItemViewHolder) holder, local[1]);
            }
        }
    };

    public SectionDataManager() {
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return adapter;
    }

    // headerType is ignored, so sections never share view types or holders; in the cruxlab
    // library, sections added with the same type share their view types and so their view holders.
    public void addSection(SectionAdapter sectionAdapter, short headerType) {
        int inicio = adapter.getItemCount();
        secoes.add(sectionAdapter);
        numeros.add(proximoNumero++);
        adapter.notifyItemRangeInserted(inicio, tamanho(sectionAdapter));
    }

    public int getSectionCount() {
        return secoes.size();
    }

    public void removeSection(int section) {
        int inicio = 0;
        for (int i = 0; i < section; i++) {
            inicio += tamanho(secoes.get(i));
        }
        int quantidade = tamanho(secoes.get(section));
        secoes.remove(section);
        numeros.remove(section);
        adapter.notifyItemRangeRemoved(inicio, quantidade);
    }

    private static int tamanho(SectionAdapter secao) {
        return (secao.headerVisible ? 1 : 0) + secao.getItemCount();
    }

    // {section, index inside the section}; the index is -1 for the section's header.
    int[] localiza(int position) {
        for (int i = 0; i < secoes.size(); i++) {
            SectionAdapter secao = secoes.get(i);
            int local = position - (secao.headerVisible ? 1 : 0);
            if (local < secao.getItemCount()) {
                return new int[]{i, local};
            }
            position -= tamanho(secao);
        }
        throw new IndexOutOfBoundsException("Posição fora da lista: " + position);
    }
}
