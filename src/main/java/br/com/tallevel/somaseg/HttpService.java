/*
 * Runs a queue of form-encoded HTTP POST requests in the background and hands each reply back to
 * the app through local broadcasts. A caller starts the service with an Intent whose action picks
 * one of the paired SEND/RECEIVE constants and whose extras carry the field values. onHandleIntent
 * copies those extras into a URL-encoded body whose pairs each start with "&", then calls
 * SendHttpRequest. SendHttpRequest lets getDadosRedirect swap in a stored URL host, host value and
 * server id, adds the host and two default fields, and posts the body. It reads the reply with
 * readIt and broadcasts it under the matching RECEIVE action as the extra "HttpResult", or an
 * empty string when an exception is thrown. An optional "background" extra makes the service show
 * a silent foreground notification first on Android 8.0 and later.
 */
package br.com.tallevel.somaseg;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
 * IntentService hands each delivered Intent to onHandleIntent on a single worker thread, one at a
 * time, and stops itself once the queue is empty. Requests therefore run strictly one after
 * another: a boleto call allowed 120 s per timeout delays every Intent started after it. The class
 * keeps no per-request state in fields. The only thing carried between requests is the stored
 * redirect preferences, and those are read fresh for each request.
 */
public class HttpService extends IntentService {
    public HttpService() {
        // The name passed to IntentService becomes the name of its worker thread. The platform
        // builds the service through this no-argument constructor.
        super("HttpService");
    }

