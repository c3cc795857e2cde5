/*
 * Holds the state of the last push notification in Tray AppPreferences and gives alarm screens
 * helpers to read it, route to the matching screen, clear it, log out and ask for a password.
 * onCreate copies the stored push fields into instance fields and registers a local receiver, so a
 * push that arrives while the screen is open is read back from preferences and routed by its type.
 * The preference flags "alarme", "inspetor" and "mensagem" set to 1 mark pending work. The
 * Verifica methods test those flags and load the code needed for routing, and the Apagar methods
 * reset them. Subclasses supply the layout and AcaoModal, which runs once the password dialog
 * accepts input.
 */
package br.com.tallevel.somaseg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.grandcentrix.tray.AppPreferences;

public abstract class BaseAlarmeActivity extends AppCompatActivity {
	/**
	 * Set only by CancelAlarm, which rebuilds the pending intent so it can be cancelled.
	 */
	public PendingIntent alarmIntent;
	public AlarmManager alarmMgrB;
	public AppPreferences appPreferences;
	protected AlertDialog modalSenha;
	protected AlertDialog modalMensagem;
	protected String password;
	/**
	 * Action code saved by ModalSenha and passed to AcaoModal when the user confirms, because the
	 * click listener runs after ModalSenha has returned.
	 */
	protected int acaoModal;
	protected PushMessageReceiver mPushMessageReceiver;
	protected String idMsg = "";
	protected String idContaPush = "";
	protected String idEmpresaPush = "";
	protected String idPainel = "";
	protected String noParticao = "";
	protected String nomeParticao = "";
	protected String noZona = "";
	protected String nomeZona = "";
	protected String mensagem = "";
	/**
	 * Filled only by VerificaMensagem, from "push_mensagem", when the message flag is 1.
	 */
	protected String mensagemModal;
	protected String nomeConta = "";
	protected String token = "";
	protected String code = "";
	/**
	 * Stays null until VerificaAlarme finds the alarm flag at 1 and loads the event code.
	 */
	protected String tipoNotificacao;
	protected String tipoResposta;
	protected String tipoAlarme = "";
	protected int alarmeAceito = 0;
	protected String podeArmar = "";
	/**
	 * Failed-password count for this activity instance; it starts at 0 with each new instance and
	 * triggers logout at 3.
	 */
	protected int wrongPassword = 0;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The layout comes from the subclass, so subclasses must return a valid layout id before
		// any findViewById.
		setContentView( getLayoutResourceId() );


		// Must be created before RecuperaInfoNotificacao, which reads from it.
		appPreferences = new AppPreferences(getApplicationContext( ));
		RecuperaInfoNotificacao();

		// The null check keeps the same receiver from being registered twice for this instance.
		if( mPushMessageReceiver == null ){
			mPushMessageReceiver = new PushMessageReceiver();
			// Only broadcasts sent through LocalBroadcastManager in this process with this exact
			// action reach the receiver.
			IntentFilter filterPush = new IntentFilter( "br.com.tallevel.mastersecurity.portal.action.ACTION_RECEIVE_PUSH" );
			LocalBroadcastManager.getInstance( this ).registerReceiver( mPushMessageReceiver, filterPush );
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if( mPushMessageReceiver != null ){
			try{
				LocalBroadcastManager.getInstance( this ).unregisterReceiver( mPushMessageReceiver );
				mPushMessageReceiver = null;
			}catch (IllegalStateException e) {
				System.out.println("Não foi possível unregistrar httpreceiver");
			}
		}
	}

