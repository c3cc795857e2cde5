/*
 * Hosts a two-tab pager of zone fragments, one tab to annul zones and one to annul and arm them,
 * and gives both fragments the same arguments read from the launching Intent. onCreate reads the
 * extras first, then builds the adapter and pager, then binds the tabs, so the fields are set
 * before setupViewPager copies them. Switching tabs turns off the HTTP receiver of the hidden
 * fragment and starts a request on the shown one. Helper methods collect selected zone ids, empty
 * a sectioned list and draw random non-negative shorts.
 */
package br.com.tallevel.somaseg.zonasActivity;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.tallevel.somaseg.DrawerActivity;
import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.model.ParticaoZona;
import br.com.tallevel.somaseg.model.Zona;

import com.cruxlab.sectionedrecyclerview.lib.SectionDataManager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ZonaNovaActivity extends DrawerActivity {

    private String idEmpresa, idConta, token;
    private String moduloAutomacao;
    /**
     * Stays 0 when the launching Intent has no "temAutomacao" extra, because that is the default
     * passed to getIntExtra.
     */
    private int temAutomacao = 0;

    // Componentes da view
    private TabLayout tabLayout;
    private ViewPager viewPager;

    // Util
    private Random random;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_zona;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");
        token = getIntent().getStringExtra("token");
        moduloAutomacao = getIntent().getStringExtra("moduloAutomacao");
        temAutomacao = getIntent().getIntExtra("temAutomacao", 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Runs before the tab binding below, so the pager already has its adapter when the
        // TabLayout reads it.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Makes one tab per adapter page, labelled by getPageTitle, so the tabs read "Anular" then
        // "Anular e armar".
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The same Bundle instance becomes the arguments of both fragments, so they start with
        // identical ids, token and automation values.
        Bundle bundle = new Bundle();
        bundle.putString("idEmpresa", idEmpresa);
        bundle.putString("idConta", idConta);
        bundle.putString("token", token);
        bundle.putInt("temAutomacao", temAutomacao);
        bundle.putString("moduloAutomacao", moduloAutomacao);

        AnularArmarZonaFragment anularArmarZonaFragment = new AnularArmarZonaFragment();
        anularArmarZonaFragment.setArguments(bundle);

        AnularZonaFragment anularZonaFragment = new AnularZonaFragment();
        anularZonaFragment.setArguments(bundle);

        // Insertion order fixes the page indices, and onPageSelected casts by those indices.
        adapter.addFragment(anularZonaFragment, "Anular");
        adapter.addFragment(anularArmarZonaFragment, "Anular e armar");

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The casts rely on the addFragment order in setupViewPager: index 0 is
                // AnularZonaFragment and index 1 is AnularArmarZonaFragment. instantiateItem gives
                // the fragments the pager shows, also those the fragment manager restored.
                AnularZonaFragment anularZonaFragment = (AnularZonaFragment) adapter.instantiateItem(viewPager, 0);
                AnularArmarZonaFragment anularArmarZonaFragment = (AnularArmarZonaFragment) adapter.instantiateItem(viewPager, 1);

                // Fragment não selecionado
                if(position == 0){
                    // The page being left has its receiver switched off before the shown page's
                    // receiver is switched on, so only the visible fragment is set to receive.
                    anularArmarZonaFragment.configHttpReceiver(false);
                    anularZonaFragment.configHttpReceiver(true);
                    anularZonaFragment.showProgress(true);
                    anularZonaFragment.CriaServiceHttp(1, null);
                }else if(position == 1){
                    anularZonaFragment.configHttpReceiver(false);
                    anularArmarZonaFragment.configHttpReceiver(true);
                    anularArmarZonaFragment.showProgress(true);
                    anularArmarZonaFragment.CriaServiceHttp(1, null);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Flattens the selected zones of each partition into their ids, in partition order and then
     * zone order. Null or empty input gives an empty list, and each partition's zonas list must be
     * non-null because isEmpty is called on it. Example: partition A with zone 3 selected and zone
     * 4 not, then partition B with zone 7 selected, gives [3, 7].
     */
    public ArrayList<Integer> getZonasSelecionadas(ArrayList<ParticaoZona> particoes) {
        ArrayList<Integer> zonasSelecionadas = new ArrayList<>();
        if (particoes != null && particoes.isEmpty() == false) {

            for (ParticaoZona particao : particoes) {
                if (particao.zonas.isEmpty() == false) {

                    for (Zona zona : particao.zonas) {
                        if (zona.selecionada) {
                            zonasSelecionadas.add(zona.id);
                        }
                    }
                }
            }
        }

        return zonasSelecionadas;
    }

    /**
     * Remove todas as seções existentes no SectionedRecyclerView
     */
    public void removeSecao(SectionDataManager sectionDataManager) {
        if (sectionDataManager != null) {
            int contZonaCard = 0;
            // Caps the loop at 1000 passes, so a section count that never drops cannot loop
            // forever. Failed removals still count toward the cap.
            final int INFINITE = 1000;

            while (sectionDataManager.getSectionCount() > 0 && contZonaCard < INFINITE) {
                try {
                    // Always removes index 0, so each pass drops whichever section is first until
                    // getSectionCount reaches 0.
                    sectionDataManager.removeSection(0);
                } catch (Exception e) {
                    System.out.println("Falha ao remover seção");
                    Log.d("androidMeuAlarme", "Falha ao remover seção");
                }

                contZonaCard++;
            }
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists filled together by addFragment, so index i
     * of one list matches index i of the other.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Returns a value from 0 to 32767. upperBound is Short.MAX_VALUE + 1 = 32768 as an int, and
     * nextInt(32768) yields 0 to 32767, which fits a short when cast. The Random is created on the
     * first call and reused after that.
     */
    public Short getRandomShort() {
        if (random == null) {
            random = new Random();
        }
        short lowerBound = 0;
        int upperBound = Short.MAX_VALUE + 1;
        return (short) (random.nextInt(upperBound - lowerBound) + lowerBound);
    }
}
