package it.calsarix.comeintomycar;

import android.provider.BaseColumns;

public interface SMSTable extends BaseColumns {

    /**
     * onUpgrade writes SMS_LIST2 literally in its SQL, so renaming this also requires changing
     * those statements.
     */
    String TABLE_NAME = "SMS_LIST2";

    // IDMESSAGGIO:
    // 0  Messaggio non ancora inviato al server
    // 1..N ID messaggio inviato al server
    String IDMESSAGGIO_COL = "IDMESSAGGIO";

    // indica se al messaggio abbiamo ricevuto conferma da parte del server web
    // o  STATOCONFERMA_NDEF non definito - caso iniziale
    // o  STATOCONFERMA_INATTESA - il messaggio è stato inserito nel db locale ma non ancora inviato al server web
    // o  STATOCONFERMA_INVIATO  - il messaggio è STATO inviato al server web MA NON HO ANCORA LA CONFERMA
    // o  STATOCONFERMA_RICEVUTO - il messaggio è STATO inviato al server web (e ricevuto dall'utente finale [FACOLTATIVO])
    String STATOCONFERMA_COL = "STATOCONFERMA";

    /**
     * Values stored in STATOCONFERMA_COL. Rows migrated from older schemas start at 0.
     */
    int STATOCONFERMA_NDEF = 0;
    int STATOCONFERMA_INATTESA = 1;
    int STATOCONFERMA_INVIATO = 2;
    int STATOCONFERMA_RICEVUTO = 3;


    String IDSMSREMOTO_COL = "IDSMSREMOTO";
    String IDUTREMOTO_COL = "IDUTREMOTO";
    String ALIAS_COL = "ALIAS";
    String DATA_COL = "DATA";
    String TESTO_COL = "TESTO";
    String TIMESTAMP_COL = "DATA_TIMESTAMP";

    // indica se l'sms è stato INVIATO o ricevuto
    String STATO_COL = "STATO"; // 1=SEND - 5=RECEIVED
    int STATO_SEND = 1;
    int STATO_RECEIVED = 5;

    /**
     * Projection used by every SMS query, in the same order as onCreate. A new column must be
     * added here, in onCreate and in an onUpgrade step.
     */
    String[] COLUMNS = new String[] {
            SMSTable._ID,
            SMSTable.IDSMSREMOTO_COL,
            SMSTable.IDUTREMOTO_COL,
            SMSTable.ALIAS_COL,
            SMSTable.DATA_COL,
            SMSTable.TESTO_COL,
            SMSTable.STATO_COL,
            SMSTable.TIMESTAMP_COL,
            SMSTable.IDMESSAGGIO_COL,
            SMSTable.STATOCONFERMA_COL
    };
}
