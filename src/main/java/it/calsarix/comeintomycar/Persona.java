/*
 * Describes a user: id, alias, type, map position, note, marker id, news count and two text
 * fields, with the note and image stored Base64-encoded. ListaUtenti fills only the id, alias,
 * type and news count from database rows. The adapter then draws the alias bold when news is
 * nonzero and picks the icon by type. getNote and getImg decode their stored text on each call,
 * while getNote64 and getImg64 return it unchanged.
 */
package it.calsarix.comeintomycar;

import android.util.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class Persona implements Serializable 
{
	private static final long serialVersionUID = 1L;

	private long   		m_nID			= 0;
    private String 		m_cAlias 		= "";
    /**
     * ListaUtenti compares this with the UserData constants UOMO, DONNA, COPPIA and TRANS; any
     * other value is drawn with the offline icon.
     */
    private int    		m_nChiSono 		= 0;
    private double 		m_nLatitudine 	= 0;
    private double 		m_nLongitudine 	= 0;
    private String 		m_cNote 		= "";
    private String 		m_cIDMarker 	= "";
    /**
     * A nonzero value makes the list row bold at 18sp, while 0 keeps it plain at 14sp.
     */
    private int   	 	m_nNews 		= 0;
    private String 		m_cLastAggDiff 	= "";
    private String 		m_cQuasiOff 	= "";
    private String 		m_cImg64		= "";
    
    public long getID() {
        return m_nID;
    }
    public void setID(long nID) {
        this.m_nID = nID;
    }

    public String getAlias() {
        return m_cAlias;
    }
    public void setAlias(String cAlias) {
        this.m_cAlias = cAlias;
    }

    public int getChiSono() {
        return m_nChiSono;
    }
    public void setChiSono(int nChiSono) {
        this.m_nChiSono = nChiSono;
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

    /**
     * Returns the encoded text as stored, which is what setNote64 expects to receive back.
     */
    public String getNote64() {
    	// E' BASE 64 e la devo decodificare
        return m_cNote;
    }
    /**
     * Decodes the stored note on every call: it trims the text, decodes it with Base64 DEFAULT
     * flags and reads the bytes as UTF-8. For example, "Y2lhbw==" gives "ciao". Any exception
     * thrown during decoding makes the result "" instead of reaching the caller.
     */
    public String getNote() 
    {
	   	// E' BASE 64 e la decodifico
		byte[] data;
		// trim() runs outside the try, so the stored note must not be null when this is called.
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

    public int getNews() {
        return m_nNews;
    }
    public void setNews(int nNews) {
        this.m_nNews = nNews;
    }

    public String getLastAggDiff() {
        return m_cLastAggDiff;
    }
    public void setLastAggDiff(String cLastAggDiff) {
        this.m_cLastAggDiff = cLastAggDiff;
    }

    public String getQuasiOff() {
        return m_cQuasiOff;
    }
    public void setQuasiOff(String cQuasiOff) {
        this.m_cQuasiOff = cQuasiOff;
    }
    
    public String getImg64() {
        return m_cImg64;
    }
    /**
     * Decodes the image field the same way as getNote and returns the bytes read as UTF-8 text,
     * not as a bitmap.
     */
    public String getImg() 
    {
	   	// E' BASE 64 e la decodifico
		byte[] data;
		String cCellaRaw64 = m_cImg64.trim();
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
    public void setImg64(String cImg) {
        this.m_cImg64 = cImg;
    }
}