	/**
	 * Picks the screen for an event code: "4+2_NARM" opens TratamentoActivity, "AMBIENTEOK" opens
	 * InspecaoActivity, "AMBIENTEVIOLADO" opens MainActivity, "CLEAR" and "MENSAGEM" only show a
	 * toast, and any other code opens DisparoActivity. The argument must not be null, because
	 * equals is called on it.
	 */
	protected void TrataNotificacao(String tipoNotificacao)
	{
		Intent intent;
		if(tipoNotificacao.equals("4+2_NARM"))
		{
			intent = new Intent(getApplicationContext(), TratamentoActivity.class);
			// These flags clear the current task, so the opened screen becomes the only one in it
			// and Back does not return here.
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
			startActivity(intent);
		}
		else if(tipoNotificacao.equals("AMBIENTEOK"))
		{
			intent = new Intent(getApplicationContext(), InspecaoActivity.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
			startActivity(intent);
		}
		else if(tipoNotificacao.equals("AMBIENTEVIOLADO"))
		{
			intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
			startActivity(intent);
		}
		else if(tipoNotificacao.equals("CLEAR"))
		{
			ShowToastMessage("Tratamento transferido para outro contato");
		}
		else if(tipoNotificacao.equals("MENSAGEM"))
		{
			ShowToastMessage("SMS CHEGOU");
		}
		else
		{
			// Any unlisted code ends here, including the empty string that VerificaAlarme loads
			// when "push_protocoloCodigoEvento" is missing.
			intent = new Intent(getApplicationContext(), DisparoActivity.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
			startActivity(intent);
		}
	}

	protected void ShowToastMessage(String message)
	{
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	protected boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null NetworkInfo means no active network, so the method returns false without calling
		// isConnected.
		return ni != null && ni.isConnected();
	}

	protected abstract int getLayoutResourceId();

	/**
	 * The third call in the same instance logs out: 0 becomes 1 and 2 with no effect, then 3 meets
	 * the limit and alarm and inspector state are cleared before Logout wipes all preferences.
	 */
	protected void IncrementaSenhaErrada()
	{
		wrongPassword++;

		if(wrongPassword >= 3)
		{
			ApagarInfoAlarme();
			ApagarInfoInspetor();
			Logout();
		}
	}

	/**
	 * Returns true only when the "alarme" flag is 1, and in that case loads the event code into
	 * tipoNotificacao for TrataNotificacao.
	 */
	protected boolean VerificaAlarme()
	{
		try
		{
			boolean existeAlarme = false;
			int alarme = 0;
			// A missing key leaves alarme at 0, so the method returns false without reading the
			// event code.
			if(appPreferences.contains("alarme"))
			{
				alarme = appPreferences.getInt("alarme", 0);
			}

			if(alarme == 1)
			{
				existeAlarme = true;
				tipoNotificacao = appPreferences.getString("push_protocoloCodigoEvento", "");
			}

			return  existeAlarme;
		}
		catch (Exception e)
		{
			// Any error while reading shows a toast and falls through to return false, so callers
			// treat a failed read as no pending alarm.
			ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
		}

		return false;
	}

	/**
	 * Works like VerificaAlarme, using the "inspetor" flag and loading the reply type into
	 * tipoResposta.
	 */
	protected boolean VerificaInspetor()
	{
		try
		{
			boolean existeInspetor = false;
			int inspetor = 0;
			if(appPreferences.contains("inspetor"))
			{
				inspetor = appPreferences.getInt("inspetor", 0);
			}

			if(inspetor == 1)
			{
				existeInspetor = true;
				tipoResposta = appPreferences.getString("tipoResposta", "");
			}

			return  existeInspetor;
		}
		catch (Exception e)
		{
			ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
		}

		return false;
	}

	protected boolean VerificaMensagem()
	{
		try
		{
			boolean existeMensagem = false;
			// This local variable hides the mensagem field, so the field keeps its value here.
			int mensagem = 0;
			if(appPreferences.contains("mensagem"))
			{
				mensagem = appPreferences.getInt("mensagem", 0);
			}

			if(mensagem == 1)
			{
				existeMensagem = true;
				mensagemModal = appPreferences.getString("push_mensagem", "");
			}

			return  existeMensagem;
		}
		catch (Exception e)
		{
			ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
		}

		return false;
	}

	protected void TrataMensagem(String msg)
	{
		// The dialog does not block, so the flag is cleared right after it opens, not when the
		// user presses OK.
		ModalMensagem(msg);

		ApagarInfoMensagem();
	}

	/**
	 * Only the two environment replies act. Any other value does nothing, and a null value fails
	 * on equals.
	 */
	protected void TrataInspetor(String tipoMensagem){

		if(tipoMensagem.equals("AMBIENTEOK"))
		{
			Intent intent;

			intent = new Intent(getApplicationContext(), InspecaoActivity.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
			startActivity(intent);
		}
		else if(tipoMensagem.equals("AMBIENTEVIOLADO"))
		{
			// A violated environment ends both the alarm and the inspection before returning to
			// MainActivity.
			ApagarInfoAlarme();
			ApagarInfoInspetor();

			Intent intent;

			intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
			startActivity(intent);
		}
	}

	protected void ApagarInfoMensagem()
	{
		try
		{
			appPreferences.put("mensagem", 0);
		}
		catch (Exception e)
		{
			System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Resets the alarm flag and the acceptance flag and drops every push key tied to the alarm.
	 * All of it runs in one try, so an exception partway leaves the later keys in place.
	 */
	protected void ApagarInfoAlarme()
	{
		try
		{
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
			appPreferences.remove("push_temFotoInspecao");
			appPreferences.remove("push_token");
			appPreferences.remove("push_permiteArmar");
			appPreferences.remove("push_dadosParticao");
			appPreferences.remove("push_latitudePanico");
			appPreferences.remove("push_longitudePanico");
			appPreferences.remove("push_ruaEstimadaPanico");
			appPreferences.remove("push_numeroEstimadoPanico");
			appPreferences.remove("push_bairroEstimadoPanico");
			appPreferences.remove("push_cidadeEstimadaPanico");
			appPreferences.remove("push_estadoEstimadoPanico");

			appPreferences.put("alarmeAceito", 0);
		}
		catch (Exception e)
		{
			System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Removes only the inspection flag, its reply type and the shared event and location keys.
	 * Message text, token and panic data stay.
	 */
	protected void ApagarInfoInspetor()
	{
		try
		{
			appPreferences.put("inspetor", 0);
			appPreferences.remove("tipoResposta");
			appPreferences.remove("push_idConta");
			appPreferences.remove("push_idEmpresa");
			appPreferences.remove("push_protocoloCodigoEvento");
			appPreferences.remove("push_idMsg");
			appPreferences.remove("push_idPainel");
			appPreferences.remove("push_noParticao");
			appPreferences.remove("push_nomeParticao");
			appPreferences.remove("push_noZona");
			appPreferences.remove("push_nomeZona");
		}
		catch (Exception e)
		{
			System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Each field is overwritten only when its key exists. A missing key leaves the field's current
	 * value, so values read before an Apagar call stay in memory.
	 */
	protected void RecuperaInfoNotificacao()
	{
		try
		{
			if(appPreferences.contains("push_idConta"))
			{
				idContaPush = appPreferences.getString("push_idConta", "");
			}

			if(appPreferences.contains("push_idEmpresa"))
			{
				idEmpresaPush = appPreferences.getString("push_idEmpresa", "");
			}

			if(appPreferences.contains("push_mensagem"))
			{
				mensagem = appPreferences.getString("push_mensagem", "");
			}

			if(appPreferences.contains("push_nomeconta"))
			{
				nomeConta = appPreferences.getString("push_nomeconta", "");
			}

			if(appPreferences.contains("push_idMsg"))
			{
				idMsg = appPreferences.getString("push_idMsg", "");
			}

			if(appPreferences.contains("push_idPainel"))
			{
				idPainel = appPreferences.getString("push_idPainel", "");
			}

			if(appPreferences.contains("push_noParticao"))
			{
				noParticao = appPreferences.getString("push_noParticao", "");
			}

			if(appPreferences.contains("push_nomeParticao"))
			{
				nomeParticao = appPreferences.getString("push_nomeParticao", "");
			}

			if(appPreferences.contains("push_noZona"))
			{
				noZona = appPreferences.getString("push_noZona", "");
			}

			if(appPreferences.contains("push_nomeZona"))
			{
				nomeZona = appPreferences.getString("push_nomeZona", "");
			}

			if(appPreferences.contains("tipoAlarme"))
			{
				tipoAlarme = appPreferences.getString("tipoAlarme", "");
			}

			if(appPreferences.contains("alarmeAceito"))
			{
				alarmeAceito = appPreferences.getInt("alarmeAceito", 0);
			}

			if(appPreferences.contains("push_token"))
			{
				token = appPreferences.getString("push_token", "");
			}

			if(appPreferences.contains("push_permiteArmar"))
			{
				podeArmar = appPreferences.getString("push_permiteArmar", "");
			}
		}
		catch (Exception e)
		{
			ShowToastMessage("Houve um erro ao recuperar as informações - BaseAlarmeActivity");
			System.out.println(e);
		}
	}

	protected void CancelAlarm()
	{
		// Rebuilding the intent with the same target, action and request code 1 is what lets
		// cancel match an alarm set with those values. A different action or code would leave it
		// running.
		alarmMgrB = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
		intent.setAction("VERIFY_BACKGROUND");
		alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgrB.cancel(alarmIntent);
	}

	protected void FinalizarTratamento()
	{
		// Only alarm state is cleared here, and inspection state stays.
		ApagarInfoAlarme();

		Intent intent;

		intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
		startActivity(intent);
	}

	protected void Logout()
	{
		// clear removes every key in these preferences, not just push state, before the alarm is
		// cancelled and the service is stopped.
		appPreferences.clear();

		CancelAlarm();
		Intent intentArmado = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
		stopService(intentArmado);

		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);

		finish();
	}

	protected void ModalSenha(int acao)
	{
		// Saved in a field because the enviar listener reads it later, when the dialog is
		// confirmed.
		acaoModal = acao;

		LayoutInflater inflater = getLayoutInflater();
		View login_layout = inflater.inflate(R.layout.modal_senha, null);

		login_layout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button and the field belong to the same inflated layout, so the search
				// starts from the root view to reach the field.
				View senhaView = v.getRootView().findViewById(R.id.senha_modal);

				boolean mCancel = false;
				EditText senha = (EditText) senhaView;

				if (TextUtils.isEmpty(senha.getText().toString())) {
					senha.setError("Este campo é obrigatório");
					senhaView = senha;
					mCancel = true;
				}
				else if (senha.getText().toString().length() < 4) {
					senha.setError("A senha deve conter 4 dígitos");
					senhaView = senha;
					mCancel = true;
				}

				if (mCancel) {
					senhaView.requestFocus();
				}
				else {
					// The dialog closes and password is set before AcaoModal, so the subclass can
					// read password when it runs.
					modalSenha.dismiss();
					password = senha.getText().toString();
					AcaoModal(acaoModal);
				}
			}
		});

		login_layout.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling closes the dialog without calling AcaoModal and leaves password as it
				// was.
				modalSenha.dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirmar ação");
		builder.setView(login_layout);
		modalSenha = builder.create();
		modalSenha.show();
	}

	protected void ModalMensagem(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String titulo = "Central Informa";

		// Index must be above 0, so the word needs text before its leading space. "PAINEL ARMADO"
		// matches at 6 and gets no title. " DESARMAD" needs its own check because in "DESARMADO"
		// the "ARMAD" follows an S, not a space.
		if(msg.indexOf(" ARMAD") > 0 || msg.indexOf(" DESARMAD") > 0)
		{
			titulo = "";
		}

		builder.setTitle(titulo);
		builder.setMessage(msg);
		// The empty listener only gives the dialog an OK button. The dialog closes on any button
		// press.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		modalMensagem = builder.create();
		modalMensagem.show();
	}

	/**
	 * A push relayed by PushReceiver while this screen is open. The push was already stored, so it
	 * is read back from the preferences and routed with the helpers above.
	 */
	protected class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Fields are reloaded first because the push was stored in preferences before the
			// broadcast was sent.
			RecuperaInfoNotificacao();
			String tipoPush = intent.getStringExtra( "tipoNotificacao" );

			if( "INSPETOR".equals( tipoPush ) ){
				// For inspection replies the type comes from the broadcast extra, not from
				// preferences.
				TrataInspetor( intent.getStringExtra( "tipoResposta" ) );
			}else if( "MENSAGEM".equals( tipoPush ) ){
				if( VerificaMensagem() ) TrataMensagem( mensagemModal );
			}else if( "CLEAR".equals( tipoPush ) ){
				TrataNotificacao( "CLEAR" );
			}else if( VerificaAlarme() ){
				TrataNotificacao( tipoNotificacao );
			}
		}
	}

	/**
	 * Called with the code given to ModalSenha after a password of at least four characters is
	 * confirmed, with password already set.
	 */
	protected abstract void AcaoModal(int acao);
}
