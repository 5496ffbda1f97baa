/*
 * Checks the user list: newest users first, unread users in bold, tapping a row opens the chat for
 * result with request code 2, polling that resumes after a pause, and the PAGE results of the two
 * buttons.
 */
package it.calsarix.comeintomycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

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
        // The 5 ms pause gives Bruno a later timestamp, so he is listed first although Anna was
        // added first.
        Thread.sleep(5);
        db.inserisciUtente(12, "Bruno", 1, 0, 0);

        ListaUtenti lista = avvia(ListaUtenti.class, null);
        ShadowLooper.idleMainLooper();
        ListView lv = lista.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Bruno", riga(lv, 0).getText().toString());
        // A plain row may have no typeface at all, so null counts as not bold.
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

        // after a pause the polling starts again; Anna's row, read meanwhile, is plain again when reused
        View rigaAnna = lv.getAdapter().getView(1, null, lv);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(lista);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(lista);
        db.rimuoviNewsUtente(11);
        db.inserisciUtente(13, "Carla", 2, 1, 0);
        ((MyApplication) app).setSMSInAttesa(true);
        attendi(() -> lv.getAdapter().getCount() == 3);
        // With Carla newest, Anna moves to position 2; rebinding the old bold view must reset the
        // style to normal and keep the text size of a fresh plain row.
        TextView anna = (TextView) lv.getAdapter().getView(2, rigaAnna, lv).findViewById(R.id.text);
        assertEquals("Anna", anna.getText().toString());
        assertTrue(anna.getTypeface() == null || anna.getTypeface().getStyle() == Typeface.NORMAL);
        assertEquals(riga(lv, 1).getTextSize(), anna.getTextSize(), 0f);

        lista.onCercaButtonClick(null);
        assertEquals(2, shadowOf(lista).getResultCode());
        assertEquals("MAPPA", shadowOf(lista).getResultIntent().getStringExtra("PAGE"));
        lista.onSettingButtonClick(null);
        assertEquals("SETTING", shadowOf(lista).getResultIntent().getStringExtra("PAGE"));
    }
}
