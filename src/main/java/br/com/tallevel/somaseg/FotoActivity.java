package br.com.tallevel.somaseg;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONException;

/**
 * Swipeable view of inspection photos. The intent supplies the photo count, a JSON array of photo
 * paths, and the starting page.
 */
public class FotoActivity extends FragmentActivity {
    /**
     * The number of inspection photos (pages) to show.
     */
    private int countFotosInspecao;
    private String urlFotosInspecao;

    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_foto);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);

        // Without a count the pager has zero pages.
        countFotosInspecao = getIntent().getIntExtra("countFotosInspecao", 0);
        urlFotosInspecao = getIntent().getStringExtra("urlFotosInspecao");

        int posicaoFoto = getIntent().getIntExtra("position", 0);

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // ViewPager clamps a position outside 0..count-1 to the nearest page.
        mPager.setCurrentItem(posicaoFoto);
    }

    /**
     * A pager adapter that shows one FotoFragment per inspection photo, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The state adapter destroys off-screen fragments and keeps only their saved state, so
         * memory stays bounded with many photos.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                return FotoFragment.create(position, urlFotosInspecao);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public int getCount() {
            return countFotosInspecao;
        }
    }


}
