/*
 * Parses the JSON extra into Foto objects with blank dates and shows them through
 * GridImagemAdapter. A tap opens FotoActivity and passes along the original JSON string, the count
 * and the tapped position, not the parsed list.
 */
package br.com.tallevel.somaseg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import br.com.tallevel.somaseg.model.Foto;

/**
 * The inspection photos passed in "urlFotosInspecao" (a JSON array of paths) and
 * "countFotosInspecao"; a tap opens FotoActivity at that photo, as ImagemActivity does.
 */
public class GridFotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_foto);
        setTitle("Fotos da inspeção");

        final String urlFotosInspecao = getIntent().getStringExtra("urlFotosInspecao");
        // Not used to size the grid, which shows every array entry; it is only forwarded to
        // FotoActivity.
        final int countFotos = getIntent().getIntExtra("countFotosInspecao", 0);
        ArrayList<Foto> fotos = new ArrayList<>();
        try {
            JSONArray urls = new JSONArray(urlFotosInspecao);
            for (int i = 0; i < urls.length(); i++) {
                Foto foto = new Foto();
                foto.url = urls.getString(i);
                // No date comes in this extra, so each tile's caption is blank.
                foto.dataHora = "";
                fotos.add(foto);
            }
        } catch (JSONException e) {
            // Photos parsed before the error stay in the list and are shown; a malformed string
            // leaves the grid empty.
            System.out.println(e.getMessage());
        }

        GridView grid = findViewById(R.id.grid_fotos);
        grid.setAdapter(new GridImagemAdapter(getApplicationContext(), fotos));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent fotoIntent = new Intent(getApplicationContext(), FotoActivity.class);
                fotoIntent.putExtra("urlFotosInspecao", urlFotosInspecao);
                fotoIntent.putExtra("countFotosInspecao", countFotos);
                // The grid position equals the index in the JSON array, since fotos is built in
                // array order.
                fotoIntent.putExtra("position", position);
                startActivity(fotoIntent);
            }
        });
    }
}
