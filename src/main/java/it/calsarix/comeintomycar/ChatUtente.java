/*
 * Opens the chat with the user whose id, alias and type come in the launching intent, and shows
 * m_listMessaggi through AwesomeAdapter. RefreshMessaggi rebuilds that list from SMSDatabase.
 * onInviaButtonClick stores a new pending row and then calls RefreshMessaggi. Each timer tick runs
 * off the main thread: it asks the web service which sent messages have been received and marks
 * them, then posts a refresh to the UI thread. onResume starts the timer and onPause stops it, so
 * polling runs only while the screen is in front.
 */
package it.calsarix.comeintomycar;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat con un utente: mostra la conversazione dal database locale e salva i nuovi messaggi in
 * attesa. L'invio e la ricezione li fa SearchMessageService; finche' la schermata e' davanti un
 * timer ricarica la conversazione ogni 3 secondi.
 */
public class ChatUtente extends ListActivity
{
	private SMSDatabase m_dbSMS 							= null;
	private AwesomeAdapter m_adapter 						= null;
	/**
	 * The adapter is built over this same list object, so it must be cleared and refilled in
	 * place; assigning a new list would leave the adapter showing the old one.
	 */
	private ArrayList<Messaggio> m_listMessaggi 			= new ArrayList<Messaggio>();
	private long m_nIDUtente 								= 0;
	private String m_cAlias 								= "";
	private int m_nTipo 									= 0;
	private Timer myTimerMessaggi 							= null;
	private TimerTask myTaskMessaggi 						= null;
	private boolean stopTimer 								= false;
	/**
	 * Device id from DeviceUuidFactory, passed to the web service when the timer asks whether a
	 * message was received.
	 */
	private String m_cSerial 								= "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_utente);

		String pkg = getPackageName();
		// The extras are keyed with the package name as prefix; a missing id reads as 0 and a
		// missing type as 0.
		m_nIDUtente = getIntent().getLongExtra(pkg + ".lastChatUtenteID", 0);
		m_cAlias = getIntent().getStringExtra(pkg + ".lastChatUtenteAlias");
		m_nTipo = getIntent().getIntExtra(pkg + ".lastChatTipo", 0);

		TextView txtAlias = (TextView) findViewById(R.id.txtAlias);
		txtAlias.setText(m_cAlias);

