/*
 * Holds flags shared by every activity of the process, reached by casting getApplicationContext()
 * to this class. ListaUtenti sets AppOpen and InChat on resume and on each poll, clears AppOpen on
 * pause and stop, and reads then clears SMSInAttesa to decide whether to reload its list.
 */
package it.calsarix.comeintomycar;

import android.app.Application;

public class MyApplication extends Application 
{
	private boolean m_bSMSInAttesa		= false;
	private boolean m_bAppOpen			= false;
	private boolean m_bInChat           = false;
	private boolean m_bServiceRunning   = false;
	private long    m_nLastTimeStampMsg = 0;
	
	public boolean getSMSInAttesa() {
		return m_bSMSInAttesa;
	}
	public void setSMSInAttesa(boolean bSMS) {
		this.m_bSMSInAttesa = bSMS;
	}

	public boolean getAppOpen() {
		return m_bAppOpen;
	}
	public void setAppOpen(boolean bOpen) {
		this.m_bAppOpen = bOpen;
	}
	
	public boolean getInChat() {
		return m_bInChat;
	}
	public void setInChat(boolean bInChat) {
		this.m_bInChat = bInChat;
	}

	public boolean getServiceRunning() {
		return m_bServiceRunning;
	}
	public void setServiceRunning(boolean bRunning) {
		this.m_bServiceRunning = bRunning;
	}

	public long getLastTimeStampMsg() {
		return m_nLastTimeStampMsg;
	}
	public void setLastTimeStampMsg(long nTimeStampMsg) {
		this.m_nLastTimeStampMsg = nTimeStampMsg;
	}
}
