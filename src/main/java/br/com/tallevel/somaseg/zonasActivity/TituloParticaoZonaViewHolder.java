/*
 * Header view holder for partition sections that keeps the title TextView found by id in the
 * inflated header view so it can be filled in later.
 */
package br.com.tallevel.somaseg.zonasActivity;

import android.view.View;
import android.widget.TextView;

import br.com.tallevel.somaseg.R;

import com.cruxlab.sectionedrecyclerview.lib.BaseSectionAdapter;

public class TituloParticaoZonaViewHolder extends BaseSectionAdapter.HeaderViewHolder {
    public TextView labelParticao;

    public TituloParticaoZonaViewHolder(View itemView) {
        super(itemView);
        labelParticao = (TextView) itemView.findViewById(R.id.labelTituloParticao);
    }
}
