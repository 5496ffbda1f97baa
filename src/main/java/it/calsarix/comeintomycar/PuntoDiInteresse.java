/*
 * Holds one point of interest as a serializable value: numeric ID, name, latitude and longitude, a
 * marker ID and a note that is stored Base64-encoded. The setters store values as given, and
 * getNote is the one getter that transforms its value, decoding the stored note each time it is
 * read.
 */
package it.calsarix.comeintomycar;

import android.util.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Punto di interesse (POI)
 */

public class PuntoDiInteresse implements Serializable {

    private long m_nID = 0;
    private String m_cNome = "";
    private double m_nLatitudine = 0;
    private double m_nLongitudine = 0;
    /**
     * Note text kept in its Base64 form; setNote64 writes it and getNote64 returns it exactly as
     * stored.
     */
    private String m_cNote = "";
    private String m_cIDMarker = "";


    public long getID() {
        return m_nID;
    }

    public void setID(long nID){
        m_nID = nID;
    }

    public String getNome(){
        return m_cNome;
    }

    public void setNome(String cNome){
        m_cNome = cNome;
    }

    public double getLatitudine() {
        return m_nLatitudine;
    }

    public void setLatitudine(double nLatitudine) {
        m_nLatitudine = nLatitudine;
    }

    public double getLongitudine() {
        return m_nLongitudine;
    }

    public void setLongitudine(double nLongitudine) {
        m_nLongitudine = nLongitudine;
    }

    public String getNote64() {
        return m_cNote;
    }

    /**
     * Trims the stored Base64 note, decodes it with Base64.DEFAULT and builds a UTF-8 string from
     * the bytes; if decoding throws, the result is an empty string rather than an exception.
     */
    public String getNote() {

        String cNote64 = m_cNote.trim();

        String cNote = "";

        if (cNote64 == "")
        {
            cNote = "";
        }
        else
        {
            try {

                byte[] data = Base64.decode(cNote64, Base64.DEFAULT);
                try {
                    cNote = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

        }
        catch(Exception ex)
        {
            cNote = "";
        }

        }



        return cNote;
    }

    public void setNote64(String cNote64) {
        m_cNote = cNote64;
    }

    public String getIDMarker() {
        return m_cIDMarker;
    }

    public void setIDMarker(String cIDMarker){
        m_cIDMarker = cIDMarker;
    }


    /**
     * Fixed serial version so objects serialized by this class stay readable while the field
     * layout is unchanged.
     */
    private static final long serialVersionUID = 1L;
}
