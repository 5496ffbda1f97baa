/*
 * Tests SMSDatabase on Robolectric's SQLite. It checks the users' news and lock flags, how
 * messages move through the confirmation states, the order of the user list by last update, and
 * the upgrade of a version-1 file to version 5. Each test opens a new SMSDatabase on the
 * application context.
 */
package it.calsarix.comeintomycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static it.calsarix.comeintomycar.ProvaBase.conta;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SMSDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the ALIAS column of row nRiga and leaves the cursor open.
     */
    private static String alias(Cursor c, int nRiga) {
        c.moveToPosition(nRiga);
        return c.getString(c.getColumnIndexOrThrow("ALIAS"));
    }

    @Test
    public void novitaEBlocco() {
        SMSDatabase db = new SMSDatabase(app);
        // The third argument comes back from getTipoUtente as 2, and with the fourth set to 1 the
        // user counts as having news.
        db.inserisciUtente(1, "Anna", 2, 1, 0);
        assertTrue(db.esistonoUtentiConNews());
        db.rimuoviNewsUtente(1);
        assertFalse(db.esistonoUtentiConNews());

        assertFalse(db.isUtenteLocked(1));
        db.setLockedUtente(1, 1);
        assertTrue(db.isUtenteLocked(1));
        // An unknown user is reported as unlocked and with type 0, not as an error.
        assertFalse(db.isUtenteLocked(99));
        assertEquals(2, db.getTipoUtente(1));
        assertEquals(0, db.getTipoUtente(99));
    }

    @Test
    public void statiDiConferma() {
        SMSDatabase db = new SMSDatabase(app);
        long[] nPrimo = new long[1];
        // Both waiting messages have timestamps 2000 and 1000. "due" comes back first, so
        // getSMSByStatoConf orders by timestamp ascending, not by insertion.
        db.inserisciSMS(0, 1, "Anna", "20261217100000", "uno", SMSTable.STATO_SEND, 2000, 0, SMSTable.STATOCONFERMA_INATTESA, nPrimo);
        db.inserisciSMS(0, 1, "Anna", "20261217100000", "due", SMSTable.STATO_SEND, 1000, 0, SMSTable.STATOCONFERMA_INATTESA, new long[1]);
        // This received message has confirmation state 0, so neither waiting count includes it.
        db.inserisciSMS(5, 2, "Bruno", "20261217100000", "tre", SMSTable.STATO_RECEIVED, 3000, 5, 0, new long[1]);

        Cursor attesa = db.getSMSByStatoConf(SMSTable.STATOCONFERMA_INATTESA);
        assertEquals(2, attesa.getCount());
        attesa.moveToFirst();
        assertEquals("due", attesa.getString(attesa.getColumnIndexOrThrow("TESTO")));
        attesa.close();

        // aggiornaInvioSMS moves the row to STATOCONFERMA_INVIATO and stores web ID 77, which
        // leaves one waiting row.
        db.aggiornaInvioSMS(nPrimo[0], SMSTable.STATOCONFERMA_INVIATO, 77);
        assertEquals(1, conta(db.getSMSByStatoConf(SMSTable.STATOCONFERMA_INATTESA)));
        assertEquals(1, conta(db.getSMSUtenteByStatoConf(1, SMSTable.STATOCONFERMA_INVIATO)));
        assertTrue(db.esisteIDMessaggioWeb(77));
        assertFalse(db.esisteIDMessaggioWeb(78));

        // Setting RICEVUTO takes the row out of the INVIATO set for user 1.
        db.aggiornaStatoConfermaSMS(nPrimo[0], SMSTable.STATOCONFERMA_RICEVUTO);
        assertEquals(0, conta(db.getSMSUtenteByStatoConf(1, SMSTable.STATOCONFERMA_INVIATO)));
        assertEquals(1, conta(db.getSMSByStatoConf(SMSTable.STATOCONFERMA_RICEVUTO)));
    }

    @Test
    public void utentiPiuRecentiPrima() throws Exception {
        SMSDatabase db = new SMSDatabase(app);
        db.inserisciUtente(1, "Anna", 2, 0, 0);
        // The 5 ms pauses give each update a distinct time, since the list puts the most recently
        // updated user first.
        Thread.sleep(5);
        db.inserisciUtente(2, "Bruno", 1, 0, 0);
        assertEquals("Bruno", alias(db.getUtenti(), 0));
        Thread.sleep(5);
        // Touching Anna's last update moves her ahead of Bruno.
        db.aggiornaLastUpdateUtente(1);
        assertEquals("Anna", alias(db.getUtenti(), 0));
        Thread.sleep(5);
        // After the rename, a user has news even though both were inserted with news 0.
        db.aggiornaUtente(2, "Bruno2", 1, 1);
        assertEquals("Bruno2", alias(db.getUtenti(), 0));
        assertTrue(db.esistonoUtentiConNews());
    }

    @Test
    public void aggiornamentoDallaVersione1() {
        // The file is written here under the name SMSDatabase opens, so that opening it runs the
        // upgrade path.
        File file = app.getDatabasePath("comeintomycar_db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version-1 layout has no LASTUPDATE, NEWS or LOCKED columns and no confirmation state
        // or web-ID columns.
        v1.execSQL("CREATE TABLE SMS_LIST2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, IDSMSREMOTO INTEGER, IDUTREMOTO INTEGER, "
                + "ALIAS TEXT NOT NULL, DATA TEXT NOT NULL, TESTO TEXT NOT NULL, STATO INTEGER, DATA_TIMESTAMP INTEGER)");
        v1.execSQL("CREATE TABLE UTENTI_LIST (_id INTEGER PRIMARY KEY AUTOINCREMENT, IDUTENTE INTEGER, ALIAS TEXT NOT NULL, TIPO INTEGER)");
        ContentValues utente = new ContentValues();
        utente.put("IDUTENTE", 4);
        utente.put("ALIAS", "Anna");
        utente.put("TIPO", 2);
        v1.insert("UTENTI_LIST", null, utente);
        // Two messages for the same user, with timestamps 1000 and 5000.
        for (long nTimestamp : new long[] {1000, 5000}) {
            ContentValues sms = new ContentValues();
            sms.put("IDSMSREMOTO", 0);
            sms.put("IDUTREMOTO", 4);
            sms.put("ALIAS", "Anna");
            sms.put("DATA", "20261217100000");
            sms.put("TESTO", "ciao");
            sms.put("STATO", 1);
            sms.put("DATA_TIMESTAMP", nTimestamp);
            v1.insert("SMS_LIST2", null, sms);
        }
        // Version 1 is stored, so SMSDatabase must upgrade from 1 to its current version.
        v1.setVersion(1);
        v1.close();

        SMSDatabase db = new SMSDatabase(app);
        Cursor c = db.getUtenti();
        c.moveToFirst();
        // The user's LASTUPDATE is taken from the newest message: the larger of 1000 and 5000 is
        // 5000.
        assertEquals(5000, c.getLong(c.getColumnIndexOrThrow("LASTUPDATE")));
        assertEquals(0, c.getLong(c.getColumnIndexOrThrow("NEWS")));
        assertEquals(0, c.getLong(c.getColumnIndexOrThrow("LOCKED")));
        c.close();
        // Messages carried over from version 1 get STATOCONFERMA_NDEF.
        assertEquals(2, conta(db.getSMSByStatoConf(SMSTable.STATOCONFERMA_NDEF)));
        assertTrue(db.esisteIDMessaggioWeb(0));
        Cursor indici = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] {"index"});
        // Every row of type index in sqlite_master is counted, including any SQLite creates
        // itself.
        assertEquals(7, indici.getCount());
        indici.close();
        assertEquals(5, db.getReadableDatabase().getVersion());
    }
}
