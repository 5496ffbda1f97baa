/*
 * Serializable value object for a note with an integer id, a version string and a text, which
 * start as 0 and empty strings.
 */
package it.calsarix.comeintomycar;

import java.io.Serializable;

public class Nota implements Serializable 
{
	private int    m_nID 			= 0;
	private String m_cVersion 		= "";
	private String m_cTesto			= "";
	
	public int getID() {
        return m_nID;
    }
    public void setID(int nID) {
        this.m_nID = nID;
    }

    public String getVersion() {
        return m_cVersion;
    }
    public void setVersion(String cVersion) {
        this.m_cVersion = cVersion;
    }
    
    public String getTesto() {
        return m_cTesto;
    }
    public void setTesto(String cTesto) {
        this.m_cTesto = cTesto;
    }
}