    /**
     * Runs on the worker thread, so the blocking network call inside each branch never holds up
     * the main thread. It first handles the optional foreground notification and then takes at
     * most one branch, by comparing the action against the SEND constants in order. An action that
     * matches none of them sends no request and broadcasts nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent does nothing at all, not even the notification.
        if (intent != null) {
            final String action = intent.getAction();
            // Read before the action dispatch so that, when requested, the foreground notification
            // is up before a possibly long request begins.
            String parametroBackground = intent.getStringExtra("background");
            // Notification channels, and startForeground with a channel id, exist only from API 26
            // (O). On older versions the background extra is ignored and the request runs without
            // a notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // Only the exact text RUN_BACKGROUND turns the notification on. A missing extra is
                // null and any other text is ignored. The null test comes first so equals is never
                // called on null.
                if (parametroBackground!=null&&parametroBackground.equals("RUN_BACKGROUND")){
                    CharSequence name = "Atualizar informações em segundo plano" ;
                    String CHANNEL_ID = "br.com.tallevel.somaseg.BACKGROUND";
                    // The channel id is fixed, so every background request reuses the same
                    // channel. Creating a channel whose id already exists does not add a second
                    // one.
                    NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                            name,NotificationManager.IMPORTANCE_DEFAULT);
                    // Private visibility shows that a notification exists on a secure lock screen
                    // but hides its content there.
                    chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    // Clearing the sound keeps the channel silent; with default importance the
                    // channel would otherwise play the default notification sound.
                    chan.setSound(null, null);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(chan);

                    // The builder uses the same channel id that was just created. On API 26 and
                    // later, a notification posted to a channel that does not exist is not shown.
                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID);

                    // getNotificationIcon falls back to the launcher icon when no ic_notification
                    // drawable is packaged, so a small icon is always set.
                    notificationBuilder.setSmallIcon(getNotificationIcon(getApplicationContext()));
                    notificationBuilder.setContentTitle("Portal do cliente");
                    notificationBuilder.setContentText("Atualizando informações");
                    // Auto-cancel only applies if the user taps the notification. The foreground
                    // notification also goes away when the service leaves the foreground or stops.
                    notificationBuilder.setAutoCancel(true);
                    Notification notification = notificationBuilder.build();
                    // Promotes the service to the foreground for as long as it runs. Every
                    // background request uses id 100, so queued requests update one notification
                    // instead of stacking several.
                    startForeground(100,notification);
                }
            }
            // Every branch follows the same pattern. It reads "Url" and "Host" plus its own extras
            // and builds a body in which each pair starts with "&". It then calls SendHttpRequest
            // with that branch's RECEIVE constant, followed by a read timeout and a connect
            // timeout in that order. String extras go through encode; numeric extras are appended
            // with Java's default number formatting and are not encoded.
            if (ACTION_SEND_HTTP.equals(action)) {
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta;
                String token;
               // A missing latitude or longitude extra defaults to 0, so the server receives
               // latitude=0.0 rather than no field.
               double latitude, longitude;

                // A missing String extra comes back as null, and encode turns null into the text
                // "null", so absent fields are still sent. A missing Url makes SendHttpRequest
                // fail and broadcast an empty result.
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");

                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                token = intent.getStringExtra("token");
                latitude = intent.getDoubleExtra("latitude",0);
                longitude = intent.getDoubleExtra("longitude",0);

                // With dbUsername "a b", idEmpresa "7" and latitude -23.5, the body contains
                // "&dbUsername=a+b", "&idEmpresa=7" and "&latitude=-23.5". Doubles print as
                // digits, '-', '.' and 'E' only. Magnitudes below 0.001 print in exponent form, so
                // 0.0005 is sent as 5.0E-4.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta)+"&latitude="+latitude+"&longitude="+longitude+ "&token=" + encode(token);
                // 10000 is the read timeout and 15000 the connect timeout, both in milliseconds.
                // This request therefore waits up to 15 s to connect and up to 10 s for the reply
                // data.
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP, 10000,15000);
            }else if(ACTION_SEND_HTTP_HISTORICO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta;
                int contador;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                // contador is an int extra that defaults to 0 and is appended unencoded, so an
                // absent extra is sent as contador=0.
                contador = intent.getIntExtra("contador",0);
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta)+"&contador="+contador;
                SendHttpRequest(url, host, urlParameters, RECEIVE_HTTP_HISTORICO, 10000,15000);
            }else if(ACTION_SEND_HTTP_CAMERA.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                // Only the four shared fields are sent. The plano, usuarios, zonas and fotos
                // branches build the very same body; only the action the reply is broadcast under
                // differs.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta);
                SendHttpRequest(url, host, urlParameters, RECEIVE_HTTP_CAMERA, 10000,15000);
            }else if(ACTION_SEND_HTTP_OS.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, descricao, data, token;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                token = intent.getStringExtra("token");
                data = intent.getStringExtra("data");
                descricao = intent.getStringExtra("descricao");
                // data and descricao are free text. Encoding turns spaces into '+', and '&' or '='
                // into %26 and %3D, so a value can never split the body into extra pairs.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&token=" + encode(token)+ "&data=" + encode(data)+ "&descricao=" + encode(descricao);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_OS, 10000,15000);
            }else if(ACTION_SEND_HTTP_SAC.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, reclamacao;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                reclamacao = intent.getStringExtra("reclamacao");
                // The same single free-text field pattern as the comercial branch below, which
                // sends solicitacao instead of reclamacao.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&reclamacao=" + encode(reclamacao);
                SendHttpRequest(url,host,urlParameters,RECEIVE_HTTP_SAC, 10000,15000);
            }else if(ACTION_SEND_HTTP_PLANO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                urlParameters ="&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta);
                SendHttpRequest(url,host,urlParameters,RECEIVE_HTTP_PLANO, 10000,15000);
            }else if(ACTION_SEND_HTTP_ARMADO_DESARMADO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, noParticao, token, liberaArmeDesarme;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                noParticao = intent.getStringExtra("noParticao");
                liberaArmeDesarme = intent.getStringExtra("liberaArmeDesarme");
                token = intent.getStringExtra("token");
                // noParticao and token are always sent, as "null" when absent. liberaArmeDesarme
                // below is added only when its extra exists.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta)+"&noParticao="+encode(noParticao)+"&token="+encode(token);

                // Unlike most fields, this one is left out entirely when the extra is missing,
                // instead of being sent as the text "null".
                if(liberaArmeDesarme != null)
                    urlParameters += "&liberaArmeDesarme="+encode(liberaArmeDesarme);

                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_ARMADO_DESARMADO, 10000,15000);
            }else if(ACTION_SEND_HTTP_COMERCIAL.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, solicitacao;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                solicitacao = intent.getStringExtra("solicitacao");
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&solicitacao=" + encode(solicitacao);
                SendHttpRequest(url,host,urlParameters,RECEIVE_HTTP_COMERCIAL, 10000,15000);
            }else if(ACTION_SEND_HTTP_TOKEN.equals(action)){
                String url, host, urlParameters, telefone, dbUsername, dbPassword,aplicativoPortal;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                telefone = intent.getStringExtra("telefone");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                aplicativoPortal = intent.getStringExtra("aplicativoPortal");
                // The token request sends no idEmpresa or idConta, only the phone number, database
                // login and aplicativoPortal. Because the body now contains "aplicativoPortal=",
                // SendHttpRequest does not add its default, even when the extra is missing and
                // "null" is sent.
                urlParameters = "&telefone=" + encode(telefone) + "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&aplicativoPortal=" + encode(aplicativoPortal);
                // Both timeouts are 60 s here, longer than the 10 s and 15 s used by most
                // branches.
                SendHttpRequest(url,host,urlParameters,RECEIVE_HTTP_TOKEN, 60000,60000);
            }else if(ACTION_SEND_HTTP_CODE.equals(action)){
                String url, host, urlParameters, token, code, dbUsername, dbPassword;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                token = intent.getStringExtra("token");
                code = intent.getStringExtra("code");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                // Like the token request, this sends no idEmpresa or idConta; token and code come
                // first in the body.
                urlParameters = "&token=" + encode(token) + "&code=" + encode(code) +"&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword);
                SendHttpRequest(url,host,urlParameters,RECEIVE_HTTP_CODE, 10000,15000);
            } else if(ACTION_SEND_HTTP_PRORROGACAO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta;
                String tempo;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                tempo = intent.getStringExtra("tempo");
                // idMsg, token and senha are read inline inside the expression. Each missing one
                // is sent as "null", as with the locals above.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta)+"&tempo="+encode(tempo)+"&idMsg="+encode(intent.getStringExtra("idMsg"))+"&token="+encode(intent.getStringExtra("token"))+"&senha="+encode(intent.getStringExtra("senha"));
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_PRORROGACAO, 10000,15000);
            } else if(ACTION_SEND_HTTP_BOLETO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, acao, token;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                acao = intent.getStringExtra("acao");
                token = intent.getStringExtra("token");
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta)+"&acao="+encode(acao)+"&token="+encode(token);
                // 120 s for both the read and the connect timeout, the longest of any branch.
                // Because requests are handled one at a time, Intents started later wait behind
                // this one.
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_BOLETO, 120000,120000);
            } else if(ACTION_SEND_HTTP_AUTOMACAO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, acao, comando, parametro, token, senha, zonasBypass, idZonasSelecionadas;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                acao = intent.getStringExtra("acao");
                comando = intent.getStringExtra("comando");
                parametro = intent.getStringExtra("parametro");
                token = intent.getStringExtra("token");
                senha = intent.getStringExtra("senha");
                zonasBypass = intent.getStringExtra("zonasBypass");
                idZonasSelecionadas = intent.getStringExtra("idZonasSelecionadas");
                // All ten named values are always present in the body, missing ones as "null".
                // idZonasSelecionadas is the only optional field and is left out when absent.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&acao=" + encode(acao) + "&comando=" + encode(comando) + "&parametro=" + encode(parametro) + "&token=" + encode(token) + "&senha=" + encode(senha) + "&zonasBypass=" + encode(zonasBypass);
                if(idZonasSelecionadas != null)
                    urlParameters += "&idZonasSelecionadas=" + encode(idZonasSelecionadas);
                // 75 s for both timeouts.
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_AUTOMACAO, 75000,75000);
            } else if(ACTION_SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, acao, comando, parametro, token, senha, zonasBypass, idMsg;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                acao = intent.getStringExtra("acao");
                comando = intent.getStringExtra("comando");
                parametro = intent.getStringExtra("parametro");
                token = intent.getStringExtra("token");
                senha = intent.getStringExtra("senha");
                zonasBypass = intent.getStringExtra("zonasBypass");
                idMsg = intent.getStringExtra("idMsg");
                // The same fields as the automacao branch, except that the optional field is idMsg
                // instead of idZonasSelecionadas. The reply goes to a different action.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&acao=" + encode(acao) + "&comando=" + encode(comando) + "&parametro=" + encode(parametro) + "&token=" + encode(token) + "&senha=" + encode(senha) + "&zonasBypass=" + encode(zonasBypass);
                if(idMsg != null)
                    urlParameters += "&idMsg=" + encode(idMsg);
                // 25 s for both timeouts.
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO, 25000,25000);
            } else if (ACTION_SEND_HTTP_DISPARO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, acao, token, senha;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                acao = intent.getStringExtra("acao");
                token = intent.getStringExtra("token");
                senha = intent.getStringExtra("senha");
                // The idMsg extra is read inline and always included, as "null" when absent.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&acao=" + encode(acao) + "&idMsg=" + encode(intent.getStringExtra("idMsg")) +"&token=" + encode(token) + "&senha=" + encode(senha);
                SendHttpRequest(url,host,urlParameters,RECEIVE_HTTP_DISPARO,10000,15000);
            } else if (ACTION_SEND_HTTP_ARMAR_DESARMAR.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, valor, noParticao, token, senha;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                noParticao = intent.getStringExtra("noParticao");
                token = intent.getStringExtra("token");
                senha = intent.getStringExtra("senha");
                valor = intent.getStringExtra("valor");
                // valor is a String extra here, so a missing one is sent as "null" rather than as
                // a default number.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&valor=" + encode(valor) +"&noParticao=" + encode(noParticao) + "&token=" + encode(token) + "&senha=" + encode(senha);
                SendHttpRequest(url,host,urlParameters,RECEIVE_HTTP_ARMAR_DESARMAR,10000,15000);
            } else if (ACTION_SEND_HTTP_INSPECAO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, acao;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                acao = intent.getStringExtra("acao");
                // The server field idProvidencia is filled from the "idMsg" extra, not from an
                // "idProvidencia" extra. Callers of this action must put the id under idMsg.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&acao=" + encode(acao) + "&idProvidencia=" + encode(intent.getStringExtra("idMsg"));
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_INSPECAO, 10000,15000);
            } else if (ACTION_SEND_HTTP_REGISTRATION_ID.equals(action)) {
                String url, host, urlParameters, idEmpresa, token, registrationId, dbUsername, dbPassword;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                token = intent.getStringExtra("token");
                registrationId = intent.getStringExtra("registrationId");
                // No idConta is sent for this action, only the company id, token and
                // registrationId.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&token=" + encode(token) + "&registrationId=" + encode(registrationId);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_REGISTRATION, 10000,15000);
            } else if (ACTION_SEND_HTTP_BYPASS.equals(action)) {
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, token, senha;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                token = intent.getStringExtra("token");
                senha = intent.getStringExtra("senha");
                // The bypass branch and the PGM branch below build identical bodies from identical
                // extras. Only the Url extra and the RECEIVE action tell them apart.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&token=" + encode(token) + "&senha=" + encode(senha);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_BYPASS, 10000,15000);
            } else if (ACTION_SEND_HTTP_PGM.equals(action)) {
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, token, senha;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                token = intent.getStringExtra("token");
                senha = intent.getStringExtra("senha");
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&token=" + encode(token) + "&senha=" + encode(senha);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_PGM, 10000,15000);
            } else if (ACTION_SEND_HTTP_EMERGENCIA.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, token, acao;
                double latitude, longitude;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                token = intent.getStringExtra("token");
                acao = intent.getStringExtra("acao");
                latitude = intent.getDoubleExtra("latitude",0);
                longitude = intent.getDoubleExtra("longitude",0);

                // As in the first branch, the coordinates default to 0 and are appended unencoded.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&token=" + encode(token) + "&acao=" + encode(acao)+"&latitude="+latitude+"&longitude="+longitude;
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_EMERGENCIA, 10000,15000);

            } else if (ACTION_SEND_HTTP_ENTRADA_SEGURA.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, token, senha, acao;
                double latitude, longitude;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                token = intent.getStringExtra("token");
                senha = intent.getStringExtra("senha");
                acao = intent.getStringExtra("acao");
                latitude = intent.getDoubleExtra("latitude",0);
                longitude = intent.getDoubleExtra("longitude",0);
                // The segura and naosegura branches build identical bodies. Only the reply action
                // differs, so any difference on the server side has to come from the Url extra or
                // from acao.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&token=" + encode(token) + "&senha=" + encode(senha)+ "&acao=" + encode(acao)+"&latitude="+latitude+"&longitude="+longitude;
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_ENTRADA_SEGURA, 10000,15000);
            } else if (ACTION_SEND_HTTP_ENTRADA_NAOSEGURA.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, token, senha, acao;
                double latitude, longitude;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                token = intent.getStringExtra("token");
                senha = intent.getStringExtra("senha");
                acao = intent.getStringExtra("acao");
                latitude = intent.getDoubleExtra("latitude",0);
                longitude = intent.getDoubleExtra("longitude",0);
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&token=" + encode(token) + "&senha=" + encode(senha)+ "&acao=" + encode(acao)+"&latitude="+latitude+"&longitude="+longitude;
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_ENTRADA_NAOSEGURA, 10000,15000);
            } else if (ACTION_SEND_HTTP_ENTRADA_ASSISTIDA.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta, token;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                token = intent.getStringExtra("token");
                // Sends only the shared fields plus token.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&token=" + encode(token);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_ENTRADA_ASSISTIDA, 10000,15000);
            } else if (ACTION_SEND_HTTP_GET_ACCOUNTS.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, registrationId, token, aplicativoPortal;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                registrationId = intent.getStringExtra("registrationId");
                token = intent.getStringExtra("token");
                aplicativoPortal = intent.getStringExtra("aplicativoPortal");
                // Like the token branch, this one sends aplicativoPortal itself, so
                // SendHttpRequest adds no default for it.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&token=" + encode(token) + "&aplicativoPortal=" + encode(aplicativoPortal) + "&registrationId=" + encode(registrationId);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_GET_ACCOUNTS, 10000,15000);
            } else if (ACTION_SEND_HTTP_ACEITAR_ALARME.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idConta, idMsg, idEmpresa, token;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                idMsg = intent.getStringExtra("idMsg");
                token = intent.getStringExtra("token");
                // The aceitar and ignorar branches send the same six fields and differ only in
                // their reply action.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&idMsg=" + encode(idMsg) + "&token=" + encode(token);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_ACEITAR_ALARME, 10000,15000);
            } else if (ACTION_SEND_HTTP_AJUSTAR_NOTIFICACAO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idConta, ativaDesativa, idEmpresa, token;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                ativaDesativa = intent.getStringExtra("ativaDesativa");
                token = intent.getStringExtra("token");
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&token=" + encode(token) + "&ativaDesativa=" + encode(ativaDesativa);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_AJUSTAR_NOTIFICACAO, 10000,15000);
            } else if (ACTION_SEND_HTTP_IGNORAR_ALARME.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idConta, idMsg, idEmpresa, token;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                idMsg = intent.getStringExtra("idMsg");
                token = intent.getStringExtra("token");
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&idMsg=" + encode(idMsg) + "&token=" + encode(token);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_IGNORAR_ALARME, 10000,15000);
            } else if (ACTION_SEND_HTTP_GERAR_OS.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idConta, idMsg, idEmpresa, token, motivo;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                idMsg = intent.getStringExtra("idMsg");
                token = intent.getStringExtra("token");
                motivo = intent.getStringExtra("motivo");
                // motivo is the one field that gerar OS adds to the aceitar/ignorar field set.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&idMsg=" + encode(idMsg) + "&token=" + encode(token) + "&motivo=" + encode(motivo);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_GERAR_OS, 10000,15000);
            } else if (ACTION_SEND_HTTP_CONSULTAR_VERSAO_APP.equals(action)) {
                String url, packageName, sistemaOperacional, host, dbUsername, dbPassword, idEmpresa, idConta, noParticao, token, liberaArmeDesarme;
                url = intent.getStringExtra("Url");
                packageName = intent.getStringExtra("packageName");
                sistemaOperacional = intent.getStringExtra("sistemaOperacional");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                noParticao = intent.getStringExtra("noParticao");
                liberaArmeDesarme = intent.getStringExtra("liberaArmeDesarme");
                token = intent.getStringExtra("token");
                // urlParameters is declared here because it is not in this branch's declaration
                // list. sistemaOperacional and packageName lead the body. The rest matches the
                // armado/desarmado branch, including the optional liberaArmeDesarme.
                String urlParameters = "&sistemaOperacional=" + encode(sistemaOperacional) + "&packageName=" + encode(packageName) + "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&noParticao=" + encode(noParticao) + "&token=" + encode(token);

                if(liberaArmeDesarme != null)
                    urlParameters += "&liberaArmeDesarme=" + encode(liberaArmeDesarme);

                SendHttpRequest(url, host, urlParameters, RECEIVE_HTTP_CONSULTAR_VERSAO_APP, 10000, 15000);
            } else if (ACTION_SEND_HTTP_VALIDAR_SENHA.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, token, senha;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                token = intent.getStringExtra("token");
                senha = intent.getStringExtra("senha");
                // Sends no idConta, only the company-level fields, token and senha.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&token=" + encode(token) + "&senha=" + encode(senha);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_VALIDAR_SENHA, 10000,15000);
            } else if (ACTION_SEND_HTTP_TROCAR_SENHA.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, senha, token;
                int tipoSenha;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                token = intent.getStringExtra("token");
                // tipoSenha is an int extra that defaults to 0 and is appended unencoded, so a
                // missing one is sent as tipoSenha=0.
                tipoSenha = intent.getIntExtra("tipoSenha",0);
                senha = intent.getStringExtra("senha");
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&token=" + encode(token) + "&tipoSenha=" + tipoSenha + "&senha=" + encode(senha);
                SendHttpRequest(url,host,urlParameters,RECEIVE_HTTP_TROCAR_SENHA, 10000,15000);
            } else if (ACTION_SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO.equals(action)) {
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idMessagePanico;
                double latitude, longitude;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                latitude = intent.getDoubleExtra("latitude",0);
                longitude = intent.getDoubleExtra("longitude",0);
                idMessagePanico = intent.getStringExtra("idMessagePanico");

                // No idConta is sent. idMessagePanico is the only id besides idEmpresa, and the
                // coordinates default to 0.0 when absent.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&latitude=" + latitude+"&longitude="+longitude + "&idMessagePanico=" + encode(idMessagePanico);
                SendHttpRequest(url, host, urlParameters, RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO, 10000,15000);
            } else if (ACTION_SEND_HTTP_USUARIOS.equals(action)) {
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                // Same four-field body as the plano, zonas and fotos branches; only the reply
                // action differs.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_USUARIOS, 10000,15000);
            } else if (ACTION_SEND_HTTP_ZONAS.equals(action)) {
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_ZONAS, 10000,15000);
            } else if (ACTION_SEND_HTTP_FOTOS.equals(action)) {
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_FOTOS, 10000,15000);
            } else if (ACTION_SEND_HTTP_PROVIDENCIAS.equals(action)) {
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idConta;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idConta = intent.getStringExtra("idConta");
                // idProvidencia is an int extra that defaults to 0 and is appended unencoded. The
                // inspecao branch, by contrast, sends the idMsg string under this same field name.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idConta=" + encode(idConta) + "&idProvidencia=" + intent.getIntExtra("idProvidencia",0);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_PROVIDENCIAS, 10000,15000);
            } else if (ACTION_SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO.equals(action)){
                String url, host, urlParameters, dbUsername, dbPassword, idEmpresa, idMsg;
                url = intent.getStringExtra("Url");
                host = intent.getStringExtra("Host");
                dbUsername = intent.getStringExtra("DbUsername");
                dbPassword = intent.getStringExtra("DbPassword");
                idEmpresa = intent.getStringExtra("idEmpresa");
                idMsg = intent.getStringExtra("idMsg");
                // idMsg is the only field beyond the company-level ones.
                urlParameters = "&dbUsername=" + encode(dbUsername) + "&dbPassword=" + encode(dbPassword) + "&idEmpresa=" + encode(idEmpresa) + "&idMsg=" + encode(idMsg);
                SendHttpRequest(url,host,urlParameters, RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO, 10000,15000);
            }
        }
    }

    /**
     * Each ACTION_SEND_HTTP_* value is the Intent action a caller uses to pick a branch in
     * onHandleIntent. The RECEIVE_HTTP_* value next to it is the local-broadcast action that
     * carries that request's reply. A receiver must register for the RECEIVE string that pairs
     * with the action it sent. The values must stay distinct, because onHandleIntent takes the
     * first SEND constant that equals the action.
     */
    public static final String ACTION_SEND_HTTP = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP";
    public static final String RECEIVE_HTTP = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP";
    public static final String ACTION_SEND_HTTP_HISTORICO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_HISTORICO";
    public static final String RECEIVE_HTTP_HISTORICO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_HISTORICO";
    public static final String ACTION_SEND_HTTP_CAMERA = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_CAMERA";
    public static final String RECEIVE_HTTP_CAMERA = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CAMERA";
    public static final String ACTION_SEND_HTTP_OS = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_OS";
    public static final String RECEIVE_HTTP_OS = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_OS";

