/*
 * Fetches one or more URLs in order on the AsyncTask worker thread and joins their bodies into one
 * string. The result is written to cResultTxt on the worker thread and to cLastResult in
 * onPostExecute on the UI thread.
 */
package it.calsarix.comeintomycar;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Classe per l'esecuzione di task assincroni. In input possono essere passate più task stringhe.
 * 
 *
 */
public class DownloadWebPageTask extends AsyncTask<String, Void, String> {
	
	public String cLastResult;
	public String cResultTxt="";
	
	/**
	 * Costruttore
	 */
	public DownloadWebPageTask() {
		cLastResult = "";
	}
	
    @Override
    protected String doInBackground(String... urls) {
        String response = "";
        for (String cUrl : urls) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(cUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    // Lines are appended with no separator, and bodies of later URLs follow
                    // directly, so "a", "b" then "c" gives "abc".
                    response += s;
                }
            } catch (Exception e) {
                // A failing URL is logged and skipped, keeping any text already read from it, and
                // the loop goes on with the next URL.
                e.printStackTrace();
            } finally {
                // Each connection is closed in finally, whether the read succeeded or not.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
        cResultTxt = response;
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        cLastResult = result;
    }
}
