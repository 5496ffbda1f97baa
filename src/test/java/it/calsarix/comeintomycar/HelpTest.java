/*
 * Opens Help and checks that its WebView loaded the help link string and that the progress dialog
 * is hidden once loading has finished.
 */
package it.calsarix.comeintomycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class HelpTest extends ProvaBase {

    @Test
    public void caricaIlLinkDellaGuida() throws Exception {
        Help help = avvia(Help.class, null);
        // Runs the tasks posted to the main looper, which include the URL load.
        ShadowLooper.idleMainLooper();
        assertEquals(help.getString(R.string.helpLink), shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertFalse(((DialogPersonalizzate) campo(help, "m_dlgPers")).m_progressDlg.isShowing());
    }
}
