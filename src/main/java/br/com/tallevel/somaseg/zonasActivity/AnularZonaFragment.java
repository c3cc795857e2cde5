/*
 * Shows an account's zones grouped into partition sections and, when automation is enabled, lets
 * the user pick zones and send them with a password as an automation command. onActivityCreated
 * reads the ids and token from the arguments, registers HttpReceiver, builds the sectioned list
 * and then starts HttpService for the zone list. HttpReceiver parses each JSON reply: zone replies
 * rebuild particoesZonas and the sections, and automation replies show the outcome and reload the
 * zones on success. The button opens ModalSenha, whose valid input stores password and starts the
 * command request, and three wrong-password replies log the user out.
 */
package br.com.tallevel.somaseg.zonasActivity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Depends on being hosted by ZonaNovaActivity: several methods cast getActivity() to it for
 * section removal, section ids, selected zones, connectivity and logout, so another host activity
 * would fail with a ClassCastException.
 */
public class AnularZonaFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private AlertDialog modalSenha;
    private TextView text_sem_registros;
    private MaterialButton buttonAnular;
    private SectionHeaderLayout sectionHeaderLayout;
    /**
     * One entry per distinct partition number, in order of first appearance in the zone reply;
     * created in configuraListeners and cleared and refilled on every zone reply.
     */
    private ArrayList<ParticaoZona> particoesZonas;
    private SectionDataManager sectionDataManager;
    private HttpReceiver mHttpReceiver;
    /**
     * 1 enables the bypass button and its password dialog; any other value keeps the button
     * hidden. It is forced to 0 for the viaweb module even when the arguments say otherwise.
     */
    private int temAutomacao = 0;
    private String idEmpresa;
    private String idConta;
    private String token;
    /**
     * Filled from the password dialog right before the command request reads it, so it always
     * holds the most recent accepted entry.
     */
    private String password;
    /**
     * Shown while a command is pending and dismissed when the automation reply arrives.
     */
    private ProgressDialog progressDialog;

    public AnularZonaFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_anular_zona__activity_zona, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_list_item);
        text_sem_registros = (TextView) view.findViewById(R.id.text_sem_registros_list_item);
        buttonAnular = (MaterialButton) view.findViewById(R.id.button_anular_activity_anular_zona);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        sectionHeaderLayout = (SectionHeaderLayout) view.findViewById(R.id.section_header_layout);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every key is optional; a missing key leaves the field at its default (null for the ids
        // and token, "" and 0 for the automation fields).
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("idEmpresa"))
                idEmpresa = bundle.getString("idEmpresa");
            if (bundle.containsKey("idConta"))
                idConta = bundle.getString("idConta");
            if (bundle.containsKey("token"))
                token = bundle.getString("token");
            if (bundle.containsKey("moduloAutomacao"))
                moduloAutomacao = bundle.getString("moduloAutomacao","");
            if (bundle.containsKey("temAutomacao"))
                temAutomacao = bundle.getInt("temAutomacao",0);
        }
        // moduloAutomacao starts as "" and getString with a default never returns null here, so
        // this comparison is made on a non-null string.
        if (moduloAutomacao.equalsIgnoreCase("viaweb"))
            temAutomacao = 0;

        // Order matters: the receiver and the list must exist before the first request starts,
        // because the zone reply writes into particoesZonas and sectionDataManager, which
        // configuraListeners creates.
        configHttpReceiver(true);
        configuraListeners();
        showProgress(true);
        CriaServiceHttp(1, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Comando do serviço para recuperar dados: DESREGISTRAR
        if(mHttpReceiver != null){
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch(IllegalStateException ex){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    //region BROADCAST RECEIVER

    public void configHttpReceiver(boolean ativo){
        // A single receiver instance is registered for three actions, and only when none is
        // registered yet, so repeated calls with true do not add duplicates.
        if (mHttpReceiver == null && ativo) {
            mHttpReceiver = new HttpReceiver();
            // Register HTTP reader action
            IntentFilter filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ZONAS");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver,filter);
            IntentFilter filtercomando = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver,filtercomando);
            IntentFilter filterarm = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver,filterarm);
        } else if (mHttpReceiver != null && !ativo) {
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch(IllegalStateException ex){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Runs on the main thread through LocalBroadcastManager and reads the HttpResult extra as a
     * JSON string with a "message" status that selects the branch.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String res = "";
            String mensagem = "No momento seu acesso está indisponível";
            // Each zone reply starts from an empty list and no sections, so reloading after a
            // command does not duplicate partitions.
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ZONAS".equals(action)) {
                if(particoesZonas != null && particoesZonas.size() != 0) {
                    particoesZonas.clear();
                }
                ((ZonaNovaActivity)getActivity()).removeSecao(sectionDataManager);
                showProgress(false);
                res = intent.getStringExtra("HttpResult");
                if(!"".equals(res)){
                    try {
                        JSONObject jsonRoot = new JSONObject(res);
                        String message = jsonRoot.getString("message");
                        if (message.equals("OK")) {
                            // The loop is driven by countZonas, not by the array length; a count
                            // larger than the "zonas" array makes getJSONObject throw, which lands
                            // in the catch and shows the empty state.
                            int countZonas = jsonRoot.getInt("countZonas");
                            if(countZonas > 0){
                                ShowNenhumResultado(false);
                                JSONArray jsonZonas = jsonRoot.getJSONArray("zonas");
                                // Groups zones by numeroParticao with a linear scan: zones in
                                // partitions 1, 2, 1 give two entries, partition 1 holding the
                                // first and third zone and partition 2 holding the second.
                                for (int i = 0; i < countZonas; i++) {
                                    JSONObject jsonZona = jsonZonas.getJSONObject(i);
                                    Zona zona = new Zona();
                                    zona.id = jsonZona.getInt("id");
                                    zona.numero = jsonZona.getInt("numero");
                                    zona.nome = jsonZona.getString("nome");
                                    zona.anulada = jsonZona.getInt("anulada");
                                    zona.violada = jsonZona.getInt("violada");
                                    zona.numeroParticao = jsonZona.getInt("numeroParticao");
                                    zona.nomeParticao = jsonZona.getString("nomeParticao");
                                    zona.selecionada = false;
                                    boolean particaoEncontrada = false;
                                    for (int j = 0; j < particoesZonas.size(); j++) {
                                        if (particoesZonas.get(j).numeroParticao == zona.numeroParticao) {
                                            particoesZonas.get(j).zonas.add(zona);
                                            particaoEncontrada = true;
                                        }
                                    }
                                    if (!particaoEncontrada) {
                                        ParticaoZona particaoZona = new ParticaoZona();
                                        particaoZona.numeroParticao = zona.numeroParticao;
                                        particaoZona.nomeParticao = zona.nomeParticao;
                                        particaoZona.zonas = new ArrayList<>();
                                        particaoZona.zonas.add(zona);
                                        particoesZonas.add(particaoZona);
                                    }
                                }
                                if(!particoesZonas.isEmpty()){
                                    for (ParticaoZona particaoZona : particoesZonas) {
                                        AnularZonaAdapter zonasAdapter = null;
                                        // Partition number -1 gets an adapter built with both
                                        // boolean flags false, and every other partition gets both
                                        // flags true; temAutomacao is passed through unchanged.
                                        if (particaoZona.numeroParticao != -1) {
                                            zonasAdapter = new AnularZonaAdapter(getContext(),true,true,particaoZona,temAutomacao);
                                        } else {
                                            zonasAdapter = new AnularZonaAdapter(getContext(),false, false, particaoZona,temAutomacao);
                                        }
                                        // Each partition becomes its own section, keyed by a short
                                        // value supplied by the host activity.
                                        sectionDataManager.addSection(zonasAdapter, ((ZonaNovaActivity)getActivity()).getRandomShort());
                                    }
                                }
                                else {
                                    ShowToastMessage("Não foram encontradas zonas para esta conta. Por favor, tente novamente!");
                                    getActivity().finish();
                                }
                            }
                            else{
                                ShowNenhumResultado(true);
                            }
                        } else if(message.equals("REDIRECT")) {
                            // ATUALIZA DADOS DE CONEXAO
                            ShowNenhumResultado(true);
                            Utils.salvarDadosServidor(getContext(), jsonRoot);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if(message.equals("MIGRANDO")) {
                            ShowNenhumResultado(true);
                            if(jsonRoot.has("motivo"))
                                mensagem = jsonRoot.getString("motivo");
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        }
                        else {
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar zonas");
                        }
                    } catch (Exception e) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar zonas");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                }
                else{
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar zonas");
                }
            }
            else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO".equals(action)) {
                // The dialog is dismissed before any status handling so that it closes on every
                // outcome, including parse errors.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.hide();
                }
                showProgress(false);
                res = intent.getStringExtra("HttpResult");
                if(!"".equals(res)){
                    try {
                        JSONObject jsonRoot = new JSONObject(res);
                        String message = jsonRoot.getString("message");
                        // On success the zones are requested again so the list reflects the new
                        // state, with the reply's "descricao" text shown when present.
                        if (message.equals("OK")) {
                            // REFRESH
                            if(jsonRoot.has("descricao"))
                                ShowToastMessage(jsonRoot.getString("descricao"));
                            else
                                ShowToastMessage("Comando enviado com sucesso");
                            showProgress(true);
                            CriaServiceHttp(1, null);
                        } else if (message.equals("ERROR")) {
                            mensagem = "Falha ao processar comando";
                            if(jsonRoot.has("descricao"))
                                mensagem = jsonRoot.getString("descricao");
                            ShowToastMessage(mensagem);
                        } else if (message.equals("WRONG_PASSWORD")) {
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        } else if (message.equals("COACAO_PASSWORD")) {
                            ShowToastMessage("Comando enviado com sucesso");
                            getActivity().finish();
                        } else if (message.equals("REDIRECT")) {
                            // ATUALIZA DADOS DE CONEXAO
                            Utils.salvarDadosServidor(getContext(), jsonRoot);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if(message.equals("MIGRANDO")) {
                            if(jsonRoot.has("motivo"))
                                mensagem = jsonRoot.getString("motivo");
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        }
                        else {
                            // The empty-state view is only shown when no zones are loaded, so a
                            // failed command keeps a list that is already on screen.
                            if(particoesZonas == null || particoesZonas.size() == 0)
                                ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao enviar comando");
                        }
                    } catch (Exception e) {
                        if(particoesZonas == null || particoesZonas.size() == 0)
                            ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao enviar comando");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                }
                else {
                    if(particoesZonas == null || particoesZonas.size() == 0)
                        ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            }
        }
    }
    //endregion

    //region CONFIGURAÇÃO

    private String moduloAutomacao = "";
    /**
     * Creates the partition list and the sectioned adapter and attaches the sticky header layout
     * to the RecyclerView, so it must run before any zone reply is handled.
     */
    private void configuraListeners() {
        particoesZonas = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);
        sectionDataManager = new SectionDataManager();
        RecyclerView.Adapter adapter = sectionDataManager.getAdapter();
        recyclerView.setAdapter(adapter);
        sectionHeaderLayout.attachTo(recyclerView, sectionDataManager);

        // The click listener is only attached when automation is enabled; otherwise the button has
        // none and showProgress keeps it hidden.
        if(temAutomacao == 1){
            buttonAnular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showModalSenha(v);
                }
            });
        } else if (moduloAutomacao.equalsIgnoreCase("viaweb")) {
            ShowToastMessage("Para sua central utilize a opção ANULAR E ARMAR");
        }
    }

    /**
     * Mode 1 requests the zone list and mode 2 sends the selected zones with the stored password
     * as a command; when online, any other mode does nothing. When offline, neither request starts
     * and the loading spinner is hidden.
     */
    protected void CriaServiceHttp(int modo, ArrayList<Integer> idZonasSelecionadas)
    {
        if(((ZonaNovaActivity)getActivity()).isOnline()) {
            // Only ids are sent here; the reply is handled by the zone branch of HttpReceiver.
            if(modo == 1) {
                Intent intentZonas = new Intent(getContext(), HttpService.class);
                intentZonas.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ZONAS");
                intentZonas.putExtra("Url", "https://mobile.portal.example/mobile/getZonasSContaSomaseg");
                intentZonas.putExtra("Host", "10.0.0.151");
                intentZonas.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                intentZonas.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                intentZonas.putExtra("idEmpresa", idEmpresa);
                intentZonas.putExtra("idConta", idConta);
                getContext().startService(intentZonas);
            }
            else if(modo == 2) {
                // Selected ids are sent as one comma-separated string, e.g. [12, 15, 20] becomes
                // "12,15,20".
                String zonas = "";
                if(idZonasSelecionadas.size() > 0)
                    zonas = TextUtils.join(",", idZonasSelecionadas);
                else{
                    ShowToastMessage("Selecione pelo menos uma zona para anular");
                }
                // Not cancelable by touching outside, so it stays until the automation reply
                // dismisses it.
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Enviando comando e aguardando resposta da central...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                Intent intentZonas = new Intent(getContext(), HttpService.class);
                intentZonas.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AUTOMACAO");
                intentZonas.putExtra("Url", "https://mobile.portal.example/mobile/automacao");
                intentZonas.putExtra("Host", "10.0.0.151");
                intentZonas.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                intentZonas.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                intentZonas.putExtra("idEmpresa", idEmpresa);
                intentZonas.putExtra("idConta", idConta);
                // Unlike the zone request, the command also carries the token and the password
                // entered in ModalSenha.
                intentZonas.putExtra("token", token);
                intentZonas.putExtra("acao", "COMANDO");
                intentZonas.putExtra("comando", "3");
                intentZonas.putExtra("senha", password);
                intentZonas.putExtra("idZonasSelecionadas", zonas);
                getContext().startService(intentZonas);
            }
        }
        else{
            showProgress(false);
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    //endregion

    //region MODALS E TOASTS

    protected void showProgress(final boolean show) {
        sectionHeaderLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if(temAutomacao == 1 && !show)
            buttonAnular.setVisibility(View.VISIBLE);
        else
            buttonAnular.setVisibility(View.GONE);
    }

    /**
     * Same rule as showProgress, but it toggles the "no records" text instead of the spinner.
     */
    private void ShowNenhumResultado(boolean show) {
        sectionHeaderLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
        if(temAutomacao == 1 && !show)
            buttonAnular.setVisibility(View.VISIBLE);
        else
            buttonAnular.setVisibility(View.GONE);
    }

    public void ShowToastMessage(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The host activity collects the ids of zones marked as selected across all partitions; with
     * none selected, no dialog opens.
     */
    public void showModalSenha(View view) {
        ArrayList<Integer> zonasSlecionadas = ((ZonaNovaActivity)getActivity()).getZonasSelecionadas(particoesZonas);
        if (zonasSlecionadas.size() == 0)
            ShowToastMessage("Selecione pelo menos uma zona para anular");
        else {
            ModalSenha(zonasSlecionadas);
        }
    }

    /**
     * Builds a new dialog on each call and keeps it in modalSenha so that both button handlers can
     * dismiss it.
     */
    protected void ModalSenha(final  ArrayList<Integer> idZonasSelecionadas){
        LayoutInflater factory = getLayoutInflater();
        View viewSenha =  factory.inflate(R.layout.modal_senha, null);
        viewSenha.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View focusView = null;
                boolean cancel = false;
                // The field is looked up from the clicked button's root view, which is the
                // dialog's own view tree.
                EditText senha = view.getRootView().findViewById(R.id.senha_modal);

                // Empty input is rejected first, then input shorter than 4 characters: "123"
                // fails, while "1234" or a longer entry passes.
                if (TextUtils.isEmpty(senha.getText().toString())) {
                    senha.setError("Este campo é obrigatório");
                    focusView = senha;
                    cancel = true;
                }
                else if (senha.getText().toString().length() < 4) {
                    senha.setError("A senha deve conter 4 dígitos");
                    focusView = senha;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else{
                    // The dialog closes before the request starts, and password is set before
                    // CriaServiceHttp reads it.
                    modalSenha.dismiss();
                    password = senha.getText().toString();
                    CriaServiceHttp(2, idZonasSelecionadas);
                }
            }
        });

        viewSenha.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalSenha.dismiss();
            }
        });
        TextView tituloModal = viewSenha.findViewById(R.id.titulo_modal_senha);
        tituloModal.setVisibility(View.VISIBLE);
        tituloModal.setText("Anular zonas");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setView(viewSenha);
        modalSenha = alertDialog.create();
        modalSenha.show();
    }
    //endregion

    //region HELPERS
        private int wrongPassword = 0;
        private void IncrementaSenhaErrada() {
            wrongPassword++;
            if (wrongPassword >= 3) {
                ((ZonaNovaActivity)getActivity()).Logout();
            }
        }
    //endregion
}
