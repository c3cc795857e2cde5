/*
 * Lists the customer's open billing titles and lets the user ask for them to be sent. Each request
 * runs in HttpService, and the reply comes back as a local broadcast. onCreate finds the views,
 * registers one HttpReceiver for both the billing reply and the armed/disarmed update, and starts
 * the listing request, while EnviarBoletos starts the send request. The receiver parses the JSON
 * reply, fills the table or shows a message, and then hides both spinners. semTitulos, set when
 * the list comes back empty, keeps the send button disabled after loading ends.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoletoActivity extends DrawerActivity {
	private View mBoletoTable;
	private View mBoletoProgress;
	private View mEnviarButton;
	private View mEnviarProgress;
	/**
	 * Set to true once a listing returns no titles. showProgress reads it so the send button stays
	 * disabled.
	 */
	private boolean semTitulos = false;
	public HttpReceiver mHttpReceiver;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_boleto;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );

		mBoletoTable = findViewById( R.id.boleto_table );
		mBoletoProgress = findViewById( R.id.boleto_progress );
		mEnviarButton = findViewById( R.id.enviar_button );
		mEnviarProgress = findViewById( R.id.enviar_progress );

		VerificaArmadoDesarmado();

		// One receiver instance handles two actions, and onReceive tells them apart by the intent
		// action.
		if( mHttpReceiver == null ){
			mHttpReceiver = new HttpReceiver();
			IntentFilter filter = new IntentFilter( "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_BOLETO" );
			IntentFilter filterArmado = new IntentFilter( "br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO" );
			LocalBroadcastManager.getInstance( this ).registerReceiver( mHttpReceiver, filter );
			LocalBroadcastManager.getInstance( this ).registerReceiver( mHttpReceiver, filterArmado );
		}

		// Listing starts as soon as the screen is created, before any user action.
		CriaServiceHttp( 1 );
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, not only on first creation.
		VerificaTrataPushMessage();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if( mHttpReceiver != null ){
			try{
				// Unregistering the single receiver removes both of its filter registrations.
				LocalBroadcastManager.getInstance( this ).unregisterReceiver( mHttpReceiver );
				mHttpReceiver = null;
			}catch (IllegalStateException e) {
				System.out.println("Não foi possível unregistrar httpreceiver");
			}
		}
	}

	/**
	 * Takes a View so it can be used as a click handler. It always requests a send.
	 */
	public void EnviarBoletos( View view )
	{
		CriaServiceHttp( 2 );
	}

	/**
	 * opcao 1 lists titles with the table spinner, opcao 2 asks for sending with the button
	 * spinner, and any other value does nothing. When offline only a toast appears and no spinner
	 * starts.
	 */
	private void CriaServiceHttp(int opcao)
	{
		if(opcao == 1) //CHECAR SE HA BOLETOS
		{
			if( isOnline() ){
				showProgress( true );

				Intent intent = new Intent( getApplicationContext(), HttpService.class );

				intent.setAction( "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_BOLETO" );
				intent.putExtra( "Url", "https://mobile.servidor.example/mobile/boleto" );
				intent.putExtra( "Host", "10.0.0.151" );
				intent.putExtra( "DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==" );
				intent.putExtra( "DbPassword", "dEkPOXBji0QRP950QBNN3s==" );
				intent.putExtra( "idEmpresa", idEmpresa );
				intent.putExtra( "idConta", idConta );
				intent.putExtra( "token", token );
				// The reply's "acao" field selects the branch in HttpReceiver, so LISTAR and
				// ENVIAR here must match the values tested there.
				intent.putExtra( "acao", "LISTAR" );

				getApplicationContext().startService( intent );
			}
			else
			{
				ShowToastMessage( "Sem internet disponível no momento" );
			}
		}
		else if(opcao == 2) //ENVIAR BOLETOS
		{
			if(isOnline())
			{
				showProgress2(true);

				Intent intent = new Intent( getApplicationContext(), HttpService.class);

				intent.setAction( "br.com.tallevel.mastersecurity.portal.action.SEND_HTTP_BOLETO" );
				intent.putExtra( "Url", "https://mobile.servidor.example/mobile/boleto" );
				intent.putExtra( "Host", "10.0.0.151" );
				intent.putExtra( "DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==" );
				intent.putExtra( "DbPassword", "dEkPOXBji0QRP950QBNN3s==" );
				intent.putExtra( "idEmpresa", idEmpresa );
				intent.putExtra( "idConta", idConta );
				intent.putExtra( "token", token );
				intent.putExtra( "acao", "ENVIAR" );

				getApplicationContext().startService( intent );
			}
			else
			{
				ShowToastMessage( "Sem internet disponível no momento" );
			}
		}
	}

	/**
	 * While listing, the table is hidden and the send button is disabled so a send cannot start.
	 * With no open titles the button stays disabled.
	 */
	private void showProgress( final boolean show ) {
		mBoletoTable.setVisibility( show ? View.GONE : View.VISIBLE );
		mEnviarButton.setClickable( !show && !semTitulos );
		mEnviarButton.setEnabled( !show && !semTitulos );
		mBoletoProgress.setVisibility( show ? View.VISIBLE : View.GONE );
	}

	private void showProgress2( final boolean show ) {
		// Only swaps the send button and its spinner, and the table stays as it is.
		mEnviarButton.setVisibility( show ? View.GONE : View.VISIBLE );
		mEnviarProgress.setVisibility( show ? View.VISIBLE : View.GONE );
	}

	private class HttpReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();

			if( "br.com.tallevel.mastersecurity.portal.action.RECEIVE_HTTP_BOLETO".equals( action ) ){
				String httpResult = intent.getStringExtra( "HttpResult" );

				// An empty reply skips parsing and shows the generic error toast.
				if(!"".equals(httpResult)){
					try{
						JSONObject resposta = new JSONObject(httpResult);
						String message = resposta.getString("message");
						if(message.equals("OK")) {
							String acao = resposta.getString("acao");
							if (acao.equals("LISTAR")) {
								TableLayout mBoletoTable = (TableLayout) BoletoActivity.this.mBoletoTable;

								// The loop runs to countTitulos, not to the array length, so a
								// count larger than "titulos" throws and ends in the catch below.
								int totalTitulos = resposta.getInt("countTitulos");

								if (totalTitulos > 0) {
									JSONArray jsonArray = resposta.getJSONArray("titulos");

									// With countTitulos 2, indices 0 and 1 each add one row
									// holding type, number, due date and value.
									for (int indice = 0; indice < totalTitulos; indice++) {
										JSONObject jsonObject = jsonArray.getJSONObject(indice);
										TableRow tableRow = new TableRow(getApplicationContext());
										TextView textViewTipo = new TextView(getApplicationContext());
										TextView textViewNumero = new TextView(getApplicationContext());
										TextView textViewVencimento = new TextView(getApplicationContext());
										TextView textViewValor = new TextView(getApplicationContext());
										TableRow.LayoutParams cellLayout = new TableRow.LayoutParams();
										TableRow.LayoutParams cellLayout1 = new TableRow.LayoutParams();
										TableRow.LayoutParams cellLayout2 = new TableRow.LayoutParams();
										TableRow.LayoutParams cellLayout3 = new TableRow.LayoutParams();

										textViewTipo.setText(jsonObject.getString("tipo"));
										textViewNumero.setText(jsonObject.getString("numero"));
										textViewVencimento.setText(jsonObject.getString("vencimento"));
										textViewValor.setText(jsonObject.getString("valor"));

										textViewTipo.setTextSize(14);
										textViewTipo.setPadding(8, 8, 8, 8);
										textViewTipo.setTextColor(Color.parseColor("#FF909090"));
										textViewTipo.setGravity(Gravity.CENTER);
										textViewNumero.setTextSize(14);
										textViewNumero.setPadding(8, 8, 8, 8);
										textViewNumero.setTextColor(Color.parseColor("#FF909090"));
										textViewNumero.setGravity(Gravity.LEFT);
										textViewVencimento.setTextSize(14);
										textViewVencimento.setPadding(8, 8, 8, 8);
										textViewVencimento.setTextColor(Color.parseColor("#FF909090"));
										textViewVencimento.setGravity(Gravity.CENTER);
										textViewValor.setTextSize(14);
										textViewValor.setPadding(8, 8, 8, 8);
										textViewValor.setTextColor(Color.parseColor("#FF909090"));
										textViewValor.setGravity(Gravity.CENTER);

										// Fixed column indexes keep the four cells aligned under
										// columns 0 to 3 even when a cell is empty.
										cellLayout.column = 0;
										tableRow.addView(textViewTipo, cellLayout);
										cellLayout1.column = 1;
										tableRow.addView(textViewNumero, cellLayout1);
										cellLayout2.column = 2;
										tableRow.addView(textViewVencimento, cellLayout2);
										cellLayout3.column = 3;
										tableRow.addView(textViewValor, cellLayout3);

										// Rows are appended to whatever the table already holds.
										// Nothing is removed here.
										mBoletoTable.addView(tableRow);
									}
								} else {
									TableRow tableRow = new TableRow(getApplicationContext());
									TextView textView = new TextView(getApplicationContext());
									TableRow.LayoutParams cellLayout = new TableRow.LayoutParams();
									textView.setText("Não há titulos em aberto para este cliente");
									textView.setTextSize(20);
									textView.setPadding(8, 8, 8, 8);
									textView.setTextColor(Color.parseColor("#FF909090"));
									textView.setGravity(Gravity.LEFT);
									// The notice spans three columns so the long text is not
									// squeezed into the first cell.
									cellLayout.span = 3;
									textView.setLayoutParams(cellLayout);
									tableRow.addView(textView);
									mBoletoTable.addView(tableRow);

									BoletoActivity.this.mEnviarButton.setClickable(false);
									BoletoActivity.this.mEnviarButton.setEnabled(false);
									// Without this flag, showProgress(false) would enable the
									// button again once loading ends.
									semTitulos = true;
								}
							} else if (acao.equals("ENVIAR")) {
								// A send reply only shows the server's text and leaves the table
								// unchanged.
								String respostaMessage = resposta.getString("resposta_message");
								ShowToastMessage(respostaMessage);
							} else {
								ShowToastMessage("Ação inválida");
							}
						}
						else if(message.equals("REDIRECT")){
							// After the server data is saved, the user is asked to repeat the
							// request, because this request is not retried here.
							Utils.salvarDadosServidor( getApplicationContext(), resposta );
							ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
						}
						else if(message.equals("MIGRANDO")){
							// Used when the reply has no "motivo" field.
							String motivo = "No momento seu acesso está indisponível";

							if(resposta.has("motivo")){
								motivo = resposta.getString("motivo");
							}

							ShowToastMessage(motivo);
							System.out.println(motivo);
						}
						else{
							// Any other status is shown using the server's "resposta_message". If
							// that key is missing, the catch shows the generic error instead.
							String respostaMessage = resposta.getString("resposta_message");
							ShowToastMessage(respostaMessage);
						}
					}catch ( Exception e ){
						// Bad JSON or any missing key lands here with one generic toast, and the
						// spinners are still cleared below.
						e.printStackTrace();
						ShowToastMessage("Erro ao enviar boletos");
						System.out.println(e.getMessage());
					}
				}else{
					ShowToastMessage("Erro ao enviar boletos");
				}

				// Runs for every result, errors included, so both spinners always clear and the
				// table reappears; the send button comes back only when there are titles.
				showProgress( false );
				showProgress2( false );

			}
			else if("br.com.tallevel.mastersecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action))
			{
				// The armed/disarmed broadcast only refreshes that state and does not touch the
				// table or spinners.
				VerificaArmadoDesarmado();
			}
		}
	}
}