    public static final String ACTION_SEND_HTTP_SAC = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_SAC";
    public static final String RECEIVE_HTTP_SAC = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_SAC";

    public static final String ACTION_SEND_HTTP_PLANO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_PLANO";
    public static final String RECEIVE_HTTP_PLANO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_PLANO";

    public static final String ACTION_SEND_HTTP_ARMADO_DESARMADO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO";
    public static final String RECEIVE_HTTP_ARMADO_DESARMADO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ARMADO_DESARMADO";

    public static final String ACTION_SEND_HTTP_COMERCIAL = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_COMERCIAL";
    public static final String RECEIVE_HTTP_COMERCIAL = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_COMERCIAL";

    public static final String ACTION_SEND_HTTP_TOKEN = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_TOKEN";
    public static final String RECEIVE_HTTP_TOKEN = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_TOKEN";

    public static final String ACTION_SEND_HTTP_CODE = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_CODE";
    public static final String RECEIVE_HTTP_CODE = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CODE";

    public static final String ACTION_SEND_HTTP_PRORROGACAO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_PRORROGACAO";
    public static final String RECEIVE_HTTP_PRORROGACAO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_PRORROGACAO";

    public static final String ACTION_SEND_HTTP_BOLETO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_BOLETO";
    public static final String RECEIVE_HTTP_BOLETO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_BOLETO";

