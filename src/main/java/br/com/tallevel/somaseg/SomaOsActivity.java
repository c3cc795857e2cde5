/*
 * Lets the user pick a date and type a description, then submits them as a service order through
 * HttpService and reacts to the broadcast reply. EnviarOs validates the description, checks
 * connectivity, disables the buttons through showProgress and starts the service. HttpReceiver is
 * registered in onCreate for the reply action and for a second action that re-runs
 * VerificaArmadoDesarmado; on a reply it re-enables the buttons and acts on the JSON message. The
 * date exists only as dd/MM/yyyy text in dateView, written by showDate and parsed back when
 * sending, so the two formats must stay in step.
 */
package br.com.tallevel.somaseg;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

import org.json.JSONObject;

public class SomaOsActivity extends DrawerActivity {

    private String idEmpresa;
    private String idConta;
    private View mButtonEnviar;
    private View mButtonCancelar;
    private View osProgress;
    /**
     * Registered for two actions in onCreate and unregistered in onDestroy.
     */
    public HttpReceiver mHttpReceiver;

    private static final int DATE_DIALOG_ID = 999;

    private TextView dateView;
    private Calendar calendar;

    /**
     * Today's date, captured once in onCreate with the month zero-based as Calendar gives it. The
     * listener never updates these fields, so they only seed the date picker when its dialog is
     * first built.
     */
    private int year;
    private int month;
    private int day;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_soma_os;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dateView = (TextView) findViewById(R.id.data);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // set current date into textView
        showDate(year, month + 1, day);

        mButtonEnviar = findViewById(R.id.enviarButton);
        mButtonCancelar = findViewById(R.id.cancelarButton);
        osProgress = findViewById(R.id.os_progress);
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        VerificaArmadoDesarmado();

        // A single receiver instance serves both actions, so onReceive must branch on the intent
        // action.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilter = new IntentFilter( "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_OS" );
            LocalBroadcastManager.getInstance(this).registerReceiver( mHttpReceiver, intentFilter );
            intentFilter = new IntentFilter( "br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO" );
            LocalBroadcastManager.getInstance(this).registerReceiver( mHttpReceiver, intentFilter );
        }

    }

    public void setDate(View view) {
        // showDialog keeps the dialog it builds for each id, so onCreateDialog runs only on first
        // use and later openings show the picker as it was last left.
        showDialog(DATE_DIALOG_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                // set date picker as current date
                return new DatePickerDialog(this, myDateListener, year, month,
                        day);
        }

        // Any id other than DATE_DIALOG_ID yields no dialog.
        return null;
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker picker,
                                      int selectedYear, int selectedMonth, int selectedDay) {
                    // the picker's month is zero-based
                    showDate(selectedYear, selectedMonth + 1, selectedDay);
                }
            };

    /**
     * Expects a one-based month and zero-pads day and month to two digits: day 5 with month 3
     * becomes 05/03/ followed by the year. EnviarOs relies on getting back exactly three
     * slash-separated parts.
     */
    private void showDate(int year, int month, int day) {
        dateView.setText(new StringBuilder().append(day < 10 ? "0" + day : day).append("/")
                .append(month < 10 ? "0" + month : month).append("/").append(year));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                // One unregister call removes the receiver from every filter it was registered
                // with, which covers both actions; clearing the field makes any later call skip
                // the block.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Hands the request to HttpService with the endpoint, connection extras, token and the form
     * values. The company and account ids come from the launching intent and are null if it lacked
     * them. The reply arrives later as a RECEIVE_HTTP_OS broadcast handled by HttpReceiver.
     */
    private void CriaServiceHttp(String data, String descricao) {
        Intent serviceIntent = new Intent(getApplicationContext(), HttpService.class);
        serviceIntent.setAction("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_OS");
        serviceIntent.putExtra("Url", "https://mobile.portal.example/mobile/os");
        serviceIntent.putExtra("Host", "10.0.0.151");
        serviceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        serviceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        serviceIntent.putExtra("idEmpresa", idEmpresa);
        serviceIntent.putExtra("idConta", idConta);
        serviceIntent.putExtra("token", token);
        serviceIntent.putExtra("data", data);
        serviceIntent.putExtra("descricao", descricao);
        getApplicationContext().startService(serviceIntent);
    }

    /**
     * Blocks both buttons while a request is in flight, so the form is not resubmitted or
     * abandoned from them; HttpReceiver calls this with false when any reply arrives.
     */
    private void showProgress(final boolean show) {
        mButtonEnviar.setClickable(!show);
        mButtonEnviar.setEnabled(!show);
        mButtonCancelar.setClickable(!show);
        mButtonCancelar.setEnabled(!show);
        osProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void EnviarOs(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        TextView data_view = findViewById(R.id.data);
        EditText descricao_view = findViewById(R.id.descricao);

        boolean cancel = false;
        View focusView = null;

        // Only the description is checked, since the date field is filled by showDate from
        // onCreate on.
        if (TextUtils.isEmpty(descricao_view.getText().toString())) {
            descricao_view.setError("Este campo é obrigatório");
            focusView = descricao_view;
            cancel = true;
        }

        if (cancel) {
            // Houve erro, codigo abaixo colocara o focus(foco) no campo que tem errado.
            focusView.requestFocus();
        } else if (isOnline()) {
            showProgress(true);
            // Reorders dd/MM/yyyy into yyyy-MM-dd for the request: 05/03/ plus a year becomes that
            // year followed by -03-05.
            String[] data = data_view.getText().toString().split("/");
            String dataMostrar = data[2] + "-" + data[1] + "-" + data[0];
            CriaServiceHttp(dataMostrar, descricao_view.getText().toString());
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }


    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
           final String action = intent.getAction();
           if ("br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_OS".equals(action)) {
               // Runs first so the buttons come back on every reply, whatever its outcome.
               showProgress(false);
               String result = intent.getStringExtra("HttpResult");
               // An empty result counts as failure. Otherwise the message field picks the branch,
               // and malformed JSON or a missing field lands in the catch with the generic error.
               if (!"".equals(result)) {
                   try {
                       JSONObject jsonResult = new JSONObject(result);
                       String httpMessage = jsonResult.getString("message");
                       // Only OK closes the screen; every other outcome leaves the form filled so
                       // the user can send again.
                       if (httpMessage.equals("OK")) {
                           ShowToastMessage("Ordem de Serviço criada com sucesso");
                           finish();
                       } else if (httpMessage.equals("REDIRECT")) {
                           // REDIRECT stores the server data from the reply through Utils but does
                           // not resend; instead the user is asked to submit again.
                           Utils.salvarDadosServidor(getApplicationContext(), jsonResult);
                           ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                       } else if (httpMessage.equals("MIGRANDO")) {
                           String motivo = "No momento seu acesso está indisponível";
                           if (jsonResult.has("motivo")) {
                               motivo = jsonResult.getString("motivo");
                           }
                           ShowToastMessage(motivo);
                           System.out.println(motivo);
                       } else {
                           ShowToastMessage("Erro ao criar Ordem de Serviço");
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                       ShowToastMessage("Erro ao criar Ordem de Serviço");
                       System.out.println(e.getMessage());
                   }
               } else {
                   ShowToastMessage("Erro ao criar Ordem de Serviço");
               }
           } else if ("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
               // Repeats the check done in onCreate whenever this broadcast arrives.
               VerificaArmadoDesarmado();
           }
        }
    }

    public void CancelarOs(View view) {
        finish();
    }

}
