/*
 * atender records every request in REQUISICOES before answering it, then hands /mobile/ paths to
 * responder while holding TRAVA, so requests and the public hooks that touch estado
 * (codigoAtivacao, redirecionarPara, encerrarAlarme and the rest) change the state one at a time.
 * responder tries, in turn, the redirect, the migration notice, the dbUsername, dbPassword and
 * idEmpresa check and the account lookup, and only then reaches the switch on the action. The
 * phone behind a request is found only through a token marked active, which validaCode does for
 * the tokens that getToken issues. The password checks accept the coercion password as well as the
 * normal one.
 */
package portal;

// Stand-in for the company's portal server (the server the app posts to, which also commands the
// customers' alarm panels), which can't be had here. HTTPS on 127.0.0.1:443 with a self-signed
// certificate made by the JDK's keytool (target/portal); it answers every /mobile/<path> the app posts
// to from a state loaded from stubs/portal/dados.json and changed by the requests, and serves the
// placeholder photos of stubs/portal/fotos. Start it alone from the project root:
//     java stubs/portal/PortalServer.java
// Tests start it in-process with PortalServer.iniciar() and stop it with PortalServer.parar().

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class PortalServer {
    public static final Path PASTA = Path.of("stubs/portal"), ALVO = Path.of("target/portal");
    private static final String SENHA_LOJA = "changeit";
    private static final Object TRAVA = new Object();
    private static final List<Requisicao> REQUISICOES = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer servidor;

    /** The state: dados.json parsed into Maps, Lists, Strings, Integers and Doubles, changed by the requests. */
    public static Map<String, Object> estado;

    /** One request as it arrived: the Host header, the path and the form fields. */
    public record Requisicao(String host, String caminho, Map<String, String> campos) {}

    public static void main(String[] args) throws Exception {
        iniciar();
        System.out.println("Portal stand-in em https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Starts (or restarts) the server with the state freshly loaded from dados.json. */
    public static synchronized PortalServer iniciar() throws Exception {
        parar();
        prepararCertificado();
        synchronized (TRAVA) {
            estado = (Map<String, Object>) new Json(Files.readString(PASTA.resolve("dados.json"))).valor();
            REQUISICOES.clear();
        }
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ALVO.resolve("keystore.p12"))) {
            chaves.load(in, SENHA_LOJA.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, SENHA_LOJA.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", PortalServer::atender);
        servidor.start();
        return new PortalServer();
    }

    public static synchronized void parar() {
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
    }

    /** Makes target/portal/keystore.p12 and truststore.jks (and portal.crt, PEM) when either is missing. */
    public static synchronized void prepararCertificado() throws Exception {
        Path chaves = ALVO.resolve("keystore.p12"), confianca = ALVO.resolve("truststore.jks"), certificado = ALVO.resolve("portal.crt");
        if (Files.exists(chaves) && Files.exists(confianca))
            return;
        Files.createDirectories(ALVO);
        for (Path p : List.of(chaves, confianca, certificado))
            Files.deleteIfExists(p);
        StringJoiner san = new StringJoiner(",", "SAN=", ",ip:127.0.0.1");
        for (String linha : Files.readAllLines(PASTA.resolve("hosts")))
            if (!linha.isBlank() && !linha.startsWith("#"))
                san.add("dns:" + linha.trim().split("\\s+")[1]);
        keytool("-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=mobile.portal.example", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", chaves.toString(), "-storepass", SENHA_LOJA, "-keypass", SENHA_LOJA);
        keytool("-exportcert", "-rfc", "-alias", "portal", "-keystore", chaves.toString(), "-storepass", SENHA_LOJA,
                "-file", certificado.toString());
        keytool("-importcert", "-noprompt", "-alias", "portal", "-file", certificado.toString(), "-storetype", "JKS",
                "-keystore", confianca.toString(), "-storepass", SENHA_LOJA);
    }

    private static void keytool(String... argumentos) throws Exception {
        List<String> comando = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        comando.addAll(List.of(argumentos));
        Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
        String saida = new String(processo.getInputStream().readAllBytes(), UTF_8);
        if (processo.waitFor() != 0)
            throw new IOException("keytool falhou: " + saida);
    }

    /** The activation code last issued to this phone (standing in for the SMS), or null. */
    public static String codigoAtivacao(String telefone) {
        synchronized (TRAVA) {
            String codigo = null;
            for (Object t : mapa(estado, "tokens").values())
                if (s(((Map<String, Object>) t).get("telefone")).equals(telefone))
                    codigo = s(((Map<String, Object>) t).get("codigo"));
            return codigo;
        }
    }

    /** While set, requests that do not arrive at this host get REDIRECT to it; null or "" clears it. */
    public static void redirecionarPara(String host) {
        synchronized (TRAVA) {
            estado.put("redirecionamento", s(host));
        }
    }

    public static List<Requisicao> requisicoes() {
        synchronized (REQUISICOES) {
            return new ArrayList<>(REQUISICOES);
        }
    }

    public static Map<String, Object> conta(String idConta) {
        synchronized (TRAVA) {
            return achar(lista(estado, "contas"), "idConta", idConta);
        }
    }

    public static Map<String, Object> alarme(String idMsg) {
        synchronized (TRAVA) {
            return achar(lista(estado, "alarmes"), "idMsg", idMsg);
        }
    }

    /** The central closed this alarm or panic: atualizaLocalizacaoPanico answers CONCLUIDO from now on. */
    public static void encerrarAlarme(String idMsg) {
        synchronized (TRAVA) {
            alarme(idMsg).put("estado", "FINALIZADO");
        }
    }

    /** Another contact took this alarm: aceitarAlarme, gerarOs and ignorarTratamento answer IGNORAR. */
    public static void tomarPorOutroContato(String idMsg) {
        synchronized (TRAVA) {
            alarme(idMsg).put("tratadoPor", "outro contato");
        }
    }

    private static void atender(HttpExchange troca) throws IOException {
        try (troca) {
            String host = s(troca.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String caminho = troca.getRequestURI().getPath();
            Map<String, String> campos = new LinkedHashMap<>();
            for (String par : new String(troca.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int igual = par.indexOf('=');
                if (!par.isEmpty())
                    campos.put(URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), UTF_8),
                            igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), UTF_8));
            }
            REQUISICOES.add(new Requisicao(host, caminho, Collections.unmodifiableMap(campos)));
            byte[] corpo = new byte[0];
            String tipo = "image/png";
            if (caminho.startsWith("/mobile/")) {
                Map<String, Object> resposta;
                synchronized (TRAVA) {
                    resposta = responder(host, caminho.substring(8), campos);
                }
                System.out.println(host + " " + caminho + " " + campos + " -> " + (resposta == null ? "404" : resposta.get("message")));
                if (resposta != null)
                    corpo = json(resposta).getBytes(UTF_8);
                tipo = "application/json; charset=utf-8";
            } else {
                Path arquivo = PASTA.resolve(caminho.substring(1)).normalize();
                if (arquivo.startsWith(PASTA.resolve("fotos")) && Files.isRegularFile(arquivo))
                    corpo = Files.readAllBytes(arquivo);
                System.out.println(host + " " + caminho + " -> " + (corpo.length > 0 ? "200" : "404"));
            }
            troca.getResponseHeaders().set("Content-Type", tipo);
            troca.sendResponseHeaders(corpo.length > 0 ? 200 : 404, corpo.length > 0 ? corpo.length : -1);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(corpo);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /** The reply to one /mobile/<acao> request, or null for an unknown path (404). */
    private static Map<String, Object> responder(String host, String acao, Map<String, String> f) {
        String redirecionamento = s(estado.get("redirecionamento"));
        if (!redirecionamento.isEmpty() && !redirecionamento.equals(host))
            return m("message", "REDIRECT", "urlRedirecionamento", redirecionamento,
                    "hostRedirecionamento", estado.get("hostRedirecionamento"), "idServidorEmpresa", estado.get("idServidorEmpresa"));
        if (estado.get("motivoMigracao") != null)
            return m("message", "MIGRANDO", "motivo", estado.get("motivoMigracao"));
        Map<String, Object> tel = telefone(f.get("token")), conta = conta(f.get("idConta"));
        Map<String, Object> alarme = alarme(f.getOrDefault("idMsg", f.getOrDefault("idProvidencia", f.get("idMessagePanico"))));
        if (!estado.get("dbUsername").equals(f.get("dbUsername")) || !estado.get("dbPassword").equals(f.get("dbPassword"))
                || f.containsKey("idEmpresa") && !estado.get("idEmpresa").equals(f.get("idEmpresa")))
            return m("message", "ERROR", "descricao", "Acesso negado");
        if (f.containsKey("idConta") && conta == null)
            return m("message", "ERRO", "descricao", "Conta não encontrada");
        String a = s(f.get("acao")), v;
        switch (acao) {
            case "getToken": {
                Map<String, Object> t = achar(lista(estado, "telefones"), "numero", f.get("telefone"));
                if (t == null)
                    return m("message", "ERRO");
                String token = UUID.randomUUID().toString().replace("-", ""), codigo = String.format("%06d", new SecureRandom().nextInt(1000000));
                mapa(estado, "tokens").put(token, m("telefone", t.get("numero"), "codigo", codigo, "ativo", false));
                System.out.println("SMS para " + t.get("numero") + ": código de ativação " + codigo);
                return m("message", "OK", "token", token);
            }
            case "validaCode": {
                Map<String, Object> t = (Map<String, Object>) mapa(estado, "tokens").get(f.get("token"));
                if (t == null)
                    return m("message", "NOTOKEN");
                if (!s(f.get("code")).replaceAll("\\D", "").equals(t.get("codigo")))
                    return m("message", "ERRO");
                t.put("ativo", true);
                return m("message", "OK", "code", t.get("codigo"), "idEmpresa", estado.get("idEmpresa"));
            }
            case "registration":
                if (tel == null)
                    return m("message", "ERRO");
                tel.put("registrationId", f.get("registrationId"));
                return m("message", "OK");
            case "getAccounts": {
                if (tel == null)
                    return m("message", "ERRO");
                if (!s(f.get("registrationId")).matches("|null"))
                    tel.put("registrationId", f.get("registrationId"));
                List<Object> contas = new ArrayList<>();
                for (Object id : lista(tel, "contas")) {
                    Map<String, Object> c = conta(s(id)), r = m("idConta", c.get("idConta"), "nomeConta", c.get("nomeConta"));
                    c.forEach((k, x) -> {
                        if (k.startsWith("tem") || k.equals("pushAtiva"))
                            r.put(k, x);
                    });
                    r.put("moduloAutomacao", s(c.get("moduloAutomacao")));
                    r.put("particoes", particoes(c, false));
                    r.put("cameras", lista(c, "cameras"));
                    contas.add(r);
                }
                return m("message", "OK", "contas", contas);
            }
            case "validaSenhaMobile":
                v = senha(f, tel, acao);
                return m("message", v.equals("WRONG_PASSWORD") ? "ERRO" : v.equals("ERROR") ? "ERROR" : "OK");
            case "trocarSenhaMobile": {
                String nova = s(f.get("senha"));
                boolean coacao = s(f.get("tipoSenha")).equals("1");
                if (tel == null || nova.length() < 4 || coacao && nova.equals(tel.get("senha")))
                    return m("message", "ERRO");
                tel.put(coacao ? "senhaCoacao" : "senha", nova);
                return m("message", "OK", "senha", tel.get("senha"));
            }
            case "armadoDesarmado": {
                Map<String, Object> p = achar(lista(conta, "particoes"), "noParticao", f.get("noParticao"));
                Map<String, Object> r = m("message", "OK", "liberaArmeDesarme", libera(f), "armadoDesarmado", p == null ? 0 : i(p.get("armadoDesarmado")));
                if (!lista(conta, "particoes").isEmpty())
                    r.put("dadosParticoes", particoes(conta, true));
                return r;
            }
            case "consultaVersaoApp": {
                Map<String, Object> p = achar(lista(conta, "particoes"), "noParticao", f.get("noParticao"));
                return m("message", "OK", "ultimaVersao", estado.get("ultimaVersao"), "statusParticao", p == null ? m()
                        : m("message", "OK", "armadoDesarmado", i(p.get("armadoDesarmado")), "liberaArmeDesarme", libera(f)));
            }
            case "automacao": {
                if (a.equals("GET"))
                    return m("message", "OK", "acao", a, "modulo", s(conta.get("moduloAutomacao")),
                            "countPgm", lista(conta, "pgms").size(), "pgms", lista(conta, "pgms"));
                v = senha(f, tel, acao);
                if (!aceita(v))
                    return m("message", v);
                String erro = comando(conta, s(f.get("comando")), f.get("parametro"), f.get("idZonasSelecionadas"));
                if (erro != null)
                    return m("message", "ERROR", "descricao", erro);
                if (alarme != null)
                    alarme.put("estado", "ARMADO");
                return m("message", v, "acao", a, "descricao", "Central acatou o comando");
            }
            case "getZonasSContaSomaseg":
                return m("message", "OK", "countZonas", lista(conta, "zonas").size(), "zonas", comParticao(conta, "zonas"));
            case "getUsuariosSContaSomaseg":
                return m("message", "OK", "countUsuarios", lista(conta, "usuarios").size(), "usuarios", comParticao(conta, "usuarios"));
            case "getFotosSConta":
                return m("message", "OK", "countFotos", lista(conta, "fotos").size(), "fotos", lista(conta, "fotos"));
            case "cameraMulti":
                return m("message", "OK", "countCameras", lista(conta, "cameras").size(), "cameras", lista(conta, "cameras"));
            case "boleto": {
                List<Object> titulos = lista(conta, "titulos");
                if (a.equals("LISTAR"))
                    return m("message", "OK", "acao", a, "countTitulos", titulos.size(), "titulos", titulos);
                if (!a.equals("ENVIAR") || titulos.isEmpty())
                    return m("message", "ERRO", "acao", a, "resposta_message", a.equals("ENVIAR") ? "Não há titulos em aberto para este cliente" : "Ação inválida");
                lista(conta, "boletosEnviados").add(m("quantidade", titulos.size(), "email", conta.get("email"), "dataHora", agora()));
                return m("message", "OK", "acao", a, "resposta_message", titulos.size() + " boleto(s) enviado(s) para " + conta.get("email"));
            }
            case "plano":
                return conta.get("plano") == null ? m("message", "ERRO") : m("message", "OK", "plano", conta.get("plano"));
            case "historico": {
                List<Object> eventos = lista(conta, "eventos");
                int inicio = Math.min(eventos.size(), 10 * i(f.get("contador"))), fim = Math.min(eventos.size(), inicio + 10);
                return m("message", "OK", "countEventos", fim - inicio, "temMais", fim < eventos.size() ? 1 : 0,
                        "eventos", new ArrayList<>(eventos.subList(inicio, fim)));
            }
            case "os":
                if (s(f.get("descricao")).isBlank())
                    return m("message", "ERRO");
                return m("message", "OK", "numeroOs", novaOs(conta, f.get("data"), f.get("descricao"), null));
            case "sac":
            case "comercial": {
                String texto = s(f.get(acao.equals("sac") ? "reclamacao" : "solicitacao"));
                if (texto.isBlank())
                    return m("message", "ERRO");
                lista(conta, acao.equals("sac") ? "reclamacoes" : "solicitacoes").add(m("texto", texto, "dataHora", agora()));
                return m("message", "OK");
            }
            case "entradaAssistida":
                lista(conta, "entradasAssistidas").add(m("telefone", tel == null ? null : tel.get("numero"), "dataHora", agora()));
                return m("message", "OK");
            case "habilitaDesabilitaNotificacao": {
                String pedido = s(f.get("ativaDesativa"));
                if (tel == null || !pedido.matches("[01]"))
                    return m("message", "ERRO", "situacao", pedido.equals("1") ? 1 : 0);
                conta.put("pushAtiva", Integer.valueOf(pedido));
                return m("message", "OK", "situacao", Integer.valueOf(pedido));
            }
            case "emergencia": {
                Map<String, Object> posicao = posicao(f);
                lista(conta, "emergencias").add(m("acao", a, "posicao", posicao, "dataHora", agora()));
                return m("message", "OK", "acao", a, "semLocalizacao", posicao == null ? "1" : "0");
            }
            case "entradaSegura":
                v = a.equals("SEGURO") ? senha(f, tel, acao) : "OK";
                if (aceita(v))
                    lista(conta, "entradasSeguras").add(m("acao", a, "posicao", posicao(f), "dataHora", agora()));
                return m("message", v);
            case "geraAlarmePanic": {
                int ultimo = 5000;
                for (Object x : lista(estado, "alarmes"))
                    ultimo = Math.max(ultimo, i(((Map<String, Object>) x).get("idMsg")));
                Map<String, Object> posicao = posicao(f), panico = m("idMsg", String.valueOf(ultimo + 1), "idConta", f.get("idConta"),
                        "tipoAlarme", "PANICO", "estado", "NOVO", "posicoes", new ArrayList<>());
                if (posicao != null)
                    lista(panico, "posicoes").add(posicao);
                lista(estado, "alarmes").add(panico);
                return m("message", "OK", "idMessage", panico.get("idMsg"), "semLocalizacao", posicao == null ? "1" : "0");
            }
            case "atualizaLocalizacaoPanico":
                if (alarme == null)
                    return m("message", "ERRO");
                if (s(alarme.get("estado")).equals("FINALIZADO"))
                    return m("message", "CONCLUIDO");
                if (posicao(f) != null)
                    lista(alarme, "posicoes").add(posicao(f));
                return m("message", "OK");
            case "getUltimaLocalizacaoPanico": {
                List<Object> posicoes = alarme == null ? List.of() : lista(alarme, "posicoes");
                if (posicoes.isEmpty())
                    return m("message", "ERRO");
                Map<String, Object> p = (Map<String, Object>) posicoes.get(posicoes.size() - 1);
                Map<String, Object> r = m("message", "OK", "latitude", s(p.get("latitude")), "longitude", s(p.get("longitude")));
                for (String k : List.of("ruaEstimada", "numeroEstimado", "bairroEstimado", "cidadeEstimada", "estadoEstimado"))
                    r.put(k, s(alarme.get(k)));
                return r;
            }
            case "aceitarAlarme":
            case "gerarOs":
            case "ignorarTratamento": {
                if (alarme == null)
                    return m("message", "ERRO");
                String por = s(alarme.get("tratadoPor")), eu = tel == null ? "app" : s(tel.get("numero"));
                if (!por.isEmpty() && !por.equals(eu))
                    return m("message", "IGNORAR");
                alarme.put("tratadoPor", eu);
                alarme.put("estado", acao.equals("aceitarAlarme") ? "ACEITO" : acao.equals("gerarOs") ? "OS_GERADA" : "IGNORADO");
                if (acao.equals("gerarOs"))
                    novaOs(conta, agora(), f.get("motivo"), alarme.get("idMsg"));
                return m("message", "OK");
            }
            case "prorrogacao":
                if (alarme == null)
                    return m("message", "ERRO");
                v = senha(f, tel, acao);
                if (aceita(v)) {
                    alarme.put("estado", "PRORROGADO");
                    alarme.put("prorrogacao", f.get("tempo"));
                }
                return m("message", v);
            case "disparo": {
                if (alarme == null)
                    return m("message", "ERRO");
                if (a.equals("GETZONAS")) {
                    StringJoiner zonas = new StringJoiner("\n");
                    for (Object z : lista(conta(s(alarme.get("idConta"))), "zonas"))
                        if (i(((Map<String, Object>) z).get("violada")) == 1)
                            zonas.add("Zona " + ((Map<String, Object>) z).get("numero") + " - " + ((Map<String, Object>) z).get("nome"));
                    return m("message", "OK", "acao", a, "zonas", zonas.length() == 0 ? "Nenhuma zona violada" : zonas.toString());
                }
                if (a.equals("GETDESARMADO"))
                    return m("message", "OK", "acao", a, "desarmado", s(alarme.get("desarmado")));
                v = a.equals("OK") ? senha(f, tel, acao) : "OK";
                if (aceita(v))
                    alarme.put("estado", a.equals("OK") ? "FINALIZADO" : a);
                return m("message", v, "acao", a);
            }
            case "inspecao":
                if (alarme == null)
                    return m("message", "ERRO");
                if (a.equals("FOTOS"))
                    return m("message", "OK", "acao", a, "countFotosInspecao", lista(alarme, "fotosInspecao").size(),
                            "urlFotosInspecao", lista(alarme, "fotosInspecao"));
                alarme.put("estado", a.equals("LIBERAR") ? "FINALIZADO" : "AGUARDANDO");
                return m("message", "OK", "acao", a);
            default:
                return null;
        }
    }

    /** Carries out an automation command on the account; null when done, else the reason it was refused. */
    private static String comando(Map<String, Object> conta, String comando, String parametro, String idZonas) {
        if (i(conta.get("temAutomacao")) != 1)
            return "Conta sem automação";
        List<Object> particoes = lista(conta, "particoes"), zonas = new ArrayList<>();
        for (String id : s(idZonas).split(","))
            if (achar(lista(conta, "zonas"), "id", id) != null)
                zonas.add(achar(lista(conta, "zonas"), "id", id));
        List<Object> alvo = new ArrayList<>(comando.matches("[67]") ? particoes : List.of());
        if (comando.matches("[12]")) {
            if (achar(particoes, "noParticao", parametro) != null)
                alvo.add(achar(particoes, "noParticao", parametro));
            else
                for (Object z : zonas) {
                    Object p = achar(particoes, "noParticao", ((Map<String, Object>) z).get("numeroParticao"));
                    if (p != null && !alvo.contains(p))
                        alvo.add(p);
                }
            if (alvo.isEmpty())
                return "Partição não encontrada";
        } else if (comando.matches("[45]")) {
            Map<String, Object> pgm = achar(lista(conta, "pgms"), "noPgm", parametro);
            if (pgm == null)
                return "Saída não encontrada";
            pgm.put("ligada", comando.equals("4") ? 1 : 0);
        } else if (comando.equals("3") && zonas.isEmpty()) {
            return "Nenhuma zona selecionada";
        } else if (!comando.matches("[367]")) {
            return "Comando inválido";
        }
        if (comando.matches("[136]"))
            for (Object z : zonas)
                ((Map<String, Object>) z).put("anulada", 1);
        for (Object p : alvo)
            ((Map<String, Object>) p).put("armadoDesarmado", comando.matches("[16]") ? 1 : 0);
        return null;
    }

    /** OK, COACAO_PASSWORD (recorded in "coacoes"), WRONG_PASSWORD, or ERROR for an unknown token. */
    private static String senha(Map<String, String> f, Map<String, Object> tel, String acao) {
        if (tel == null)
            return "ERROR";
        if (s(f.get("senha")).equals(tel.get("senhaCoacao"))) {
            lista(estado, "coacoes").add(m("telefone", tel.get("numero"), "idConta", f.get("idConta"), "acao", acao, "dataHora", agora()));
            return "COACAO_PASSWORD";
        }
        return s(f.get("senha")).equals(tel.get("senha")) ? "OK" : "WRONG_PASSWORD";
    }

    private static boolean aceita(String resultadoSenha) {
        return resultadoSenha.equals("OK") || resultadoSenha.equals("COACAO_PASSWORD");
    }

    /** The phone of an activated token, or null. */
    private static Map<String, Object> telefone(String token) {
        Map<String, Object> t = (Map<String, Object>) mapa(estado, "tokens").get(token);
        return t != null && Boolean.TRUE.equals(t.get("ativo")) ? achar(lista(estado, "telefones"), "numero", t.get("telefone")) : null;
    }

    /** Partitions as the app reads them; with idConta and int noParticao for armadoDesarmado's dadosParticoes. */
    private static List<Object> particoes(Map<String, Object> conta, boolean comIdConta) {
        List<Object> r = new ArrayList<>();
        for (Object o : lista(conta, "particoes")) {
            Map<String, Object> p = (Map<String, Object>) o;
            int usuarios = 0;
            for (Object u : lista(conta, "usuarios"))
                if (s(((Map<String, Object>) u).get("numeroParticao")).equals(s(p.get("noParticao"))))
                    usuarios++;
            Map<String, Object> x = m("nome", p.get("nome"), "noParticao", s(p.get("noParticao")),
                    "armadoDesarmado", s(p.get("armadoDesarmado")), "quantidadeUsuarioParticao", s(usuarios));
            if (comIdConta) {
                x.put("idConta", i(conta.get("idConta")));
                x.put("noParticao", i(p.get("noParticao")));
            }
            r.add(x);
        }
        return r;
    }

    /** The account's zones or users, each with nomeParticao ("" for numeroParticao -1). */
    private static List<Object> comParticao(Map<String, Object> conta, String chave) {
        List<Object> r = new ArrayList<>();
        for (Object o : lista(conta, chave)) {
            Map<String, Object> x = new LinkedHashMap<>((Map<String, Object>) o);
            Map<String, Object> p = achar(lista(conta, "particoes"), "noParticao", x.get("numeroParticao"));
            x.put("nomeParticao", p == null ? "" : p.get("nome"));
            r.add(x);
        }
        return r;
    }

    private static int novaOs(Map<String, Object> conta, String data, String descricao, Object idMsg) {
        List<Object> ordens = lista(conta, "ordensServico");
        ordens.add(m("numero", ordens.size() + 1, "data", data, "descricao", descricao, "idMsg", idMsg, "situacao", "ABERTA"));
        return ordens.size();
    }

    /** The request's position, or null when it is 0/0 (no fix). */
    private static Map<String, Object> posicao(Map<String, String> f) {
        double latitude = Double.parseDouble(f.getOrDefault("latitude", "0")), longitude = Double.parseDouble(f.getOrDefault("longitude", "0"));
        return latitude == 0 && longitude == 0 ? null : m("latitude", latitude, "longitude", longitude, "dataHora", agora());
    }

    private static String libera(Map<String, String> f) {
        return "1".equals(f.get("liberaArmeDesarme")) ? "1" : "0";
    }

    private static String agora() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }

    private static Map<String, Object> m(Object... chavesValores) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < chavesValores.length; i += 2)
            r.put((String) chavesValores[i], chavesValores[i + 1]);
        return r;
    }

    private static List<Object> lista(Map<String, Object> o, String chave) {
        return (List<Object>) o.computeIfAbsent(chave, k -> new ArrayList<>());
    }

    private static Map<String, Object> mapa(Map<String, Object> o, String chave) {
        return (Map<String, Object>) o.computeIfAbsent(chave, k -> new LinkedHashMap<>());
    }

    private static Map<String, Object> achar(List<Object> lista, String chave, Object valor) {
        for (Object o : lista)
            if (s(((Map<String, Object>) o).get(chave)).equals(s(valor).trim()))
                return (Map<String, Object>) o;
        return null;
    }

    private static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static int i(Object o) {
        try {
            return Integer.parseInt(s(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String json(Object v) {
        if (v instanceof Map) {
            StringJoiner r = new StringJoiner(",", "{", "}");
            ((Map<String, Object>) v).forEach((k, x) -> r.add(json(k) + ":" + json(x)));
            return r.toString();
        }
        if (v instanceof List) {
            StringJoiner r = new StringJoiner(",", "[", "]");
            ((List<Object>) v).forEach(x -> r.add(json(x)));
            return r.toString();
        }
        if (!(v instanceof String))
            return String.valueOf(v);
        StringBuilder r = new StringBuilder("\"");
        for (char c : ((String) v).toCharArray())
            r.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return r.append('"').toString();
    }

    /** A minimal JSON reader for dados.json: objects, arrays, strings, numbers, true, false, null. */
    static class Json {
        private final String t;
        private int p;

        Json(String texto) {
            t = texto;
        }

        Object valor() {
            while (Character.isWhitespace(t.charAt(p)))
                p++;
            char c = t.charAt(p);
            if (c == '{' || c == '[') {
                Map<String, Object> objeto = new LinkedHashMap<>();
                List<Object> vetor = new ArrayList<>();
                p++;
                while (Character.isWhitespace(t.charAt(p)))
                    p++;
                if (t.charAt(p) == '}' || t.charAt(p) == ']')
                    p++;
                else
                    do {
                        if (c == '[') {
                            vetor.add(valor());
                        } else {
                            String chave = (String) valor();
                            while (t.charAt(p) != ':')
                                p++;
                            p++;
                            objeto.put(chave, valor());
                        }
                        while (Character.isWhitespace(t.charAt(p)))
                            p++;
                    } while (t.charAt(p++) == ',');
                return c == '{' ? objeto : vetor;
            }
            if (c == '"') {
                StringBuilder r = new StringBuilder();
                for (p++; (c = t.charAt(p++)) != '"'; r.append(c))
                    if (c == '\\') {
                        c = t.charAt(p++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(t.substring(p, p + 4), 16);
                            p += 4;
                        } else if ("bfnrt".indexOf(c) >= 0) {
                            c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                        }
                    }
                return r.toString();
            }
            int inicio = p;
            while (p < t.length() && (Character.isLetterOrDigit(t.charAt(p)) || "+-.".indexOf(t.charAt(p)) >= 0))
                p++;
            String palavra = t.substring(inicio, p);
            if (palavra.equals("true") || palavra.equals("false"))
                return Boolean.valueOf(palavra);
            if (palavra.equals("null"))
                return null;
            return palavra.matches("-?\\d+") ? (Object) Integer.valueOf(palavra) : (Object) Double.valueOf(palavra);
        }
    }
}
