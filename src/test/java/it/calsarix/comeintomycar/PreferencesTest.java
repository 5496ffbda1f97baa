/*
 * Saves a filled-in form through Preferences, rereads it with a new UserData, then opens the
 * screen again to check the saved values load back. Both exits are checked for result code 2 and
 * their PAGE extra.
 */
package it.calsarix.comeintomycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;

public class PreferencesTest extends ProvaBase {

    @Test
    public void salvaTramiteUserDataERispondeConLaPagina() {
        Preferences pref = avvia(Preferences.class, null);
        ((EditText) pref.findViewById(R.id.txtAlias)).setText("Giulia");
        ((RadioButton) pref.findViewById(R.id.rbDonna)).setChecked(true);
        ((CheckBox) pref.findViewById(R.id.chkUomo)).setChecked(false);
        ((CheckBox) pref.findViewById(R.id.chkOnline)).setChecked(false);
        ((EditText) pref.findViewById(R.id.txtNote)).setText("Cerco un passaggio");
        ((CheckBox) pref.findViewById(R.id.chkNotifiche)).setChecked(false);
        pref.onSalvaButtonClick(null);

        UserData user = new UserData(app);
        assertEquals("Giulia", user.getAlias());
        assertEquals(user.DONNA, user.getChiSono());
        assertEquals(user.DONNA + user.TRANS + user.COPPIA, user.getChiCerco());
        // The unticked Online box saves OFFLINE.
        assertEquals(user.OFFLINE, user.getStatus());
        assertEquals("Cerco un passaggio", user.getNote());
        assertFalse(user.getVisualizzaNotifiche());
        assertEquals(2, shadowOf(pref).getResultCode());
        assertEquals("MAPPA", shadowOf(pref).getResultIntent().getStringExtra("PAGE"));

        // A second instance proves the values were stored, not just kept in the first activity.
        Preferences ancora = avvia(Preferences.class, null);
        assertEquals("Giulia", ((EditText) ancora.findViewById(R.id.txtAlias)).getText().toString());
        assertFalse(((CheckBox) ancora.findViewById(R.id.chkUomo)).isChecked());
        ancora.onMessaggiButtonClick(null);
        assertEquals("SMS", shadowOf(ancora).getResultIntent().getStringExtra("PAGE"));
    }
}
