/*
 * Holds one chat message as a plain data object: a local and a web message id, the sender's user
 * id and alias, the text, a date-time value, a user type and a confirmation state. It also carries
 * a reference to an AwesomeAdapter.ViewHolderMessage and a boolean flag, so a message can point at
 * the row that shows it. Every getter returns exactly what its setter stored, with no checks or
 * conversions.
 */
package it.calsarix.comeintomycar;

public class Messaggio 
{
   private static final long serialVersionUID = 1L;
   /**
    * The local and web ids are kept apart, and both start at 0 until a setter assigns them.
    */
   private long 	m_nIDMessLocal = 0;	
   private long 	m_nIDMessWeb = 0;	
   private long 	m_nIDUt = 0;	
   private String 	m_cAlias;	
   private String 	m_cTesto;
   private long 	m_nDataOra = 0;	
   private long 	m_nTipoUt = 0;	
   private long 	m_nStatoConferma = 0;
   /**
    * Starts null; getBubble returns null until setBubble is called, so callers must check before
    * using it.
    */
   private AwesomeAdapter.ViewHolderMessage   m_pBubble = null;	
   private boolean 	m_bAggBubble = false;	

   public long getIDMessaggioLocal() {
       return m_nIDMessLocal;
   }
   public void setIDMessaggioLocal(long nIDMess) {
       this.m_nIDMessLocal = nIDMess;
   }

   public long getIDMessaggioWeb() {
       return m_nIDMessWeb;
   }
   public void setIDMessaggioWeb(long nIDMess) {
       this.m_nIDMessWeb = nIDMess;
   }

   public long getIDUt() {
       return m_nIDUt;
   }
   public void setIDUt(long nIDUt) {
       this.m_nIDUt = nIDUt;
   }

   public String getAlias() {
       return m_cAlias;
   }
   public void setAlias(String cAlias) {
       this.m_cAlias = cAlias;
   }

   public String getTesto() {
       return m_cTesto;
   }
   public void setTesto(String cTesto) {
       this.m_cTesto = cTesto;
   }

   public long getDataOra() {
       return m_nDataOra;
   }
   public void setDataOra(long nDataOra) {
       this.m_nDataOra = nDataOra;
   }
   
   public long getTipoUt() {
       return m_nTipoUt;
   }
   public void setTipoUt(long nTipoUt) {
       this.m_nTipoUt = nTipoUt;
   }

   public long getStatoConferma() {
       return m_nStatoConferma;
   }
   public void setStatoConferma(long nStatoConferma) {
       this.m_nStatoConferma = nStatoConferma;
   }

   public AwesomeAdapter.ViewHolderMessage getBubble() {
       return m_pBubble;
   }
   public void setBubble(AwesomeAdapter.ViewHolderMessage pBubble) {
       this.m_pBubble = pBubble;
   }

   public boolean getAggBubble() {
       return m_bAggBubble;
   }
   public void setAggBubble(boolean bAggBubble) {
       this.m_bAggBubble = bAggBubble;
   }
}
