/*
 * Holds the fixed strings and numbers the app shares: server endpoint URLs, namespaced action
 * names, a permission request code, two encoded credential strings and background channel labels.
 * Most endpoint URLs are built by appending a "/mobile/..." path to one base, and every action
 * name is built by appending ".action.<NAME>" to PACKAGE_NAME. So changing the base or
 * PACKAGE_NAME moves all values derived from it at once. The class is final and holds only static
 * final fields with constant initializers, so it carries no state and needs no call order.
 */
package br.com.tallevel.somaseg;

public final class Constants {

    /**
     * HOST is a standalone address literal; none of the URL constants below are built from it, so
     * changing it does not change any endpoint defined here.
     */
    public static final String HOST = "10.0.0.151";

    public static final String URL_SOMASEG  = "https://mobile.monitoring.example";
    /**
     * Every field here is a static final String set from string constants, so Java treats each as
     * a compile-time constant and copies its value into the classes that reference it. After
     * editing any value, those classes must be recompiled too, or they keep the old text.
     */
    public static final String URL_SOMASEG_LOGIN = URL_SOMASEG + "/mobile/login";
    public static final String URL_SOMASEG_REGISTRATION = URL_SOMASEG + "/mobile/registration";
    public static final String URL_SOMASEG_INSPECAO = URL_SOMASEG + "/mobile/inspecao";
    public static final String URL_SOMASEG_SAC = URL_SOMASEG + "/mobile/sac";
    public static final String URL_SOMASEG_OS = URL_SOMASEG + "/mobile/os";
    public static final String URL_SOMASEG_BOLETO = URL_SOMASEG + "/mobile/boleto";
    public static final String URL_SOMASEG_COMERCIAL = URL_SOMASEG + "/mobile/comercial";
    public static final String URL_SOMASEG_HISTORICO = URL_SOMASEG + "/mobile/historico";
    public static final String URL_SOMASEG_TOKEN = URL_SOMASEG + "/mobile/getToken";
    public static final String URL_SOMASEG_CAMERA = URL_SOMASEG + "/mobile/cameraMulti";
    public static final String URL_SOMASEG_PLANO = URL_SOMASEG + "/mobile/plano";
    public static final String URL_SOMASEG_CODE = URL_SOMASEG + "/mobile/validaCode";
    public static final String URL_SOMASEG_PGM = URL_SOMASEG + "/mobile/pgm";
    public static final String URL_GET_ACCOUNTS = URL_SOMASEG + "/mobile/getAccounts";
    public static final String URL_SOMASEG_ENTRADA_SEGURA = URL_SOMASEG + "/mobile/entradaSegura";
    public static final String URL_SOMASEG_ENTRADA_ASSISTIDA = URL_SOMASEG + "/mobile/entradaAssistida";
    public static final String URL_SOMASEG_BYPASS = URL_SOMASEG + "/mobile/bypass";
    public static final String URL_SOMASEG_PRORROGACAO = URL_SOMASEG + "/mobile/prorrogacao";
    public static final String URL_SOMASEG_ARMAR_DESARMAR = URL_SOMASEG + "/mobile/armarDesarmar";
    public static final String URL_SOMASEG_AUTOMACAO = URL_SOMASEG + "/mobile/automacao";
    public static final String URL_SOMASEG_ARMADO_DESARMADO = URL_SOMASEG + "/mobile/armadoDesarmado";
    /**
     * The image URL uses a separate host and is not derived from URL_SOMASEG, so moving the mobile
     * base leaves it unchanged.
     */
    public static final String URL_IMAGENS_INSPECAO = "https://www.monitoring.example";
    public static final String URL_SOMASEG_ZONAS = URL_SOMASEG + "/mobile/getZonasSContaSomaseg";
    public static final String URL_SOMASEG_USUARIOS = URL_SOMASEG + "/mobile/getUsuariosSContaSomaseg";
    public static final String URL_SOMASEG_DISPARO = URL_SOMASEG + "/mobile/disparo";
    public static final String URL_SOMASEG_FOTOS = URL_SOMASEG + "/mobile/getFotosSContaSomaseg";
    public static final String URL_SOMASEG_PROVIDENCIAS = URL_SOMASEG + "/mobile/getProvidenciasAlarme";
    public static final String URL_SOMASEG_EMERGENCIA = URL_SOMASEG + "/mobile/emergencia";
    public static final String URL_SOMASEG_GERA_ALARME = URL_SOMASEG + "/mobile/geraAlarmePanic";

