/*
 * Handles an incoming push broadcast by first copying its extras into AppPreferences and then
 * either telling the running UI about it or posting a system notification. onReceive stores the
 * notification kind, raises per-kind flags and copies each usable payload field under a "push_"
 * key. A CLEAR push then wipes the alarm data through ApagarInfoAlarme. If MyLifecycleHandler
 * reports the app in the foreground, a local broadcast carries the three type extras; otherwise
 * getmBuilder builds a notification on the message or alarm channel, and onReceive picks the
 * activity it opens from the "logado" preference.
 */
package br.com.tallevel.somaseg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.grandcentrix.tray.AppPreferences;

public class PushReceiver extends BroadcastReceiver {
    /**
     * Ids and visible names of the two channels that getmBuilder creates. The MENSAGEM channel has
     * the platform default sound, while the ALARME channel has the bundled alarm_sound and a long
     * vibration pattern. On Android 8 and above, a channel's sound and vibration are fixed once it
     * exists on a device, so edits made there do not reach installs that already created the
     * channel.
     */
    public static final String ANDROID_CHANNEL_ID_MENSAGEM = "br.com.tallevel.somaseg.FIRSTPLANE_MENSAGEM";
    public static final String ANDROID_CHANNEL_NAME_MENSAGEM = "Receber notificações de mensagens";
    public static final String ANDROID_CHANNEL_ID_ALARME = "br.com.tallevel.somaseg.FIRSTPLANE_ALARME";
    public static final String ANDROID_CHANNEL_NAME_ALARME = "Receber notificações de alarmes";

    /**
     * Obtém id para o ícone da notificação
     */
    private int getNotificationIcon(Context context) {
        // getIdentifier looks the drawable up by name at run time and returns 0 when the app has
        // no resource called ic_notification, so the launcher icon is the fallback.
        int resId = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());

        if (resId != 0) return resId;

        return R.mipmap.ic_launcher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Values written here persist after the receiver returns, and they are how the rest of the
        // payload reaches the activities; the foreground broadcast below only carries the type
        // fields.
        AppPreferences appPreferences = new AppPreferences(context);

