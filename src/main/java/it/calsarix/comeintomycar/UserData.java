/*
 * Wraps one private SharedPreferences file with a typed getter and setter for each setting; each
 * getter falls back to a fixed default when its key is absent. Every setter opens an editor,
 * writes one value and commits it synchronously, so the value is on disk when the call returns.
 * The note is stored as Base64 of its UTF-8 bytes. The profile type values are bit flags that can
 * be added together.
 */
package it.calsarix.comeintomycar;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class UserData {
    private final String MY_SETTINGS ="SETTINGS_COMEINTOMYCAR";
    private final String MY_ALIAS 			= "ALIAS";
    private final String MY_CHI_SONO = "CHI_SONO";
    private final String MY_CHI_CERCO ="CHI_CERCO";
    private final String MY_STATUS = "STATUS";
    private final String MY_NOTE = "NOTE";
    private final String MY_DISCLAIMER = "DISCLAIMER";
    private final String MY_LASTRELEASENOTA = "LASTRELEASENOTA";
    private final String MY_VISUALIZZA_POI = "VISUALIZZA_POI";
    private final String MY_VISUALIZZA_NOTIFICHE = "VISUALIZZA_NOTIFICHE";
    private final String MY_IMAGE = "IMAGE_PROF";

    /**
     * Bit flags with the same values as the TIPO constants in UtentiTable; a search choice is
     * their sum, for example DONNA + COPPIA = 10.
     */
    public final int UOMO 		= 1;
    public final int DONNA 	= 2;
    public final int TRANS 	= 4;
    public final int COPPIA 	= 8;

    public final int OFFLINE = 0;
    public final int ONLINE = 1;

    private SharedPreferences sharedPreferences;

    public UserData(Context context) {
        sharedPreferences = context.getSharedPreferences(MY_SETTINGS, Context.MODE_PRIVATE);
    }

    public String getAlias()
    {
        String cAlias = sharedPreferences.getString(MY_ALIAS, "");
        return cAlias;
    }

    public int getChiSono()
    {
        int nChiSono = sharedPreferences.getInt(MY_CHI_SONO, UOMO);  //di default uomo
        return nChiSono;
    }

    public int getChiCerco()
    {
        // The default search covers every type: 1 + 2 + 4 + 8 = 15.
        int nDefault = UOMO + DONNA + TRANS + COPPIA;
        int nChiCerco = sharedPreferences.getInt(MY_CHI_CERCO, nDefault);
        return nChiCerco;
    }

    public int getStatus()
    {
        int nStatus = sharedPreferences.getInt(MY_STATUS, ONLINE);  //di default online
        return nStatus;
    }

    public String getNote()
    {
        // Reads the Base64 text written by setNote; trimming drops the newline that Base64.DEFAULT
        // encoding appends.
        String cNote64 = sharedPreferences.getString(MY_NOTE, "");
        cNote64 = cNote64.trim();

        byte[] data;
        String cNote = "";

        if (cNote64 == "") return cNote;

        // Text that is not valid Base64 makes decode throw, and the note then comes back empty.
        try {
            data = Base64.decode(cNote64, Base64.DEFAULT);

            try {
                cNote = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            cNote = "";
        }

        return cNote;
    }

    /**
     * Returns the stored Base64 form without decoding it.
     */
    public String getNoteCif()
    {
        String cNote64 = sharedPreferences.getString(MY_NOTE, "");
        cNote64 = cNote64.trim();
        return cNote64;
    }

    public void setAlias(String cNewAlias)
    {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(MY_ALIAS, cNewAlias);

        // commit writes synchronously and returns a success flag, which every setter here ignores.
        editor.commit();

    }
    public void setChiSono(int nChiSono)
    {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(MY_CHI_SONO, nChiSono);

        editor.commit();

    }
    public void setChiCerco(int nChiCerco)
    {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(MY_CHI_CERCO, nChiCerco);

        editor.commit();

    }
    public void setStatus(int nStatus)
    {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(MY_STATUS, nStatus);

        editor.commit();

    }
    public void setNote(String cNote)
    {
        byte[] data = null;
        String cNote64 = "";
        // cNote must not be null; surrounding spaces are dropped before encoding.
        String s = cNote.trim();

        if (s != "") {
            try {
                data = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            cNote64 = Base64.encodeToString(data, Base64.DEFAULT);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(MY_NOTE, cNote64);

        editor.commit();

    }
    /**
     * A profile counts as complete only when the type is not 0 and an alias is set. Because
     * getChiSono defaults to UOMO, an unsaved type passes and only an explicit 0 fails. A
     * never-set alias fails because its default is empty.
     */
    public boolean isUserDataSend()
    {
        if (getChiSono()==0)
            return false;

        if (getAlias().isEmpty())
            return false;

        return true;
    }

    public boolean getVisualDisclaimer()
    {
        boolean bDisclaimer = sharedPreferences.getBoolean(MY_DISCLAIMER, true);
        return bDisclaimer;
    }
    public void setVisualDisclaimer(boolean bVisualDisc)
    {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(MY_DISCLAIMER, bVisualDisc);

        editor.commit();

    }

    public int getLastIDReleaseNota()
    {
        // Returns 0 when no note ID has been stored yet.
        int nReleaseNota = sharedPreferences.getInt(MY_LASTRELEASENOTA, 0);
        return nReleaseNota;
    }
    public void setLastIDReleaseNota(int nIDNota)
    {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(MY_LASTRELEASENOTA, nIDNota);

        editor.commit();

    }

    public boolean getVisualPOI()
    {
        boolean bVisualPOI = sharedPreferences.getBoolean(MY_VISUALIZZA_POI, true);
        return bVisualPOI;
    }
    public void setVisualPOI(boolean bVisualPOI)
    {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(MY_VISUALIZZA_POI, bVisualPOI);

        editor.commit();

    }

    public boolean getVisualizzaNotifiche()
    {
        // Defaults to true, so SearchMessageService posts notifications until false is stored.
        boolean bVisualNotify = sharedPreferences.getBoolean(MY_VISUALIZZA_NOTIFICHE, true);
        return bVisualNotify;
    }
    public void setVisualizzaNotifiche(boolean bVisualNotify)
    {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(MY_VISUALIZZA_NOTIFICHE, bVisualNotify);

        editor.commit();

    }

    public String getImageProf()
    {
        // Trimmed on read, while setImageProf stores the string exactly as given.
        String cImg64 = sharedPreferences.getString(MY_IMAGE, "");
        cImg64 = cImg64.trim();
        return cImg64;
    }
    public void setImageProf(String cImg64)
    {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(MY_IMAGE, cImg64);

        editor.commit();

    }
}