    /**
     * From here down to URL_ATUALIZA_LOCALIZACAO_PANICO, each URL spells out the full host as a
     * literal instead of appending to URL_SOMASEG. They currently match the base, but a change to
     * URL_SOMASEG would not reach them; each must be edited by hand to stay in step.
     */
    public static final String URL_GERAR_OS = "https://mobile.monitoring.example/mobile/gerarOs";
    public static final String URL_ACEITAR_ALARME = "https://mobile.monitoring.example/mobile/aceitarAlarme";
    public static final String URL_IGNORAR_ALARME = "https://mobile.monitoring.example/mobile/ignorarTratamento";
    public static final String URL_AJUSTAR_NOTIFICACAO = "https://mobile.monitoring.example/mobile/habilitaDesabilitaNotificacao";
    public static final String URL_CONSULTAR_VERSAO_APP = "https://mobile.monitoring.example/mobile/consultaVersaoApp";
    public static final String URL_VALIDAR_SENHA = "https://mobile.monitoring.example/mobile/validaSenhaMobile";
    public static final String URL_TROCAR_SENHA = "https://mobile.monitoring.example/mobile/trocarSenhaMobile";
    public static final String URL_ATUALIZA_LOCALIZACAO_PANICO = "https://mobile.monitoring.example/mobile/atualizaLocalizacaoPanico";
    /**
     * Unlike the literal URLs just above it, this one is built from URL_SOMASEG again, so it
     * follows the base.
     */
    public static final String URL_SOMASEG_GET_ULTIMA_LOCALIZACAO_PANICO = URL_SOMASEG + "/mobile/getUltimaLocalizacaoPanico";

    //portal
    public static final String PACKAGE_NAME = "br.com.tallevel.mastersecurity.portal";
    public static final String APP_NAME = "MasterSecurity";
    public static final String TAG_DEBUG = "androidMeuAlarme";

    /**
     * The only int constant in the class. Code that compares a returned request code against it
     * matches by exact value, so any other request code used in the same flow must differ from
     * 101.
     */
    public static final int GPS_PERMISSION = 101;

    // ações para funções do serviço
    public static final String ACTION_GET_GPS_POSITION = PACKAGE_NAME + ".action.GET_GPS_POSITION";
    /**
     * The field name says POSITION, but the value ends in "RECEIVE_GPS_HTTP". Anything that
     * matches on the string, rather than on this constant, must use that value.
     */
    public static final String ACTION_RECEIVE_GPS_POSITION = PACKAGE_NAME + ".action.RECEIVE_GPS_HTTP";
    public static final String ACTION_RECEIVE_PUSH = PACKAGE_NAME + ".action.ACTION_RECEIVE_PUSH";
    public static final String ACTION_READ_ARMADO_DESARMADO = PACKAGE_NAME + ".action.ACTION_READ_ARMADO_DESARMADO";

