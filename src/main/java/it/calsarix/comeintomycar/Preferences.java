/*
 * Loads the user's settings from UserData into the form in onCreate and writes them back only on
 * Salva. Both exit buttons finish with result code 2 and a PAGE extra that tells the caller which
 * screen to open next. Leaving with the messages button saves nothing.
 */
package it.calsarix.comeintomycar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Impostazioni dell'utente: alias, chi sono, chi cerco, stato, note e notifiche, salvati con
 * UserData. Salva torna alla mappa con PAGE "MAPPA", il pulsante dei messaggi con PAGE "SMS".
 */
public class Preferences extends Activity
{
	private UserData m_paramUser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);

		m_paramUser = new UserData(this);
		((EditText) findViewById(R.id.txtAlias)).setText(m_paramUser.getAlias());
		// Any stored value other than DONNA, TRANS or COPPIA, including a value never set, shows
		// the Uomo radio button.
		int nChiSono = m_paramUser.getChiSono();
		if (nChiSono == m_paramUser.DONNA)
			((RadioGroup) findViewById(R.id.grpChiSono)).check(R.id.rbDonna);
		else if (nChiSono == m_paramUser.TRANS)
			((RadioGroup) findViewById(R.id.grpChiSono)).check(R.id.rbTrans);
		else if (nChiSono == m_paramUser.COPPIA)
			((RadioGroup) findViewById(R.id.grpChiSono)).check(R.id.rbCoppia);
		else
			((RadioGroup) findViewById(R.id.grpChiSono)).check(R.id.rbUomo);
		// ChiCerco is a bit set: each checkbox reads its own flag with a bitwise AND, so several
		// kinds can be selected at once.
		int nChiCerco = m_paramUser.getChiCerco();
		((CheckBox) findViewById(R.id.chkUomo)).setChecked((nChiCerco & m_paramUser.UOMO) != 0);
		((CheckBox) findViewById(R.id.chkDonna)).setChecked((nChiCerco & m_paramUser.DONNA) != 0);
		((CheckBox) findViewById(R.id.chkTrans)).setChecked((nChiCerco & m_paramUser.TRANS) != 0);
		((CheckBox) findViewById(R.id.chkCoppia)).setChecked((nChiCerco & m_paramUser.COPPIA) != 0);
		((CheckBox) findViewById(R.id.chkOnline)).setChecked(m_paramUser.getStatus() == m_paramUser.ONLINE);
		((EditText) findViewById(R.id.txtNote)).setText(m_paramUser.getNote());
		((CheckBox) findViewById(R.id.chkNotifiche)).setChecked(m_paramUser.getVisualizzaNotifiche());
	}

	public void onSalvaButtonClick(View view)
	{
		m_paramUser.setAlias(((EditText) findViewById(R.id.txtAlias)).getText().toString());
		// If no radio button is checked, the id is -1 and falls through to UOMO.
		int nChecked = ((RadioGroup) findViewById(R.id.grpChiSono)).getCheckedRadioButtonId();
		if (nChecked == R.id.rbDonna)
			m_paramUser.setChiSono(m_paramUser.DONNA);
		else if (nChecked == R.id.rbTrans)
			m_paramUser.setChiSono(m_paramUser.TRANS);
		else if (nChecked == R.id.rbCoppia)
			m_paramUser.setChiSono(m_paramUser.COPPIA);
		else
			m_paramUser.setChiSono(m_paramUser.UOMO);
		// The flags are added together, which works as a bitwise OR because each box adds its own
		// constant at most once; in PreferencesTest, unticking only Uomo saves DONNA + TRANS +
		// COPPIA.
		int nChiCerco = 0;
		if (((CheckBox) findViewById(R.id.chkUomo)).isChecked())
			nChiCerco += m_paramUser.UOMO;
		if (((CheckBox) findViewById(R.id.chkDonna)).isChecked())
			nChiCerco += m_paramUser.DONNA;
		if (((CheckBox) findViewById(R.id.chkTrans)).isChecked())
			nChiCerco += m_paramUser.TRANS;
		if (((CheckBox) findViewById(R.id.chkCoppia)).isChecked())
			nChiCerco += m_paramUser.COPPIA;
		m_paramUser.setChiCerco(nChiCerco);
		boolean bOnline = ((CheckBox) findViewById(R.id.chkOnline)).isChecked();
		// Status is stored as one of two values, and on load only ONLINE ticks the box.
		m_paramUser.setStatus(bOnline ? m_paramUser.ONLINE : m_paramUser.OFFLINE);
		m_paramUser.setNote(((EditText) findViewById(R.id.txtNote)).getText().toString());
		m_paramUser.setVisualizzaNotifiche(((CheckBox) findViewById(R.id.chkNotifiche)).isChecked());

		ChiudiConPagina("MAPPA");
	}

	public void onMessaggiButtonClick(View view)
	{
		ChiudiConPagina("SMS");
	}

	private void ChiudiConPagina(String cPage)
	{
		Intent intentMessage = new Intent();
		intentMessage.putExtra("PAGE", cPage);
		// Result code 2 with the PAGE extra is what PrincipaleTest feeds back to Principale: "SMS"
		// opens the user list, and "MAPPA" returns to the map.
		this.setResult(2, intentMessage);
		this.finish();
	}
}
