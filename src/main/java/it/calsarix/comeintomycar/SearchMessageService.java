/*
 * Runs as a started background service that, every three seconds on a Timer thread, sends locally
 * queued outgoing messages to the web service and pulls new incoming ones into the local SMS
 * database. onCreate sets things up in a fixed order: notification channels and foreground state,
 * the database, the sound effect, and the device serial (used both as server identity and as the
 * key source). It then builds the timer task and starts it last. Each pass reads shared state from
 * MyApplication (in chat, app open) to decide whether to run. When new messages arrive, it posts a
 * notification if the app is closed or plays a sound if it is open.
 */
package it.calsarix.comeintomycar;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SearchMessageService extends Service {

    /**
     * Every new-message notification is posted and cancelled under this one ID, so a newer
     * notification replaces the one already shown.
     */
    final int NOTIFY_ID = 0;	// ID of notification
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    String default_channel_id ="";

    private Timer counter = new Timer();
    private long seconds = 0;

    private TimerTask clockTask = null;
    private NotificationManager manager;

    private PendingIntent notificationIntent = null;
    private Context m_maincontext = null;

    public String 	 m_cTaskError 	  	   = "";  // errore durante l'esecuzione del thread in background
    /**
     * True while a search pass is running; a tick that finds it set does nothing, and the pass
     * sets it back to false at its end.
     */
    public boolean	 m_bSearchWorking  	   = false;
    /**
     * Device identifier from DeviceUuidFactory, sent with every web call; its first 16 characters
     * also form the encryption key.
     */
    private String 		m_cSerial = "";

    private DialogPersonalizzate m_dlgPers = new DialogPersonalizzate();

    private WebServiceCall m_webServiceObj = new WebServiceCall();
    private SMSDatabase m_dbSMS;
	private UserData m_paramUser = null;
	/**
	 * Counts timer ticks since the last pass began and is reset only when a pass starts, so it
	 * sets how often passes run while the app is closed.
	 */
	private int m_nTimerCounter = 0;

	private Effect m_effect = null;

    /**
     * Binding is not offered; the service is only started, and any bind request gets null.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        super.onCreate();
        m_maincontext = this;
        // Only on Oreo and later, a separate channel and an empty notification are created so the
        // service runs in the foreground under ID 1, which differs from NOTIFY_ID.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build();
            startForeground(1, notification);
            }
            // From here on the code runs on every API level; the if block above ends before this
            // line despite the indentation.
            m_dbSMS = new SMSDatabase(m_maincontext);
            m_nTimerCounter = 0;
            if (m_effect == null) {
                m_effect = new Effect(this, R.raw.kiss2);
            }
            Intent myIntent = new Intent(m_maincontext, ActivityTest.class);
            // Tapping a new-message notification opens ActivityTest through this intent, built
            // once here and reused by displayNotification.
            notificationIntent = PendingIntent.getActivity(m_maincontext, 0, myIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

            DeviceUuidFactory deviceUuid = new DeviceUuidFactory(this);
            UUID cUUID = deviceUuid.getDeviceUuid();
            m_cSerial = deviceUuid.getStringByUUID(cUUID);

            // The channel ID comes from a string resource, and the channel is created only if the
            // manager has none with that ID, so an existing channel keeps its settings.
            default_channel_id = m_maincontext.getString(R.string.notification);
            manager = (NotificationManager) m_maincontext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                NotificationChannel mChannel = manager.getNotificationChannel(default_channel_id);
                if (mChannel == null) {
                    mChannel = new NotificationChannel(default_channel_id, "Channel_Title", importance);

                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                    manager.createNotificationChannel(mChannel);
                }
            }

            clockTask = new TimerTask() {
                @Override
                public void run() {
                    m_nTimerCounter++;

                    MyApplication application = ((MyApplication)getApplicationContext());
                    if (application != null) {
                        boolean bInChat = application.getInChat();

                        // Nothing runs while the user is in a chat, but the tick counter above
                        // still grows.
                        if (!bInChat) {
                            boolean bAppOpen = application.getAppOpen();
							// con l'app chiusa la ricerca avviene solo ogni 5 cicli del timer
							if (!bAppOpen) {
								// Example: with the app closed, ticks 1 to 4 return here and tick
								// 5 runs the pass, which resets the counter to 0, so passes run
								// about every 15 seconds instead of every 3.
								if (m_nTimerCounter < 5) {
									return;
								}
							}
							if (!m_bSearchWorking) {
								m_nTimerCounter = 0;
								m_bSearchWorking = true;

								Cursor cursSMSInAttesa = m_dbSMS.getSMSByStatoConf(SMSTable.STATOCONFERMA_INATTESA); // messaggi non ancora inviati al server
								// The key is the first 16 characters of the serial, so the serial
								// must be at least that long; the same MCrypt instance encrypts
								// outgoing and decrypts incoming texts.
								String cPass = m_cSerial.substring(0, 16);
								MCrypt mcrypt = new MCrypt(cPass);
								try {
									while (cursSMSInAttesa.moveToNext()) {
										long nIDMessLocal = cursSMSInAttesa.getLong(cursSMSInAttesa.getColumnIndexOrThrow("_id"));
										long nIDUtente = cursSMSInAttesa.getLong(cursSMSInAttesa.getColumnIndexOrThrow("IDUTREMOTO"));
										String cTesto = cursSMSInAttesa.getString(cursSMSInAttesa.getColumnIndexOrThrow("TESTO"));

										String cEncrypted = "";
										try {
											/* Encrypt */
											byte[] encrypted = mcrypt.encrypt(cTesto);
											// The server receives the encrypted bytes as a hex
											// string.
											cEncrypted = MCrypt.bytesToHex(encrypted);
										} catch (Exception e) {
											continue; // non cifrato: resta in attesa, niente testo vuoto al server
										}

										long newIDMessaggio[] = new long[1];
										String cError[] = {""};
										// Results come back through one-element arrays:
										// newIDMessaggio[0] receives the server ID of the stored
										// message.
										boolean bSuccess = m_webServiceObj.callSendMessageWebService(m_cSerial, nIDUtente, cEncrypted, newIDMessaggio, cError, m_maincontext);
										// Only a successful call with a positive server ID marks
										// the row as sent; otherwise it stays pending and is sent
										// again on a later pass.
										if (bSuccess) {
											if (newIDMessaggio[0] > 0)
												m_dbSMS.aggiornaInvioSMS(nIDMessLocal, SMSTable.STATOCONFERMA_INVIATO, newIDMessaggio[0]);
										}
									}
								} catch (Exception e) {
								} finally {
									// Any exception in the loop ends the outgoing phase for this
									// pass; the finally block still closes the cursor, and the
									// incoming phase runs anyway.
									if (cursSMSInAttesa != null)
										cursSMSInAttesa.close();
								}

								ArrayList<Messaggio> listMess = new ArrayList<Messaggio>();
								String cError = "";
								boolean bAlmenoUnSMS = false;
								m_webServiceObj.callListMessageWebService(m_cSerial, m_maincontext, listMess, cError);
								m_cTaskError = cError;

								for (int i = 0; i < listMess.size(); i++) {
									Messaggio mess = listMess.get(i);

									Date dtMess = new Date();
									dtMess.setTime(mess.getDataOra());
									// The stored date text uses yyyyMMddHHmmss, the layout that
									// Tools.convertDataFromSQL turns into display form.
									SimpleDateFormat sdfDest = new SimpleDateFormat("yyyyMMddHHmmss");
									String cData = sdfDest.format(dtMess);
									String cTestoCif = mess.getTesto();

									// If decryption throws, this placeholder is the text stored
									// for the message.
									String cTestoDecrypted = "Error decrypt msg";
									try {
										/* Decrypt */
										cTestoDecrypted = new String(mcrypt.decrypt(cTestoCif));
									} catch (Exception e) {
									}
									// A server ID already in the database means the message was
									// stored before, so it is only confirmed to the server again,
									// not inserted twice.
									if (m_dbSMS.esisteIDMessaggioWeb(mess.getIDMessaggioWeb())) {
										m_webServiceObj.callConfReceiveMessageWebService(m_cSerial, mess.getIDMessaggioWeb(), m_maincontext);
									} else {
										long[] nLastSMSInsert = new long[1];
										// Receipt is confirmed, and the new-message flag set, only
										// when the insert succeeds; a failed insert leaves the
										// message unconfirmed on the server.
										if (m_dbSMS.inserisciSMS(mess.getIDMessaggioWeb(), mess.getIDUt(), mess.getAlias(), cData, cTestoDecrypted,
												SMSTable.STATO_RECEIVED, mess.getDataOra(), mess.getIDMessaggioWeb(), SMSTable.STATOCONFERMA_NDEF, nLastSMSInsert)) {
											bAlmenoUnSMS = true;
											m_webServiceObj.callConfReceiveMessageWebService(m_cSerial, mess.getIDMessaggioWeb(), m_maincontext);
										}

										// The sender's alias and type are updated or inserted even
										// when the message insert failed.
										if (m_dbSMS.esisteUtente(mess.getIDUt()))
											m_dbSMS.aggiornaUtente(mess.getIDUt(), mess.getAlias(), mess.getTipoUt(), 1);
										else
											m_dbSMS.inserisciUtente(mess.getIDUt(), mess.getAlias(), mess.getTipoUt(), 1, 0);
									}
								}

								// Feedback depends on app state: displayNotification shows nothing
								// while the app is open, and the sound effect plays only while it
								// is open.
								if (bAlmenoUnSMS) {
									String cTesto = m_maincontext.getString(R.string.new_message);
									displayNotification(cTesto);

									// Records in the shared application state that received
									// messages are waiting.
									application.setSMSInAttesa(true);
									if (bAppOpen) {
										if (m_effect != null) {
											m_effect.play();
										}
									}
								}

								m_bSearchWorking = false;

							}
						}
                    }
                }
            };
            // Called only after clockTask is assigned, since startCounter schedules that field.
            startCounter();

            MyApplication application = ( (MyApplication)getApplicationContext());
            if (application != null)
                application.setServiceRunning(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer stops further ticks but does not interrupt a pass already running;
        // a new service instance gets a fresh Timer from the field initializer.
        stopCounter();
        // Removes any new-message notification still showing.
        manager.cancel(NOTIFY_ID);
        seconds = 0;

        if (m_effect != null) {
            m_effect.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void displayNotification(CharSequence text) {
        // UserData is created on first use and then kept for later calls.
        if (m_paramUser== null) {
            m_paramUser = new UserData(this);
        }
        // With notifications turned off in the user settings, nothing is shown at all.
        boolean bVisualNotify = m_paramUser.getVisualizzaNotifiche();

		if (!bVisualNotify)
			return; //esce subito
		MyApplication application = ( (MyApplication)getApplicationContext());
		boolean bAppOpen = false;
		if (application != null) {
			bAppOpen = application.getAppOpen();
		}

		// Notifications appear only while the app is closed; if the application object is missing,
		// the app counts as closed.
		if (!bAppOpen) {
			String cTitolo = getString(R.string.app_name);

			// On Oreo and later, vibration and sound come from the channel created in onCreate, so
			// only the older branch sets them on the builder.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Notifiche da Oreo in poi
				Notification.Builder builder = new Notification.Builder(m_maincontext, default_channel_id);
				builder.setContentTitle(cTitolo) //Impostare nome della nostra app
						.setSmallIcon(R.drawable.appicon)
						.setContentText(text)  //testo che deriva dall'argomento di ingresso
						.setAutoCancel(true) //Per fare in modo che la notifica scompaia dalla barra quando l'utente tocca nel panello
						.setContentIntent(notificationIntent)  //contentintent impostare l'oggetto pendingintent definito
						.setTicker(text);  //un testo che viene visualizzato nella barra di stato, testo che deriva dall'argomento di ingresso

				Notification notification = builder.build(); //Inizializzare questo costruttore in un oggetto di "Notification"
				manager.notify(NOTIFY_ID, notification);   //Chiamata al metodo notify() per inviare la notifica
			} else {
				NotificationCompat.Builder builderComp = new NotificationCompat.Builder(m_maincontext);
				builderComp.setContentTitle(cTitolo) //Impostare nome della nostra app
						.setSmallIcon(R.drawable.appicon)
						.setContentText(text)  //testo che deriva dall'argomento di ingresso
						.setDefaults(Notification.DEFAULT_SOUND) //questa funzionalità consente all'avviso sonoro di riprodurre
						.setAutoCancel(true) //Per fare in modo che la notifica scompaia dalla barra quando l'utente tocca nel panello
						.setContentIntent(notificationIntent)  //contentintent impostare l'oggetto pendingintent definito
						.setTicker(text) //un testo che viene visualizzato nella barra di stato, testo che deriva dall'argomento di ingresso
						.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});


				manager.notify(NOTIFY_ID, builderComp.build());   //Chiamata al metodo notify() per inviare la notifica

			}
		}
    }

    private void startCounter(){
        // The first run is immediate, then every 3000 ms, on the Timer's own background thread, so
        // the database and network calls stay off the main thread.
        counter.scheduleAtFixedRate(clockTask, 0, 3000);
    }

    private void stopCounter(){
        if(counter != null)
            counter.cancel();
    }
}
