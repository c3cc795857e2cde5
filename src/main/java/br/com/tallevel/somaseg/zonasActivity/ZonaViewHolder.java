/*
 * Holds the views of one zone row in a sectioned list. Each view is looked up once by id in the
 * row layout, so an adapter can fill in the name, partition, violated and annulled status, the
 * annul button and the selection checkbox.
 */
package br.com.tallevel.somaseg.zonasActivity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.tallevel.somaseg.R;

import com.cruxlab.sectionedrecyclerview.lib.BaseSectionAdapter;

public class ZonaViewHolder extends BaseSectionAdapter.ItemViewHolder {
    public TextView nome, particao;
    public TextView violada;
    public TextView anulada;
    public Button btnAnular;
    public CheckBox checkBox;
    public LinearLayout linhaParticao;

    public ZonaViewHolder(View itemView, View.OnClickListener onCheckedChangeListener){
        super(itemView);
        nome = (TextView) itemView.findViewById(R.id.nomeZona_card_view_row_zona);
        particao = (TextView) itemView.findViewById(R.id.particao_card_view_row_zona);
        violada = (TextView) itemView.findViewById(R.id.violada_card_view_row_zona);
        anulada = (TextView) itemView.findViewById(R.id.anulada_card_view_row_zona);
        btnAnular = (Button) itemView.findViewById(R.id.btnAnular_card_view_row_zona);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkBox_card_view_row_zona);
        linhaParticao = (LinearLayout) itemView.findViewById(R.id.linhaParticao_card_view_row_zona);

        // The passed listener is registered for clicks, not checked-change events, so it runs when
        // the box is tapped.
        checkBox.setOnClickListener(onCheckedChangeListener);
        // Tagging the CheckBox with its holder lets the shared listener, which receives only the
        // clicked view, reach this row's other views through getTag().
        checkBox.setTag(this);
    }
}
