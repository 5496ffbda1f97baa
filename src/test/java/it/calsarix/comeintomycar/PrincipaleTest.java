/*
 * Robolectric tests for Principale, the map screen. They cover the first launch with no alias or
 * no location permission, the service start, release notes shown only once per ID, markers for
 * users and points of interest, marker taps, the menu and buttons, and the PAGE results that open
 * the next screen. mappaConUtenti sets up two registered users around a fixed position and waits
 * for the first map cycle. The marker and icon helpers read the fake map's private fields by name.
 */
package it.calsarix.comeintomycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class PrincipaleTest extends ProvaBase {
    /**
     * Device id used for the user Carlo in these tests.
     */
    static final String CARLO = "carlo000-1111-2222-3333-444455556666";


    private static GoogleMap mappa(Principale p) {
        return ((SupportMapFragment) p.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
    }

    private static Marker marker(GoogleMap map, String cTitolo) throws Exception {
        // Searches the map's private marker list by title and returns null when no marker has that
        // title.
        for (Object marker : lista(map, "m_markers"))
            if (((Marker) marker).getTitle().equals(cTitolo))
                return (Marker) marker;
        return null;
    }

    private static int icona(Marker marker) throws Exception {
        // Resource id of the marker's icon, read through the nested fields m_options, m_icon and
        // m_nResId.
        return (Integer) campo(campo(campo(marker, "m_options"), "m_icon"), "m_nResId");
    }

    /** Carlo updated 20 minutes ago, Anna just now; the map runs its first cycle at 45, 9. */
    private Principale mappaConUtenti() throws Exception {
        // An alias is needed, or Principale opens Preferences instead of the map.
        new UserData(app).setAlias("Io");
        posizione(45.0, 9.0);
        registra(CARLO, "Carlo", 1, "", 45.01, 9.01);
        // 20 minutes in milliseconds (1,200,000), set after Carlo is registered and before Anna,
        // which matches the ages stated in the comment above the method.
        spostamento = 20 * 60 * 1000;
        // The note is sent Base64-encoded and contains angle brackets, so cicloDellaMappa can
        // check that it is decoded and then HTML-escaped.
        String cNota = Base64.encodeToString("Cerco <amici>".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        nAnna = registra(ANNA, "Anna", 2, cNota, 45.02, 9.02);
        Principale p = avvia(Principale.class, null);
        attendi(() -> {
            try {
                return marker(mappa(p), "Anna") != null;
            } catch (Exception e) {
                // marker declares Exception, so inside the lambda it is rethrown as an
                // AssertionError to fail the wait.
                throw new AssertionError(e);
            }
        });
        return p;
    }

    @Test
    public void senzaAliasApreLeImpostazioni() {
        Principale p = avvia(Principale.class, null);
        // With no alias, the settings screen is started for result with the SMSVIEW request code.
        IntentForResult next = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Preferences.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(Principale.SMSVIEW, next.requestCode);
    }

    @Test
    public void primoAvvioSenzaPermessiDiPosizione() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled, so the only thing that can keep a listener away is the
        // denied permission.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Principale p = avvia(Principale.class, null);
        // one request for all that is missing, so none cancels another
        List<String> chiesti = Arrays.asList(shadowOf(p).getLastRequestedPermission().requestedPermissions);
        assertTrue(chiesti.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)));
        // no network updates without a location permission (a phone throws SecurityException)
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void conAliasAvviaIlServizioEMostraSoloLeNoteNuove() throws Exception {
        new UserData(app).setAlias("Io");
        Principale p = avvia(Principale.class, null);
        assertEquals(SearchMessageService.class.getName(), shadowOf(p).getNextStartedService().getComponent().getClassName());
        // Any other activity started along the way must be an implicit intent with no component;
        // the loop drains them until none is left.
        for (Intent altra; (altra = shadowOf(p).getNextStartedActivity()) != null; )
            assertNull(altra.getComponent());
        ShadowLooper.idleMainLooper();
        Dialog note = ShadowDialog.getLatestDialog();
        String cTesto = ((TextView) note.findViewById(R.id.textNotes)).getText().toString();
        assertTrue(cTesto.contains("Prima versione") && cTesto.contains("messaggi cifrati"));
        note.findViewById(R.id.imgChiudi).performClick();
        // Closing the notes dialog stores the highest note ID shown, which is 2 here.
        assertEquals(2, new UserData(app).getLastIDReleaseNota());

        avvia(Principale.class, null);
        ShadowLooper.idleMainLooper();
        // Nothing newer than ID 2 exists, so no new dialog appears and the latest is still the old
        // one.
        assertSame(note, ShadowDialog.getLatestDialog());

        // Only the note with ID 3 is above the stored 2, so the new dialog shows "Terza nota"
        // alone and skips "Prima versione".
        Files.write(dati.resolve("changelog.json"), ("[{\"ID\":1,\"Ver\":\"1.0\",\"TextNews\":\"Prima versione\"},"
                + "{\"ID\":3,\"Ver\":\"1.2\",\"TextNews\":\"Terza nota\"}]").getBytes(StandardCharsets.UTF_8));
        avvia(Principale.class, null);
        ShadowLooper.idleMainLooper();
        Dialog nuova = ShadowDialog.getLatestDialog();
        assertNotSame(note, nuova);
        assertEquals("Terza nota", ((TextView) nuova.findViewById(R.id.textNotes)).getText().toString().trim());
    }

    @Test
    public void cicloDellaMappa() throws Exception {
        Principale p = mappaConUtenti();
        GoogleMap map = mappa(p);

        java.util.ArrayList<Persona> visti = new java.util.ArrayList<Persona>();
        new WebServiceCall().callSearchWebService(ANNA, app, visti);
        // Anna's search shows "Io" at the start position, so the map cycle uploaded my own
        // position.
        Persona io = visti.stream().filter(x -> x.getAlias().equals("Io")).findFirst().get();
        assertEquals(45.0, io.getLatitudine(), 1e-9);
        assertEquals(9.0, io.getLongitudine(), 1e-9);

        Marker anna = marker(map, "Anna");
        assertEquals(R.drawable.pickerwoman, icona(anna));
        // The Base64 note comes back decoded, with < and > escaped and a <br> added.
        assertEquals("Cerco &lt;amici&gt;<br>", anna.getSnippet());
        Marker carlo = marker(map, "Carlo");
        // Carlo was last updated 20 minutes ago and gets the pickermanoff icon, while Anna,
        // updated just now, gets pickerwoman.
        assertEquals(R.drawable.pickermanoff, icona(carlo));
        // The 20-minute gap appears in the formatted lbl_ero_qui text as the arguments "0" and
        // "20".
        assertTrue(carlo.getSnippet().startsWith("<p>" + String.format(p.getString(R.string.lbl_ero_qui), "0", "20") + "</p>"));
        Marker poi = marker(map, "Parcheggio Stazione");
        assertEquals(R.drawable.pickerpoi, icona(poi));
        assertEquals("Parcheggio custodito, aperto 24 ore", poi.getSnippet());
        assertEquals(R.drawable.pickerlocale, icona(marker(map, "Bar Centrale")));
    }

    @Test
    public void tocchiSuiMarker() throws Exception {
        Principale p = mappaConUtenti();
        GoogleMap map = mappa(p);

        // A tap on a user marker returns no info window; it opens a dialog with the user's name
        // instead.
        assertNull(map.tapMarker("Anna"));
        Dialog utente = ShadowDialog.getLatestDialog();
        assertEquals("Anna", ((TextView) utente.findViewById(R.id.nomePersona)).getText().toString());
        // The SMS button starts the chat for result with Anna's id, alias and type 2, and closes
        // the dialog.
        utente.findViewById(R.id.btnSmsUtente).performClick();
        IntentForResult chat = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(ChatUtente.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals(nAnna, chat.intent.getLongExtra(p.getPackageName() + ".lastChatUtenteID", 0));
        assertEquals("Anna", chat.intent.getStringExtra(p.getPackageName() + ".lastChatUtenteAlias"));
        assertEquals(2, chat.intent.getIntExtra(p.getPackageName() + ".lastChatTipo", 0));
        assertFalse(utente.isShowing());

        // A venue marker also opens a dialog instead of an info window.
        assertNull(map.tapMarker("Bar Centrale"));
        Dialog locale = ShadowDialog.getLatestDialog();
        assertTrue(locale.isShowing());
        assertNotNull(locale.findViewById(R.id.textLocale));

        // Only the point-of-interest marker returns an info window, filled with its title and
        // note.
        View info = map.tapMarker("Parcheggio Stazione");
        assertEquals("Parcheggio Stazione", ((TextView) info.findViewById(R.id.titolo)).getText().toString());
        assertEquals("Parcheggio custodito, aperto 24 ore", ((TextView) info.findViewById(R.id.nota)).getText().toString());
    }

    @Test
    public void menuEPulsanti() throws Exception {
        Principale p = mappaConUtenti();
        GoogleMap map = mappa(p);

        shadowOf(p).clickMenuItem(R.id.Satellite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // A second tap on Satellite goes back to the normal map, so the menu item toggles.
        shadowOf(p).clickMenuItem(R.id.Satellite);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        shadowOf(p).clickMenuItem(R.id.VisPOI);
        // The POI item toggles the stored preference and removes or restores the POI markers on
        // the map.
        assertFalse(new UserData(app).getVisualPOI());
        assertNull(marker(map, "Parcheggio Stazione"));
        shadowOf(p).clickMenuItem(R.id.VisPOI);
        assertNotNull(marker(map, "Parcheggio Stazione"));

        shadowOf(p).clickMenuItem(R.id.Help);
        assertEquals(Help.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        // The zoom button centres the camera on my position at zoom level 15.
        p.findViewById(R.id.zoom).performClick();
        CameraPosition camera = (CameraPosition) campo(map, "m_camera");
        assertEquals(45.0, camera.target.latitude, 1e-9);
        assertEquals(15f, camera.zoom, 0f);

        p.findViewById(R.id.btnMessage).performClick();
        Intent lista = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(ListaUtenti.class.getName(), lista.getComponent().getClassName());
        p.findViewById(R.id.settings).performClick();
        Intent impostazioni = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Preferences.class.getName(), impostazioni.getComponent().getClassName());

        // A PAGE result of "SMS" starts the user list with a plain start, while "SETTING" starts
        // Preferences for result.
        shadowOf(p).receiveResult(lista, 2, new Intent().putExtra("PAGE", "SMS"));
        assertEquals(ListaUtenti.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        shadowOf(p).receiveResult(impostazioni, 2, new Intent().putExtra("PAGE", "SETTING"));
        assertEquals(Preferences.class.getName(), shadowOf(p).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
