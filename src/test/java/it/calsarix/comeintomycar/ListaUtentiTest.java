package it.calsarix.comeintomycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

public class ListaUtentiTest extends ProvaBase {

    private static TextView riga(ListView lv, int n) {
        return (TextView) lv.getAdapter().getView(n, null, lv).findViewById(R.id.text);
    }

    @Test
    public void utentiRecentiPrimaInGrassettoConNovitaETocco() throws Exception {
        new UserData(app).setAlias("Io");
        SMSDatabase db = new SMSDatabase(app);
        db.inserisciUtente(11, "Anna", 2, 1, 0);
        Thread.sleep(5);
        db.inserisciUtente(12, "Bruno", 1, 0, 0);

        ListaUtenti lista = avvia(ListaUtenti.class, null);
        ShadowLooper.idleMainLooper();
        ListView lv = lista.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Bruno", riga(lv, 0).getText().toString());
        assertTrue(riga(lv, 0).getTypeface() == null || !riga(lv, 0).getTypeface().isBold());
        assertEquals("Anna", riga(lv, 1).getText().toString());
        assertEquals(Typeface.BOLD, riga(lv, 1).getTypeface().getStyle());

        shadowOf(lv).performItemClick(1);
        IntentForResult chat = shadowOf(lista).getNextStartedActivityForResult();
        assertEquals(ChatUtente.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals(2, chat.requestCode);
        assertEquals(11, chat.intent.getLongExtra(app.getPackageName() + ".lastChatUtenteID", 0));
        assertEquals("Anna", chat.intent.getStringExtra(app.getPackageName() + ".lastChatUtenteAlias"));
        assertEquals(2, chat.intent.getIntExtra(app.getPackageName() + ".lastChatTipo", 0));

        lista.onCercaButtonClick(null);
        assertEquals(2, shadowOf(lista).getResultCode());
        assertEquals("MAPPA", shadowOf(lista).getResultIntent().getStringExtra("PAGE"));
        lista.onSettingButtonClick(null);
        assertEquals("SETTING", shadowOf(lista).getResultIntent().getStringExtra("PAGE"));
    }
}