    //Ações para onReceive do serviço
    public static final String ACTION_SEND_HTTP_GET_ACCOUNTS = PACKAGE_NAME + ".action.SEND_HTTP_GET_ACCOUNTS";
    public static final String ACTION_SEND_HTTP_LOGIN = PACKAGE_NAME + ".action.SEND_HTTP_LOGIN";
    public static final String ACTION_SEND_HTTP_REGISTRATION = PACKAGE_NAME + ".action.SEND_HTTP_REGISTRATION";
    public static final String ACTION_SEND_HTTP_INSPECAO = PACKAGE_NAME + ".action.SEND_HTTP_INSPECAO";
    public static final String ACTION_SEND_HTTP_SAC = PACKAGE_NAME + ".action.SEND_HTTP_SAC";
    public static final String ACTION_SEND_HTTP_OS = PACKAGE_NAME + ".action.SEND_HTTP_OS";
    public static final String ACTION_SEND_HTTP_BOLETO = PACKAGE_NAME + ".action.SEND_HTTP_BOLETO";
    public static final String ACTION_SEND_HTTP_COMERCIAL = PACKAGE_NAME + ".action.SEND_HTTP_COMERCIAL";
    public static final String ACTION_SEND_HTTP_HISTORICO = PACKAGE_NAME + ".action.SEND_HTTP_HISTORICO";
    public static final String ACTION_RECEIVE_HTTP_LOGIN = PACKAGE_NAME + ".action.RECEIVE_HTTP_LOGIN";
    public static final String ACTION_RECEIVE_HTTP_GET_ACCOUNTS = PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ACCOUNTS";
    /**
     * ACTION_RECEIVE_HTTP and ACTION_SEND_HTTP have no suffix, but they are still separate exact
     * strings. Action matching compares whole strings, not prefixes, so they do not catch the
     * suffixed actions that begin with the same text.
     */
    public static final String ACTION_RECEIVE_HTTP = PACKAGE_NAME + ".action.RECEIVE_HTTP";
    public static final String ACTION_RECEIVE_HTTP_REGISTRATION = PACKAGE_NAME + ".action.RECEIVE_HTTP_REGISTRATION";
    public static final String ACTION_RECEIVE_HTTP_INSPECAO = PACKAGE_NAME + ".action.RECEIVE_HTTP_INSPECAO";
    public static final String ACTION_RECEIVE_HTTP_COMERCIAL = PACKAGE_NAME + ".action.RECEIVE_HTTP_COMERCIAL";
    public static final String ACTION_RECEIVE_HTTP_BOLETO = PACKAGE_NAME + ".action.RECEIVE_HTTP_BOLETO";
    public static final String ACTION_RECEIVE_HTTP_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_OS";
    public static final String ACTION_RECEIVE_HTTP_SAC = PACKAGE_NAME + ".action.RECEIVE_HTTP_SAC";
    public static final String ACTION_RECEIVE_HTTP_HISTORICO = PACKAGE_NAME + ".action.RECEIVE_HTTP_HISTORICO";
    public static final String ACTION_RECEIVE_HTTP_TOKEN = PACKAGE_NAME + ".action.RECEIVE_HTTP_TOKEN";
    public static final String ACTION_SEND_HTTP_TOKEN = PACKAGE_NAME  + ".action.SEND_HTTP_TOKEN";
    public static final String ACTION_SEND_HTTP = PACKAGE_NAME + ".action.SEND_HTTP";
    public static final String ACTION_RECEIVE_HTTP_CAMERA = PACKAGE_NAME + ".action.RECEIVE_HTTP_CAMERA";
    public static final String ACTION_SEND_HTTP_CAMERA = PACKAGE_NAME + ".action.SEND_HTTP_CAMERA";
    public static final String ACTION_SEND_HTTP_PLANO = PACKAGE_NAME + ".action.SEND_HTTP_PLANO";
    public static final String ACTION_RECEIVE_HTTP_PLANO = PACKAGE_NAME + ".action.RECEIVE_HTTP_PLANO";
    public static final String ACTION_SEND_HTTP_CODE = PACKAGE_NAME + ".action.SEND_HTTP_CODE";
    public static final String ACTION_RECEIVE_HTTP_CODE = PACKAGE_NAME + ".action.RECEIVE_HTTP_CODE";
    public static final String ACTION_SEND_HTTP_PGM = PACKAGE_NAME + ".action.SEND_HTTP_PGM";
    public static final String ACTION_RECEIVE_HTTP_PGM = PACKAGE_NAME + ".action.RECEIVE_HTTP_PGM";
    public static final String ACTION_SEND_HTTP_DISPARO = PACKAGE_NAME + ".action.SEND_HTTP_DISPARO";
    public static final String ACTION_RECEIVE_HTTP_DISPARO = PACKAGE_NAME + ".action.RECEIVE_HTTP_DISPARO";
    public static final String ACTION_RECEIVE_HTTP_CAMERA_DISPARO = PACKAGE_NAME + ".action.RECEIVE_HTTP_CAMERA";
    public static final String ACTION_RECEIVE_HTTP_IGNORAR_ALARME = PACKAGE_NAME + ".action.RECEIVE_HTTP_IGNORAR_ALARME";
    public static final String ACTION_RECEIVE_HTTP_ACEITAR_ALARME = PACKAGE_NAME + ".action.RECEIVE_HTTP_ACEITAR_ALARME";
    public static final String ACTION_SEND_HTTP_IGNORAR_ALARME = PACKAGE_NAME + ".action.SEND_HTTP_IGNORAR_ALARME";
    public static final String ACTION_SEND_HTTP_ACEITAR_ALARME = PACKAGE_NAME + ".action.SEND_HTTP_ACEITAR_ALARME";
    public static final String ACTION_RECEIVE_HTTP_EMERGENCIA = PACKAGE_NAME + ".action.RECEIVE_HTTP_EMERGENCIA";
    public static final String ACTION_SEND_HTTP_EMERGENCIA = PACKAGE_NAME + ".action.SEND_HTTP_EMERGENCIA";
    public static final String ACTION_RECEIVE_HTTP_GERAR_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_GERAR_OS";
    public static final String ACTION_SEND_HTTP_GERAR_OS = PACKAGE_NAME + ".action.SEND_HTTP_GERAR_OS";
    public static final String ACTION_RECEIVE_HTTP_ENTRADA_SEGURA = PACKAGE_NAME + ".action.RECEIVE_HTTP_ENTRADA_SEGURA";
    /**
     * Both the send and receive ENTRADA_NAOSEGURA actions lack a URL constant of their own here.
     * Only ENTRADA_SEGURA and ENTRADA_ASSISTIDA have endpoint fields.
     */
    public static final String ACTION_RECEIVE_HTTP_ENTRADA_NAOSEGURA = PACKAGE_NAME + ".action.RECEIVE_HTTP_ENTRADA_NAOSEGURA";
    public static final String ACTION_RECEIVE_HTTP_ENTRADA_ASSISTIDA = PACKAGE_NAME + ".action.RECEIVE_HTTP_ENTRADA_ASSISTIDA";
    /**
     * This action uses the RECEIVE_TEMPO prefix rather than RECEIVE_HTTP, and this class defines
     * no SEND action with a matching suffix.
     */
    public static final String ACTION_RECEIVE_TEMPO_ENTRADA_SEGURA = PACKAGE_NAME + ".action.RECEIVE_TEMPO_ENTRADA_SEGURA";
    public static final String ACTION_RECEIVE_HTTP_BYPASS = PACKAGE_NAME + ".action.RECEIVE_HTTP_BYPASS";
    public static final String ACTION_RECEIVE_HTTP_PRORROGACAO = PACKAGE_NAME + ".action.RECEIVE_HTTP_PRORROGACAO";
    public static final String ACTION_RECEIVE_HTTP_ARMAR_DESARMAR = PACKAGE_NAME + ".action.RECEIVE_HTTP_ARMAR_DESARMAR";
    public static final String ACTION_RECEIVE_HTTP_AUTOMACAO = PACKAGE_NAME + ".action.RECEIVE_HTTP_AUTOMACAO";
    public static final String ACTION_RECEIVE_HTTP_ARMADO_DESARMADO = PACKAGE_NAME + ".action.RECEIVE_HTTP_ARMADO_DESARMADO";
    /**
     * The combined AUTOMACAO_ARMADO_DESARMADO actions have no combined URL field here.
     * URL_SOMASEG_AUTOMACAO and URL_SOMASEG_ARMADO_DESARMADO exist only as separate endpoints.
     */
    public static final String ACTION_RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO = PACKAGE_NAME + ".action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO";
    public static final String ACTION_SEND_HTTP_ARMAR_DESARMAR = PACKAGE_NAME + ".action.SEND_HTTP_ARMAR_DESARMAR";
    public static final String ACTION_SEND_HTTP_BYPASS = PACKAGE_NAME + ".action.SEND_HTTP_BYPASS";
    public static final String ACTION_SEND_HTTP_PRORROGACAO = PACKAGE_NAME + ".action.SEND_HTTP_PRORROGACAO";
    public static final String ACTION_SEND_HTTP_ENTRADA_SEGURA = PACKAGE_NAME + ".action.SEND_HTTP_ENTRADA_SEGURA";
    public static final String ACTION_SEND_HTTP_ENTRADA_NAOSEGURA = PACKAGE_NAME + ".action.SEND_HTTP_ENTRADA_NAOSEGURA";
    public static final String ACTION_SEND_HTTP_ENTRADA_ASSISTIDA = PACKAGE_NAME + ".action.SEND_HTTP_ENTRADA_ASSISTIDA";
    public static final String ACTION_SEND_HTTP_AUTOMACAO = PACKAGE_NAME + ".action.SEND_HTTP_AUTOMACAO";
    public static final String ACTION_SEND_HTTP_ARMADO_DESARMADO = PACKAGE_NAME + ".action.SEND_HTTP_ARMADO_DESARMADO";
    public static final String ACTION_SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO = PACKAGE_NAME + ".action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO";
    public static final String ACTION_RECEIVE_HTTP_ZONAS = PACKAGE_NAME + ".action.RECEIVE_HTTP_ZONAS";
    public static final String ACTION_SEND_HTTP_ZONAS = PACKAGE_NAME + ".action.SEND_HTTP_ZONAS";
    public static final String ACTION_RECEIVE_HTTP_USUARIOS = PACKAGE_NAME + ".action.RECEIVE_HTTP_USUARIOS";
    public static final String ACTION_SEND_HTTP_USUARIOS = PACKAGE_NAME + ".action.SEND_HTTP_USUARIOS";
    public static final String ACTION_RECEIVE_HTTP_FOTOS = PACKAGE_NAME + ".action.RECEIVE_HTTP_FOTOS";
    public static final String ACTION_SEND_HTTP_FOTOS = PACKAGE_NAME + ".action.SEND_HTTP_FOTOS";
    public static final String ACTION_RECEIVE_HTTP_PROVIDENCIAS = PACKAGE_NAME + ".action.RECEIVE_HTTP_PROVIDENCIAS";
    public static final String ACTION_SEND_HTTP_PROVIDENCIAS = PACKAGE_NAME + ".action.SEND_HTTP_PROVIDENCIAS";
    /**
     * From here to the end of the block, the SEND action is sometimes declared before its RECEIVE
     * partner and sometimes after. The order of declaration has no effect; only the string values
     * matter.
     */
    public static final String ACTION_SEND_HTTP_AJUSTAR_NOTIFICACAO = PACKAGE_NAME + ".action.SEND_HTTP_AJUSTAR_NOTIFICACAO";
    public static final String ACTION_RECEIVE_HTTP_AJUSTAR_NOTIFICACAO = PACKAGE_NAME + ".action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO";
    public static final String ACTION_RECEIVE_HTTP_CONSULTAR_VERSAO_APP = PACKAGE_NAME + ".action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP";
    public static final String ACTION_SEND_HTTP_CONSULTAR_VERSAO_APP = PACKAGE_NAME + ".action.SEND_HTTP_CONSULTAR_VERSAO_APP";
    public static final String ACTION_RECEIVE_HTTP_VALIDAR_SENHA = PACKAGE_NAME + ".action.RECEIVE_HTTP_VALIDAR_SENHA";
    public static final String ACTION_SEND_HTTP_VALIDAR_SENHA = PACKAGE_NAME + ".action.SEND_HTTP_VALIDAR_SENHA";
    public static final String ACTION_RECEIVE_HTTP_TROCAR_SENHA = PACKAGE_NAME + ".action.RECEIVE_HTTP_TROCAR_SENHA";
    public static final String ACTION_SEND_HTTP_TROCAR_SENHA = PACKAGE_NAME + ".action.SEND_HTTP_TROCAR_SENHA";
    public static final String ACTION_RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO = PACKAGE_NAME + ".action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO";
    public static final String ACTION_SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO = PACKAGE_NAME + ".action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO";
    /**
     * This pair pairs with URL_SOMASEG_GET_ULTIMA_LOCALIZACAO_PANICO, the one panic-location URL
     * that is derived from the base rather than written out in full.
     */
    public static final String ACTION_SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO = PACKAGE_NAME + ".action.SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO";
    public static final String ACTION_RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO = PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO";

    //criptografia
    public static final String DBUSERNAME = "vS0vQB0Ia/AYFw+XT68BMA==";
    public static final String DBPASSWORD = "dEkPOXBji0QRP950QBNN3s==";

    //channel
    public static final String ANDROID_CHANNEL_ID = "br.com.tallevel.somaseg.BACKGROUND";
    /**
     * The channel name is a separate display string from the ID. Editing it changes only the label
     * text, not the ANDROID_CHANNEL_ID value that code references.
     */
    public static final String ANDROID_CHANNEL_NAME = "Atualizar informações em segundo plano";


}
