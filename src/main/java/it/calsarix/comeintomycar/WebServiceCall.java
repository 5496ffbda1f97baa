/*
 * Sends requests to one web service endpoint, one public method per server action, and either
 * ignores the reply or turns its JSON into objects supplied by the caller. Every method follows
 * the same path: it builds a GET URL from the endpoint, an "action" value and URL-encoded
 * parameters, opens an HttpURLConnection, and reads the whole body into a single string line by
 * line. Many methods first read the alias through UserData and send nothing when it is empty.
 * Values go back to the caller through the boolean result, lists that are appended to, a Persona
 * that is filled in, or one-element arrays used as out-parameters. The only state shared between
 * calls is the last message-fetch time kept on the MyApplication instance, which throttles
 * callListMessageWebService; all network I/O blocks the calling thread.
 */
package it.calsarix.comeintomycar;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no per-call state apart from the fixed endpoint string and a dialog helper created with
 * each instance. Parameters always follow "?action=..." so that every later parameter can be
 * joined with "&".
 */
public class WebServiceCall {

    /**
     * Base URL shared by every method; each method copies it into a local string and appends its
     * query, so this field is never changed.
     */
    public final String URL_CALSARIX = "http://www.ridemap.example/services/WebService.php";

    private DialogPersonalizzate dialogPers = new DialogPersonalizzate();