       try {
           // The whole storing phase sits in one try, so an exception skips the remaining writes
           // and is only logged, while the relay and notification logic below still run.
           appPreferences.put("tipoNotificacao", intent.getStringExtra("tipoNotificacao"));

           // ALARME raises the alarme flag and resets alarmeAceito to 0 for the new alarm. CLEAR
           // lowers alarme, INSPETOR raises inspetor and keeps tipoResposta, and MENSAGEM raises
           // mensagem. Any other kind stores only tipoNotificacao.
           if(intent.getStringExtra("tipoNotificacao").equals("ALARME"))
           {
               appPreferences.put("alarme", 1);
               appPreferences.put("alarmeAceito", 0);
               appPreferences.put("tipoAlarme", intent.getStringExtra("tipoAlarme"));
           }
           else if(intent.getStringExtra("tipoNotificacao").equals("CLEAR"))
           {
               appPreferences.put("alarme", 0);
           }
           else if(intent.getStringExtra("tipoNotificacao").equals("INSPETOR"))
           {
               appPreferences.put("inspetor", 1);
               appPreferences.put("tipoResposta", intent.getStringExtra("tipoResposta"));
           }
           else if(intent.getStringExtra("tipoNotificacao").equals("MENSAGEM"))
           {
               appPreferences.put("mensagem", 1);
           }

           // Each optional field is copied only when it is present, non-empty and not the literal
           // text "null"; otherwise its key keeps the value of an earlier push. For example, a
           // MENSAGEM push without idConta leaves push_idConta from the last alarm in place. Some
           // keys are renamed: idsMsgMobileApp goes to push_idMsg and nomeConta to push_nomeconta
           // with a lower-case c.
           if (intent.getStringExtra("idConta") != null && !intent.getStringExtra("idConta").equals("null") && !intent.getStringExtra("idConta").isEmpty())
           appPreferences.put("push_idConta", intent.getStringExtra("idConta"));

           if (intent.getStringExtra("idEmpresa") != null && !intent.getStringExtra("idEmpresa").equals("null") && !intent.getStringExtra("idEmpresa").isEmpty())
           appPreferences.put("push_idEmpresa", intent.getStringExtra("idEmpresa"));

           if (intent.getStringExtra("mensagem") != null && !intent.getStringExtra("mensagem").equals("null") && !intent.getStringExtra("mensagem").isEmpty())
           appPreferences.put("push_mensagem", intent.getStringExtra("mensagem"));

           if (intent.getStringExtra("nomeConta") != null && !intent.getStringExtra("nomeConta").equals("null") && !intent.getStringExtra("nomeConta").isEmpty())
           appPreferences.put("push_nomeconta", intent.getStringExtra("nomeConta"));

           if (intent.getStringExtra("protocoloCodigoEvento") != null && !intent.getStringExtra("protocoloCodigoEvento").equals("null") && !intent.getStringExtra("protocoloCodigoEvento").isEmpty())
           appPreferences.put("push_protocoloCodigoEvento", intent.getStringExtra("protocoloCodigoEvento"));

           if (intent.getStringExtra("idsMsgMobileApp") != null && !intent.getStringExtra("idsMsgMobileApp").equals("null") && !intent.getStringExtra("idsMsgMobileApp").isEmpty())
           appPreferences.put("push_idMsg", intent.getStringExtra("idsMsgMobileApp"));

           if (intent.getStringExtra("idPainel") != null && !intent.getStringExtra("idPainel").equals("null") && !intent.getStringExtra("idPainel").isEmpty())
           appPreferences.put("push_idPainel", intent.getStringExtra("idPainel"));

           if (intent.getStringExtra("noParticao") != null && !intent.getStringExtra("noParticao").equals("null") && !intent.getStringExtra("noParticao").isEmpty())
           appPreferences.put("push_noParticao", intent.getStringExtra("noParticao"));

           if (intent.getStringExtra("nomeParticao") != null && !intent.getStringExtra("nomeParticao").equals("null") && !intent.getStringExtra("nomeParticao").isEmpty())
           appPreferences.put("push_nomeParticao", intent.getStringExtra("nomeParticao"));

           if (intent.getStringExtra("noZona") != null && !intent.getStringExtra("noZona").equals("null") && !intent.getStringExtra("noZona").isEmpty())
           appPreferences.put("push_noZona", intent.getStringExtra("noZona"));

           if (intent.getStringExtra("nomeZona") != null && !intent.getStringExtra("nomeZona").equals("null") && !intent.getStringExtra("nomeZona").isEmpty())
           appPreferences.put("push_nomeZona", intent.getStringExtra("nomeZona"));

           if (intent.getStringExtra("temFotoInspecao") != null && !intent.getStringExtra("temFotoInspecao").equals("null") && !intent.getStringExtra("temFotoInspecao").isEmpty())
           appPreferences.put("push_temFotoInspecao", intent.getStringExtra("temFotoInspecao"));

           if (intent.getStringExtra("token") != null && !intent.getStringExtra("token").equals("null") && !intent.getStringExtra("token").isEmpty())
               appPreferences.put("push_token", intent.getStringExtra("token"));

           if (intent.getStringExtra("permiteArmar") != null && !intent.getStringExtra("permiteArmar").equals("null") && !intent.getStringExtra("permiteArmar").isEmpty())
               appPreferences.put("push_permiteArmar", intent.getStringExtra("permiteArmar"));

           if (intent.getStringExtra("dadosParticao") != null && !intent.getStringExtra("dadosParticao").equals("null") && !intent.getStringExtra("dadosParticao").isEmpty())
               appPreferences.put("push_dadosParticao", intent.getStringExtra("dadosParticao"));

           // The location fields are stored under keys ending in Panico; for example, latitude is
           // stored as push_latitudePanico.
           if (intent.getStringExtra("latitude") != null && !intent.getStringExtra("latitude").equals("null") && !intent.getStringExtra("latitude").isEmpty())
               appPreferences.put("push_latitudePanico", intent.getStringExtra("latitude"));

           if (intent.getStringExtra("longitude") != null && !intent.getStringExtra("longitude").equals("null") && !intent.getStringExtra("longitude").isEmpty())
               appPreferences.put("push_longitudePanico", intent.getStringExtra("longitude"));

           if (intent.getStringExtra("ruaEstimada") != null && !intent.getStringExtra("ruaEstimada").equals("null") && !intent.getStringExtra("ruaEstimada").isEmpty())
               appPreferences.put("push_ruaEstimadaPanico", intent.getStringExtra("ruaEstimada"));

           if (intent.getStringExtra("numeroEstimado") != null && !intent.getStringExtra("numeroEstimado").equals("null") && !intent.getStringExtra("numeroEstimado").isEmpty())
               appPreferences.put("push_numeroEstimadoPanico", intent.getStringExtra("numeroEstimado"));

           if (intent.getStringExtra("bairroEstimado") != null && !intent.getStringExtra("bairroEstimado").equals("null") && !intent.getStringExtra("bairroEstimado").isEmpty())
               appPreferences.put("push_bairroEstimadoPanico", intent.getStringExtra("bairroEstimado"));

           if (intent.getStringExtra("cidadeEstimada") != null && !intent.getStringExtra("cidadeEstimada").equals("null") && !intent.getStringExtra("cidadeEstimada").isEmpty())
               appPreferences.put("push_cidadeEstimadaPanico", intent.getStringExtra("cidadeEstimada"));

           if (intent.getStringExtra("estadoEstimado") != null && !intent.getStringExtra("estadoEstimado").equals("null") && !intent.getStringExtra("estadoEstimado").isEmpty())
               appPreferences.put("push_estadoEstimadoPanico", intent.getStringExtra("estadoEstimado"));
       }
           catch(Exception ex)
           {
               System.out.println("Houve um erro ao salvar as informações - PushReceiver");
               System.out.println( ex.getMessage());
           }