    public static final String ACTION_SEND_HTTP_REGISTRATION_ID = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_REGISTRATION";
    public static final String RECEIVE_HTTP_REGISTRATION = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_REGISTRATION";

    public static final String ACTION_SEND_HTTP_DISPARO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_DISPARO";
    public static final String RECEIVE_HTTP_DISPARO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_DISPARO";

    public static final String ACTION_SEND_HTTP_ARMAR_DESARMAR = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ARMAR_DESARMAR";
    public static final String RECEIVE_HTTP_ARMAR_DESARMAR = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ARMAR_DESARMAR";

    public static final String ACTION_SEND_HTTP_BYPASS = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_BYPASS";
    public static final String RECEIVE_HTTP_BYPASS = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_BYPASS";

    public static final String ACTION_SEND_HTTP_AUTOMACAO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AUTOMACAO";
    public static final String RECEIVE_HTTP_AUTOMACAO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO";

    public static final String ACTION_SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO";
    public static final String RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO";

    public static final String ACTION_SEND_HTTP_INSPECAO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_INSPECAO";
    public static final String RECEIVE_HTTP_INSPECAO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_INSPECAO";

    public static final String ACTION_SEND_HTTP_PGM = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_PGM";
    public static final String RECEIVE_HTTP_PGM = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_PGM";


