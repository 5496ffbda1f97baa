/*
 * Checks how WebServiceCall reports failure. It covers calls made with no alias set, error replies
 * from the server, calls made after the stub is stopped, and notes that are not valid Base64,
 * which decode to an empty string.
 */
package it.calsarix.comeintomycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;

import java.util.ArrayList;

public class WebServiceCallTest extends ProvaBase {

    @Test
    public void senzaAliasNessunaChiamata() {
        // No alias is set in this test, so every call returns false.
        WebServiceCall ws = new WebServiceCall();
        assertFalse(ws.callPositionWebService(ANNA, 45, 9, app));
        assertFalse(ws.callSearchWebService(ANNA, app, new ArrayList<Persona>()));
        assertFalse(ws.callListMessageWebService(ANNA, app, new ArrayList<Messaggio>(), ""));
        assertFalse(ws.callConfReceiveMessageWebService(ANNA, 1, app));
    }

    @Test
    public void risultatiDiErroreDannoFalseConIlTesto() {
        new UserData(app).setAlias("Io");
        long nAnna = registra(ANNA, "Anna", 2, "", 45.1, 9.1);
        WebServiceCall ws = new WebServiceCall();
        long[] nID = new long[1];
        String[] cErrore = {""};
        // An unknown serial is rejected: the call returns false and puts error text starting with
        // "E" in cErrore.
        assertFalse(ws.callSendMessageWebService("sconosciuto-0000-0000", nAnna, "00", nID, cErrore, app));
        assertTrue(cErrore[0].startsWith("E"));

        cErrore[0] = "";
        // Asking about message 999, which was never sent, fails the same way.
        assertFalse(ws.callQueryReceiveMessageWebService(ANNA, 999, nID, cErrore, app));
        assertTrue(cErrore[0].startsWith("E"));
    }

    @Test
    public void serverGiu() {
        new UserData(app).setAlias("Io");
        // With the stub stopped, sending and reporting return false, but search returns true with
        // an empty list.
        stub.stop();
        WebServiceCall ws = new WebServiceCall();
        String[] cErrore = {""};
        assertFalse(ws.callSendMessageWebService(ANNA, 1, "00", new long[1], cErrore, app));
        assertFalse(cErrore[0].isEmpty());
        assertFalse(ws.callSegnalaUtente(ANNA, 1, app));
        ArrayList<Persona> persone = new ArrayList<Persona>();
        assertTrue(ws.callSearchWebService(ANNA, app, persone));
        assertTrue(persone.isEmpty());
    }

    @Test
    public void noteNonBase64DannoTestoVuoto() {
        Persona persona = new Persona();
        persona.setNote64("%%% non base64 %%%");
        persona.setImg64("%%%");
        PoiLocale locale = new PoiLocale();
        locale.setNote64("%%%");
        PuntoDiInteresse poi = new PuntoDiInteresse();
        poi.setNote64("%%%");
        assertEquals("", persona.getNote());
        assertEquals("", persona.getImg());
        assertEquals("", locale.getNote());
        assertEquals("", poi.getNote());
        // Valid Base64 decodes back to the original text.
        poi.setNote64(Base64.encodeToString("Parcheggio".getBytes(), Base64.DEFAULT));
        assertEquals("Parcheggio", poi.getNote());
    }
}
