/*
 * Shows the help page in a WebView. onCreate sets up zoom and wide-viewport options, and every
 * onResume starts a new LoadHelpTask. The task shows a progress dialog in onPreExecute, does no
 * background work, then in onPostExecute loads the helpLink URL and dismisses the dialog. The
 * dismiss relies on m_dlgPers.m_progressDlg having been set by onPreExecute of the same task.
 */
package it.calsarix.comeintomycar;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

public class Help extends Activity {
    Context m_HelpContext;
	private WebView webView;
	DialogPersonalizzate m_dlgPers = new DialogPersonalizzate();
	private boolean m_bInitView = false;
	String m_cLink = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
        
        m_HelpContext = this;
        
        m_bInitView = true;
    }
    
	@Override
	protected void onResume() {
	    super.onResume();
	    if(m_bInitView == true) {
		    m_cLink = getString(R.string.helpLink);
	
	        // A new task is made on each resume because an AsyncTask instance can be executed only
	        // once.
	        LoadHelpTask loadTask = new LoadHelpTask(m_HelpContext);
	        loadTask.execute();
	    }
	}
    
	public void AggiornaHelp() {
	}
    
    private class LoadHelpTask extends AsyncTask<Void, String, String>{
    	public Context m_context;

    	public LoadHelpTask(Context context)
        {
            this.m_context = context;
    	}

    	@Override
    	protected String doInBackground(Void... params) {
    		return "";
    	}

		/**
		 * Mostra un toast con il messaggio ricevuto, se non vuoto.
		 */
		@Override
		public void onProgressUpdate(String... msg){
			
			if(!msg[0].isEmpty()){
				//Stampo il mesaggio
				DialogPersonalizzate dlgPers = new DialogPersonalizzate();
				dlgPers.Toast(msg[0],m_context);
			}
		}

        @Override
        protected void onPostExecute(String text) {
	        	super.onPostExecute(text);

	        // onPostExecute runs on the UI thread, so loading the URL into the WebView is allowed
	        // here.
	        AggiornaHelp();
	        //Carico la pagina
			webView.loadUrl(m_cLink);
	    	//Chiudo il progress dialog
			m_dlgPers.m_progressDlg.dismiss();
        }

        @Override
        protected void onPreExecute() {
        	// The dialog is shown through m_dlgPers, the same helper whose m_progressDlg
        	// onPostExecute dismisses.
        	String messageWait = m_context.getString(R.string.wait_load_help);

        	//Mostro il progress dialog
        	m_dlgPers.showProgressDialog(m_HelpContext, messageWait);
    	}
    }
}
