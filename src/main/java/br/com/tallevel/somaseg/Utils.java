/*
 * Provides static helpers over the Tray AppPreferences store: copying the legacy "DataFile"
 * SharedPreferences into it, saving and removing three server redirection keys taken from a JSON
 * reply, and reading the stored "Contas" JSON array to decide whether an account's partitions have
 * users. Each method builds its own AppPreferences from the given Context, so they share state
 * only through the stored keys. The redirection keys written by salvarDadosServidor are the same
 * three that limparDadosServidor removes.
 */
package br.com.tallevel.somaseg;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    /**
     * Copies every legacy entry, branching on its runtime type so booleans, floats and ints keep
     * their type; the source file is left untouched. Returns true once at least one entry was
     * copied, so an empty file gives false. Any exception ends the loop silently and keeps the
     * result so far, which can mean a partial copy still reported as true.
     */
    public static boolean migrateToAppPreferences(Context context) {
        boolean result = false;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            AppPreferences appPreferences = new AppPreferences(context);
            Map<String, ?> map = sharedPreferences.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                if (map.get(entry.getKey()) instanceof Boolean) {
                    appPreferences.put(entry.getKey(), Boolean.parseBoolean(entry.getValue().toString()));
                } else if (map.get(entry.getKey()) instanceof Float) {
                    appPreferences.put(entry.getKey(), Float.parseFloat(entry.getValue().toString()));
                } else if (map.get(entry.getKey()) instanceof Integer) {
                    Integer valor = Integer.valueOf(entry.getValue().toString());
                    // The key is matched ignoring case but always written in lower case, so a
                    // legacy "Logado" = 1 becomes "logado" = 1.
                    if (entry.getKey().equalsIgnoreCase("logado")) {
                        appPreferences.put("logado", valor.intValue());
                    } else {
                        appPreferences.put(entry.getKey(), valor.intValue());
                    }
                } else if (map.get(entry.getKey()) instanceof String) {
                    appPreferences.put(entry.getKey(), entry.getValue().toString());
                } else {
                    // Any other type is stored as its text, for example a Long 5 becomes the
                    // string "5".
                    appPreferences.put(entry.getKey(), entry.getValue().toString());
                }
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only keys present in the reply are written; absent ones keep whatever value was stored
     * before. Returns false when an exception is thrown, and keys written before the failure stay
     * written.
     */
    public static boolean salvarDadosServidor(Context context, JSONObject data) {
        boolean sucesso = false;
        try {
            AppPreferences appPreferences = new AppPreferences(context);
            if (data.has("urlRedirecionamento")) {
                appPreferences.put("urlRedirecionamento", data.getString("urlRedirecionamento"));
            }
            if (data.has("hostRedirecionamento")) {
                appPreferences.put("hostRedirecionamento", data.getString("hostRedirecionamento"));
            }
            if (data.has("idServidorEmpresa")) {
                appPreferences.put("idServidorEmpresa", data.getString("idServidorEmpresa"));
            }
            sucesso = true;
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
        }
        return sucesso;
    }

    /**
     * Removes the three redirection keys; returns true unless a remove call throws.
     */
    public static boolean limparDadosServidor(Context context) {
        boolean sucesso = false;
        try {
            AppPreferences appPreferences = new AppPreferences(context);
            appPreferences.remove("urlRedirecionamento");
            appPreferences.remove("hostRedirecionamento");
            appPreferences.remove("idServidorEmpresa");
            sucesso = true;
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
        }
        return sucesso;
    }

    /**
     * Finds the account whose idConta equals alarmeId, then the partition whose noParticao equals
     * particao, and answers whether it has users. Example: {noParticao: 2,
     * quantidadeUsuarioParticao: 3} with particao 2 gives true. A missing "Contas" key, an empty
     * string, no match or malformed JSON all give false.
     */
    public static boolean verificaSePodeArmarDesarmar(Context context, String alarmeId, int particao) {
        try {
            AppPreferences appPreferences = new AppPreferences(context);
            if (appPreferences.contains("Contas")) {
                String contasStr = appPreferences.getString("Contas", "");
                if (contasStr.length() > 0 && !contasStr.equals("")) {
                    JSONArray contas = new JSONArray(contasStr);
                    for (int i = 0; i < contas.length(); i++) {
                        JSONObject conta = contas.getJSONObject(i);
                        String idConta = conta.getString("idConta");
                        if (idConta.equals(alarmeId)) {
                            JSONArray particoes = conta.getJSONArray("particoes");
                            for (int j = 0; j < particoes.length(); j++) {
                                JSONObject part = particoes.getJSONObject(j);
                                int nrPart = part.getInt("noParticao");
                                if (nrPart == particao) {
                                    // A missing user count counts as 0, so such a partition cannot
                                    // be armed or disarmed.
                                    int qtdUsuarios = part.has("quantidadeUsuarioParticao") ? part.getInt("quantidadeUsuarioParticao") : 0;
                                    return qtdUsuarios > 0;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Houve um erro ao obter as informações da partição");
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Starts at true and turns false when any partition of any matching account has a count of 0
     * or less or no count at all: counts [2, 0] give false, [2, 1] give true. Missing "Contas", no
     * matching account or an empty partition list leave it true; after an exception it returns the
     * value reached before the failure.
     */
    public static boolean verificaSePodeArmarDesarmarTodasParticoes(Context context, String alarmeId) {
        boolean sucesso = true;
        // Holds only the count of the partition being checked; the result lives in sucesso.
        int qtdUsuarios = 0;
        try {
            AppPreferences appPreferences = new AppPreferences(context);
            if (appPreferences.contains("Contas")) {
                String contasStr = appPreferences.getString("Contas", "");
                if (contasStr.length() > 0 && !contasStr.equals("")) {
                    JSONArray contas = new JSONArray(contasStr);
                    for (int i = 0; i < contas.length(); i++) {
                        JSONObject conta = contas.getJSONObject(i);
                        String idConta = conta.getString("idConta");
                        if (idConta.equals(alarmeId)) {
                            JSONArray particoes = conta.getJSONArray("particoes");
                            for (int j = 0; j < particoes.length(); j++) {
                                JSONObject particao = particoes.getJSONObject(j);
                                qtdUsuarios = particao.has("quantidadeUsuarioParticao") ? particao.getInt("quantidadeUsuarioParticao") : 0;

                                if (qtdUsuarios <= 0) {
                                    sucesso = false;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Houve um erro ao obter as informações da partição");
            System.out.println(e.getMessage());
        }
        return sucesso;
    }
}
