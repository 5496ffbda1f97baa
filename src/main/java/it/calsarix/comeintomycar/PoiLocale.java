/*
 * Describes a point of interest with an id, a name, a latitude and longitude, a marker id and a
 * note stored Base64-encoded. Setters store values unchanged. getNote decodes the stored note on
 * each call, while getNote64 returns it as stored.
 */
package it.calsarix.comeintomycar;

import android.util.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class PoiLocale implements Serializable 
{
	private static final long serialVersionUID = 1L;

	private long   		m_nID			= 0;
    private String 		m_cNome 		= "";
    private double 		m_nLatitudine 	= 0;
    private double 		m_nLongitudine 	= 0;
    /**
     * Holds the Base64 form; setNote64 must not store null, because getNote calls trim() on it
     * outside its try.
     */
    private String 		m_cNote 		= "";
    private String 		m_cIDMarker 	= "";
    
    public long getID() {
        return m_nID;
    }
    public void setID(long nID) {
        this.m_nID = nID;
    }

    public String getNome() {
        return m_cNome;
    }
    public void setNome(String cNome) {
        this.m_cNome = cNome;
    }

    public double getLatitudine() {
        return m_nLatitudine;
    }
    public void setLatitudine(double nLatitudine) {
        this.m_nLatitudine = nLatitudine;
    }

    public double getLongitudine() {
        return m_nLongitudine;
    }
    public void setLongitudine(double nLongitudine) {
        this.m_nLongitudine = nLongitudine;
    }

    public String getNote64() {
    	// E' BASE 64 e la devo decodificare
        return m_cNote;
    }
    /**
     * Trims the stored note, decodes it with Base64 DEFAULT flags and reads the bytes as UTF-8.
     * For example, "Y2lhbw==" gives "ciao". A decoding failure returns "" rather than throwing.
     */
    public String getNote() 
    {
	   	// E' BASE 64 e la decodifico
		byte[] data;
		String cCellaRaw64 = m_cNote.trim();
		String cCellaRaw = "";
		if(cCellaRaw64=="")
		{
			cCellaRaw="";
		}
		else
		{
			try 
			{
				data = Base64.decode(cCellaRaw64, Base64.DEFAULT);
				try 
				{
					cCellaRaw = new String(data, "UTF-8");
				}
				catch (UnsupportedEncodingException e1) 
				{
					cCellaRaw = "";
					e1.printStackTrace();
				}
			} 
			catch (Exception e) 
			{
				cCellaRaw="";
			}
		}
		return cCellaRaw;
    }
    public void setNote64(String cNote) {
        this.m_cNote = cNote;
    }

    public String getIDMarker() {
        return m_cIDMarker;
    }
    public void setIDMarker(String cIDMarker) {
        this.m_cIDMarker = cIDMarker;
    }
}