    public static final String ACTION_SEND_HTTP_EMERGENCIA = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_EMERGENCIA";
    public static final String RECEIVE_HTTP_EMERGENCIA = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_EMERGENCIA";

    public static final String ACTION_SEND_HTTP_ENTRADA_SEGURA = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ENTRADA_SEGURA";
    public static final String RECEIVE_HTTP_ENTRADA_SEGURA = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ENTRADA_SEGURA";

    public static final String ACTION_SEND_HTTP_ENTRADA_NAOSEGURA = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ENTRADA_NAOSEGURA";
    public static final String RECEIVE_HTTP_ENTRADA_NAOSEGURA = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ENTRADA_NAOSEGURA";

    public static final String ACTION_SEND_HTTP_ENTRADA_ASSISTIDA = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ENTRADA_ASSISTIDA";
    public static final String RECEIVE_HTTP_ENTRADA_ASSISTIDA = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA";

    public static final String ACTION_SEND_HTTP_GET_ACCOUNTS = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_GET_ACCOUNTS";
    public static final String RECEIVE_HTTP_GET_ACCOUNTS = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS";

    public static final String ACTION_SEND_HTTP_ACEITAR_ALARME = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ACEITAR_ALARME";
    public static final String RECEIVE_HTTP_ACEITAR_ALARME = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ACEITAR_ALARME";

