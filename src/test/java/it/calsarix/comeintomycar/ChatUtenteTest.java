/*
 * Robolectric tests for ChatUtente built on the ProvaBase helpers. One test sends and receives
 * messages, and checks row sides and the single and double tick; the other shows a received image
 * name as an image row. The chat is always opened through the user list, so its intent extras are
 * the ones real navigation produces.
 */
package it.calsarix.comeintomycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

public class ChatUtenteTest extends ProvaBase {

    private static View riga(ListView lv, int n) {
        // Builds the row with no view to reuse, so each check sees a freshly bound row.
        return lv.getAdapter().getView(n, null, lv);
    }

    /**
     * Position of the first message whose text matches exactly, or -1 when none does.
     */
    private static int riga(ListView lv, String cTesto) {
        for (int n = 0; n < lv.getAdapter().getCount(); n++)
            if (((Messaggio) lv.getAdapter().getItem(n)).getTesto().equals(cTesto))
                return n;
        return -1;
    }

    private static int gravita(View riga) {
        // Gravity of the bubble layout inside the row: RIGHT for my messages, LEFT for the other
        // user's.
        return ((LinearLayout.LayoutParams) riga.findViewById(R.id.MessageAndTime).getLayoutParams()).gravity;
    }

    /** The image of a row's confirmation state. */
    private static int spunta(ListView lv, String cTesto) {
        ImageView img = (ImageView) riga(lv, riga(lv, cTesto)).findViewById(R.id.statoconferma);
        // Compares by the drawable resource id that Robolectric records, which is then checked
        // against R.drawable.tick or R.drawable.dbltick.
        return org.robolectric.Shadows.shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    /** The chat with Anna, opened as the user list opens it. */
    private ChatUtente chatConAnna(long nAnna) {
        // Anna must be the only user (row 0 is clicked), and she is stored with type 2, which
        // becomes the lastChatTipo extra.
        new SMSDatabase(app).inserisciUtente(nAnna, "Anna", 2, 1, 0);
        ListaUtenti lista = avvia(ListaUtenti.class, null);
        org.robolectric.Shadows.shadowOf(lista.getListView()).performItemClick(0);
        // Reuses the intent the list started for result, so the chat gets the same extras as real
        // navigation.
        Intent intent = org.robolectric.Shadows.shadowOf(lista).getNextStartedActivityForResult().intent;
        return avvia(ChatUtente.class, intent);
    }

    @Test
    public void conversazioneInvioERisposta() throws Exception {
        ioEAnna();
        SMSDatabase db = new SMSDatabase(app);
        db.inserisciSMS(0, nAnna, "Anna", "20261217100000", "Ciao Anna", SMSTable.STATO_SEND, 1000, 7,
                SMSTable.STATOCONFERMA_INVIATO, new long[1]);
        db.inserisciSMS(8, nAnna, "Anna", "20261217100001", "Ciao Io", SMSTable.STATO_RECEIVED, 2000, 8, 0, new long[1]);

        ChatUtente chat = chatConAnna(nAnna);
        assertEquals("Anna", ((TextView) chat.findViewById(R.id.txtAlias)).getText().toString());
        // Opening the chat cleared Anna's news flag through RefreshMessaggi.
        assertFalse(db.esistonoUtentiConNews());
        ListView lv = chat.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(Gravity.RIGHT, gravita(riga(lv, 0)));
        assertEquals(View.VISIBLE, riga(lv, 0).findViewById(R.id.statoconferma).getVisibility());
        assertEquals(Gravity.LEFT, gravita(riga(lv, 1)));
        assertEquals(View.INVISIBLE, riga(lv, 1).findViewById(R.id.statoconferma).getVisibility());

        EditText testo = (EditText) chat.findViewById(R.id.txtMessaggio);
        // Blank text trims to empty, so no row is added and the count stays at 2.
        testo.setText("   ");
        chat.onInviaButtonClick(null);
        assertEquals(2, lv.getAdapter().getCount());
        testo.setText("  Come stai?  ");
        chat.onInviaButtonClick(null);
        assertEquals(3, lv.getAdapter().getCount());
        Messaggio nuovo = (Messaggio) lv.getAdapter().getItem(2);
        assertEquals("Come stai?", nuovo.getTesto());
        assertEquals(SMSTable.STATOCONFERMA_INATTESA, nuovo.getStatoConferma());
        assertEquals("", testo.getText().toString());
        testo.setText("Stasera?");
        chat.onInviaButtonClick(null);

        ((MyApplication) app).setAppOpen(true);
        // The service sends my two pending messages and fetches Anna's reply; the test waits until
        // 5 rows are shown and both pending messages carry the single tick.
        servizio(SearchMessageService.class);
        manda(ANNA, nIo, "Bene, grazie");
        attendi(() -> lv.getAdapter().getCount() == 5 && riga(lv, "Come stai?") >= 0
                && spunta(lv, "Come stai?") == R.drawable.tick && spunta(lv, "Stasera?") == R.drawable.tick);
        assertEquals(Gravity.LEFT, gravita(riga(lv, riga(lv, "Bene, grazie"))));

        // Anna's phone confirms the first one only: the timer gives it the double tick
        long nIDWeb = ((Messaggio) lv.getAdapter().getItem(riga(lv, "Come stai?"))).getIDMessaggioWeb();
        // Anna confirms only the web id of "Come stai?", so the chat timer upgrades that one
        // message, and the other two sent messages keep the single tick.
        assertTrue(new WebServiceCall().callConfReceiveMessageWebService(ANNA, nIDWeb, app));
        attendi(() -> spunta(lv, "Come stai?") == R.drawable.dbltick);
        assertEquals(R.drawable.tick, spunta(lv, "Stasera?"));
        assertEquals(R.drawable.tick, spunta(lv, "Ciao Anna"));
    }

    @Test
    public void immagineScaricataDalServizio() throws Exception {
        SMSDatabase db = new SMSDatabase(app);
        // A received message whose text is an image file name (IMG_ prefix, .png), so the adapter
        // shows it as an image row.
        db.inserisciSMS(9, 5, "Anna", "20261217100000", "IMG_prova.png", SMSTable.STATO_RECEIVED, 1000, 9, 0, new long[1]);

        ChatUtente chat = chatConAnna(5);
        ListView lv = chat.getListView();
        View riga = riga(lv, 0);
        assertEquals(View.VISIBLE, riga.findViewById(R.id.message_img).getVisibility());
        assertEquals(View.GONE, riga.findViewById(R.id.message_text).getVisibility());
        File immagine = new File(app.getFilesDir() + "/ChatImg", "IMG_prova.png");
        // The download and the bitmap load are asynchronous, so the test waits first for the file
        // to have content and then for a rebuilt row to have a drawable.
        attendi(() -> immagine.length() > 0);
        attendi(() -> ((ImageView) riga(lv, 0).findViewById(R.id.message_img)).getDrawable() != null);
        assertTrue(immagine.length() > 0);
    }
}
