/*
 * Names the local users table and its columns for database code, with _ID inherited from
 * BaseColumns. COLUMNS lists every column in one fixed order for use as a query projection. The
 * TIPO values are bit flags matching UserData's UOMO, DONNA, TRANS and COPPIA.
 */
package it.calsarix.comeintomycar;

import android.provider.BaseColumns;

public interface UtentiTable extends BaseColumns{

    public static final String TABLE_NAME   = "UTENTI_LIST";
    public static final String IDUTENTE_COL = "IDUTENTE";
    public static final String ALIAS_COL     = "ALIAS";
    public static final String TIPO_COL   	= "TIPO";
    public static final String LASTUPDATE_COL	 = "LASTUPDATE";
    public static final String NEWS_COL   = "NEWS";  //1 SMS Nuovi da questo utente
    public static final String LOCKED_COL   = "LOCKED"; //utente non visualizzato

    public static final String[] COLUMNS = new String[]{_ID, IDUTENTE_COL, ALIAS_COL, TIPO_COL, LASTUPDATE_COL,
            NEWS_COL, LOCKED_COL};

    public static final int TIPO_UOMO 		= 1;
    public static final int TIPO_DONNA 	= 2;
    public static final int TIPO_TRANS 	= 4;
    public static final int TIPO_COPPIA 	= 8;

}
