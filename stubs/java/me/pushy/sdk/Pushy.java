// Stand-in for the Pushy push SDK (me.pushy.sdk), which no registry here serves. Pushes reach the
// app as the broadcast "pushy.me" to its PushReceiver, with the payload as string extras.
package me.pushy.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

import me.pushy.sdk.services.PushySocketService;

public class Pushy {

    public static void listen(Context context) {
        context.startService(new Intent(context, PushySocketService.class));
    }

    // This device's token: made once, kept in its own preferences file. Needs an active network.
    public static synchronized String register(Context context) throws IOException {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = connectivityManager.getActiveNetworkInfo();
        if (rede == null || !rede.isConnected()) {
            throw new IOException("Sem conexão com a internet");
        }
        SharedPreferences preferences = context.getSharedPreferences("pushy", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }
}