        // This runs after the storing phase, so for CLEAR the alarm flag is written as 0 again and
        // the stored alarm fields are removed. A CLEAR push never posts a notification, because of
        // the else-if below, but it is still relayed when the app is in the foreground.
        if(intent.getStringExtra("tipoNotificacao").equals("CLEAR"))
            ApagarInfoAlarme(context);

        //Ao receber alarme, verifica se a aplicação está em foreground. Se sim, avisa na activity.
        if(MyLifecycleHandler.isApplicationInForeground())
        {
            // Activities listening on this action through LocalBroadcastManager receive only
            // tipoNotificacao, tipoAlarme and tipoResposta. The payload fields are available to
            // them through the preferences written above.
            Intent mIntent = new Intent("br.com.tallevel.mastersecurity.portal.action.ACTION_RECEIVE_PUSH");
            mIntent.putExtra("tipoNotificacao", intent.getStringExtra("tipoNotificacao"));
            mIntent.putExtra("tipoAlarme", intent.getStringExtra("tipoAlarme"));
            mIntent.putExtra("tipoResposta", intent.getStringExtra("tipoResposta"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
        }
        else if(!intent.getStringExtra("tipoNotificacao").equals("CLEAR")) {
            NotificationCompat.Builder mBuilder = null;
            // is_alarme selects the alarm channel or sound in getmBuilder. At the end it also adds
            // FLAG_INSISTENT, which repeats the sound until the notification is cancelled or the
            // shade is opened.
            boolean is_alarme = false;

            if(intent.getStringExtra("tipoNotificacao").equals("INSPETOR"))
            {
                // Only the responses AMBIENTEOK and AMBIENTEVIOLADO produce a builder. Both are
                // treated as alarms, so they ring on the alarm channel.
                if(intent.getStringExtra("tipoResposta").equals("AMBIENTEOK"))
                {
                    mBuilder = getmBuilder(context, "INSPEÇÃO", "Inspetor informou situação da inspeção", true);
                    is_alarme = true;
                }
                else if(intent.getStringExtra("tipoResposta").equals("AMBIENTEVIOLADO"))
                {
                    mBuilder = getmBuilder(context, "INSPEÇÃO", "Informamos que, a vistoria do local foi realizada e, em breve, você será contactado por um operador", true);
                    is_alarme = true;
                }
            }
            else if(intent.getStringExtra("tipoNotificacao").equals("MENSAGEM"))
            {
                String title = "MENSAGEM";

                // The markers are searched in order and must start after the first character
                // (indexOf > 0). The leading space keeps " DESARMAD" from matching the " ARMAD"
                // test. Example: "CONTA X DESARMADO" gives -1 for " ARMAD" and 7 for " DESARMAD",
                // so the title becomes ALARME DESARMADO. A message with no marker keeps the title
                // MENSAGEM and stays silent, since is_alarme is still false.
                if(intent.getStringExtra("mensagem").indexOf(" ARMAD") > 0)
                {
                    title = "ALARME ARMADO";
                    //Se for push de armado/desarmado não toca o som
                    is_alarme = false;
                }
                else if(intent.getStringExtra("mensagem").indexOf(" DESARMAD") > 0)
                {
                    title = "ALARME DESARMADO";
                    //Se for push de armado/desarmado não toca o som
                    is_alarme = false;
                }
                else if(intent.getStringExtra("mensagem").indexOf("ESTÁ EM PÂNICO") > 0)
                {
                    //Se for push de mensagem em pânico, toca o som
                    title = "ALARME PÂNICO";
                    is_alarme = true;
                }

                mBuilder = getmBuilder(context, title, intent.getStringExtra("mensagem"), is_alarme);
            }
            else
            {
                // ALARME and any unrecognised kind end up here as alarms. For PANICOFORABASE with
                // a usable nomeConta, the account name is appended to the title, as in "ALARME - "
                // followed by the name.
                is_alarme = true;

                if(intent.getStringExtra("tipoAlarme").equals("PANICOFORABASE") && intent.getStringExtra("nomeConta") != null && !intent.getStringExtra("nomeConta").equals("null") && !intent.getStringExtra("nomeConta").isEmpty())
                    mBuilder = getmBuilder(context, "ALARME - " + intent.getStringExtra("nomeConta"), intent.getStringExtra("mensagem"), true);
                else
                mBuilder = getmBuilder(context, "ALARME", intent.getStringExtra("mensagem"), true);
            }

            // An INSPETOR push with another response posts no notification.
            if (mBuilder == null)
                return;

            Intent resultIntent;

            try {
                // The target activity is chosen as follows. A missing "logado" key, a value other
                // than 1, or an exception opens LoginActivity. With logado equal to 1, ALARME
                // opens AceiteAlarmeActivity, INSPETOR with AMBIENTEOK opens InspecaoActivity, and
                // everything else opens MainActivity.
                if(appPreferences.contains("logado"))
                {

                    if (appPreferences.getInt("logado", 0) == 1)
                    {
                        if(intent.getStringExtra("tipoNotificacao").equals("ALARME"))
                        {
                            resultIntent = new Intent(context, AceiteAlarmeActivity.class);
                        }
                        else if(intent.getStringExtra("tipoNotificacao").equals("INSPETOR"))
                        {
                            if(intent.getStringExtra("tipoResposta").equals("AMBIENTEOK"))
                            {
                                //Abre o menu de inspeção
                                resultIntent = new Intent(context, InspecaoActivity.class);
                            }
                            else {
                                resultIntent = new Intent(context, MainActivity.class);
                            }
                            }
                        else if(intent.getStringExtra("tipoNotificacao").equals("MENSAGEM"))
                        {
                            resultIntent = new Intent(context, MainActivity.class);
                        }
                        else
                        {
                            resultIntent = new Intent(context, MainActivity.class);
                        }
                         }
                    else
                    {
                        //Manda para a login
                        resultIntent = new Intent(context, LoginActivity.class);
                    }
                }
                else
                {
                    resultIntent = new Intent(context, LoginActivity.class);
                }
            }
            catch(Exception ex)
            {
                resultIntent = new Intent(context, LoginActivity.class);
            }


            // NEW_TASK is required because the activity is started from a receiver context, and
            // CLEAR_TASK discards the app's existing back stack, so the chosen screen opens alone
            // in a fresh task.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code is always 0, so PendingIntents differ only by target activity.
            // FLAG_UPDATE_CURRENT refreshes an existing one for the same activity instead of
            // keeping the stale one.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            mBuilder.setContentIntent(resultPendingIntent);
            // Auto-cancel removes the notification when it is tapped, which also ends the
            // repeating sound of an insistent alarm.
            mBuilder.setAutoCancel(true);

            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = mBuilder.build();
            if(is_alarme) {
                // The insistent flag is OR-ed into the built Notification's flags field, after
                // build(), so the other flags set by the builder are kept.
                notification.flags |= Notification.FLAG_INSISTENT;
            }

            // The id is always 1, so each post replaces the previous notification and only the
            // latest push stays visible.
            mNotifyMgr.notify(1, notification);
        }
    }

    /**
     * Lowers alarme and alarmeAceito and removes tipoAlarme along with the account, message,
     * event, panel, partition and zone keys. push_token, push_permiteArmar, push_dadosParticao,
     * push_temFotoInspecao, the Panico location keys and tipoNotificacao are left as they are.
     */
    private void ApagarInfoAlarme(Context context)
    {
        try {
            AppPreferences appPreferences = new AppPreferences(context);

            appPreferences.put("alarme", 0);
            appPreferences.remove("tipoAlarme");
            appPreferences.remove("push_idConta");
            appPreferences.remove("push_idEmpresa");
            appPreferences.remove("push_mensagem");
            appPreferences.remove("push_protocoloCodigoEvento");
            appPreferences.remove("push_idMsg");
            appPreferences.remove("push_idPainel");
            appPreferences.remove("push_noParticao");
            appPreferences.remove("push_nomeParticao");
            appPreferences.remove("push_noZona");
            appPreferences.remove("push_nomeZona");
            appPreferences.remove("push_nomeconta");
            appPreferences.put("alarmeAceito", 0);
        }
        catch(Exception ex)
        {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo - Push");
            System.out.println( ex.getMessage());
        }
    }

    /**
     * Resets inspection state: lowers inspetor and removes tipoResposta together with the account,
     * company, message and message-id keys that alarms share.
     */
    private void ApagarInfoInspecao(Context context)
    {
        try {
            AppPreferences appPreferences = new AppPreferences(context);

            appPreferences.put("inspetor", 0);
            appPreferences.remove("tipoResposta");
            appPreferences.remove("push_idConta");
            appPreferences.remove("push_idEmpresa");
            appPreferences.remove("push_mensagem");
            appPreferences.remove("push_idMsg");
            appPreferences.remove("push_nomeconta");
        }
        catch(Exception ex)
        {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo - Push");
            System.out.println( ex.getMessage());
        }
    }


    /**
     * On API 26 and above (SDK above N_MR1), both channels are created on every call. Creating an
     * existing channel again does not change its sound or vibration, so the first creation decides
     * them, and is_alarme only chooses which channel the builder uses. Below API 26, the channel
     * id is ignored and the builder itself carries the sound and vibration.
     */
    private NotificationCompat.Builder getmBuilder(Context context, String title, String text, boolean is_alarme)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        NotificationChannel notificationChannel;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

            notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID_MENSAGEM, ANDROID_CHANNEL_NAME_MENSAGEM, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID_ALARME, ANDROID_CHANNEL_NAME_ALARME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // The android.resource URI, built from the package name and the raw resource id,
            // points the alarm channel at the sound bundled with the app.
            Uri alarm_sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_sound);

            notificationChannel.setSound(alarm_sound, null);

            // Timings are in milliseconds: no delay, vibrate 2000, pause 500, vibrate 2000.
            notificationChannel.setVibrationPattern(new long[] { 0, 2000, 500, 2000 });

            notificationManager.createNotificationChannel(notificationChannel);

            if(is_alarme)
                mBuilder = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID_ALARME);
            else
                mBuilder = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID_MENSAGEM);

            mBuilder.setSmallIcon(getNotificationIcon(context));

            mBuilder.setContentTitle(title)
                    .setContentText(text);
        }
        else
        {
            mBuilder = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID_MENSAGEM);
            String PackageName = context.getPackageName();

            mBuilder.setSmallIcon(getNotificationIcon(context));

            mBuilder.setVibrate(new long[] { 0, 2000, 500, 2000 });

            // The default sound is set first, and the later setSound for alarms replaces it,
            // because the last call wins.
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            mBuilder.setContentTitle(title)
                    .setContentText(text);

            if (is_alarme == true) {
                mBuilder.setSound(Uri.parse("android.resource://" + PackageName + "/" + R.raw.alarm_sound));
            }
        }

        return mBuilder;
    }
}
