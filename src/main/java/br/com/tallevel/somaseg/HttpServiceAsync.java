/*
 * Runs queued HTTP POST requests in the background and broadcasts each reply within the app.
 * onHandleIntent matches the intent action to one of five request kinds and copies their extras
 * into a form-encoded body. It stores the link, host, timeouts, body and reply action in one map.
 * getDadosRedirect then swaps in any redirect link, host or server id kept in AppPreferences, and
 * the host and two default fields are added to the body before it is sent. The reply text, or ""
 * on any failure, goes out under the reply action as the "HttpResult" extra; LoadInfo does the
 * same send-and-broadcast steps for a prepared map on an AsyncTask.
 */
package br.com.tallevel.somaseg;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import net.grandcentrix.tray.AppPreferences;

/**
 * An IntentService hands each intent to onHandleIntent on one worker thread, one at a time, so the
 * blocking network calls below never run on the main thread.
 */
public class HttpServiceAsync extends IntentService {

    /**
     * The string passed to super names the service's worker thread.
     */
    public HttpServiceAsync() {
        super("HttpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            final String background = intent.getStringExtra("background");

            // Starts empty; each matched action replaces it with a map whose keys "link", "host",
            // "readTimeout", "connectTimeout", "parameters" and "actionResponse" are read back by
            // the shared send code below.
            HashMap mHashMap = new HashMap();

            // Foreground mode is entered only on API 26 and above, and only when the caller sets
            // the "background" extra to "RUN_BACKGROUND". The channel is created on every such
            // call, but a channel whose id already exists is not added twice.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if (background != null && background.equals("RUN_BACKGROUND")){
                    NotificationChannel mChannel = new NotificationChannel("br.com.tallevel.somaseg.BACKGROUND", "Atualizar informações em segundo plano", NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    mChannel.setSound(null, null);

                    ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "br.com.tallevel.somaseg.BACKGROUND");
                    mBuilder.setSmallIcon(getNotificationIcon(getApplicationContext()));
                    mBuilder.setContentTitle("Portal do cliente");
                    mBuilder.setContentText("Atualizando informações");
                    mBuilder.setAutoCancel(true);
                    Notification n = mBuilder.build();
                    // Notification id 100 is used for every request, so later foreground requests
                    // reuse the same notification slot.
                    this.startForeground(100, n);
                }
            }

