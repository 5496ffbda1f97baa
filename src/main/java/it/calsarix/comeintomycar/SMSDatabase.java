/*
 * Wraps a local SQLite database with two tables: the message table named by SMSTable, and
 * UTENTI_LIST, which keeps each remote user's alias, type, last-update time, news flag and lock
 * flag. Each method opens the helper's database itself, so callers only choose an operation.
 * Methods returning a Cursor leave closing it to the caller, while the existence and lookup
 * methods close their own cursors. Messages move through confirmation states: they are inserted
 * with a state, queried by state, then updated with aggiornaStatoConfermaSMS or aggiornaInvioSMS.
 * onUpgrade brings older files up to DB_VERSION one step at a time.
 */
package it.calsarix.comeintomycar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.MessageFormat;
import java.util.Date;

public class SMSDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "comeintomycar_db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the file is older, so a schema change needs a matching step there.
     */
    private static final int DB_VERSION = 5;
    /**
     * Kept so the error dialogs in aggiornaInvioSMS and onUpgrade have a Context to show on.
     */
    private Context m_context = null;
    public SMSDatabase(Context context) {
        super(context,DB_NAME, null, DB_VERSION);
        m_context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a new database file and builds both tables directly in their latest column
        // layout, so no onUpgrade step applies to it; MessageFormat fills {0} with the table name
        // and {1}..{10} with the SMSTable column names in COLUMNS order.
        String sql = "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER, {3} INTEGER, {4} TEXT NOT NULL, {5} TEXT NOT NULL, {6} TEXT NOT NULL, {7} INTEGER, {8} INTEGER, {9} INTEGER, {10} INTEGER );";
        db.execSQL(MessageFormat.format(sql, SMSTable.TABLE_NAME, SMSTable._ID, SMSTable.IDSMSREMOTO_COL, SMSTable.IDUTREMOTO_COL, SMSTable.ALIAS_COL, SMSTable.DATA_COL, SMSTable.TESTO_COL, SMSTable.STATO_COL, SMSTable.TIMESTAMP_COL,SMSTable.IDMESSAGGIO_COL, SMSTable.STATOCONFERMA_COL));

        sql = "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER, {3} TEXT NOT NULL, {4} INTEGER, {5} INTEGER, {6} INTEGER, {7} INTEGER );";
        db.execSQL(MessageFormat.format(sql, "UTENTI_LIST", "_id", "IDUTENTE", "ALIAS", "TIPO", "LASTUPDATE", "NEWS", "LOCKED"));
    }

    /**
     * Inserts one message row; nLastID is an out-parameter whose first slot receives the new _id,
     * so it needs length at least 1. Returns false and leaves nLastID untouched when insert
     * reports -1.
     */
    public boolean inserisciSMS(long nIDSMSRemoto, long nIDUtRemoto, String cAlias, String cData, String cTesto, long nStatoSMS , long nDataTimeStamp, long nIDMessaggio, long nStatoConferma, long[] nLastID){

        boolean retValue = false;
        SQLiteDatabase db =getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SMSTable.IDSMSREMOTO_COL,nIDSMSRemoto);
        values.put(SMSTable.IDUTREMOTO_COL,nIDUtRemoto);
        values.put(SMSTable.ALIAS_COL,cAlias);
        values.put(SMSTable.DATA_COL,cData);
        values.put(SMSTable.TESTO_COL,cTesto);
        values.put(SMSTable.STATO_COL,nStatoSMS);
        values.put(SMSTable.TIMESTAMP_COL, nDataTimeStamp);
        values.put(SMSTable.IDMESSAGGIO_COL, nIDMessaggio);
        values.put(SMSTable.STATOCONFERMA_COL, nStatoConferma);
        long nRet = db.insert(SMSTable.TABLE_NAME, null, values);

        if(nRet == -1  ) {
            retValue = false;
        }
        else
        {
            nLastID[0] = nRet;
            retValue = true;
        }

        return retValue;

    }

    /**
     * Adds a user row stamped with the current time in milliseconds as LASTUPDATE; IDUTENTE is not
     * checked for uniqueness here, so esisteUtente can be used beforehand to avoid a second row
     * for the same ID.
     */
    public void inserisciUtente(long nIDUtente, String cAlias, long nTipoUt, long nNews, long nLocked){

        SQLiteDatabase db =getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IDUTENTE", nIDUtente);
        values.put("ALIAS", cAlias);
        values.put("TIPO", nTipoUt);
        Date dtNow = new Date();
        values.put("LASTUPDATE", dtNow.getTime());
        values.put("NEWS", nNews);
        values.put("LOCKED", nLocked);
        db.insert("UTENTI_LIST", null, values);
    }

    /**
     * Overwrites alias, type and news flag on every row with this IDUTENTE and refreshes
     * LASTUPDATE; LOCKED keeps its value.
     */
    public void aggiornaUtente(long nIDUtente, String cAlias, long nTipoUt, long nNews){
        SQLiteDatabase db =getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ALIAS", cAlias);
        values.put("TIPO", nTipoUt);
        Date dtNow = new Date();
        values.put("LASTUPDATE", dtNow.getTime());
        values.put("NEWS", nNews);
        db.update("UTENTI_LIST", values, "IDUTENTE"+"="+nIDUtente, null);

    }

    /**
     * Refreshing LASTUPDATE moves the user to the top of getUtenti, which sorts by it in
     * descending order.
     */
    public void aggiornaLastUpdateUtente(long nIDUtente){
        SQLiteDatabase db =getWritableDatabase();
        ContentValues values = new ContentValues();
        Date dtNow = new Date();
        values.put("LASTUPDATE", dtNow.getTime());
        db.update("UTENTI_LIST", values, "IDUTENTE" + "=" + nIDUtente, null);

    }

    public boolean esisteUtente(long nIDUtente){
        SQLiteDatabase db =getReadableDatabase();

        Cursor cur = db.query("UTENTI_LIST", UtentiTable.COLUMNS, "IDUTENTE"+"="+nIDUtente, null, null, null, null);

        boolean bExist = cur.getCount()>0 ;
        cur.close();

        return bExist;

    }

    /**
     * Returns all messages of one remote user, oldest first by DATA_TIMESTAMP; the caller must
     * close the cursor.
     */
    public Cursor getSMS(long nIDUtRemoto){
        SQLiteDatabase db =getReadableDatabase();
        return db.query(SMSTable.TABLE_NAME, SMSTable.COLUMNS, SMSTable.IDUTREMOTO_COL+"="+nIDUtRemoto, null, null, null, SMSTable.TIMESTAMP_COL );
    }

    /**
     * Deletes every message of this remote user; the user row in UTENTI_LIST stays until
     * cancellaUser removes it.
     */
    public void cancellaSMS(long nIDUtRemoto){
        SQLiteDatabase db =getWritableDatabase();
        db.delete(SMSTable.TABLE_NAME, SMSTable.IDUTREMOTO_COL+"="+nIDUtRemoto, null);
    }

    public void cancellaUser(long nIDUtRemoto){
        SQLiteDatabase db =getWritableDatabase();
        db.delete("UTENTI_LIST", "IDUTENTE"+"="+nIDUtRemoto, null);
    }

    /**
     * Lists all users, most recently updated first; in SQLite a NULL LASTUPDATE sorts after every
     * value in descending order.
     */
    public Cursor getUtenti(){
        SQLiteDatabase db =getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("NEWS", 0);


        SQLiteDatabase dbRead =getReadableDatabase();
        return dbRead.query("UTENTI_LIST", UtentiTable.COLUMNS, null, null, null, null, "LASTUPDATE"+" DESC");
    }

    /**
     * Clears the news flag so esistonoUtentiConNews no longer counts this user.
     */
    public void rimuoviNewsUtente(long nIDUtente){

        SQLiteDatabase db =getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("NEWS", 0);

        db.update("UTENTI_LIST", values, "IDUTENTE" + "=" + nIDUtente, null);
    }

    public boolean esistonoUtentiConNews(){
        SQLiteDatabase db =getReadableDatabase();

        // Any nonzero NEWS value counts as news.
        Cursor cur = db.query("UTENTI_LIST", UtentiTable.COLUMNS, "NEWS"+"<>0", null, null, null, null);

        boolean bExist = cur.getCount()>0 ;
        cur.close();
        return bExist;

    }

    /**
     * Returns TIPO from the first matching row, or 0 when the user is absent.
     */
    public long getTipoUtente(long nIDUtente){

        long nTipoUt = 0;

        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.query("UTENTI_LIST", UtentiTable.COLUMNS, "IDUTENTE"+"="+nIDUtente, null, null, null, null);

        if (cur.getCount()>0){
            if (cur.moveToNext()){
                nTipoUt = cur.getLong(cur.getColumnIndexOrThrow("TIPO"));
            }
        }
        cur.close();

        return nTipoUt;

    }


    public void setLockedUtente(long nIDUtente, long nLocked){
        SQLiteDatabase db =getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("LOCKED", nLocked);
        db.update("UTENTI_LIST", values, "IDUTENTE" + "=" + nIDUtente, null);
    }


    /**
     * Treats any nonzero LOCKED as locked; an unknown user reads as not locked.
     */
    public boolean isUtenteLocked(long nIDUtente){

        boolean bLocked = false;
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.query("UTENTI_LIST", UtentiTable.COLUMNS, "IDUTENTE"+"="+nIDUtente, null, null, null, null);

        if (cur.getCount()>0){
            if (cur.moveToNext()){
                long nLockedTmp = cur.getLong(cur.getColumnIndexOrThrow("LOCKED"));
                if (nLockedTmp != 0)
                    bLocked = true;
                else
                    bLocked = false;
            }
        }
        cur.close();


        return bLocked;

    }

    /**
     * For example, passing SMSTable.STATOCONFERMA_INATTESA (1) returns messages stored locally but
     * not yet sent to the server, oldest first; the caller closes the cursor.
     */
    public Cursor getSMSByStatoConf(long nStatoConf){
        SQLiteDatabase db =getReadableDatabase();
        return db.query(SMSTable.TABLE_NAME, SMSTable.COLUMNS, SMSTable.STATOCONFERMA_COL+"="+nStatoConf, null, null, null, SMSTable.TIMESTAMP_COL );
    }

    /**
     * Matches on the local _id, not on the server IDMESSAGGIO.
     */
    public void aggiornaStatoConfermaSMS(long nIDMessLocal, long nStatoConf){
        SQLiteDatabase db =getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(SMSTable.STATOCONFERMA_COL, nStatoConf);
        db.update(SMSTable.TABLE_NAME, values, SMSTable._ID +"="+nIDMessLocal, null);
    }

    /**
     * Records the server-side message ID together with the new state; an SQLException is shown in
     * a dialog instead of propagating, so the caller gets no failure signal.
     */
    public void aggiornaInvioSMS(long nIDMess, long nStatoConf, long nIDMessaggioWeb){

        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(SMSTable.STATOCONFERMA_COL, nStatoConf);
            values.put(SMSTable.IDMESSAGGIO_COL, nIDMessaggioWeb);
            db.update(SMSTable.TABLE_NAME, values, SMSTable._ID + "=" + nIDMess, null);
        }
        catch (SQLException err){
            DialogPersonalizzate dlgPers = new DialogPersonalizzate();
            dlgPers.showMessageDialog(m_context, err.toString(), "pippo");
        }


    }


    /**
     * Same as getSMSByStatoConf but restricted to one remote user; both conditions must hold.
     */
    public Cursor getSMSUtenteByStatoConf(long nIDUtRemoto, long nStatoConf){


        SQLiteDatabase db =getReadableDatabase();
        return db.query(SMSTable.TABLE_NAME, SMSTable.COLUMNS, SMSTable.IDUTREMOTO_COL+"="+nIDUtRemoto+" AND " + SMSTable.STATOCONFERMA_COL+"="+nStatoConf, null, null, null, SMSTable.TIMESTAMP_COL );

    }


        /**
         * True when a row already carries this server message ID; since 0 marks messages not yet
         * sent, passing 0 reports whether any unsent message exists.
         */
        public boolean esisteIDMessaggioWeb(long nIDMessWeb){

        boolean bExist = false;

        SQLiteDatabase db =getReadableDatabase();
        Cursor cur = db.query(SMSTable.TABLE_NAME, SMSTable.COLUMNS, SMSTable.IDMESSAGGIO_COL+"="+nIDMessWeb, null, null, null, null );

        bExist = cur.getCount()>0 ;
        cur.close();

        return bExist;

        }


    /**
     * Each block upgrades one version and then sets oldVersion to the next, so an old file falls
     * through every later block: from version 1, all four steps run in order. Each step has its
     * own transaction. On SQLException a dialog shows the error and endTransaction rolls that step
     * back, because setTransactionSuccessful was not reached, and the later steps still run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // V1
        if (oldVersion == 1)
        {

            db.beginTransaction();
            try {
                String sql = "ALTER TABLE UTENTI_LIST ADD LASTUPDATE INTEGER";
                db.execSQL(sql);

                sql = "ALTER TABLE UTENTI_LIST ADD NEWS INTEGER";
                db.execSQL(sql);

                // Existing users start with no news.
                sql = "UPDATE UTENTI_LIST SET NEWS=0 ";
                db.execSQL(sql);


                // Each user's LASTUPDATE becomes the newest DATA_TIMESTAMP among their messages,
                // or NULL when they have none, since MAX over no rows yields NULL.
                sql = "UPDATE UTENTI_LIST SET LASTUPDATE=(SELECT MAX(DATA_TIMESTAMP) FROM SMS_LIST2 WHERE IDUTREMOTO=UTENTI_LIST.IDUTENTE)";
                db.execSQL(sql);

                db.setTransactionSuccessful();
            }
            catch (SQLException err){
                DialogPersonalizzate dlgPers = new DialogPersonalizzate();
                dlgPers.showMessageDialog(m_context, err.toString(), "pippo");
            }
            finally {
                db.endTransaction();
            }

            oldVersion = 2;
        }

        // V2
        if (oldVersion==2){
            db.beginTransaction();
            try {
                String sql = "ALTER TABLE UTENTI_LIST ADD LOCKED INTEGER";
                db.execSQL(sql);

                // Existing users are marked unlocked so the new column is not NULL for old rows.
                sql = "UPDATE UTENTI_LIST SET LOCKED=0 ";
                db.execSQL(sql);

                db.setTransactionSuccessful();
            }
            catch (SQLException err){
                DialogPersonalizzate dlgPers = new DialogPersonalizzate();
                dlgPers.showMessageDialog(m_context, err.toString(), "pippo");
            }
            finally {
                db.endTransaction();
            }

            oldVersion = 3;

        }

        // V3
        if (oldVersion==3){
            db.beginTransaction();
            try {
                String sql;

                sql = "ALTER TABLE SMS_LIST2 ADD IDMESSAGGIO INTEGER";
                db.execSQL(sql);

                sql = "ALTER TABLE SMS_LIST2 ADD STATOCONFERMA INTEGER";
                db.execSQL(sql);


                // Old messages get state 0 (STATOCONFERMA_NDEF) and IDMESSAGGIO 0, the value
                // SMSTable documents as not yet sent to the server.
                sql = "UPDATE SMS_LIST2 SET STATOCONFERMA=0 ";
                db.execSQL(sql);

                sql = "UPDATE SMS_LIST2 SET IDMESSAGGIO=0 ";
                db.execSQL(sql);

                db.setTransactionSuccessful();
            }
            catch (SQLException err){
                DialogPersonalizzate dlgPers = new DialogPersonalizzate();
                dlgPers.showMessageDialog(m_context, err.toString(), "pippo");
            }
            finally {
                db.endTransaction();
            }

            oldVersion = 4;

        }


        // v4
        if (oldVersion==4)
        {
            db.beginTransaction();
            try {
                String sql;

                // The indexes cover the columns that the query methods filter or sort on: remote
                // user, confirmation state, both together and server message ID for messages, and
                // IDUTENTE, NEWS and LASTUPDATE for users.
                sql = "CREATE INDEX SMS_LIST2INDEX1 ON SMS_LIST2 (IDUTREMOTO) ";
                db.execSQL(sql);

                sql = "CREATE INDEX SMS_LIST2INDEX2 ON SMS_LIST2 (STATOCONFERMA) ";
                db.execSQL(sql);

                sql = "CREATE INDEX SMS_LIST2INDEX3 ON SMS_LIST2 (IDUTREMOTO, STATOCONFERMA) ";
                db.execSQL(sql);

                sql = "CREATE INDEX SMS_LIST2INDEX4 ON SMS_LIST2 (IDMESSAGGIO) ";
                db.execSQL(sql);

                sql = "CREATE INDEX UTENTI_LISTINDEX1 ON UTENTI_LIST (IDUTENTE) ";
                db.execSQL(sql);

                sql = "CREATE INDEX UTENTI_LISTINDEX2 ON UTENTI_LIST (NEWS) ";
                db.execSQL(sql);

                sql = "CREATE INDEX UTENTI_LISTINDEX3 ON UTENTI_LIST (LASTUPDATE) ";
                db.execSQL(sql);


                db.setTransactionSuccessful();
            }
            catch (SQLException err){
                DialogPersonalizzate dlgPers = new DialogPersonalizzate();
                dlgPers.showMessageDialog(m_context, err.toString(), "Pippo Index");
            }
            finally {
                db.endTransaction();
            }
        }


    }
}