    public static final String ACTION_SEND_HTTP_AJUSTAR_NOTIFICACAO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_AJUSTAR_NOTIFICACAO";
    public static final String RECEIVE_HTTP_AJUSTAR_NOTIFICACAO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO";

    public static final String ACTION_SEND_HTTP_IGNORAR_ALARME = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_IGNORAR_ALARME";
    public static final String RECEIVE_HTTP_IGNORAR_ALARME = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_IGNORAR_ALARME";

    public static final String ACTION_SEND_HTTP_GERAR_OS = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_GERAR_OS";
    public static final String RECEIVE_HTTP_GERAR_OS = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GERAR_OS";

    public static final String ACTION_SEND_HTTP_CONSULTAR_VERSAO_APP = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_CONSULTAR_VERSAO_APP";
    public static final String RECEIVE_HTTP_CONSULTAR_VERSAO_APP = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP";

    public static final String ACTION_SEND_HTTP_VALIDAR_SENHA = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_VALIDAR_SENHA";
    public static final String RECEIVE_HTTP_VALIDAR_SENHA = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_VALIDAR_SENHA";

    public static final String ACTION_SEND_HTTP_TROCAR_SENHA = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_TROCAR_SENHA";
    public static final String RECEIVE_HTTP_TROCAR_SENHA = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_TROCAR_SENHA";

