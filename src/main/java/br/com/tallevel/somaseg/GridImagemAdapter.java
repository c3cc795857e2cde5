/*
 * Adapter for a GridView over a list of Foto. Each tile reuses a recycled view when one is given
 * and gets a Glide image and the photo's date as caption. The image URL is a fixed base address
 * plus the photo path, with the host swapped for a stored redirect host when there is one.
 */
package br.com.tallevel.somaseg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.grandcentrix.tray.AppPreferences;

import java.util.ArrayList;

import br.com.tallevel.somaseg.model.Foto;

/**
 * One tile per photo: the image, loaded from the address FotoFragment builds for it, and its date.
 */
public class GridImagemAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference, so changes to the caller's list show after notifyDataSetChanged.
     */
    private final ArrayList<Foto> fotos;

    public GridImagemAdapter(Context context, ArrayList<Foto> fotos) {
        this.context = context;
        this.fotos = fotos;
    }

    @Override
    public int getCount() {
        return fotos.size();
    }

    @Override
    public Object getItem(int position) {
        return fotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since photos carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the grid offers no recycled tile to reuse.
        View tile = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.grid_imagem, parent, false);
        Foto foto = fotos.get(position);

        String urlFoto = "https://www.portal-cliente.example/" + foto.url;
        AppPreferences preferences = new AppPreferences(context);
        if (preferences.contains("urlRedirecionamento"))
            urlFoto = urlFoto.replace("https://www.portal-cliente.example", "https://" + preferences.getString("urlRedirecionamento", ""));

        // Glide shows R.drawable.error when the image fails to load.
        Glide.with(context).load(urlFoto).apply(new RequestOptions().error(R.drawable.error))
                .into((ImageView) tile.findViewById(R.id.imagem_grid_imagem));
        ((TextView) tile.findViewById(R.id.data_grid_imagem)).setText(foto.dataHora);
        return tile;
    }
}
