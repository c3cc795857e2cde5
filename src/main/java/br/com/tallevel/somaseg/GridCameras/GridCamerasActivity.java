/*
 * Turns the "cameras" JSON extra into two parallel arrays of names and links, indexed by grid
 * position. The names feed the grid adapter; a tap sends the link and name at that position to
 * CameraVideoActivity.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import br.com.tallevel.somaseg.CameraVideoActivity;
import br.com.tallevel.somaseg.DrawerActivity;
import br.com.tallevel.somaseg.R;

/**
 * The cameras passed in the extras "cameras" (a JSON array of {nome, link}) and "sizeCameras";
 * a tap plays the chosen one in CameraVideoActivity. It makes no server call.
 */
public class GridCamerasActivity extends DrawerActivity {

    @Override
    protected int getLayoutResourceId() {
        // Layout holding grid_cameras.
        return R.layout.activity_camera_video_l1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Câmeras");

        try {
            JSONArray cameras = new JSONArray(getIntent().getStringExtra("cameras"));
            // The smaller of the two bounds is used, so a larger sizeCameras cannot index past the
            // array. For example, sizeCameras 5 with 3 entries gives 3 tiles, and an absent
            // sizeCameras gives 0 tiles.
            int tamanho = Math.min(getIntent().getIntExtra("sizeCameras", 0), cameras.length());
            final String[] nomes = new String[tamanho];
            final String[] links = new String[tamanho];
            for (int i = 0; i < tamanho; i++) {
                JSONObject camera = cameras.getJSONObject(i);
                // An entry without nome or link throws JSONException, which skips the adapter
                // setup and shows the toast instead.
                nomes[i] = camera.getString("nome");
                links[i] = camera.getString("link");
            }

            GridView grid = findViewById(R.id.grid_cameras);
            grid.setAdapter(new ArrayAdapter<>(this, R.layout.camera_list_item, nomes));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getApplicationContext(), CameraVideoActivity.class);
                    // position indexes both arrays because the adapter shows nomes in the same
                    // order.
                    intent.putExtra("urlCamera", links[position]);
                    intent.putExtra("nomeCamera", nomes[position]);
                    startActivity(intent);
                }
            });
        } catch (JSONException e) {
            // Every JSON error gets this same no-cameras message.
            ShowToastMessage("Não existem cameras vinculadas a esta conta");
        }
    }
}