    public static final String ACTION_SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO";
    public static final String RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO";

    public static final String ACTION_SEND_HTTP_USUARIOS = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_USUARIOS";
    public static final String RECEIVE_HTTP_USUARIOS = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_USUARIOS";

    public static final String ACTION_SEND_HTTP_ZONAS = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_ZONAS";
    public static final String RECEIVE_HTTP_ZONAS = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_ZONAS";

    public static final String ACTION_SEND_HTTP_FOTOS = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_FOTOS";
    public static final String RECEIVE_HTTP_FOTOS = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_FOTOS";

    public static final String ACTION_SEND_HTTP_PROVIDENCIAS = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_PROVIDENCIAS";
    public static final String RECEIVE_HTTP_PROVIDENCIAS = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_PROVIDENCIAS";


    public static final String ACTION_SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO = "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO";
    public static final String RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO = "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO";

    /**
     * Performs one blocking POST and ends by broadcasting onReceiveAction. The broadcast carries
     * the reply text on success, or "" when an Exception is thrown anywhere in the try, so
     * receivers cannot tell an empty reply from a failure. timeOut is the read timeout and
     * connectTimeout the connect timeout, both in milliseconds.
     */
    private void SendHttpRequest(final String url, String host, String urlParameters, final String onReceiveAction, int timeOut, int connectTimeout){
        URL pagina = null;
        HttpURLConnection connection = null;
        PrintWriter saida;
        InputStream stream = null;
        String urlRedirect;
        HashMap dadosRedirect;
        try {
            try {
                urlRedirect = url;

                // getDadosRedirect returns a map on every path, holding either the stored redirect
                // values or the three inputs unchanged. The assignments below therefore keep the
                // original values when nothing is stored.
                dadosRedirect = getDadosRedirect(url, host, urlParameters, null);
                if ( dadosRedirect !=  null)
                {
                    urlRedirect = (String) dadosRedirect.get("link");
                    host = (String) dadosRedirect.get("host");
                    urlParameters = (String) dadosRedirect.get("urlParameters");
                }

                // The host field is added after redirection, so a stored hostRedirecionamento
                // replaces the Host extra. With host "h1" and body "&idConta=5", the body becomes
                // "&host=h1&idConta=5".
                urlParameters = "&host=" + encode(host) + urlParameters;

                // Every value in the body passed through encode, so an '=' inside a value appears
                // as %3D. This check can therefore match only a real aplicativoPortal key, which
                // the token and accounts branches add. Otherwise a fixed portal name is appended.
                if (!urlParameters.contains("aplicativoPortal="))
                    urlParameters += "&aplicativoPortal=MasterSecurity";

                // No branch adds versaoMetodo, so each request built in this file ends with
                // "&versaoMetodo=1".
                if(!urlParameters.contains("versaoMetodo="))
                    urlParameters += "&versaoMetodo=1";

                // urlRedirect is the Url extra or its rewritten form. A null or malformed value
                // throws and ends in the empty broadcast.
                pagina = new URL(urlRedirect);
                connection = (HttpURLConnection)pagina.openConnection();
                // The timeouts and the POST method must be set before getOutputStream below opens
                // the connection. After that, the connection no longer accepts these changes.
                connection.setReadTimeout(timeOut /* milliseconds */);
                connection.setConnectTimeout(connectTimeout/* milliseconds */);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                // doOutput must be true before getOutputStream can be used to write the request
                // body.
                connection.setDoOutput(true);

                // PrintWriter writes with the platform default charset. encode has already reduced
                // every value to ASCII, so the bytes are the same under any ASCII-compatible
                // charset.
                saida = new PrintWriter(connection.getOutputStream());
                saida.print(urlParameters);
                // Closing the writer flushes the body and closes the request stream; the reply is
                // read only after that.
                saida.close();

                // getOutputStream has already opened the connection, so this call changes nothing.
                // getInputStream on the next line completes the request and waits for the reply. A
                // status of 400 or above makes getInputStream throw, which leads to the empty
                // broadcast.
                connection.connect();
                // Convert the InputStream into a string
                stream = connection.getInputStream();
                // readIt joins the reply's lines with nothing between them, so a multi-line reply
                // arrives as a single line.
                String contentAsString = readIt(stream);
                // The reply goes out through LocalBroadcastManager under the caller-chosen RECEIVE
                // action, so only receivers registered with that manager inside this app's process
                // see it.
                Intent localIntent = new Intent(onReceiveAction);

                localIntent.putExtra("HttpResult", contentAsString);
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            } finally {
                // A failure while closing is reported like any other failure
                if (stream != null)
                    stream.close();
            }
        } catch (Exception e) {
            // The failure is only printed; there is no retry and no second attempt against the
            // original URL.
            System.out.println(e.getMessage());
            e.printStackTrace();
            Intent localIntent = new Intent(onReceiveAction);

            // An empty HttpResult is the only failure signal receivers get; the exception itself
            // is not passed on.
            localIntent.putExtra("HttpResult", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }

    /**
     * Form-encodes one value as UTF-8 for the request body. Spaces become '+', so "São Paulo"
     * becomes "S%C3%A3o+Paulo".
     */
    private static String encode(String value) {
        try {
            // String.valueOf turns null into the four letters "null", so a missing extra is sent
            // as that text instead of making the call fail.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this path is not reached in practice. It
            // wraps the checked exception in an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    // Reads an InputStream and converts it to a String.
    private String readIt(InputStream stream)
            throws IOException, UnsupportedEncodingException {
        // Decodes the reply as UTF-8 whatever charset the server names in its headers.
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        StringBuilder builder = new StringBuilder();
        BufferedReader in = new BufferedReader(reader);
        String read;
        try {
            // readLine drops each line break, and the lines are appended with nothing between
            // them. A reply of "a", a newline, then "b" comes back as "ab". An empty body returns
            // "", the same value the caller broadcasts on failure.
            read = in.readLine();

            while (read != null) {
                builder.append(read);
                read = in.readLine();
            }

        } catch (IOException e) {
            // An error in the middle of the read is printed and passed on, so the caller broadcasts
            // "" as for any failure instead of a cut-off reply. The caller closes the stream.
            e.printStackTrace();
            throw e;
        }
        return builder.toString();
    }

    /**
     * Looks up a drawable named ic_notification in this app's package at run time, so this code
     * works whether or not that resource is included in the build.
     */
    private int getNotificationIcon(Context context) {
        Resources res = context.getResources();
        int iconId = res.getIdentifier("ic_notification", "drawable", context.getPackageName());

        // getIdentifier returns 0 when no such resource exists, and 0 is never a valid resource
        // id, so 0 selects the launcher icon.
        return iconId != 0 ? iconId : R.mipmap.ic_launcher;
    }

    /**
     * Builds the target for one request. It starts from the given link, host and body, then
     * overrides each with a value from AppPreferences when that value is non-empty. Preferences
     * are read on every call, so a changed redirect takes effect from the next queued request.
     */
    private HashMap getDadosRedirect(String link, String host, String urlParameters, HashMap parameters){

        HashMap dadosRedirect;

        // The map is filled with the inputs first, so any field without a stored override passes
        // through unchanged.
        dadosRedirect = new HashMap();

        dadosRedirect.put("link", link);
        dadosRedirect.put("host", host);
        dadosRedirect.put("urlParameters", urlParameters);
        dadosRedirect.put("parameters", parameters);

        // An empty string means "no override". These stay empty when a key is absent or the read
        // fails.
        String urlRedirecionamento = "";
        String hostRedirecionamento = "";
        String idServidorEmpresa = "";

        try{

            // Each key is read only when present. A stored empty string behaves the same as a
            // missing key.
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.contains("urlRedirecionamento")){
                urlRedirecionamento = appPreferences.getString("urlRedirecionamento", "");
            }

            if (appPreferences.contains("hostRedirecionamento")){
                hostRedirecionamento = appPreferences.getString("hostRedirecionamento", "");
            }

            if (appPreferences.contains("idServidorEmpresa")){
                idServidorEmpresa = appPreferences.getString("idServidorEmpresa", "");
            }

        } catch (Exception e){
            // A read failure is printed and the request still goes ahead. Values read before the
            // failure are applied; the rest stay empty and cause no override.
            System.out.println("Falha ao obter a url de redirecionamento: "+ e.getMessage());
        }

        if (!urlRedirecionamento.equals("")) {
            // The URL's own https://<host> part gives way to the stored host.
            link = "https://" +  link.replaceFirst("^https://[^/]+", urlRedirecionamento);
            dadosRedirect.put("link", link);
        }

        // hostRedirecionamento replaces the Host extra, and SendHttpRequest then sends it as the
        // host field.
        if (!hostRedirecionamento.equals("")) {
            dadosRedirect.put("host", hostRedirecionamento);
        }

        if (!idServidorEmpresa.equals("")) {
            if (urlParameters != null) {
                // The stored server id is appended as one more encoded pair, after the branch's
                // own fields and before the host and default fields that SendHttpRequest adds.
                urlParameters += "&idServidorEmpresa=" + encode(idServidorEmpresa);
                dadosRedirect.put("urlParameters", urlParameters);
            }else {
                parameters.put("idServidorEmpresa", idServidorEmpresa);
                dadosRedirect.put("parameters", parameters);
            }
        }

        return dadosRedirect;
    }


}