		DeviceUuidFactory deviceUuid = new DeviceUuidFactory(this);
		m_cSerial = deviceUuid.getStringByUUID(deviceUuid.getDeviceUuid());
		m_dbSMS = new SMSDatabase(this);
		m_adapter = new AwesomeAdapter(this, m_listMessaggi, m_nTipo);
		setListAdapter(m_adapter);
	}

	/**
	 * Ricarica la conversazione dal database: i messaggi miei hanno alias vuoto, cosi' l'adapter li
	 * mette a destra con il loro stato di conferma.
	 */
	public void RefreshMessaggi()
	{
		// Cleared rather than replaced, for the reason given at the field; the adapter is told of
		// the change only at the end.
		m_listMessaggi.clear();
		Cursor c = m_dbSMS.getSMS(m_nIDUtente);
		while (c.moveToNext())
		{
			Messaggio mess = new Messaggio();
			mess.setIDMessaggioLocal(c.getLong(c.getColumnIndexOrThrow(SMSTable._ID)));
			mess.setIDMessaggioWeb(c.getLong(c.getColumnIndexOrThrow(SMSTable.IDMESSAGGIO_COL)));
			mess.setIDUt(m_nIDUtente);
			mess.setTesto(c.getString(c.getColumnIndexOrThrow(SMSTable.TESTO_COL)));
			mess.setDataOra(c.getLong(c.getColumnIndexOrThrow(SMSTable.TIMESTAMP_COL)));
			mess.setTipoUt(m_nTipo);
			mess.setStatoConferma(c.getLong(c.getColumnIndexOrThrow(SMSTable.STATOCONFERMA_COL)));
			if (c.getLong(c.getColumnIndexOrThrow(SMSTable.STATO_COL)) == SMSTable.STATO_SEND)
				mess.setAlias("");
			else
				mess.setAlias(m_cAlias);
			m_listMessaggi.add(mess);
		}
		c.close();
		// Opening the conversation counts as reading it, so the user's news flag is cleared on
		// every refresh.
		m_dbSMS.rimuoviNewsUtente(m_nIDUtente);
		m_adapter.notifyDataSetChanged();
	}

	public void onInviaButtonClick(View view)
	{
		EditText txtMessaggio = (EditText) findViewById(R.id.txtMessaggio);
		// Trimmed before the empty check: "   " sends nothing, and "  Come stai?  " is stored as
		// "Come stai?".
		String cTesto = txtMessaggio.getText().toString().trim();
		if (cTesto.isEmpty())
			return;

		Date dtNow = new Date();
		String cData = new SimpleDateFormat("yyyyMMddHHmmss").format(dtNow);
		long[] nLastID = new long[1];
		// The row is stored as sent, with web id 0 and state STATOCONFERMA_INATTESA; the id
		// written into nLastID is not used here.
		m_dbSMS.inserisciSMS(0, m_nIDUtente, m_cAlias, cData, cTesto, SMSTable.STATO_SEND, dtNow.getTime(), 0,
				SMSTable.STATOCONFERMA_INATTESA, nLastID);
		// Keeps this user in the local user table, either as a new row or with a newer last-update
		// time, so a first message to someone met on the map also creates their entry.
		if (m_dbSMS.esisteUtente(m_nIDUtente))
			m_dbSMS.aggiornaLastUpdateUtente(m_nIDUtente);
		else
			m_dbSMS.inserisciUtente(m_nIDUtente, m_cAlias, m_nTipo, 0, 0);

		txtMessaggio.setText("");
		RefreshMessaggi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MyApplication application = (MyApplication)getApplicationContext();
		application.setAppOpen(true);
		application.setInChat(false);
		// Refreshes at once because the first timer tick comes only after 3000 ms.
		RefreshMessaggi();
		startTimer();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		stopTimer();
		MyApplication application = (MyApplication)getApplicationContext();
		application.setAppOpen(false);
	}

	public void startTimer()
	{
		stopTimer = false;
		// The null checks make a second call harmless while the timer runs; stopTimer nulls both
		// fields, so the next resume builds a new Timer, since a cancelled java.util.Timer accepts
		// no new tasks.
		if (myTimerMessaggi == null)
			myTimerMessaggi = new Timer();
		if (myTaskMessaggi == null)
		{
			myTaskMessaggi = new TimerTask()
			{
				public void run()
				{
					// i messaggi inviati che l'altro utente ha ricevuto passano al doppio segno di spunta
					Cursor c = m_dbSMS.getSMSUtenteByStatoConf(m_nIDUtente, SMSTable.STATOCONFERMA_INVIATO);
					// Only messages already in state INVIATO are checked. A message moves to
					// RICEVUTO only when the call succeeds and reports 1; anything else leaves it
					// for the next tick.
					while (c.moveToNext())
					{
						long[] nReceive = new long[1];
						if (new WebServiceCall().callQueryReceiveMessageWebService(m_cSerial,
								c.getLong(c.getColumnIndexOrThrow(SMSTable.IDMESSAGGIO_COL)), nReceive, new String[1], ChatUtente.this)
								&& nReceive[0] == 1)
							m_dbSMS.aggiornaStatoConfermaSMS(c.getLong(c.getColumnIndexOrThrow(SMSTable._ID)), SMSTable.STATOCONFERMA_RICEVUTO);
					}
					c.close();
					// The list and adapter are changed only on the main thread, while the database
					// and network work above stays on the timer thread.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// A tick that was already running when onPause called stopTimer can
							// still post this block; the flag stops it from refreshing a paused
							// screen.
							if (stopTimer == false)
							{
								MyApplication application = (MyApplication)getApplicationContext();
								application.setSMSInAttesa(false);
								application.setAppOpen(true);
								application.setInChat(false);
								RefreshMessaggi();
							}
						}
					});
				}
			};
			// 3 secondi
			myTimerMessaggi.scheduleAtFixedRate(myTaskMessaggi, 3000, 3000);
		}
	}

	public void stopTimer()
	{
		// The flag is set before cancelling, so a UI block that is already queued sees it and
		// skips the refresh.
		stopTimer = true;
		if (myTimerMessaggi != null)
		{
			myTimerMessaggi.cancel();
			myTimerMessaggi.purge();
			myTimerMessaggi = null;
		}
		if (myTaskMessaggi != null)
		{
			myTaskMessaggi.cancel();
			myTaskMessaggi = null;
		}
	}
}