            if("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO".equals(action)) {
                final String URL_ARMADO_DESARMADO = intent.getStringExtra("Url");
                final String HOST_ARMADO_DESARMADO = intent.getStringExtra("Host");
                final String DB_USERNAME = intent.getStringExtra("DbUsername");
                final String DB_PASSWORD = intent.getStringExtra("DbPassword");
                final String ID_EMPRESA = intent.getStringExtra("idEmpresa");
                final String ID_CONTA = intent.getStringExtra("idConta");
                final String NO_PARTICAO = intent.getStringExtra("noParticao");
                final String TOKEN = intent.getStringExtra("token");
                final String LIBERA_ARME_DESARME = intent.getStringExtra("liberaArmeDesarme");

                // Every value goes through encodeParam, so a missing extra is sent as the text
                // "null" and not left out. The string starts with '&' so it can be appended
                // straight after the host field added later.
                String post_parameters = ("&dbUsername=" + encodeParam(DB_USERNAME) + "&dbPassword=" + encodeParam(DB_PASSWORD) + "&idEmpresa=" + encodeParam(ID_EMPRESA) + "&idConta=" + encodeParam(ID_CONTA) + "&noParticao=" + encodeParam(NO_PARTICAO) + "&token=" + encodeParam(TOKEN));

                // The flag is added only when the extra is present, unlike the fields above, which
                // are always sent.
                if (LIBERA_ARME_DESARME != null){
                    post_parameters = post_parameters + "&liberaArmeDesarme=" + encodeParam(LIBERA_ARME_DESARME);
                }

                mHashMap = new HashMap();
                mHashMap.put("link", URL_ARMADO_DESARMADO);
                mHashMap.put("host", HOST_ARMADO_DESARMADO);
                // Timeouts are in milliseconds and are stored boxed as Integer; the (int) casts
                // further down unbox them.
                mHashMap.put("readTimeout", 10000);
                mHashMap.put("connectTimeout", 15000);
                mHashMap.put("parameters", post_parameters);
                mHashMap.put("actionResponse", "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ARMADO_DESARMADO");
            } else if("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)) {
                final String URL_AUTOMACAO_ARMADO_DESARMADO = intent.getStringExtra("Url");
                final String HOST_AUTOMACAO_ARMADO_DESARMADO = intent.getStringExtra("Host");
                final String DB_USERNAME = intent.getStringExtra("DbUsername");
                final String DB_PASSWORD = intent.getStringExtra("DbPassword");
                final String ID_EMPRESA = intent.getStringExtra("idEmpresa");
                final String ID_CONTA = intent.getStringExtra("idConta");
                final String ACAO = intent.getStringExtra("acao");
                final String COMANDO = intent.getStringExtra("comando");
                final String PARAMETRO = intent.getStringExtra("parametro");
                final String TOKEN = intent.getStringExtra("token");
                final String SENHA = intent.getStringExtra("senha");
                final String ZONAS_BYPASSADAS = intent.getStringExtra("zonasBypass");
                final String ID_MSG = intent.getStringExtra("idMsg");

                String post_parameters = ("&dbUsername=" + encodeParam(DB_USERNAME) + "&dbPassword=" + encodeParam(DB_PASSWORD) + "&idEmpresa=" +
                        encodeParam(ID_EMPRESA) + "&idConta=" + encodeParam(ID_CONTA) + "&acao=" + encodeParam(ACAO) + "&comando=" + encodeParam(COMANDO) + "&parametro=" + encodeParam(PARAMETRO) + "&token=" + encodeParam(TOKEN) + "&senha=" + encodeParam(SENHA) + "&zonasBypass=" + encodeParam(ZONAS_BYPASSADAS));

                // idMsg is sent only when present; every other field here is always sent, as
                // "null" if missing.
                if (ID_MSG != null){
                    post_parameters = post_parameters + "&idMsg=" + encodeParam(ID_MSG);
                }

                mHashMap = new HashMap();
                mHashMap.put("link", URL_AUTOMACAO_ARMADO_DESARMADO);
                mHashMap.put("host", HOST_AUTOMACAO_ARMADO_DESARMADO);
                mHashMap.put("readTimeout", 40000);
                mHashMap.put("connectTimeout", 45000);
                mHashMap.put("parameters", post_parameters);
                mHashMap.put("actionResponse", "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            }else if("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_GET_ACCOUNTS".equals(action)) {
                final String URL_GET_ACCOUNTS = intent.getStringExtra("Url");
                final String HOST_GET_ACCOUNTS = intent.getStringExtra("Host");
                final String DB_USERNAME = intent.getStringExtra("DbUsername");
                final String DB_PASSWORD = intent.getStringExtra("DbPassword");
                final String TOKEN = intent.getStringExtra("token");
                final String REGISTRATION_ID = intent.getStringExtra("registrationId");

                String post_parameters = ("&dbUsername=" + encodeParam(DB_USERNAME) + "&dbPassword=" + encodeParam(DB_PASSWORD) + "&token=" + encodeParam(TOKEN) + "&registrationId=" + encodeParam(REGISTRATION_ID));

                mHashMap = new HashMap();
                mHashMap.put("link", URL_GET_ACCOUNTS);
                mHashMap.put("host", HOST_GET_ACCOUNTS);
                mHashMap.put("readTimeout", 10000);
                mHashMap.put("connectTimeout", 15000);
                mHashMap.put("parameters", post_parameters);
                mHashMap.put("actionResponse", "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS");
            } else if("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_CONSULTAR_VERSAO_APP".equals(action)) {
                final String URL_CONSULTAR_VERSAO_APP = intent.getStringExtra("Url");
                final String PACKAGE_NAME = intent.getStringExtra("packageName");
                final String SISTEMA_OPERACIONAL = intent.getStringExtra("sistemaOperacional");
                final String HOST_CONSULTAR_VERSAO_APP = intent.getStringExtra("Host");
                final String DB_USERNAME = intent.getStringExtra("DbUsername");
                final String DB_PASSWORD = intent.getStringExtra("DbPassword");
                final String ID_EMPRESA = intent.getStringExtra("idEmpresa");
                final String ID_CONTA = intent.getStringExtra("idConta");
                final String NO_PARTICAO = intent.getStringExtra("noParticao");
                final String LIBERA_ARME_DESARME = intent.getStringExtra("liberaArmeDesarme");
                final String TOKEN = intent.getStringExtra("token");

                // sistemaOperacional and packageName come first, but the server reads them as
                // named form fields, so their order carries no meaning.
                String post_parameters = ("&sistemaOperacional=" + encodeParam(SISTEMA_OPERACIONAL) + "&packageName=" + encodeParam(PACKAGE_NAME) + "&dbUsername=" +
                        encodeParam(DB_USERNAME) + "&dbPassword=" + encodeParam(DB_PASSWORD) + "&idEmpresa=" + encodeParam(ID_EMPRESA) + "&idConta=" + encodeParam(ID_CONTA) + "&noParticao=" + encodeParam(NO_PARTICAO) + "&token=" + encodeParam(TOKEN));

                if (LIBERA_ARME_DESARME != null){
                    post_parameters = post_parameters + "&liberaArmeDesarme=" + encodeParam(LIBERA_ARME_DESARME);
                }

                mHashMap = new HashMap();
                mHashMap.put("link", URL_CONSULTAR_VERSAO_APP);
                mHashMap.put("host", HOST_CONSULTAR_VERSAO_APP);
                mHashMap.put("readTimeout", 10000);
                mHashMap.put("connectTimeout", 15000);
                mHashMap.put("parameters", post_parameters);
                mHashMap.put("actionResponse", "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP");
            } else if("br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO".equals(action)) {
                final String URL_ATUALIZA_LOCALIZACAO_PANICO = intent.getStringExtra("Url");
                final String HOST_ATUALIZA_LOCALIZACAO_PANICO = intent.getStringExtra("Host");
                final String DB_USERNAME = intent.getStringExtra("DbUsername");
                final String DB_PASSWORD = intent.getStringExtra("DbPassword");
                final String ID_EMPRESA = intent.getStringExtra("idEmpresa");
                // Missing coordinates default to 0. They are appended as plain Double text, such
                // as "-23.5", with no encoding, since that text holds only digits, '-', '.' and
                // possibly 'E'.
                final Double LATITUDE = intent.getDoubleExtra("latitude", 0);
                final Double LONGITUDE = intent.getDoubleExtra("longitude", 0);
                final String ID_MESSAGE_PANICO = intent.getStringExtra("idMessagePanico");

                String post_parameters = ("&dbUsername=" + encodeParam(DB_USERNAME) + "&dbPassword=" + encodeParam(DB_PASSWORD) + "&idEmpresa=" + encodeParam(ID_EMPRESA) + "&latitude=" + LATITUDE + "&longitude=" + LONGITUDE + "&idMessagePanico=" + encodeParam(ID_MESSAGE_PANICO));

                mHashMap = new HashMap();
                mHashMap.put("link", URL_ATUALIZA_LOCALIZACAO_PANICO);
                mHashMap.put("host", HOST_ATUALIZA_LOCALIZACAO_PANICO);
                mHashMap.put("readTimeout", 10000);
                mHashMap.put("connectTimeout", 15000);
                mHashMap.put("parameters", post_parameters);
                mHashMap.put("actionResponse", "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
            }

            InputStream is = null;

            try {
                // Passing null as the last argument means any server id is appended to the
                // urlParameters string rather than put into a map.
                HashMap<String, Object> mHashMapDadosRedirect = getDadosRedirect((String)mHashMap.get("link"), (String)mHashMap.get("host"), (String)mHashMap.get("parameters"), null);

                // The map returned holds either the original values or their replacements, so
                // copying all three back keeps unchanged values as they were.
                if (mHashMapDadosRedirect != null) {
                    mHashMap.put("link", (String) mHashMapDadosRedirect.get("link"));
                    mHashMap.put("host", (String) mHashMapDadosRedirect.get("host"));
                    mHashMap.put("parameters", (String) mHashMapDadosRedirect.get("urlParameters"));
                }

                // The host is encoded and placed first, then the branch fields follow. For
                // example, host "h" and fields "&token=t" give "&host=h&token=t".
                String parameters = "&host=".concat(URLEncoder.encode((String)mHashMap.get("host"), "UTF-8")).concat((String)mHashMap.get("parameters"));

                // A default field is added only when an earlier step has not already placed the
                // key in the body.
                if (!parameters.contains("aplicativoPortal=")){
                    parameters += "&aplicativoPortal=" + "MasterSecurity";
                }

                if (!parameters.contains("versaoMetodo=")){
                    parameters += "&versaoMetodo=" + "1";
                }

                mHashMap.put("parameters", parameters);

                // Both timeouts must be set before the connection opens. If a read or connect runs
                // past its limit, the call throws and the catch below broadcasts "".
                URL url = new URL((String)mHashMap.get("link"));
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout((int)mHashMap.get("readTimeout"));
                conn.setConnectTimeout((int)mHashMap.get("connectTimeout"));
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Getting the output stream opens the connection and sends the form body, so the
                // later connect() call has nothing left to do.
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print((String)mHashMap.get("parameters"));
                out.close();

                // For HTTP error statuses, getInputStream throws, so such replies also end in the
                // empty-result broadcast.
                conn.connect();
                is = conn.getInputStream();

                // Lines are joined without separators, so "a\nb" arrives as "ab". A failure
                // partway through the read is logged and passed on, so "" is broadcast as for any
                // failure.
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                StringBuilder builder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(reader);
                try {
                    String line = bufferedReader.readLine();
                    while (line != null) {
                        builder.append(line);
                        line = bufferedReader.readLine();
                    }
                } catch (Exception e) {
                    System.out.println( e.getMessage());
                    e.printStackTrace();
                    throw e;
                }

                // The reply goes out on the app-local broadcast bus under the action chosen by the
                // branch, so a receiver registered for that action gets the whole body as one
                // string.
                Intent localIntent = new Intent((String) mHashMap.get("actionResponse"));
                localIntent.putExtra("HttpResult", builder.toString());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
            } catch (Exception e) {
                System.out.println( e.getMessage());
                e.printStackTrace();

                Intent localIntent = new Intent((String) mHashMap.get("actionResponse"));
                localIntent.putExtra("HttpResult", "");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
            } finally {
                // The stream is set only once a reply arrives; a failure to close it is printed
                // and otherwise ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                        System.out.println( ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * getIdentifier looks the drawable up by name at run time and returns 0 when no such resource
     * exists, in which case the launcher icon is used instead.
     */
    private int getNotificationIcon(Context context) {
        int resourceId = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        if (resourceId != 0) {
            return resourceId;
        }
        return R.mipmap.ic_launcher;
    }

    /**
     * String.valueOf turns null into "null" before encoding, so a missing value is never dropped.
     * UTF-8 is always supported, so the rethrow is not expected to happen.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a map from the given link, host and parameters, and replaces each one for which a
     * non-empty value is stored in AppPreferences. An empty stored value leaves that entry as
     * given.
     */
    private HashMap<String, Object> getDadosRedirect(String url, String host, String urlParameters, HashMap<String, String> parameters){

        HashMap<String, Object> mHashMapDadosRedirect = new HashMap<>();
        mHashMapDadosRedirect.put("link", url);
        mHashMapDadosRedirect.put("host", host);
        mHashMapDadosRedirect.put("urlParameters", urlParameters);
        mHashMapDadosRedirect.put("parameters", parameters);
        // These start as "" so that a preferences read failure, which is only printed, leaves
        // every entry unchanged.
        String urlRedirecionamento = "";
        String hostRedirecionamento = "";
        String idServidorEmpresa = "";

        try {
            // A key that is absent is treated the same as one holding "": no replacement.
            AppPreferences mAppPreferences = new AppPreferences(this.getApplicationContext());
            urlRedirecionamento = mAppPreferences.contains("urlRedirecionamento") ? mAppPreferences.getString("urlRedirecionamento", "") : "";
            hostRedirecionamento = mAppPreferences.contains("hostRedirecionamento") ? mAppPreferences.getString("hostRedirecionamento", "") : "";
            idServidorEmpresa = mAppPreferences.contains("idServidorEmpresa") ? mAppPreferences.getString("idServidorEmpresa", "") : "";
        } catch (Exception e){
            System.out.println("Falha ao obter a url de redirecionamento: " + e.getMessage());
        }

        if (!urlRedirecionamento.equals("")){
            // The URL's own https://<host> part gives way to the stored host.
            mHashMapDadosRedirect.put("link","https://".concat(url.replaceFirst("^https://[^/]+", urlRedirecionamento)));
        }

        // The stored host replaces the one sent in the "&host=" field, not the host part of the
        // link.
        if (!hostRedirecionamento.equals("")){
            mHashMapDadosRedirect.put("host", hostRedirecionamento);
        }

        // The server id goes into whichever form the caller used: appended, encoded, to the string
        // when urlParameters is given, otherwise put into the parameters map.
        if (!idServidorEmpresa.equals("")){
            if (urlParameters != null) {
                mHashMapDadosRedirect.put("urlParameters", urlParameters.concat("&idServidorEmpresa=" + encodeParam(idServidorEmpresa)));
            } else{
                parameters.put("idServidorEmpresa", idServidorEmpresa);
                mHashMapDadosRedirect.put("parameters", parameters);
            }
        }

        return mHashMapDadosRedirect;
    }

    /**
     * Runs one prepared request map off the main thread. It sends the "parameters" text as given,
     * without adding the host, the default fields or any redirect values, and broadcasts the reply
     * or "" under "actionResponse".
     */
    @SuppressWarnings("WeakerAccess")
    private class LoadInfo extends AsyncTask<HashMap, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            System.out.println("PRE EXECUTE" + this.hashCode() + "");
        }

        @Override
        protected Boolean doInBackground(HashMap... mHashMap) {
            InputStream is = null;
            try {
                // The stream is closed before any failure is reported
                try {
                    URL url = new URL((String)mHashMap[0].get("link"));
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setReadTimeout((int)mHashMap[0].get("readTimeout")/* milliseconds */);
                    conn.setConnectTimeout((int)mHashMap[0].get("connectTimeout")/* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    PrintWriter out = new PrintWriter(conn.getOutputStream());
                    out.print((String)mHashMap[0].get("parameters"));
                    out.close();

                    conn.connect();
                    is = conn.getInputStream();

                    // readIt reads the whole reply before the broadcast, so a read error skips the
                    // success broadcast and falls through to the empty-result one.
                    String contentAsString = readIt(is);

                    Intent localIntent = new Intent((String)mHashMap[0].get("actionResponse"));
                    localIntent.putExtra("HttpResult", contentAsString);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

                // Both paths return true, so the result does not tell success from failure; the
                // broadcast text is the only signal.
                return true;

            } catch (Exception e) {
                System.out.println( e.getMessage());
                e.printStackTrace();

                Intent localIntent = new Intent((String)mHashMap[0].get("actionResponse"));
                localIntent.putExtra("HttpResult", "");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

                return true;
            }
        }

        /**
         * Runs on the main thread after doInBackground. At that point the task has already
         * finished, so cancel(true) comes after all the work is done.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            System.out.println("POS EXECUTE" + this.hashCode() + "");
            cancel(true);
        }

        /**
         * Reads the stream as UTF-8 and joins lines without separators; a read error is logged and
         * passed on, so no partial text is returned.
         */
        private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            StringBuilder builder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(reader);
            try {
                String line = bufferedReader.readLine();
                while (line != null) {
                    builder.append(line);
                    line = bufferedReader.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            return builder.toString();
        }
    }
}
