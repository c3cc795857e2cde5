package br.com.tallevel.somaseg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A fragment showing a single inspection photo, loaded from its URL.
 */
public class FotoFragment extends Fragment {
    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;
    private String mImgUrl;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static FotoFragment create(int page, String urlFotosInspecao) throws JSONException {
        FotoFragment fragment = new FotoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString("urlFotosInspecao", urlFotosInspecao); //getArguments contem todas as informações desse Bundle
        fragment.setArguments(args);
        return fragment;
    }

    public FotoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);

        try {

            AppPreferences preferences = new AppPreferences(this.getContext());

            String urlFoto = "https://www.portal-cliente.example";
            JSONArray fotosJson = new JSONArray(getArguments().getString("urlFotosInspecao"));
            urlFoto += "/".concat(fotosJson.getString(mPageNumber));

            // When a redirect host is stored, it replaces the fixed base host. The scheme follows
            // whether the built URL contains "https".
            if (preferences.contains("urlRedirecionamento")) {

                if (urlFoto.contains("https")) {
                    urlFoto = urlFoto.replace(
                            "https://www.portal-cliente.example",
                            "https://".concat(preferences.getString("urlRedirecionamento", "")));
                } else {
                    urlFoto = urlFoto.replace(
                            "https://www.portal-cliente.example",
                            "http://".concat(preferences.getString("urlRedirecionamento", "")));
                }
            }

            mImgUrl = urlFoto;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing the photo view.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_foto, container, false);

        ImageView imgDisplay = (ImageView) rootView.findViewById(R.id.imgDisplay);

        // DiskCacheStrategy.ALL caches both the source and the transformed image, so paging back
        // does not download again. A load gives up after 15 s.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.error)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .timeout(15000);

        Glide.with(this)
                .load(mImgUrl)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imgDisplay);

        return rootView;
    }

    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
