/*
 * Shows one partition's zones as a list section, with the partition name as the header and one
 * card per zone. Each card shows the zone's violada and anulada status and a checkbox. A shared
 * click listener copies each checkbox change into that Zona's selecionada flag, so the
 * ParticaoZona passed in is both the data source and the store of the user's choices. Binding
 * clears selecionada for zones that cannot be chosen.
 */
package br.com.tallevel.somaseg.zonasActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.model.ParticaoZona;
import br.com.tallevel.somaseg.model.Zona;

import com.cruxlab.sectionedrecyclerview.lib.SectionAdapter;

public class AnularZonaAdapter extends SectionAdapter<ZonaViewHolder, TituloParticaoZonaViewHolder> {
    private ParticaoZona particaoZona;
    private final int temAutomacao;
    private Context context;

    /**
     * One listener is shared by every row. It reads the ZonaViewHolder from the clicked view's tag
     * and copies the checkbox state into the matching zone.
     */
    private View.OnClickListener onItemChangedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int indice = ((ZonaViewHolder) v.getTag()).getSectionAdapterPosition();
            try {
                // Indices past the end are ignored: with 3 zones, only 0 to 2 are written. A
                // negative index makes get throw, which the catch below reports.
                if (particaoZona.zonas.size() - 1 >= indice) {
                    if(((CompoundButton) v).isChecked()){
                        particaoZona.zonas.get(indice).selecionada = true;
                    }else{
                        particaoZona.zonas.get(indice).selecionada = false;
                    }
                }

            } catch (Exception e) {
                Toast.makeText(context, "Falha ao marcar a zona selecionada", Toast.LENGTH_SHORT).show();
                System.out.println("Falha ao marcar a zona selecionada");
            }
        }
    };

    /**
     * listaZonas is kept by reference, so selections change the caller's own Zona objects. A
     * temAutomacao of 0 hides every checkbox.
     */
    public AnularZonaAdapter(Context context, boolean isHeaderShown, boolean isFooterShown, ParticaoZona listaZonas, int temAutomacao) {
        super(isHeaderShown, isFooterShown);
        this.context = context;
        this.particaoZona = listaZonas;
        this.temAutomacao = temAutomacao;
    }

    @Override
    public int getItemCount() {
        // One row per zone, so an empty list gives a section with no rows.
        return particaoZona.zonas.size();
    }

    @Override
    public TituloParticaoZonaViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.titulo_particao_header__activity_zona, parent, false);

        return new TituloParticaoZonaViewHolder(v);
    }

    @Override
    public void onBindHeaderViewHolder(TituloParticaoZonaViewHolder holder) {
        holder.labelParticao.setText(particaoZona.nomeParticao);
    }

    @Override
    public ZonaViewHolder onCreateItemViewHolder(ViewGroup parent, short itemViewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_row_zona, parent, false);

        return new ZonaViewHolder(v, onItemChangedListener);
    }

    @Override
    public void onBindItemViewHolder(ZonaViewHolder holder, int position) {

        Zona item = particaoZona.zonas.get(position);

        // The anular button from the shared row layout is not used in this list.
        holder.btnAnular.setVisibility(View.GONE);

        holder.nome.setText("Zona " + String.valueOf(item.numero) + " - " + item.nome);
        holder.particao.setText(item.nomeParticao);
        holder.violada.setText((item.violada == 1 ? "Sim" : "Não"));
        holder.anulada.setText((item.anulada == 1 ? "Sim" : "Não"));
        holder.linhaParticao.setVisibility(View.GONE);


        // A zone is selectable only when temAutomacao is not 0 and the zone is not already
        // anulada. Otherwise its box is unchecked and disabled.
        if (temAutomacao == 0 || item.anulada == 1) {
            holder.checkBox.setChecked(false);
            holder.checkBox.setEnabled(false);
            holder.checkBox.setClickable(false);
            holder.checkBox.setAlpha(0.7f);

            // Without automation the box is hidden. An already anulada zone keeps it visible but
            // dimmed.
            if (temAutomacao == 0) {
                holder.checkBox.setVisibility(View.GONE);
            }else{
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            // Clearing the stored flag keeps the model matching the unchecked box, so no earlier
            // selection survives for a zone that cannot be chosen.
            particaoZona.zonas.get(position).selecionada = false;
        } else {
            holder.checkBox.setEnabled(true);
            holder.checkBox.setClickable(true);
            holder.checkBox.setAlpha(1);
            // Rows are recycled, so the stored choice must be restored. setChecked does not fire
            // the OnClickListener, so this does not write back.
            holder.checkBox.setChecked(item.selecionada);
            holder.checkBox.setVisibility(View.VISIBLE);
        }
    }

}
