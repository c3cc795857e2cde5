/*
 * Shows an account's alarm zones grouped by partition and lets the user select zones and send a
 * password-protected command for them, talking to the server only through HttpService intents and
 * reading the replies as local broadcasts. Arguments read in onActivityCreated feed
 * configuraListeners, which wires the sectioned RecyclerView, the partition dropdown and the
 * full-arm switch. A zone-list reply fills the shared particoesZonas and listParticoes, and
 * preencheListZonas rebuilds the sections from them based on the switch and the dropdown text.
 * Sending runs showModalSenha, then ModalSenha, then CriaServiceHttp(2), and an OK reply reloads
 * the zones with CriaServiceHttp(1). Replies arrive only after configHttpReceiver(true) has
 * registered the receiver.
 */
package br.com.tallevel.somaseg.zonasActivity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.HttpService;
import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.Utils;
import br.com.tallevel.somaseg.model.ParticaoZona;
import br.com.tallevel.somaseg.model.Zona;

import com.cruxlab.sectionedrecyclerview.lib.SectionDataManager;
import com.cruxlab.sectionedrecyclerview.lib.SectionHeaderLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnularArmarZonaFragment extends Fragment {

    /**
     * Filled from the fragment arguments and passed on unchanged as extras on every HttpService
     * request.
     */
    private String idEmpresa, idConta, token;
    /**
     * Non-null only while registered with LocalBroadcastManager; both unregister paths set it back
     * to null so a later configHttpReceiver(true) can register again.
     */
    private HttpReceiver mHttpReceiver;

    // componentes do layout
    protected ProgressBar progressBar;
    private TextView textSemRegistros;
    private TextInputLayout TextInputSpinnerParticao;
    private AutoCompleteTextView spinnerParticao;
    private LinearLayout linearLayoutInfoParticao;
    private LinearLayout linearLayoutArmeTotal;
    private Switch switchArmeTotal;
    private LinearLayout linearLayoutListZonas;
    private MaterialButton buttonAnularArmar;

    private AlertDialog modalSenha;
    private String password;
    /**
     * Dropdown labels, added in the same order as the entries of particoesZonas, so index 0 of
     * both lists is the same partition.
     */
    private ArrayList<String> listParticoes = new ArrayList<>();
    private ArrayAdapter<String> adapterParticoes;

    //recyclerview coisas
    private RecyclerView recyclerView;
    private SectionDataManager sectionDataManager;
    private SectionHeaderLayout sectionHeaderLayout;

    /**
     * One entry per partition number the user may arm or disarm, each holding its zones; the
     * selection state lives on the Zona objects themselves.
     */
    private ArrayList<ParticaoZona> particoesZonas;

    /**
     * Wait dialog opened when a command is sent; the receiver dismisses it when the command reply
     * arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Counts WRONG_PASSWORD replies for this fragment instance.
     */
    private int wrongPassword = 0;
    private String moduloAutomacao;
    /**
     * Only the value 1 shows and wires the send button; any other value keeps it hidden and
     * without a click handler.
     */
    private int temAutomacao = 0;

    public AnularArmarZonaFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only looks the views up; wiring waits for onActivityCreated because it depends on values
     * read from the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_anular_armar_zona__activity_zona, container, false);


        progressBar = view.findViewById(R.id.progress_bar_activity_zona);
        textSemRegistros = view.findViewById(R.id.text_view_sem_registros_activity_zona);
        TextInputSpinnerParticao = view.findViewById(R.id.text_input_spinner_particao_activity_zona);
        spinnerParticao = view.findViewById(R.id.spinner_particao_activity_zona);
        linearLayoutInfoParticao = view.findViewById(R.id.linear_layout_info_particao_activity_zona);
        linearLayoutArmeTotal = view.findViewById(R.id.linear_layout_arme_total_activity_zona);
        switchArmeTotal = view.findViewById(R.id.switch_arme_total_activity_zona);
        linearLayoutListZonas = view.findViewById(R.id.linear_layout_list_zonas_activity_zona);
        buttonAnularArmar = view.findViewById(R.id.button_anular_armar_activity_zona);

        //recyclerview
        recyclerView = view.findViewById(R.id.recycler_view);
        sectionHeaderLayout = view.findViewById(R.id.section_header_layout);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle parameters = this.getArguments();
        if (parameters != null) {
            if (parameters.containsKey("idEmpresa")) {
                idEmpresa = parameters.getString("idEmpresa");
            }
            if (parameters.containsKey("idConta")) {
                idConta = parameters.getString("idConta");
            }
            if (parameters.containsKey("token")) {
                token = parameters.getString("token");
            }
            // Both the containsKey check and the default of 0 leave temAutomacao at 0 when the
            // argument is missing.
            if (parameters.containsKey("temAutomacao")) {
                temAutomacao = parameters.getInt("temAutomacao", 0);
            }
            if (parameters.containsKey("moduloAutomacao")) {
                moduloAutomacao = parameters.getString("moduloAutomacao");
            }
        }

        // Must run after the arguments are read, because configuraListeners branches on
        // temAutomacao and calls equalsIgnoreCase on moduloAutomacao, so that argument has to be
        // supplied.
        configuraListeners();
    }

    /**
     * Unregisters the receiver if it is still registered; an IllegalStateException is only logged
     * and the field keeps its value.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException ex){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * With flag true and nothing registered, one receiver is registered for three actions, and
     * repeated true calls do nothing while it is registered. With flag false it is unregistered.
     * onReceive has branches only for the zones and automation actions, so the third action
     * reaches it but matches neither.
     */
    public void configHttpReceiver (boolean flag){

        if (mHttpReceiver == null && flag) {

            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ZONAS");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpReceiver, filter);

            filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpReceiver, filter);

            filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpReceiver, filter);
        }
        else if (mHttpReceiver != null && !flag){
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException ex){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Runs once per view setup; it starts with empty lists, so nothing is shown until a zone-list
     * reply arrives.
     */
    private void configuraListeners(){

        particoesZonas = new ArrayList<ParticaoZona>();

        // recyclerview init
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        // Create Section Data Manager
        sectionDataManager = new SectionDataManager();
        // Get adapter from Section Manager
        final RecyclerView.Adapter sectionAdapter = sectionDataManager.getAdapter();
        // Set the adapter on List
        recyclerView.setAdapter(sectionAdapter);

        // Attach sectionHeaderLayout to recyclerView with the section data manager
        sectionHeaderLayout.attachTo(recyclerView, sectionDataManager);

        // The dropdown adapter is built on this list instance, and the receiver later mutates it
        // in place and calls notifyDataSetChanged so the adapter sees the changes.
        listParticoes = new ArrayList<>();

        adapterParticoes = new ArrayAdapter<String>(getActivity(), R.layout.textview_spinner_material_design, listParticoes);
        spinnerParticao.setAdapter(adapterParticoes);
        // listener no spinner de zonas
        spinnerParticao.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every text change, including the programmatic setText after a zone
                // load, and rebuilds with desmarcarSelecao false.
                preencheListZonas(false);
            }
        });


        // Without automation the button gets no click handler, so no command can be started from
        // this screen.
        if (temAutomacao == 1) {

            buttonAnularArmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showModalSenha(view);

                }
            });
        }

        // ajusta visibilidade do arme total a depender da central da conta
        switchArmeTotal.setChecked(false);

        // The full-arm row appears only for module "intelbras" (case-insensitive) when Utils
        // allows arming all partitions; otherwise the row is hidden, the switch never gets a
        // listener and stays unchecked, and preencheListZonas always takes the single-partition
        // path.
        if (moduloAutomacao.equalsIgnoreCase("intelbras") && Utils.verificaSePodeArmarDesarmarTodasParticoes(getContext(), idConta)) {
            linearLayoutArmeTotal.setVisibility(View.VISIBLE);
            // Both states rebuild with desmarcarSelecao true. That flag is read only when the switch is
            // off, so turning the switch off also clears the selection of the partition left on
            // screen.
            switchArmeTotal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        preencheListZonas(true);
                    } else {
                        preencheListZonas(true);
                    }
                }
            });
        } else {
            linearLayoutArmeTotal.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every section through the host activity, then adds one section per partition to show.
     * With the switch on, every loaded partition gets a section; with it off, only the partition
     * named in the dropdown does.
     */
    private void preencheListZonas(boolean desmarcarSelecao) {

        ((ZonaNovaActivity) getActivity()).removeSecao(sectionDataManager);

        if (switchArmeTotal.isChecked()) {

            for (ParticaoZona particaoZona : particoesZonas) {

                showHideSelectParticao(particaoZona);

                AnularZonaAdapter adapter = null;

                // The default partition, number -1, gets the adapter with both flags false; every
                // numbered partition gets both flags true.
                if (particaoZona.numeroParticao == -1) {
                    adapter = new AnularZonaAdapter(getContext(), false, false, particaoZona, temAutomacao);
                } else {
                    adapter = new AnularZonaAdapter(getContext(), true, true, particaoZona, temAutomacao);
                }

                sectionDataManager.addSection(adapter, ((ZonaNovaActivity) getActivity()).getRandomShort());

            }

        } else {

            for (ParticaoZona particaoZona : particoesZonas) {
                // && binds tighter than ||: a numbered partition matches when its name equals the
                // dropdown text, and the -1 partition matches only when the text is "Partição
                // padrão". With text "Partição padrão", only the -1 partition passes.
                if (particaoZona.nomeParticao.equals(spinnerParticao.getText().toString()) && particaoZona.numeroParticao != -1 || spinnerParticao.getText().toString().equals("Partição padrão") && particaoZona.numeroParticao == -1) {

                    if (desmarcarSelecao) {
                        desmarcaZonasSelecionadas(particaoZona);
                    }

                    showHideSelectParticao(particaoZona);

                    AnularZonaAdapter adapter = null;

                    adapter = new AnularZonaAdapter(getContext(), false, false, particaoZona, temAutomacao);
                    sectionDataManager.addSection(adapter, ((ZonaNovaActivity) getActivity()).getRandomShort());

                } else {
                    // Every partition not shown loses its selection, so selected zones only
                    // survive in the partition currently on screen.
                    desmarcaZonasSelecionadas(particaoZona);
                }
            }
        }
    }

    /**
     * Hides and disables the dropdown when the switch is on or the shown partition is the default
     * -1 one; in that case the info row is shown only if the full-arm row is visible. Otherwise
     * the dropdown and the info row are shown and enabled. In full-arm mode it is called once per
     * partition and each call takes the first branch.
     */
    private void showHideSelectParticao(ParticaoZona particaoZona) {

        if (switchArmeTotal.isChecked() || particaoZona.numeroParticao == -1) {

            TextInputSpinnerParticao.setEnabled(false);
            spinnerParticao.setEnabled(false);
            TextInputSpinnerParticao.setVisibility(View.GONE);

            if (linearLayoutArmeTotal.getVisibility() == View.VISIBLE) {
                linearLayoutInfoParticao.setVisibility(View.VISIBLE);
            }

        } else {

            TextInputSpinnerParticao.setEnabled(true);
            spinnerParticao.setEnabled(true);
            TextInputSpinnerParticao.setVisibility(View.VISIBLE);
            linearLayoutInfoParticao.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Resets the selection flag on every zone of the partition; an empty zone list does nothing.
     */
    private void desmarcaZonasSelecionadas(ParticaoZona particaoZona) {

        for (int i = 0; i < particaoZona.zonas.size(); i++) {
            particaoZona.zonas.get(i).selecionada = false;
        }
    }


    // Cria service http e envia as informações de anular e armar
    protected void CriaServiceHttp(int acao, ArrayList<Integer> idZonas) {

        if (((ZonaNovaActivity) getActivity()).isOnline()) {

            if (acao == 1) {
                Intent serviceIntent = new Intent(getContext(), HttpService.class);
                serviceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ZONAS");
                serviceIntent.putExtra("Url", "https://mobile.example/mobile/getZonasSContaSomaseg");
                serviceIntent.putExtra("Host", "10.0.0.151");
                serviceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                serviceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                serviceIntent.putExtra("idEmpresa", idEmpresa);
                serviceIntent.putExtra("idConta", idConta);

                getContext().startService(serviceIntent);

            } else if (acao == 2) {

                String dados;

                if (idZonas.size() > 0) {
                    // Ids are sent as one comma-separated string; for example [12, 7] becomes
                    // "12,7".
                    dados = TextUtils.join(",", idZonas);

                } else {
                    dados = "";
                    ShowToastMessage("Selecione pelo menos uma zona para anular e armar");
                }

                // cria a modal de espera
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Enviando comando e aguardando resposta da central...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // cria service de envio para a automacao
                Intent serviceIntent = new Intent(getContext(), HttpService.class);
                serviceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AUTOMACAO");
                serviceIntent.putExtra("Url", "https://mobile.example/mobile/automacao");
                serviceIntent.putExtra("Host", "10.0.0.151");
                serviceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                serviceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");

                serviceIntent.putExtra("idEmpresa", idEmpresa);
                serviceIntent.putExtra("idConta", idConta);
                serviceIntent.putExtra("token", token);
                serviceIntent.putExtra("acao", "COMANDO");
                // Holds whatever ModalSenha stored right before calling this method.
                serviceIntent.putExtra("senha", password);
                serviceIntent.putExtra("idZonasSelecionadas", dados);

                // The command code depends on the full-arm switch: "6" when it is checked, "1"
                // when it is not.
                if (switchArmeTotal.isChecked()) {
                    serviceIntent.putExtra("comando", "6");
                } else {
                    serviceIntent.putExtra("comando", "1");
                }

                getContext().startService(serviceIntent);
            }

        } else {
            showProgress(false);
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    // Exibe mensagens em tela
    public void ShowToastMessage(String msg) {
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    // mostra o progresso de carregar o conteúdo
    public void showProgress(boolean show) {
        sectionHeaderLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        linearLayoutListZonas.setVisibility(show ? View.GONE : View.VISIBLE);

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            textSemRegistros.setVisibility(View.GONE);
            linearLayoutInfoParticao.setVisibility(View.GONE);
        }

        // The button is visible only when automation is on and nothing is loading.
        if (temAutomacao == 1 && !show) {
            buttonAnularArmar.setVisibility(View.VISIBLE);
        } else {
            buttonAnularArmar.setVisibility(View.GONE);
        }
    }

    // Mostra mensagem de sem registros na tela ou não
    private void ShowNenhumResultado(boolean show) {
        sectionHeaderLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        linearLayoutListZonas.setVisibility(show ? View.GONE : View.VISIBLE);
        textSemRegistros.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            linearLayoutInfoParticao.setVisibility(View.GONE);
        }

        if (temAutomacao == 1 && !show) {
            buttonAnularArmar.setVisibility(View.VISIBLE);
        } else {
            buttonAnularArmar.setVisibility(View.GONE);
        }
    }


    // Verifica as zonas selecionadas e chama a modal que pede a senha de anular e armar
    public void showModalSenha(View view) {

        final ArrayList<Integer> zonasSelecionadas = ((ZonaNovaActivity) getActivity()).getZonasSelecionadas(particoesZonas);

        if (zonasSelecionadas.size() == 0) {
            ShowToastMessage("Selecione pelo menos uma zona anular e armar");
        } else {
            ModalSenha(zonasSelecionadas);
        }


    }

    // Mostra modal para colocar a senha do usuário de AP
    protected void ModalSenha(final ArrayList<Integer> zonasSelecionadas) {
        final View mView = getLayoutInflater().inflate(R.layout.modal_senha, null);
        View enviar = mView.findViewById(R.id.enviar_button_modal);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reaches the password field through the root view of the clicked button, which
                // holds the dialog's layout.
                EditText mSenha = (EditText) v.getRootView().findViewById(R.id.senha_modal);

                View focusView = null;
                boolean cancel = false;

                // An empty field and a field shorter than 4 characters are both rejected; for
                // example "123" fails while "1234" and "12345" pass, since no maximum is checked.
                if (TextUtils.isEmpty(mSenha.getText().toString())) {
                    mSenha.setError("Este campo é obrigatório");
                    focusView = mSenha;
                    cancel = true;
                } else if (mSenha.getText().toString().length() < 4) {
                    mSenha.setError("A senha deve conter 4 dígitos");
                    focusView = mSenha;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {

                    // The password is stored in the field before CriaServiceHttp reads it to build
                    // the request.
                    modalSenha.dismiss();
                    password = mSenha.getText().toString();

                    CriaServiceHttp(2, zonasSelecionadas);

                }
            }
        });

        View cancelar = mView.findViewById(R.id.cancelar_button_modal);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalSenha.dismiss();
            }
        });

        TextView titulo = (TextView) mView.findViewById(R.id.titulo_modal_senha);
        titulo.setVisibility(View.VISIBLE);
        titulo.setText("Anular zonas e armar partição");

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
        mBuilder.setView(mView);
        modalSenha = mBuilder.create();
        modalSenha.show();
    }

    private void IncrementaSenhaErrada(){
        // Nothing in this class resets the count, so wrong replies accumulate even when a correct
        // one comes between them.
        this.wrongPassword++;

        // Reaching 3 calls Logout on the host, ZonaNovaActivity.
        if (this.wrongPassword >= 3){
            ((ZonaNovaActivity) getActivity()).Logout();
        }
    }

    /**
     * Inner class that reads and changes the fragment's fields directly; LocalBroadcastManager
     * delivers to it on the main thread, so it can update views.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A zone-list reply replaces all earlier state: the partition lists, the sections and
            // the dropdown labels are cleared before parsing.
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ZONAS".equals(action)) {

                if (particoesZonas != null && particoesZonas.size() != 0) {
                    particoesZonas.clear();
                }

                ((ZonaNovaActivity) getActivity()).removeSecao(sectionDataManager);

                if (listParticoes != null && listParticoes.size() != 0) {
                    listParticoes.clear();
                    adapterParticoes.notifyDataSetChanged();
                }

                // If the switch was checked and has a listener, this triggers a rebuild, but
                // particoesZonas was already cleared, so no section is added.
                switchArmeTotal.setChecked(false);


                showProgress(false);

                String jsonResult = intent.getStringExtra("HttpResult");
                // An empty reply string skips parsing and shows the empty state with an error
                // toast.
                if (!"".equals(jsonResult)) {
                    try {
                        JSONObject json = new JSONObject(jsonResult);
                        String result = json.getString("message");

                        if (result.equals("OK")) {
                            // The loop runs countZonas times, not for the array length; if the
                            // count is larger than the array, getJSONObject throws and the catch
                            // below shows the error state.
                            int count = json.getInt("countZonas");

                            if (count > 0) {
                                ShowNenhumResultado(false);

                                JSONArray zonas = json.getJSONArray("zonas");

                                //Percorre os dados
                                for (int i = 0; i < count; i++) {

                                    JSONObject z = zonas.getJSONObject(i);

                                    Zona zona = new Zona();
                                    zona.id = z.getInt("id");
                                    zona.numero = z.getInt("numero");
                                    zona.nome = z.getString("nome");
                                    zona.anulada = z.getInt("anulada");
                                    zona.violada = z.getInt("violada");
                                    zona.numeroParticao = z.getInt("numeroParticao");
                                    zona.nomeParticao = z.getString("nomeParticao");
                                    zona.selecionada = false;
                                    // Zones of partitions the user may not arm or disarm are
                                    // dropped, and their partitions never reach the lists.
                                    if(Utils.verificaSePodeArmarDesarmar(getContext(), idConta, zona.numeroParticao)){
                                        // pega a lista de particoes para o aparevcer no spinner
                                        Boolean existe = false;
                                        // Groups zones by partition number with a linear search;
                                        // for example, zones in partitions 1, 1, 2 give two
                                        // entries, and the first holds two zones.
                                        for (int j = 0; j < particoesZonas.size(); j++) {
                                            if (particoesZonas.get(j).numeroParticao == zona.numeroParticao) {
                                                particoesZonas.get(j).zonas.add(zona);
                                                existe = true;
                                            }
                                        }

                                        if (!existe) {
                                            ParticaoZona particao = new ParticaoZona();
                                            particao.numeroParticao = zona.numeroParticao;
                                            particao.nomeParticao = zona.nomeParticao;
                                            particao.zonas = new ArrayList<>();
                                            particao.zonas.add(zona);

                                            particoesZonas.add(particao);

                                            // The -1 partition gets the fixed label that
                                            // preencheListZonas looks for.
                                            if (particao.numeroParticao != -1) {
                                                listParticoes.add(particao.nomeParticao);
                                            } else {
                                                listParticoes.add("Partição padrão");
                                            }

                                        }
                                    }
                                }

                                adapterParticoes.notifyDataSetChanged();

                                // Without any allowed partition the host activity is closed.
                                // Setting the text with filtering off also fires the TextWatcher
                                // rebuild, and the explicit call below rebuilds again with the
                                // same flag.
                                if(!particoesZonas.isEmpty()) {
                                    // seta a primeira particao selecionada
                                    spinnerParticao.setText(listParticoes.get(0), false);

                                    // preenche a lista de zonas da primeira particao selecionada
                                    preencheListZonas(false);
                                }else{
                                    ShowToastMessage("Falta permissão para armar as partições desta conta");
                                    getActivity().finish();
                                }
                            } else {
                                ShowNenhumResultado(true);
                            }

                        }  else if (result.equals("REDIRECT")) {
                            ShowNenhumResultado(true);
                            Utils.salvarDadosServidor(getContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if (result.equals("MIGRANDO")) {
                            ShowNenhumResultado(true);
                            String mensagem = "No momento seu acesso está indisponível";
                            if (json.has("motivo")) {
                                mensagem = json.getString("motivo");
                            }
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        } else {

                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar zonas");
                        }


                    } catch (Exception e) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar zonas");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar zonas");
                }
            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO".equals(action)) {

                // The progress bar and the wait dialog are closed for every automation reply
                // before the result is read.
                showProgress(false);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.hide();
                }

                String jsonResult = intent.getStringExtra("HttpResult");
                if (!"".equals(jsonResult)) {
                    try {
                        JSONObject json = new JSONObject(jsonResult);
                        String result = json.getString("message");


                        // On success, the loading state is shown and the zone list is requested
                        // again, and that reply rebuilds the screen.
                        if (result.equals("OK")) {

                            if (json.has("descricao")) {
                                ShowToastMessage(json.getString("descricao"));
                            } else {
                                ShowToastMessage("Comando enviado com sucesso");
                            }

                            showProgress(true);

                            CriaServiceHttp(1, null);

                        } else if (result.equals("ERROR")) {
                            String msg = "Falha ao processar comando";
                            if (json.has("descricao")) {
                                msg = json.getString("descricao");
                            }
                            ShowToastMessage(msg);
                        } else if (result.equals("WRONG_PASSWORD")) {
                            // Each wrong-password reply counts toward the logout limit in
                            // IncrementaSenhaErrada.
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        } else if (result.equals("COACAO_PASSWORD")) {
                            ShowToastMessage("Comando enviado com sucesso");
                            getActivity().finish();
                        }  else if (result.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if (result.equals("MIGRANDO")) {
                            String mensagem = "No momento seu acesso está indisponível";
                            if (json.has("motivo")) {
                                mensagem = json.getString("motivo");
                            }
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        } else {

                            // The empty state is shown only when no partitions are loaded, so an
                            // error after a successful load keeps the list on screen.
                            if ((particoesZonas == null || particoesZonas.size() == 0)) {
                                ShowNenhumResultado(true);
                            }

                            ShowToastMessage("Erro ao enviar comando");
                        }


                    } catch (Exception e) {

                        if ((particoesZonas == null || particoesZonas.size() == 0)) {
                            ShowNenhumResultado(true);
                        }

                        ShowToastMessage("Erro ao enviar comando");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {

                    if ((particoesZonas == null || particoesZonas.size() == 0)) {
                        ShowNenhumResultado(true);
                    }
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }

            }

        }
    }

}
