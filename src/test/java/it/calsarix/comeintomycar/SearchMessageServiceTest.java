/*
 * Drives SearchMessageService against the WebServiceStub. One test sends a pending message,
 * receives, confirms and decrypts replies, and checks that a notification appears only while the
 * app is closed. The other test sends a message from one phone to a second phone in the same
 * process, using telefonoB. telefonoB prefixes preference and database names with "B_", so the
 * second phone has its own serial and its own SMSDatabase.
 */
package it.calsarix.comeintomycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;

public class SearchMessageServiceTest extends ProvaBase {

    /** A second phone in the same process: its own preferences (so its own serial) and its own database. */
    static Context telefonoB(Context base) {
        // Only the preferences and the database path are redirected; all other calls go to base
        // unchanged.
        return new ContextWrapper(base) {
            @Override
            public SharedPreferences getSharedPreferences(String cNome, int nMode) {
                return super.getSharedPreferences("B_" + cNome, nMode);
            }

            @Override
            public File getDatabasePath(String cNome) {
                return super.getDatabasePath("B_" + cNome);
            }
        };
    }

    /**
     * The same service, attached to phone B's context before any of its own code runs.
     */
    public static class ServizioB extends SearchMessageService {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(telefonoB(base));
        }
    }

    /**
     * Reads one column of row nRiga of a user's messages as a string, then closes the cursor.
     */
    private static String campoSMS(SMSDatabase db, long nUtente, int nRiga, String cColonna) {
        Cursor c = db.getSMS(nUtente);
        c.moveToPosition(nRiga);
        String cValore = c.getString(c.getColumnIndexOrThrow(cColonna));
        c.close();
        return cValore;
    }

    @Test
    public void inviaRiceveENotificaSoloAdAppChiusa() throws Exception {
        ioEAnna();
        SMSDatabase db = new SMSDatabase(app);
        // A message to Anna waits to be sent, with timestamp 1000.
        db.inserisciSMS(0, nAnna, "Anna", "20261217100000", "Ciao Anna", SMSTable.STATO_SEND, 1000, 0,
                SMSTable.STATOCONFERMA_INATTESA, new long[1]);
        // Anna's phone sends Io a message, and nWeb holds its web ID for the receipt query below.
        long nWeb = manda(ANNA, nIo, "Ciao Io");
        MyApplication application = (MyApplication) app;
        // While the app counts as open, receiving must not post a notification.
        application.setAppOpen(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        SearchMessageService servizio = servizio(SearchMessageService.class).get();
        // The condition is polled because the service does its work on its own threads.
        attendi(() -> application.getSMSInAttesa() && conta(db.getSMSByStatoConf(2)) == 1);
        // Row 0 is the message Io sent, which now carries the web ID the service got for it, and
        // row 1 is the one received from Anna.
        long nInviato = Long.parseLong(campoSMS(db, nAnna, 0, SMSTable.IDMESSAGGIO_COL));
        assertTrue(nInviato > 0);
        assertEquals("Ciao Io", campoSMS(db, nAnna, 1, SMSTable.TESTO_COL));
        assertEquals(String.valueOf(SMSTable.STATO_RECEIVED), campoSMS(db, nAnna, 1, SMSTable.STATO_COL));
        assertTrue(db.esistonoUtentiConNews());
        long[] nRicevuto = new long[1];
        // Asked from Anna's side, the web service reports 1 for her message.
        new WebServiceCall().callQueryReceiveMessageWebService(ANNA, nWeb, nRicevuto, new String[1], app);
        assertEquals(1, nRicevuto[0]);
        assertNull(shadowOf(nm).getNotification(0));

        // With the app closed, the next incoming message must post notification 0 with the
        // new_message text.
        application.setAppOpen(false);
        manda(ANNA, nIo, "Ci sei?");
        attendi(() -> shadowOf(nm).getNotification(0) != null);
        assertEquals(app.getString(R.string.new_message),
                shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(servizio).isForegroundStopped());

        // Anna's phone gets the first message, encrypted again with her key.
        application.setLastTimeStampMsg(0);
        ArrayList<Messaggio> perAnna = new ArrayList<Messaggio>();
        new WebServiceCall().callListMessageWebService(ANNA, app, perAnna, "");
        // The first message listed for Anna is the one Io's service sent.
        assertEquals(nInviato, perAnna.get(0).getIDMessaggioWeb());
        assertEquals("Ciao Anna", new String(new MCrypt(ANNA.substring(0, 16)).decrypt(perAnna.get(0).getTesto()), "UTF-8"));
    }

    @Test
    public void unMessaggioArrivaDaUnTelefonoAllAltro() throws Exception {
        Context telB = telefonoB(app);
        // a one-letter alias, too short for the "_1" suffix check
        new UserData(app).setAlias("I");
        new UserData(telB).setAlias("Bea");
        // Both phones register under their own serials, so each has its own web ID.
        long nIo = registra(seriale(app), "I", 1, "", 45.0, 9.0);
        long nBea = registra(seriale(telB), "Bea", 2, "", 45.1, 9.1);
        ((MyApplication) app).setAppOpen(true);

        // The extra keys carry the package-name prefix, and they name Bea as the chat partner.
        Intent chat = new Intent(app, ChatUtente.class);
        chat.putExtra(app.getPackageName() + ".lastChatUtenteID", nBea);
        chat.putExtra(app.getPackageName() + ".lastChatUtenteAlias", "Bea");
        chat.putExtra(app.getPackageName() + ".lastChatTipo", 2);
        ChatUtente c = avvia(ChatUtente.class, chat);
        ((EditText) c.findViewById(R.id.txtMessaggio)).setText("Ciao Bea, à bientôt");
        c.onInviaButtonClick(null);

        SMSDatabase dbA = new SMSDatabase(app);
        ServiceController<SearchMessageService> servizioA = servizio(SearchMessageService.class);
        // Phone A's copy reaching INVIATO shows its service has sent the message.
        attendi(() -> conta(dbA.getSMSByStatoConf(SMSTable.STATOCONFERMA_INVIATO)) == 1);
        // A's service is destroyed before B's starts, so from here on only B's service talks to
        // the stub.
        servizioA.destroy();

        SMSDatabase dbB = new SMSDatabase(telB);
        // Opening it here creates B's database before its service starts.
        dbB.getWritableDatabase();
        ((MyApplication) app).setLastTimeStampMsg(0);
        servizio(ServizioB.class);
        attendi(() -> dbB.esistonoUtentiConNews());
        assertEquals("Ciao Bea, à bientôt", campoSMS(dbB, nIo, 0, SMSTable.TESTO_COL));
        // A stores nothing under the sender's own ID, so B's copy exists only in B's database.
        assertEquals(0, conta(dbA.getSMS(nIo)));
    }
}