    /**
     * Reports status values to action=status: alias and serial are added only when they are not
     * blank after trimming, while be, find, stat and note are always added. cNote must not be
     * null, because URLEncoder.encode throws NullPointerException on a null string. The reply body
     * is read into cResult but never examined.
     */
    public boolean callStatusWebService(String cAlias, String cSerial, int nBe, int nFind,
                                        int nDisp, String cNote, Context context,
                                        long nTimestamp) {
        String inputLine;
        String cUrl = URL_CALSARIX;

        cUrl += "?action=status";

        // A value that is empty after trimming leaves its key out of the URL entirely, so "   "
        // sends no alias key, while "a b" is sent as "a+b" because URLEncoder encodes a space as
        // '+'.
        if (cAlias != null && !cAlias.trim().equals("")) {
            try {
                cUrl += "&alias=" + URLEncoder.encode(cAlias, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                cUrl += "&alias=" + cAlias;
            }
        }

        if (cSerial != null && !cSerial.trim().equals("")) {
            try {
                cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                cUrl += "&serial=" + cSerial;
            }
        }

        // Integers are appended as plain decimal text; note that nDisp goes out under the key
        // "stat", not under its own name.
        cUrl += "&be=" + nBe;
        cUrl += "&find=" + nFind;
        cUrl += "&stat=" + nDisp;
        try {
            cUrl +="&note=" + URLEncoder.encode(cNote, "UTF-8");
        } catch ( UnsupportedEncodingException e) {
            cUrl +="&note=" + cNote;
        }

        URL url;
        HttpURLConnection urlConnection = null;
        String cResult = "";

        // readLine drops line terminators, so a body of "[\n{...}\n]" is collected as "[{...}]";
        // the JSON parsing in other methods still accepts this.
        try {
            url = new URL(cUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
            while ((inputLine = buffer.readLine()) != null) {
                cResult += inputLine;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }

        return true;
    }

    /**
     * Sends the serial and coordinates to action=position; the alias is only used as a gate and is
     * not sent. UserData.getAlias() must not return null here, since isEmpty() is called on it
     * directly.
     */
    public boolean callPositionWebService(String cSerial, double nLatitudine, double nLongitudine, Context context) {
        String inputLine;
        String cUrl = URL_CALSARIX;
        UserData paramUser = new UserData(context);
        String cAlias = paramUser.getAlias();
        boolean ok = true;

        // No request is made when the alias is empty or when both coordinates are exactly 0. For
        // example, (0.0, 0.0) returns false, while (0.0, 12.5) is sent because only both being
        // zero blocks it.
        if (cAlias.isEmpty() || (nLatitudine == 0 && nLongitudine == 0)) {
            ok = false;
        } else {

            cUrl += "?action=position";

            if (cSerial != null && !cSerial.trim().equals("")) {
                try {
                    cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    cUrl += "&serial=" + cSerial;
                }
            }

            // Doubles are written with Double.toString, so 45.4642 becomes "45.4642", and
            // magnitudes below 0.001 switch to exponent form, for example 1.0E-4.
            cUrl += "&lat=" + nLatitudine;
            cUrl += "&long=" + nLongitudine;

            URL url;
            HttpURLConnection urlConnection = null;
            String cResult = "";

            try {
                url = new URL(cUrl);

                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                while ((inputLine = buffer.readLine()) != null) {
                    cResult += inputLine;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }

        }


        return ok;
    }

    /**
     * Fetches action=search and appends one Persona per element of the returned JSON array to
     * listItems, which is never cleared. A caller reusing the same list therefore gets the old
     * entries plus the new ones.
     */
    public boolean callSearchWebService(String cSerial, Context context,
                                        ArrayList<Persona> listItems) {
        String inputLine;
        boolean ok = true;
        String cUrl = URL_CALSARIX;
        UserData paramUser = new UserData(context);
        String cAlias = paramUser.getAlias();

        if (cAlias.isEmpty()) {
            ok = false;
        } else {

            cUrl += "?action=search";

            if (cSerial != null && !cSerial.trim().equals("")) {
                try {
                    cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    cUrl += "&serial=" + cSerial;
                }
            }

            // The current time in milliseconds is added as a parameter, so the query string
            // normally differs from one call to the next.
            long nTimeStampNow = new Date().getTime();
            cUrl += "&timestamp=" + nTimeStampNow;

            URL url;
            HttpURLConnection urlConnection = null;
            String cResult = "";

            try {
                url = new URL(cUrl);

                urlConnection = (HttpURLConnection) url.openConnection();

                InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                while ((inputLine = buffer.readLine()) != null) {
                    cResult += inputLine;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                urlConnection.disconnect();
            }

            try {
                // The body must be a top-level JSON array. An object or an empty body makes
                // JSONArray throw, and the catch below turns that into false.
                JSONTokener tokener = new JSONTokener(cResult);
                JSONArray ja = new JSONArray(tokener);

                // Entries are added one at a time, so if the parser fails partway through, the
                // entries already added stay in listItems even though the method returns false.
                for (int i = 0; i < ja.length(); i++) {
                    // Each element must be a JSON object; any other element type throws
                    // ClassCastException, which the outer catch also handles.
                    JSONObject jo = (JSONObject) ja.get(i);
                    String alias = jo.getString("Alias");

                    // Removes a trailing "_1" from the alias, so "abc_1" becomes "abc" and "_1"
                    // becomes "". For a one-character alias such as "x", Math.max keeps the start
                    // index at 0, so substring returns "x" and nothing matches.
                    String parz = alias.substring(Math.max(0, alias.length() - 2));
                    if (parz.equals("_1")) {
                        alias = alias.substring(0, alias.length() - 2);
                    }

                    Persona persona = new Persona();
                    // Each get call throws JSONException when its key is missing, so every one of
                    // these keys must be present for every element.
                    persona.setID(jo.getLong("ID"));
                    persona.setAlias(alias);
                    persona.setLatitudine( jo.getDouble("Latitude") );
                    persona.setLongitudine( jo.getDouble("Longitude") );
                    persona.setChiSono( jo.getInt("Type") );
                    persona.setNote64( jo.getString("Note") );
                    persona.setIDMarker("");
                    persona.setQuasiOff( jo.getString("Qoff") );
                    persona.setLastAggDiff( jo.getString("LastAggDiff") );
                    persona.setImg64( jo.getString("Img") );

                    listItems.add(persona);
                }
            } catch (Exception e) {
                return false;
            }
        }

        return ok;
    }

    /**
     * Posts a message to action=send. The caller must pass nIDMessaggio and cLastError as arrays
     * with at least one element each; on success the first holds the message id returned by the
     * server, and on failure the second holds the error text.
     */
    public boolean callSendMessageWebService(String cSerial, long nTo, String cMessage, long[] nIDMessaggio, String[] cLastError, Context context) {
        String inputLine;
        String cUrl = URL_CALSARIX;

        cUrl += "?action=send";

        // The error slot is cleared first so that an error message from an earlier call does not
        // remain after a successful one.
        cLastError[0] = "";

        if (cSerial != null && !cSerial.trim().equals("")) {
            try {
                cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                cUrl += "&serial=" + cSerial;
            }
        }

        cUrl += "&to=" + nTo;
        try {
            // cMessage must not be null, for the same reason as cNote in callStatusWebService.
            cUrl += "&mess=" + URLEncoder.encode(cMessage, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            cUrl += "&mess=" + cMessage;
        }

        long nTimeStampNow = new Date().getTime();
        cUrl += "&timestamp=" + nTimeStampNow;

        URL url;
        HttpURLConnection urlConnection = null;
        String cResult = "";

        try {
            url = new URL(cUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            InputStream content = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
            while ((inputLine = buffer.readLine()) != null) {
                cResult += inputLine;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On a connection or read failure, the exception text is returned to the caller, and
            // nIDMessaggio[0] is left unchanged.
            cLastError[0] = e.toString();
            return false;
        } finally {
            urlConnection.disconnect();
        }

        String cResultTxt;
        try {
            // The reply must be a JSON object with a string field "result"; any other shape
            // returns false with the parser's message.
            JSONObject jsonObj = new JSONObject(cResult);
            cResultTxt = jsonObj.getString("result");
        } catch (Exception e) {
            e.printStackTrace();
            cLastError[0] = e.toString();
            return false;
        }

        // The id slot is reset only after parsing succeeds. An empty result then gives true with
        // id 0, a result starting with "E" gives false with that text, and any other result must
        // be a decimal long: {"result":"1234"} sets 1234, while "12a" throws NumberFormatException
        // out of this method.
        nIDMessaggio[0] = 0;
        if (!cResultTxt.isEmpty()) {
            if (cResultTxt.substring(0, 1).equals("E")) {
                cLastError[0] = cResultTxt;
                return false;
            } else {
                nIDMessaggio[0] = Long.parseLong(cResultTxt);
            }
        }

        return true;

    }

    /**
     * Fetches action=receiveMsg and appends one Messaggio per element of the returned JSON array
     * to listItems; a call made too soon after the previous one returns true without adding
     * anything.
     */
    public boolean callListMessageWebService(String cSerial, Context context, ArrayList<Messaggio> listItems,
                                             String cRetVal) {
        String inputLine;
        boolean ok = true;
        String cUrl = URL_CALSARIX;
        UserData paramUser = new UserData(context);
        String cAlias = paramUser.getAlias();

        if (cAlias.isEmpty()) {
            ok = false;
        } else {

            cUrl += "?action=receiveMsg";

            if (cSerial != null && !cSerial.trim().equals("")) {
                try {
                    cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    cUrl += "&serial=" + cSerial;
                }
            }

            // This one timestamp is used both as the URL parameter and as the value stored for the
            // throttle check below.
            long nTimeStampNow = new Date().getTime();
            cUrl += "&timestamp=" + nTimeStampNow;

            // Controllo se ho già fatto una chiamata al web service da almeno 5 secondi altrimenti esco senza chiamarlo nuovamente.
            if (context != null) {
                // getApplicationContext() must return a MyApplication, otherwise the cast throws
                // ClassCastException. When context is null, the throttle check is skipped.
                MyApplication application = (MyApplication) context.getApplicationContext();
                if (application != null) {
                    long nLastTimeStamp = application.getLastTimeStampMsg();
                    // The check uses milliseconds: with a stored time of 10000, a call at 14999
                    // (difference 4999) returns early, while a call at 15000 goes ahead. The new
                    // time is saved before the request is made, so a request that fails still
                    // blocks another try for 5 seconds.
                    if ((nTimeStampNow - nLastTimeStamp) < 5000) {
                        return true;
                    }
                    application.setLastTimeStampMsg(nTimeStampNow);
                }
            }

            URL url;
            HttpURLConnection urlConnection = null;
            String cResult = "";

            try {
                url = new URL(cUrl);

                urlConnection = (HttpURLConnection) url.openConnection();

                InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                while ((inputLine = buffer.readLine()) != null) {
                    cResult += inputLine;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                urlConnection.disconnect();
            }

            try {
                JSONTokener tokener = new JSONTokener(cResult);
                JSONArray ja = new JSONArray(tokener);

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = (JSONObject) ja.get(i);
                    String alias = jo.getString("Alias");

                    // Uses the same "_1" suffix removal as callSearchWebService.
                    String parz = alias.substring(Math.max(0, alias.length() - 2));
                    if (parz.equals("_1")) {
                        alias = alias.substring(0, alias.length() - 2);
                    }

                    Messaggio mess = new Messaggio();
                    // The local id always starts at 0; only the web id comes from the reply.
                    mess.setIDMessaggioLocal(0);
                    mess.setIDMessaggioWeb(jo.getLong("IDmess"));
                    mess.setIDUt(jo.getLong("IDut"));
                    mess.setAlias(alias);
                    mess.setTesto(jo.getString("Text"));
                    // The server value is multiplied by 1000, so 1234 becomes 1234000, matching
                    // the Date.getTime() millisecond values used elsewhere in this class.
                    mess.setDataOra( jo.getLong("Data") * 1000 );
                    mess.setTipoUt( jo.getLong("TipoPersona") );

                    listItems.add(mess);
                }
            } catch (Exception e) {
                return false;
            }
        }

        return ok;
    }

    /**
     * Fetches action=POI and appends PuntoDiInteresse objects to listItems. It uses the same alias
     * gate and the same array parsing as callSearchWebService, but maps "Alias" to the name
     * without removing "_1" and reads only ID, coordinates and Note.
     */
    public boolean callSearchPOIWebService(String cSerial, Context context, ArrayList<PuntoDiInteresse> listItems) {
        String inputLine;
        boolean ok = true;
        String cUrl = URL_CALSARIX;
        UserData paramUser = new UserData(context);
        String cAlias = paramUser.getAlias();

        if (cAlias.isEmpty()) {
            ok = false;
        } else {

            cUrl += "?action=POI";

            if (cSerial != null && !cSerial.trim().equals("")) {
                try {
                    cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    cUrl += "&serial=" + cSerial;
                }
            }

            long nTimeStampNow = new Date().getTime();
            cUrl += "&timestamp=" + nTimeStampNow;

            URL url;
            HttpURLConnection urlConnection = null;
            String cResult = "";

            try {
                url = new URL(cUrl);

                urlConnection = (HttpURLConnection) url.openConnection();

                InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                while ((inputLine = buffer.readLine()) != null) {
                    cResult += inputLine;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                urlConnection.disconnect();
            }

            try {
                JSONTokener tokener = new JSONTokener(cResult);
                JSONArray ja = new JSONArray(tokener);

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = (JSONObject) ja.get(i);

                    PuntoDiInteresse poi = new PuntoDiInteresse();
                    poi.setID(jo.getLong("ID"));
                    poi.setNome(jo.getString("Alias"));
                    poi.setLatitudine( jo.getDouble("Latitude") );
                    poi.setLongitudine( jo.getDouble("Longitude") );
                    poi.setNote64( jo.getString("Note") );
                    poi.setIDMarker("");

                    listItems.add(poi);
                }
            } catch (Exception e) {
                return false;
            }
        }

        return ok;
    }

    /**
     * Fetches action=changelog and appends Nota objects. Unlike most methods here it has no alias
     * check, so it runs even when no alias is stored.
     */
    public boolean callReleaseNotes(String cSerial, Context context, ArrayList<Nota> listItems) {
        String inputLine;
        String cUrl = URL_CALSARIX;

        cUrl += "?action=changelog";

        if (cSerial != null && !cSerial.trim().equals("")) {
            try {
                cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                cUrl += "&serial=" + cSerial;
            }
        }

        long nTimeStampNow = new Date().getTime();
        cUrl += "&timestamp=" + nTimeStampNow;

        URL url;
        HttpURLConnection urlConnection = null;
        String cResult = "";

        try {
            url = new URL(cUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            InputStream content = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
            while ((inputLine = buffer.readLine()) != null) {
                cResult += inputLine;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            urlConnection.disconnect();
        }

        try {
            JSONTokener tokener = new JSONTokener(cResult);
            JSONArray ja = new JSONArray(tokener);

            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = (JSONObject) ja.get(i);

                Nota nota = new Nota();
                // getInt throws for an ID outside the int range, which makes the method return
                // false after any earlier notes have already been added.
                nota.setID(jo.getInt("ID"));
                nota.setVersion(jo.getString("Ver"));
                nota.setTesto( jo.getString("TextNews") );

                listItems.add(nota);
            }
        } catch (Exception e) {
            return false;
        }

        return true;

    }

    /**
     * Sends action=confMsg with the message id. The reply is read but not examined, so the result
     * is false only when the alias is empty.
     */
    public boolean callConfReceiveMessageWebService(String cSerial, long nIDMessaggio, Context context) {
        String inputLine;
        boolean ok = true;
        String cUrl = URL_CALSARIX;
        UserData paramUser = new UserData(context);
        String cAlias = paramUser.getAlias();

        if (cAlias.isEmpty()) {
            ok = false;
        } else {

            cUrl += "?action=confMsg";

            if (cSerial != null && !cSerial.trim().equals("")) {
                try {
                    cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    cUrl += "&serial=" + cSerial;
                }
            }

            cUrl += "&IDmess=" + nIDMessaggio;

            long nTimeStampNow = new Date().getTime();
            cUrl += "&timestamp=" + nTimeStampNow;

            URL url;
            HttpURLConnection urlConnection = null;
            String cResult = "";

            try {
                url = new URL(cUrl);

                urlConnection = (HttpURLConnection) url.openConnection();

                InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                while ((inputLine = buffer.readLine()) != null) {
                    cResult += inputLine;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }
        }

        return ok;
    }

    /**
     * Asks action=queryMsg about a message id and writes the server's numeric answer into
     * nReceive[0], using the same "result" rules as callSendMessageWebService.
     */
    public boolean callQueryReceiveMessageWebService(String cSerial, long nIDMessaggio, long[] nReceive, String[] cLastError, Context context) {
        String inputLine;
        String cUrl = URL_CALSARIX;

        cUrl += "?action=queryMsg";

        if (cSerial != null && !cSerial.trim().equals("")) {
            try {
                cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                cUrl += "&serial=" + cSerial;
            }
        }

        cUrl += "&IDmess=" + nIDMessaggio;

        long nTimeStampNow = new Date().getTime();
        cUrl += "&timestamp=" + nTimeStampNow;

        URL url;
        HttpURLConnection urlConnection = null;
        String cResult = "";

        try {
            url = new URL(cUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream content = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
            while ((inputLine = buffer.readLine()) != null) {
                cResult += inputLine;
            }

        } catch (Exception e) {
            // This catch does not return early. cResult stays "", so new JSONObject("") below
            // throws, and the method returns false with the parse error text in cLastError[0].
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }

        // cLastError[0] is written only on failure here, so after a success it keeps whatever
        // value the caller left in it.
        String cResultTxt;
        try {
            JSONObject jsonObj = new JSONObject(cResult);
            cResultTxt = jsonObj.getString("result");
        } catch (Exception e) {
            e.printStackTrace();
            cLastError[0] = e.toString();
            return false;
        }

        nReceive[0] = 0;
        if (!cResultTxt.isEmpty()) {
            if (cResultTxt.substring(0, 1).equals("E")) {
                cLastError[0] = cResultTxt;
                return false;
            } else {
                nReceive[0] = Long.parseLong(cResultTxt);
            }
        }

        return true;
    }

    /**
     * Fetches action=locali and appends PoiLocale objects, mapping the same fields as
     * callSearchPOIWebService. It has no alias check.
     */
    public boolean callSearchLocaliWebService(String cSerial, Context context, ArrayList<PoiLocale> listItems) {
        String inputLine;
        String cUrl = URL_CALSARIX;

        cUrl += "?action=locali";

        if (cSerial != null && !cSerial.trim().equals("")) {
            try {
                cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                cUrl += "&serial=" + cSerial;
            }
        }

        long nTimeStampNow = new Date().getTime();
        cUrl += "&timestamp=" + nTimeStampNow;

        URL url;
        HttpURLConnection urlConnection = null;
        String cResult = "";

        try {
            url = new URL(cUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            InputStream content = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
            while ((inputLine = buffer.readLine()) != null) {
                cResult += inputLine;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            urlConnection.disconnect();
        }

        try {
            JSONTokener tokener = new JSONTokener(cResult);
            JSONArray ja = new JSONArray(tokener);

            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = (JSONObject) ja.get(i);

                PoiLocale poi = new PoiLocale();
                poi.setID(jo.getLong("ID"));
                poi.setNome(jo.getString("Alias"));
                poi.setLatitudine( jo.getDouble("Latitude") );
                poi.setLongitudine( jo.getDouble("Longitude") );
                poi.setNote64( jo.getString("Note") );
                poi.setIDMarker("");

                listItems.add(poi);
            }
        } catch (Exception e) {
            return false;
        }

        return true;

    }

    /**
     * Sends action=remImg with only the serial. The reply is ignored, so false means only that the
     * alias was empty.
     */
    public boolean callCancellaImmagineProfilo(String cSerial, Context context) {
        String inputLine;
        boolean ok = true;
        String cUrl = URL_CALSARIX;
        UserData paramUser = new UserData(context);
        String cAlias = paramUser.getAlias();

        if (cAlias.isEmpty()) {
            ok = false;
        } else {

            cUrl += "?action=remImg";

            if (cSerial != null && !cSerial.trim().equals("")) {
                try {
                    cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    cUrl += "&serial=" + cSerial;
                }
            }

            URL url;
            HttpURLConnection urlConnection = null;
            String cResult = "";

            try {
                url = new URL(cUrl);

                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                while ((inputLine = buffer.readLine()) != null) {
                    cResult += inputLine;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }

        }

        return ok;
    }

    /**
     * Fetches action=infoID for nIDinfo and copies the reply into the Persona the caller passes
     * in, instead of creating new objects.
     */
    public boolean callInfoUtenteWebService(String cSerial, Context context,
                                            long nIDinfo, Persona infoPersona) {
        String inputLine;
        boolean ok = true;
        String cUrl = URL_CALSARIX;
        UserData paramUser = new UserData(context);
        String cAlias = paramUser.getAlias();

        if (cAlias.isEmpty()) {
            ok = false;
        } else {

            cUrl += "?action=infoID";

            if (cSerial != null && !cSerial.trim().equals("")) {
                try {
                    cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    cUrl += "&serial=" + cSerial;
                }
            }

            cUrl += "&IDinfo=" + nIDinfo;

            long nTimeStampNow = new Date().getTime();
            cUrl += "&timestamp=" + nTimeStampNow;

            URL url;
            HttpURLConnection urlConnection = null;
            String cResult = "";

            try {
                url = new URL(cUrl);

                urlConnection = (HttpURLConnection) url.openConnection();

                InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                while ((inputLine = buffer.readLine()) != null) {
                    cResult += inputLine;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                urlConnection.disconnect();
            }

            try {
                JSONTokener tokener = new JSONTokener(cResult);
                JSONArray ja = new JSONArray(tokener);

                // Each array element overwrites the same infoPersona, so with several elements the
                // last one wins. An empty array leaves infoPersona unchanged and still returns
                // true.
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = (JSONObject) ja.get(i);
                    String alias = jo.getString("Alias");

                    String parz = alias.substring(Math.max(0, alias.length() - 2));
                    if (parz.equals("_1")) {
                        alias = alias.substring(0, alias.length() - 2);
                    }

                    infoPersona.setID(jo.getLong("ID"));
                    infoPersona.setAlias(alias);
                    infoPersona.setLatitudine( jo.getDouble("Latitude") );
                    infoPersona.setLongitudine( jo.getDouble("Longitude") );
                    infoPersona.setChiSono( jo.getInt("Type") );
                    infoPersona.setNote64( jo.getString("Note") );
                    infoPersona.setIDMarker("");
                    infoPersona.setQuasiOff( jo.getString("Qoff") );
                    infoPersona.setLastAggDiff( jo.getString("LastAggDiff") );
                    infoPersona.setImg64( jo.getString("Img") );
                }
            } catch (Exception e) {
                return false;
            }
        }

        return ok;
    }

    /**
     * Sends action=abuse with the target user id in "to". This is the only method here whose
     * result depends on the reply body.
     */
    public boolean callSegnalaUtente(String cSerial, long nIDUser, Context context) {
        String inputLine;
        boolean ok = true;
        String cUrl = URL_CALSARIX;
        UserData paramUser = new UserData(context);
        String cAlias = paramUser.getAlias();

        if (cAlias.isEmpty()) {
            ok = false;
        } else {

            cUrl += "?action=abuse";

            if (cSerial != null && !cSerial.trim().equals("")) {
                try {
                    cUrl += "&serial=" + URLEncoder.encode(cSerial, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    cUrl += "&serial=" + cSerial;
                }
            }

            cUrl += "&to=" + nIDUser;

            URL url;
            HttpURLConnection urlConnection = null;
            String cResult = "";

            try {
                url = new URL(cUrl);

                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                while ((inputLine = buffer.readLine()) != null) {
                    cResult += inputLine;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }

            // An empty body counts as failure. A connection error also leaves cResult as "", so it
            // gives false as well, while any non-empty reply counts as success whatever it
            // contains.
            if (cResult.isEmpty()) {
                ok = false;
            }

        }

        return ok;
    }

}
