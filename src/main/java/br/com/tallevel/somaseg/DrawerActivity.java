/*
 * Supplies a navigation drawer and an arm/disarm panel for alarm partitions to the activities that
 * extend it, using the state and preferences held by BaseActivity. onCreate wires the drawer and,
 * when the layout has both the armed and the disarmed panel, binds the panel buttons through
 * ajustaParticaoAtual and gates them with VerificaPermissaoArmarDesarmar. User actions go out as
 * intents to HttpService or HttpServiceAsync carrying account, token and partition extras. Replies
 * come back as local broadcasts handled by DrawerReceiver, which is registered in onResume and
 * removed in onPause. Steps share state through appPreferences keys such as ArmadoDesarmado,
 * noParticaoAtual and armadoDesarmadoLiberado.
 */
package br.com.tallevel.somaseg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply getLayoutResourceId. The camera video layout opts out of the drawer, so each
 * hook that touches mDrawerToggle checks for that layout first.
 */
public abstract class DrawerActivity extends BaseActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    protected AlertDialog modalParticoes;
    protected AlertDialog modalArmarDesarmar;
    /**
     * Non-null only while registered. onResume registers only when it is null, so the receiver is
     * not registered twice. onPause sets it back to null only after a successful unregister.
     */
    public DrawerReceiver mDrawerReceiver;
    protected AlertDialog modalAtualizacao;
    protected View armadoLayout, desarmadoLayout, imgArmar, imgDesarmar;
    /**
     * Menu labels from the menu_itens array. selectItem acts on the index of the tapped label.
     */
    private String[] mItensList;
    /**
     * Four parallel lists rebuilt by ModalParticoes. Index i in each describes the same partition
     * (display name, partition number, armed flag as text, user count), so they must be filled
     * together and stay the same length.
     */
    ArrayList<String> itensLista;
    ArrayList<String> itensListaValorParticao;
    ArrayList<Integer> itensListaQuantidadeUsuarioParticao;
    ArrayList<String> itensListaValorArmado;
    /**
     * alarmMgrB and alarmIntent are assigned in CancelAlarm.
     */
    public AlarmManager alarmMgrB, alarmMgrArmeDesarme;
    public PendingIntent alarmIntent, alarmIntentArmeDesarme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The camera layout has no drawer views. Returning here leaves every drawer field null,
        // which is why onPostCreate, onConfigurationChanged and onOptionsItemSelected repeat the
        // same check.
        if (getLayoutResourceId() == R.layout.activity_camera_video_l1)
            return;

        mDrawerLayout = findViewById(R.id.drawer_layout);
        armadoLayout = findViewById(R.id.armado_layout);
        desarmadoLayout = findViewById(R.id.desarmado_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        mItensList = getResources().getStringArray(R.array.menu_itens);
        mDrawerList.setAdapter(new ArrayAdapter<>(this,
                R.layout.drawer_list_item, mItensList));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.open_drawer_description, R.string.close_drawer_description) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Registering the toggle as a drawer listener lets it animate the home icon as the drawer
        // slides. onPostCreate later syncs its initial state.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Only screens with both status panels get the arm/disarm controls. imgArmar and
        // imgDesarmar must be found before ajustaParticaoAtual runs, because it attaches listeners
        // to them.
        if(armadoLayout != null && desarmadoLayout != null) {
            imgArmar = armadoLayout.findViewById(R.id.armar_action);
            imgDesarmar = desarmadoLayout.findViewById(R.id.desarmar_action);
            ajustaParticaoAtual();
            VerificaPermissaoArmarDesarmar();
        }
        VerificaLoginSomaseg();
    }

    /**
     * Chooses one of three panel set-ups from noParticaoAtual. A real partition number shows and
     * wires the partition picker. "-1" hides the picker but keeps refresh and arm/disarm. Null or
     * empty makes every control invisible. For example, "3" gives the full set-up, while "" leaves
     * both panels with no visible buttons.
     */
    protected void ajustaParticaoAtual () {
        if(noParticaoAtual != null) {
            // A real partition number shows the partition picker button in both panels. Both
            // panels open the same ModalParticoes, and both refresh buttons call
            // ConsultaArmadoDesarmado.
            if (!noParticaoAtual.equals("-1") && !noParticaoAtual.equals("")) {
                armadoLayout.findViewById(R.id.armado_layout_button).setVisibility(View.VISIBLE);
                armadoLayout.findViewById(R.id.armado_layout_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ModalParticoes();
                    }
                });
                armadoLayout.findViewById(R.id.armado_layout_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConsultaArmadoDesarmado();
                    }
                });

                imgArmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The armed panel's image passes 2 and the disarmed panel's image passes
                        // 1. ArmarDesarmar and AcaoModal turn these numbers into server command
                        // codes.
                        ArmarDesarmar(2);
                    }
                });

                desarmadoLayout.findViewById(R.id.desarmado_layout_button).setVisibility(View.VISIBLE);
                desarmadoLayout.findViewById(R.id.desarmado_layout_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ModalParticoes();
                    }
                });

                desarmadoLayout.findViewById(R.id.desarmado_layout_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConsultaArmadoDesarmado();
                    }
                });

                imgDesarmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArmarDesarmar(1);
                    }
                });
            } else if (!noParticaoAtual.equals("") ) {
                armadoLayout.findViewById(R.id.armado_layout_button).setVisibility(View.GONE);
                armadoLayout.findViewById(R.id.armado_layout_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConsultaArmadoDesarmado();
                    }
                });

                imgArmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArmarDesarmar(2);
                    }
                });

                desarmadoLayout.findViewById(R.id.desarmado_layout_button).setVisibility(View.GONE);
                desarmadoLayout.findViewById(R.id.desarmado_layout_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConsultaArmadoDesarmado();
                    }
                });

                imgDesarmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArmarDesarmar(1);
                    }
                });
            }
        }

        // A null or empty partition hides every control, including the arm/disarm images.
        // Listeners from an earlier call stay attached, but invisible views receive no taps.
        if(noParticaoAtual == null || (noParticaoAtual != null && noParticaoAtual.equals(""))) {
            armadoLayout.findViewById(R.id.armado_layout_button).setVisibility(View.INVISIBLE);
            armadoLayout.findViewById(R.id.armado_layout_refresh).setVisibility(View.INVISIBLE);
            desarmadoLayout.findViewById(R.id.desarmado_layout_button).setVisibility(View.INVISIBLE);
            desarmadoLayout.findViewById(R.id.desarmado_layout_refresh).setVisibility(View.INVISIBLE);
            imgArmar.setVisibility(View.INVISIBLE);
            imgDesarmar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Enables the arm/disarm images only when all three checks pass. The stored lock flag must be
     * true, temAutomacao must be 1, and quantidadeUsuarioParticao must be above zero. For example,
     * flag true, temAutomacao 1 and a count of 3 enable them. A count of 0, or no count key at
     * all, dims them.
     */
    protected void VerificaPermissaoArmarDesarmar() {
        // Looks the images up lazily when neither has been found yet. This needs armadoLayout and
        // desarmadoLayout to be set already.
        if(imgArmar == null && imgDesarmar == null) {
            imgArmar = armadoLayout.findViewById(R.id.armar_action);
            imgDesarmar = desarmadoLayout.findViewById(R.id.desarmar_action);
        }

        // A missing armadoDesarmadoLiberado key counts as allowed. CriaServiceHttpArmarDesarmar
        // stores false while a command is pending, and liberaArmeDesarme stores true again.
        boolean armadoDesarmadoLiberado = true;
        if(appPreferences.contains("armadoDesarmadoLiberado")) {
            armadoDesarmadoLiberado = appPreferences.getBoolean("armadoDesarmadoLiberado", true);
        }

        if (armadoDesarmadoLiberado && temAutomacao == 1 && appPreferences.getInt("quantidadeUsuarioParticao", 0) > 0) {
            HabilitaDesabilitaArmarDesarmar(true);
        } else {
            HabilitaDesabilitaArmarDesarmar(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One receiver instance handles both reply actions. It is registered once per filter on
        // the same LocalBroadcastManager and dispatches on the intent action in onReceive.
        if(mDrawerReceiver == null) {
            mDrawerReceiver = new DrawerReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, filter);
            filter = new IntentFilter("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, filter);
        }
        // The version check needs a non-empty session token. It is skipped while the update dialog
        // is showing, so coming back to the screen does not stack a second dialog on top of the
        // first.
        if(token != null && !token.equals("")) {
            if(modalAtualizacao == null ||(!modalAtualizacao.isShowing())) {
                ConsultaVersaoApp();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // LocalBroadcastManager does not queue broadcasts for receivers that are not registered.
        // Replies that arrive while the activity is paused are therefore not handled here.
        if(mDrawerReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mDrawerReceiver);
                mDrawerReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível remover registro da mDrawerReceiver");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialogs are dismissed here so no dialog window outlives the activity.
        if(modalAtualizacao != null && modalAtualizacao.isShowing())
            modalAtualizacao.dismiss();
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if(modalParticoes != null && modalParticoes.isShowing())
            modalParticoes.dismiss();
        if(modalArmarDesarmar != null && modalArmarDesarmar.isShowing())
            modalArmarDesarmar.dismiss();
    }

    /**
     * Cancelling only works when the PendingIntent matches the scheduled one. That means the same
     * receiver class, the action VERIFY_BACKGROUND and request code 1. Intent extras are not part
     * of that match, so none are set.
     */
    protected void CancelAlarm() {
        alarmMgrB = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction("VERIFY_BACKGROUND");
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgrB.cancel(alarmIntent);
    }

    /**
     * Opens the system app-details screen for the fixed package string given here, not for
     * getPackageName(). FLAG_ACTIVITY_NEW_TASK starts that screen in its own task.
     */
    public void openSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", "br.com.tallevel.mastersecurity.portal", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Redraws the panels from stored preferences rather than from any reply. It also re-applies
     * the button gate and closes a pending progress dialog first.
     */
    protected void VerificaArmadoDesarmado() {
         // Looks the panels up only when neither field has been set, for example when onCreate
         // returned early.
         if(armadoLayout == null && desarmadoLayout == null) {
             armadoLayout = findViewById(R.id.armado_layout);
             desarmadoLayout = findViewById(R.id.desarmado_layout);
         }

         VerificaPermissaoArmarDesarmar();

         try {
             if(progressDialog != null && progressDialog.isShowing()) {
                 progressDialog.hide();
                 progressDialog.dismiss();
             }

             // A stored value of 1 shows the armed panel. Any other stored value shows the
             // disarmed one. With no key, both panels keep their current visibility.
             if(appPreferences.contains("ArmadoDesarmado")) {
                 if(appPreferences.getInt("ArmadoDesarmado", 0) == 1) {
                     armadoLayout.setVisibility(View.VISIBLE);
                     desarmadoLayout.setVisibility(View.GONE);
                 } else {
                     armadoLayout.setVisibility(View.GONE);
                     desarmadoLayout.setVisibility(View.VISIBLE);
                 }
             }

             // Labels follow the stored partition. With the name "Sala" and number "3", the armed
             // label reads "Sala" and "Armado" on two lines. With "-1" it reads just "Armado".
             // With an empty or missing number, both labels say the partition is not registered.
             if(!appPreferences.getString("noParticaoAtual", "").equals("-1") && !appPreferences.getString("noParticaoAtual", "").equals("")) {
                 ((TextView)armadoLayout.findViewById(R.id.armado_layout_text)).setText(appPreferences.getString("nomeParticaoAtual", "") + "\nArmado");
                 ((TextView)desarmadoLayout.findViewById(R.id.desarmado_layout_text)).setText(appPreferences.getString("nomeParticaoAtual", "") + "\nDesarmado");

             } else if(appPreferences.getString("noParticaoAtual", "").equals("-1")){
                 ((TextView)armadoLayout.findViewById(R.id.armado_layout_text)).setText("Armado");
                 ((TextView)desarmadoLayout.findViewById(R.id.desarmado_layout_text)).setText("Desarmado");
             } else {
                 ((TextView)armadoLayout.findViewById(R.id.armado_layout_text)).setText("Partição não cadastrada");
                 ((TextView)desarmadoLayout.findViewById(R.id.desarmado_layout_text)).setText("Partição não cadastrada");
             }
         } catch (Exception e) {
             // Any failure, such as a missing view or a cast error, is only printed. The panels
             // may then be left partly updated.
             System.out.println("Houve um erro ao recuperar as informações (Exception)");
             System.out.println(e.getMessage());
         }
    }

    /**
     * Handles the two reply actions registered in onResume. Both carry the server response as a
     * JSON string in the HttpResult extra, and an empty string is treated as a failed request.
     */
    public class DrawerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP".equals(action)) {
                String result = intent.getStringExtra("HttpResult");
                if(!result.equals("")) {
                    try {
                        JSONObject jsnobject = new JSONObject(result);

                        // Partition status is parsed in its own try block. A missing or malformed
                        // statusParticao object is printed and skipped, and the version check
                        // below still runs.
                        try {
                            JSONObject jsonStatusParticao = jsnobject.getJSONObject("statusParticao");
                            if(jsonStatusParticao.length() > 0) {
                                String message = jsonStatusParticao.getString("message");
                                if(message.equals("OK")) {
                                    int armadoDesarmado = jsonStatusParticao.getInt("armadoDesarmado");
                                    String liberaArmeDesarme = jsonStatusParticao.getString("liberaArmeDesarme");
                                    try {
                                        appPreferences.put("ArmadoDesarmado", armadoDesarmado);

                                        // Only "1" writes true. Any other value leaves the stored
                                        // flag unchanged, so this reply never turns the lock on.
                                        if(liberaArmeDesarme.equals("1")) {
                                            appPreferences.put("armadoDesarmadoLiberado", true);
                                        }
                                        // Tells listeners of ACTION_READ_ARMADO_DESARMADO to
                                        // reread the stored state. DrawerReceiver itself has no
                                        // filter for that action.
                                        Intent intentStatusParticao = new Intent("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentStatusParticao);
                                    } catch (Exception e) {
                                        System.out.println("Houve um erro ao salvar as informações da particao");
                                        System.out.println(e.getMessage());
                                    }
                                } else if(message.equals("REDIRECT")) {
                                    // A REDIRECT status stores the new server data through
                                    // Utils.salvarDadosServidor. The top-level message check below
                                    // still runs on the same object.
                                    Utils.salvarDadosServidor(getApplicationContext(), jsnobject);
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("Houve um erro ao salvar as informações da particao");
                            System.out.println(e.getMessage());
                        }

                        if(jsnobject.getString("message").equals("OK")) {
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            String versaoApp = jsnobject.getString("ultimaVersao");
                            // An empty server version or an empty installed version ends handling
                            // with no toast and no dialog.
                            if (versaoApp.isEmpty() || packageInfo.versionName == null || packageInfo.versionName.isEmpty())
                                return;
                            // Versions are compared number by number, so "1.10" ranks above "1.9"
                            // and "1.2.3" above "1.2". A part that is not a number throws
                            // NumberFormatException, which the outer catch turns into the version
                            // error toast.
                            String[] versaoPush = versaoApp.split("\\."), versaoInstalada = packageInfo.versionName.split("\\.");
                            int diferenca = 0;
                            // Worked example: server "1.4" against installed "1.4.0". Parts 1 vs 1
                            // and 4 vs 4 are equal, and the missing third server part counts as 0
                            // vs 0, so diferenca stays 0. Server "2.0" against "1.9.5" stops at
                            // i=0 with a positive result.
                            for (int i = 0; diferenca == 0 && i < Math.max(versaoPush.length, versaoInstalada.length); i++)
                                diferenca = Integer.compare(i < versaoPush.length ? Integer.parseInt(versaoPush[i]) : 0, i < versaoInstalada.length ? Integer.parseInt(versaoInstalada[i]) : 0);
                            // Only a strictly newer server version shows the dialog. Equal
                            // versions give 0 and a newer installed version gives a negative
                            // value, so neither shows anything.
                            if(diferenca > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
                                builder.setTitle("Uma nova versão do app está disponível!");
                                builder.setMessage("Para continuar, é necessário atualizar o aplicativo.");
                                // Tries the store app link first, then the web store page. If both
                                // fail, the user gets a toast.
                                builder.setPositiveButton("Abrir Play Store", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                        } catch (Exception e) {
                                            try {
                                                System.out.println("Não foi possível abrir a Play Store");
                                                System.out.println(e.getMessage());
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                            } catch (Exception e1) {
                                                ShowToastMessage("Não foi possível abrir a Play Store");
                                                System.out.println("Não foi possível abrir a Play Store");
                                                System.out.println(e.getMessage());
                                            }
                                        }
                                    }
                                });
                                // Back presses and outside taps cannot close the dialog. Its
                                // positive button dismisses it as standard AlertDialog buttons do,
                                // so the next onResume repeats the check.
                                builder.setCancelable(false);
                                // Kept in the field so onResume can skip the check while it is
                                // showing and onDestroy can dismiss it.
                                modalAtualizacao = builder.create();
                                modalAtualizacao.show();
                            }
                        } else {
                            ShowToastMessage("Erro ao obter informações da versão");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao obter informações da versão");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao obter informações da versão");
                }
            } else if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)) {
                // The progress dialog closes before the reply is inspected. The non-cancelable
                // dialog from CriaServiceHttpArmarDesarmar therefore never outlives a reply,
                // whatever its content.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.hide();
                    progressDialog.dismiss();
                }
                String result = intent.getStringExtra("HttpResult");
                // Written as "".equals(result) so that a null extra is not dereferenced at this
                // check.
                if(!"".equals(result)) {
                    try {
                        JSONObject responseContaAtual = new JSONObject(result);
                        String message = responseContaAtual.getString("message");

                        if(message.equals("OK")) {
                            if(responseContaAtual.has("descricao")) {
                                ShowToastMessage(responseContaAtual.getString("descricao"));
                            } else {
                                ShowToastMessage("Comando enviado com sucesso");
                            }
                        } else {
                            // Every non-OK reply re-applies the button gate. Right after a send
                            // the stored flag is still false, so the images stay dimmed until
                            // liberaArmeDesarme runs.
                            VerificaPermissaoArmarDesarmar();
                            if(message.equals("WRONG_PASSWORD")) {
                                ShowToastMessage("Senha incorreta, por favor tente novamente");
                            } else if (message.equals("COACAO_PASSWORD")) {
                                ShowToastMessage("Comando enviado com sucesso");
                            } else if(message.equals("REDIRECT")) {
                                Utils.salvarDadosServidor(getApplicationContext(), responseContaAtual);
                                ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            } else if(message.equals("MIGRANDO")) {
                                String mensagem = "No momento seu acesso está indisponível";
                                // A motivo field, when present, replaces the default
                                // unavailability text.
                                if(responseContaAtual.has("motivo"))
                                    mensagem = responseContaAtual.getString("motivo");
                                ShowToastMessage(mensagem);
                                System.out.println(mensagem);
                            } else if(message.equals("ERROR")) {
                                if(responseContaAtual.has("descricao")) {
                                    ShowToastMessage(responseContaAtual.getString("descricao"));
                                } else {
                                    ShowToastMessage("Erro ao enviar comando");
                                }
                            } else {
                                ShowToastMessage("Erro ao enviar comando");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações da conta");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            }
        }
    }

    protected class DrawerItemClickListener  implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // All drawer taps go through selectItem, which subclasses can override.
            selectItem(position);
        }
    }

    /**
     * Closes the drawer, then opens the screen for the tapped position. Position 0 opens account
     * switching and 1 opens password validation. Any other position only closes the drawer.
     */
    protected void selectItem(int position) {
        mDrawerLayout.closeDrawer(mDrawerList);
        if(position == 0) {
            startActivity(new Intent(getApplicationContext(), TrocarContaActivity.class));
        } else if(position == 1) {
            startActivity(new Intent(getApplicationContext(), ValidarSenhaActivity.class));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getLayoutResourceId() == R.layout.activity_camera_video_l1)
            return;
        // Syncs the toggle's icon with the drawer state after the activity has restored its
        // instance state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getLayoutResourceId() == R.layout.activity_camera_video_l1)
            return;
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The layout check runs before mDrawerToggle is touched, because the field is null for the
        // camera layout. The toggle consumes home-button taps to open or close the drawer.
        if (getLayoutResourceId() != R.layout.activity_camera_video_l1 && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * With limparTudo true it wipes every preference. Otherwise it removes only account and
     * feature keys, and the partition keys such as noParticaoAtual and ParticoesContaAtual stay
     * stored. Both paths reset the inherited in-memory fields to empty strings or 0.
     */
    public void limpaInformacoesMobile(boolean limparTudo) {
        if(limparTudo) {
            appPreferences.clear();
        } else {
            appPreferences.remove("Contas");
            appPreferences.remove("indexContaAtiva");
            appPreferences.remove("nomeConta");
            appPreferences.remove("idConta");
            appPreferences.remove("temMakaw");
            appPreferences.remove("temPanico");
            appPreferences.remove("temCamera");
            appPreferences.remove("temOs");
            appPreferences.remove("temHistorico");
            appPreferences.remove("temBoleto");
            appPreferences.remove("temSac");
            appPreferences.remove("temPlano");
            appPreferences.remove("temAutomacao");
            appPreferences.remove("temPgm");
            appPreferences.remove("temComercial");
            appPreferences.remove("temEmergencia");
            appPreferences.remove("temPaneVeicular");
            appPreferences.remove("temEntradaSegura");
            appPreferences.remove("temEntradaAssistida");
            appPreferences.remove("temContrato");
            appPreferences.remove("pushAtiva");
            appPreferences.remove("idMessagePanico");
            appPreferences.remove("temProvidencia");
            appPreferences.remove("temUsuario");
            appPreferences.remove("temZona");
            appPreferences.remove("temFoto");
            appPreferences.remove("moduloAutomacao");
        }
        // These inherited fields are reset on both paths. Code reading them right after a logout
        // sees no account and every feature at 0.
        idConta = "";
        nomeConta = "";
        temMakaw = 0;
        nomeParticaoAtual = "";
        noParticaoAtual = "";
        temPanico = 0;
        temCamera = 0;
        temOs = 0;
        temHistorico = 0;
        temBoleto = 0;
        temSac = 0;
        temPlano = 0;
        temAutomacao = 0;
        temPgm = 0;
        temComercial = 0;
        temEmergencia = 0;
        temPaneVeicular = 0;
        temEntradaSegura = 0;
        temEntradaAssistida = 0;
        temContrato = 0;
        pushAtiva = 0;
        temProvidencia = 0;
        temUsuario = 0;
        temZona = 0;
        temFoto = 0;
        moduloAutomacao = "";
    }

    public void Logout() {
        // Clears the account data first, then stops the background check alarm scheduled under
        // VERIFY_BACKGROUND.
        limpaInformacoesMobile(false);
        CancelAlarm();
    }

    /**
     * Shows a picker built from the ParticoesContaAtual JSON array. Choosing an entry stores it as
     * the current partition, redraws the panels and asks the server for its state. An entry whose
     * number is "-1" just closes the picker.
     */
    protected void ModalParticoes() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.modal_particao, null);

        ListView lista = dialoglayout.findViewById(R.id.list_particoes_modal);

        // Fresh lists on every opening, so entries from an earlier opening never mix with the
        // current ones.
        itensLista = new ArrayList<>();
        itensListaValorParticao = new ArrayList<>();
        itensListaValorArmado = new ArrayList<>();
        itensListaQuantidadeUsuarioParticao = new ArrayList<>();

        // The adapter is backed directly by itensLista. Adding to that list later and calling
        // notifyDataSetChanged fills the rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(DrawerActivity.this, R.layout.modal_list_item, itensLista);
        lista.setAdapter(adapter);

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(itensListaValorParticao.size() > 0) {
                    // A "-1" entry only closes the dialog. Nothing is stored and no request is
                    // sent.
                    if (itensListaValorParticao.get(i).equals("-1")) {
                        modalParticoes.dismiss();
                    } else {
                        ((TextView) armadoLayout.findViewById(R.id.armado_layout_text)).setText(itensLista.get(i) + "\nArmado");
                        ((TextView) desarmadoLayout.findViewById(R.id.desarmado_layout_text)).setText(itensLista.get(i) + "\nDesarmado");

                        try {
                            // Preferences are written before VerificaArmadoDesarmado, which reads
                            // them to choose the panel and labels. The in-memory fields follow,
                            // and noParticaoAtual must be set before the intent because it is sent
                            // as the noParticao extra.
                            appPreferences.put("nomeParticaoAtual", itensLista.get(i));
                            appPreferences.put("noParticaoAtual", itensListaValorParticao.get(i));
                            // The armed flag is stored as text in the JSON and parsed here, so "1"
                            // becomes 1. Non-numeric text throws, and the catch shows a toast
                            // after the name and number have already been saved. The dialog still
                            // closes afterwards.
                            appPreferences.put("ArmadoDesarmado", Integer.parseInt(itensListaValorArmado.get(i)));
                            appPreferences.put("quantidadeUsuarioParticao", itensListaQuantidadeUsuarioParticao.get(i).intValue());

                            VerificaArmadoDesarmado();

                            noParticaoAtual = itensListaValorParticao.get(i);
                            nomeParticaoAtual = itensLista.get(i);

                            // Asks the server for the armed state of the newly chosen partition.
                            if (isOnline()) {
                                Intent intent = new Intent(getApplicationContext(), HttpService.class);
                                intent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO");
                                intent.putExtra("Url", "https://mobile.portal.example/mobile/armadoDesarmado");
                                intent.putExtra("Host", "10.0.0.151");
                                intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                                intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                                intent.putExtra("idEmpresa", idEmpresa);
                                intent.putExtra("idConta", idConta);
                                intent.putExtra("token", token);
                                intent.putExtra("noParticao", noParticaoAtual);
                                startService(intent);
                            } else {
                                ShowToastMessage("Sem internet disponível no momento");
                            }
                        } catch (Exception e) {
                            ShowToastMessage("Houve um erro ao recuperar as informações");
                        }
                        modalParticoes.dismiss();
                    }
                }
            }
        });

        try {
            if(appPreferences.contains("ParticoesContaAtual")) {
                String listaParticoes = appPreferences.getString("ParticoesContaAtual", "");
                JSONArray jsonArrayListaParticoes = new JSONArray(listaParticoes);
                // Entries go into arrays first and are copied into the lists only after the whole
                // loop succeeds. A malformed entry therefore leaves all four lists empty instead
                // of partly filled.
                final int tamanhoArray = jsonArrayListaParticoes.length();
                String[] itens, itensValor, itensValorArmado;
                Integer[] itensQuantidadeUsuario;
                itens = new String[tamanhoArray];
                itensValor = new String[tamanhoArray];
                itensValorArmado = new String[tamanhoArray];
                itensQuantidadeUsuario = new Integer[tamanhoArray];
                for(int i=0; i< tamanhoArray; i++) {
                    JSONObject particao =  jsonArrayListaParticoes.getJSONObject(i);
                    itens[i] = particao.getString("nome");
                    itensValor[i] = particao.getString("noParticao");
                    itensValorArmado[i] = particao.getString("armadoDesarmado");
                    // A missing user count is stored as 0. Choosing that partition then dims the
                    // arm/disarm images through VerificaPermissaoArmarDesarmar. For example, two
                    // entries where only the first has a count of 2 give counts [2, 0].
                    if(particao.has("quantidadeUsuarioParticao"))
                        itensQuantidadeUsuario[i] = particao.getInt("quantidadeUsuarioParticao");
                    else
                        itensQuantidadeUsuario[i] = 0;
                }

                Collections.addAll(itensLista, itens);
                Collections.addAll(itensListaValorParticao, itensValor);
                Collections.addAll(itensListaValorArmado, itensValorArmado);
                Collections.addAll(itensListaQuantidadeUsuarioParticao, itensQuantidadeUsuario);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            System.out.println(e.getMessage());
        }

        // The dialog is shown even when loading failed or no partitions are stored. In that case
        // the list is empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
        builder.setTitle("Partições");
        builder.setView(dialoglayout);
        modalParticoes = builder.create();
        modalParticoes.show();
    }

    /**
     * Refreshes the current partition's armed state through HttpService, not HttpServiceAsync.
     * Touching outside closes the progress dialog, and VerificaArmadoDesarmado also closes it.
     */
    protected void ConsultaArmadoDesarmado() {
        try {
            if (isOnline()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Obtendo informações");
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.show();

                Intent intent = new Intent(getApplicationContext(), HttpService.class);
                intent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO");
                intent.putExtra("Url", "https://mobile.portal.example/mobile/armadoDesarmado");
                intent.putExtra("Host", "10.0.0.151");
                intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idConta", idConta);
                intent.putExtra("token", token);
                intent.putExtra("noParticao", noParticaoAtual);
                startService(intent);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
    }

    /**
     * Only 1 and 2 open the password dialog. Any other value does nothing.
     */
    protected void ArmarDesarmar(int acao) {
        if (acao == 1) {
            ModalArmarDesarmar(1);
        } else if (acao == 2) {
            ModalArmarDesarmar(2);
        }
    }

    /**
     * Needs both images to be non-null. Disabled images are dimmed to half opacity and take no
     * taps, while enabled ones return to full opacity.
     */
    protected void HabilitaDesabilitaArmarDesarmar(boolean habilitar) {
        if (habilitar) {
            imgArmar.setClickable(true);
            imgArmar.setEnabled(true);
            imgArmar.setAlpha(1);

            imgDesarmar.setClickable(true);
            imgDesarmar.setEnabled(true);
            imgDesarmar.setAlpha(1);
        } else {
            imgArmar.setAlpha(0.5f);
            imgArmar.setClickable(false);
            imgArmar.setEnabled(false);

            imgDesarmar.setAlpha(0.5f);
            imgDesarmar.setClickable(false);
            imgDesarmar.setEnabled(false);
        }
    }

    /**
     * Asks for the password before sending a command. The all-partitions checkbox is made visible
     * only for the intelbras module when Utils allows it for the account. Its checked state is
     * read on every send either way.
     */
    protected void ModalArmarDesarmar(final int acao) {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.modal_senha, null);

        if (moduloAutomacao.equals("intelbras")) {
            if(Utils.verificaSePodeArmarDesarmarTodasParticoes(getApplicationContext(), idConta)) {
                CheckBox checkbox = dialoglayout.findViewById(R.id.checkbox_modal_senha);
                checkbox.setVisibility(View.VISIBLE);

                if (acao == 1)
                    checkbox.setText("Armar todas as partições?");
                else
                    checkbox.setText("Desarmar todas as partições?");
            }
        }

        dialoglayout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener sits on a button inside the dialog layout, so the password field
                // and checkbox are found through the root view.
                View viewSenha = view.getRootView().findViewById(R.id.senha_modal);
                View viewCheckbox = view.getRootView().findViewById(R.id.checkbox_modal_senha);
                EditText senha = (EditText) viewSenha;
                CheckBox checkbox = (CheckBox) viewCheckbox;

                boolean cancel = false;
                View focusView = null;
                // An empty field is rejected as required, and fewer than 4 characters as too
                // short. Longer input is accepted: "123" is rejected, while "1234" and "12345"
                // pass.
                if (TextUtils.isEmpty(senha.getText().toString())) {
                    senha.setError("Este campo é obrigatório");
                    focusView = senha;
                    cancel = true;
                } else if (senha.getText().toString().length() < 4) {
                    senha.setError("A senha deve conter 4 dígitos");
                    focusView = senha;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The password dialog closes before the send, so the progress dialog from
                    // CriaServiceHttpArmarDesarmar appears on its own.
                    modalArmarDesarmar.dismiss();
                    String senhaFinal = senha.getText().toString();
                    AcaoModal(acao, senhaFinal, checkbox.isChecked());
                }
            }
        });

        dialoglayout.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalArmarDesarmar.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmar ação de " + ((acao == 1) ? "armar" : "desarmar"));
        builder.setView(dialoglayout);
        modalArmarDesarmar = builder.create();
        modalArmarDesarmar.show();
    }

    // Códigos de comando: "1"/"2" para a partição atual, "6"/"7" para todas as partições
    private void AcaoModal(int acao, String senha, boolean todasParticoes) {
        // acao 1 maps to code 1, or 6 with the checkbox ticked. acao 2 maps to 2, or 7 with the
        // checkbox ticked. Any other acao sends nothing.
        if (todasParticoes) {
            if (acao == 1) {
                CriaServiceHttpArmarDesarmar("COMANDO", "6", senha);
            } else if (acao == 2) {
                CriaServiceHttpArmarDesarmar("COMANDO", "7", senha);
            }
        } else {
            if (acao == 1) {
                CriaServiceHttpArmarDesarmar("COMANDO", "1", senha);
            } else if (acao == 2) {
                CriaServiceHttpArmarDesarmar("COMANDO", "2", senha);
            }
        }
    }

    /**
     * Sends one automation command for the current partition through HttpServiceAsync under a
     * progress dialog that the user cannot cancel. It then locks the arm/disarm images for 20
     * seconds. DrawerReceiver closes the dialog when the reply arrives.
     */
    private void CriaServiceHttpArmarDesarmar(String acao, String comando, String senha) {
        if (isOnline()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Enviando comando e aguardando resposta...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // An empty partition means there is nothing to command. The progress dialog is closed
            // at once and no request or lock follows.
            if (!noParticaoAtual.equals("")) {
                Intent intent = new Intent(getApplicationContext(), HttpServiceAsync.class);
                intent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO");
                intent.putExtra("Url", "https://mobile.portal.example/mobile/automacao");
                intent.putExtra("Host", "10.0.0.151");
                intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idConta", idConta);
                intent.putExtra("acao", acao);
                intent.putExtra("comando", comando);
                intent.putExtra("parametro", noParticaoAtual);
                intent.putExtra("token", token);
                intent.putExtra("senha", senha);
                intent.putExtra("zonasBypass", "");

                getApplicationContext().startService(intent);

                try {
                    // The Handler binds to the calling thread's looper, so liberaArmeDesarme runs
                    // on the UI thread. It fires after 20000 ms whatever the reply was.
                    Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            liberaArmeDesarme();
                        }
                    };

                    // Libera os botões novamente após 20 segundos
                    handler.postDelayed(r, 20000);

                    // The lock is stored as well as applied to the views. Later calls to
                    // VerificaPermissaoArmarDesarmar, including the one in DrawerReceiver, keep
                    // the images dimmed until the delay ends.
                    appPreferences.put("armadoDesarmadoLiberado", false);
                    HabilitaDesabilitaArmarDesarmar(false);
                } catch (Exception e) {
                }
            } else {
                progressDialog.dismiss();
                ShowToastMessage("Não foi possível recuperar a partição atual");
            }
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Clears the lock flag and broadcasts ACTION_READ_ARMADO_DESARMADO, so listeners can reread
     * the state and re-enable the buttons. The images are not touched directly here.
     */
    protected void liberaArmeDesarme() {
        appPreferences.put("armadoDesarmadoLiberado", true);
        Intent intentStatusParticao = new Intent("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentStatusParticao);
    }

    /**
     * Requests the latest published app version through HttpServiceAsync. DrawerReceiver's version
     * branch parses the reply from the matching RECEIVE action and also reads the partition status
     * it carries.
     */
    protected void ConsultaVersaoApp() {
        try {
            if (isOnline()) {
                Intent intent = new Intent(getApplicationContext(), HttpServiceAsync.class);
                intent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_CONSULTAR_VERSAO_APP");
                intent.putExtra("Url", "https://mobile.portal.example/mobile/consultaVersaoApp");
                intent.putExtra("packageName", getPackageName());
                intent.putExtra("sistemaOperacional", "ANDROID");
                intent.putExtra("Host", "10.0.0.151");
                intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idConta", idConta);
                intent.putExtra("token", token);
                intent.putExtra("noParticao", noParticaoAtual);
                startService(intent);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações da versão");
        }
    }
}
