/*
 * Stand-in for the app's web service (not the real server): a small HTTP server on this machine,
 * with its state in memory, that answers WebService.php's actions and serves chat images. The
 * app's URLs stay as they are; the JVM's proxy setting (http.proxyHost/http.proxyPort) points
 * them here, and the server answers by the request's path.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.calsarix.comeintomycar.MCrypt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Answers the app's web-service requests from state held in memory. start binds an HttpServer on a
 * free loopback port with two contexts: webService parses the query string, runs azione under the
 * object's lock and always replies 200 with the JSON it returns, while chatImage serves files from
 * the image folder by the last path segment. A user is created with the next ID on its first
 * "status" call and is then found by serial. A message gets the next ID on "send", is listed by
 * "receiveMsg" until "confMsg" marks it received, and is decrypted with the sender's chiave and
 * encrypted again with the recipient's. start must run before stop; startAsProxy calls start and
 * then sets the proxy properties.
 */
public class WebServiceStub {
    /** A user whose last update is older than this is almost offline (Qoff "1"). */
    public static final long QUASI_OFF_MS = 10 * 60 * 1000;

    /**
     * One record per serial; bPosition stays false until the first "position" call, so search
     * leaves out users that never sent one.
     */
    static class Utente {
        long nID;
        String cSerial, cAlias = "", cNote = "", cImg64 = "";
        int nBe, nFind, nStat;
        double nLat, nLong;
        boolean bPosition = false;
        long nLastUpdate;
    }

    /**
     * nData holds seconds (clock milliseconds / 1000), and bRicevuto is set only by "confMsg".
     */
    static class Messaggio {
        long nID, nFrom, nTo, nData;
        String cTesto;
        boolean bRicevuto = false;
    }

    private final File m_dataDir;
    private final File m_imgDir;
    private final LongSupplier m_clock;
    /**
     * Keyed by serial and kept in insertion order, so search lists users in the order of their
     * first "status" call.
     */
    private final Map<String, Utente> m_utenti = new LinkedHashMap<String, Utente>();
    private final Map<Long, Messaggio> m_messaggi = new LinkedHashMap<Long, Messaggio>();
    /** Abuse reports: the reporter's ID and the reported user's ID. */
    private final List<long[]> m_segnalazioni = new ArrayList<long[]>();
    /**
     * Both counters start at 1 and IDs are never reused, since nothing removes users or messages.
     */
    private long m_nNextUtente = 1, m_nNextMessaggio = 1;
    private HttpServer m_server;

    public WebServiceStub(File dataDir, File imgDir, LongSupplier clock) {
        m_dataDir = dataDir;
        m_imgDir = imgDir;
        m_clock = clock;
    }

    /** Starts on a free port of 127.0.0.1 and returns the port. */
    public int start() throws IOException {
        // Port 0 lets the system pick a free port; the second 0 asks for the default backlog.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/services/WebService.php", this::webService);
        m_server.createContext("/services/chat/", this::chatImage);
        m_server.start();
        return m_server.getAddress().getPort();
    }

    public void stop() {
        // m_server is set only by start, so stop before start throws a NullPointerException;
        // stop(0) does not wait for exchanges in progress.
        m_server.stop(0);
    }

    /** Starts the server and points this JVM's HTTP proxy setting at it. */
    public static WebServiceStub startAsProxy(File dataDir, File imgDir, LongSupplier clock) throws IOException {
        WebServiceStub stub = new WebServiceStub(dataDir, imgDir, clock);
        int nPort = stub.start();
        // HttpURLConnection reads these properties for plain http URLs, so requests to any host
        // reach this server and its contexts choose by path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(nPort));
        return stub;
    }

    private void chatImage(HttpExchange ex) throws IOException {
        String cPath = ex.getRequestURI().getPath();
        // Only the last segment is kept, so /services/chat/a/b.jpg reads b.jpg from m_imgDir.
        File file = new File(m_imgDir, cPath.substring(cPath.lastIndexOf('/') + 1));
        if (file.isFile())
            reply(ex, 200, Files.readAllBytes(file.toPath()));
        else
            reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
    }

    private void webService(HttpExchange ex) throws IOException {
        Map<String, String> p = query(ex.getRequestURI().getRawQuery());
        String cRisposta;
        try {
            // The lock lets one request at a time change the maps and counters.
            synchronized (this) {
                cRisposta = azione(p.getOrDefault("action", ""), p);
            }
        } catch (Exception e) {
            // Any exception, such as the NumberFormatException from parseInt when "be" is missing,
            // becomes a result starting with "E0 " followed by the exception text.
            cRisposta = risultato("E0 " + e);
        }
        reply(ex, 200, cRisposta.getBytes(StandardCharsets.UTF_8));
    }

    private String azione(String cAction, Map<String, String> p) throws Exception {
        long nNow = m_clock.getAsLong();
        // ut is null when no user has this serial; "status" creates one, while most other actions
        // answer an error or an empty array.
        Utente ut = m_utenti.get(p.getOrDefault("serial", ""));
        switch (cAction) {
            case "status":
                if (ut == null) {
                    ut = new Utente();
                    ut.nID = m_nNextUtente++;
                    ut.cSerial = p.get("serial");
                    m_utenti.put(ut.cSerial, ut);
                }
                // A missing alias keeps the old one, but a missing note clears it.
                ut.cAlias = p.getOrDefault("alias", ut.cAlias);
                ut.nBe = Integer.parseInt(p.get("be"));
                ut.nFind = Integer.parseInt(p.get("find"));
                ut.nStat = Integer.parseInt(p.get("stat"));
                ut.cNote = p.getOrDefault("note", "");
                ut.nLastUpdate = nNow;
                return risultato(String.valueOf(ut.nID));
            case "position":
                if (ut == null)
                    return risultato("E1 utente sconosciuto");
                ut.nLat = Double.parseDouble(p.get("lat"));
                ut.nLong = Double.parseDouble(p.get("long"));
                ut.bPosition = true;
                ut.nLastUpdate = nNow;
                return risultato(String.valueOf(ut.nID));
            case "search": {
                JSONArray ja = new JSONArray();
                // A match needs a position, nStat 1 and a shared bit between its nBe and the
                // caller's nFind: with nFind 6, nBe 2 or 4 matches and nBe 1 does not.
                for (Utente altro : m_utenti.values())
                    if (ut != null && altro != ut && altro.bPosition && altro.nStat == 1 && (altro.nBe & ut.nFind) != 0)
                        ja.put(utenteJson(altro, nNow));
                return ja.toString();
            }
            case "infoID": {
                JSONArray ja = new JSONArray();
                // IDinfo is parsed before the caller is checked, so a missing IDinfo gives an E0
                // result even for an unknown caller.
                Utente info = perID(Long.parseLong(p.get("IDinfo")));
                if (ut != null && info != null)
                    ja.put(utenteJson(info, nNow));
                return ja.toString();
            }
            case "send": {
                Utente dest = perID(Long.parseLong(p.get("to")));
                if (ut == null || dest == null)
                    return risultato("E1 utente sconosciuto");
                Messaggio mess = new Messaggio();
                // The text is kept decrypted, so receiveMsg can encrypt it again with the
                // recipient's key.
                mess.cTesto = new String(new MCrypt(chiave(ut)).decrypt(p.get("mess")), StandardCharsets.UTF_8);
                mess.nID = m_nNextMessaggio++;
                mess.nFrom = ut.nID;
                mess.nTo = dest.nID;
                mess.nData = nNow / 1000;
                m_messaggi.put(mess.nID, mess);
                return risultato(String.valueOf(mess.nID));
            }
            case "receiveMsg": {
                JSONArray ja = new JSONArray();
                for (Messaggio mess : m_messaggi.values()) {
                    // Unconfirmed messages come back on every call until "confMsg" marks them.
                    if (ut == null || mess.nTo != ut.nID || mess.bRicevuto)
                        continue;
                    // perID finds the sender because users are never removed.
                    Utente mitt = perID(mess.nFrom);
                    JSONObject jo = new JSONObject();
                    jo.put("IDmess", mess.nID);
                    jo.put("IDut", mitt.nID);
                    jo.put("Alias", mitt.cAlias);
                    // Encrypted with the recipient's key and sent as hex.
                    jo.put("Text", MCrypt.bytesToHex(new MCrypt(chiave(ut)).encrypt(mess.cTesto)));
                    jo.put("Data", mess.nData);
                    jo.put("TipoPersona", mitt.nBe);
                    ja.put(jo);
                }
                return ja.toString();
            }
            case "confMsg": {
                Messaggio mess = m_messaggi.get(Long.parseLong(p.get("IDmess")));
                // Only the recipient can confirm a message.
                if (ut == null || mess == null || mess.nTo != ut.nID)
                    return risultato("E2 messaggio sconosciuto");
                mess.bRicevuto = true;
                return risultato("1");
            }
            case "queryMsg": {
                // Needs no known serial; it answers "1" once the recipient has confirmed and "0"
                // before.
                Messaggio mess = m_messaggi.get(Long.parseLong(p.get("IDmess")));
                if (mess == null)
                    return risultato("E2 messaggio sconosciuto");
                return risultato(mess.bRicevuto ? "1" : "0");
            }
            case "POI":
                // Read from disk on every request; a missing file throws IOException, which
                // webService turns into an E0 result.
                return dati("poi.json");
            case "locali":
                return dati("locali.json");
            case "changelog":
                return dati("changelog.json");
            case "remImg":
                if (ut == null)
                    return risultato("E1 utente sconosciuto");
                ut.cImg64 = "";
                return risultato("1");
            case "abuse":
                if (ut == null)
                    return risultato("E1 utente sconosciuto");
                // The reported ID is stored without checking that such a user exists.
                m_segnalazioni.add(new long[] {ut.nID, Long.parseLong(p.get("to"))});
                return risultato("1");
            default:
                return risultato("E9 azione sconosciuta");
        }
    }

    private Utente perID(long nID) {
        for (Utente ut : m_utenti.values())
            if (ut.nID == nID)
                return ut;
        return null;
    }

    /** Each user's messages are encrypted with the first 16 characters of its serial. */
    private static String chiave(Utente ut) {
        // A serial shorter than 16 characters throws StringIndexOutOfBoundsException, which ends
        // as an E0 result.
        return ut.cSerial.substring(0, 16);
    }

    private static JSONObject utenteJson(Utente ut, long nNow) throws Exception {
        // A last update later than now counts as 0; whole seconds are kept, so 600.9 s becomes
        // 600.
        long nDiff = Math.max(0, nNow - ut.nLastUpdate) / 1000;
        JSONObject jo = new JSONObject();
        jo.put("ID", ut.nID);
        jo.put("Alias", ut.cAlias);
        jo.put("Latitude", ut.nLat);
        jo.put("Longitude", ut.nLong);
        jo.put("Type", ut.nBe);
        jo.put("Note", ut.cNote);
        // Compared in whole seconds: 600 s gives 600000, not above QUASI_OFF_MS, so "0"; 601 s
        // gives "1".
        jo.put("Qoff", nDiff * 1000 > QUASI_OFF_MS ? "1" : "0");
        // 3725 s formats as "01:02:05".
        jo.put("LastAggDiff", String.format("%02d:%02d:%02d", nDiff / 3600, nDiff / 60 % 60, nDiff % 60));
        jo.put("Img", ut.cImg64);
        return jo;
    }

    private String dati(String cFile) throws IOException {
        return new String(Files.readAllBytes(new File(m_dataDir, cFile).toPath()), StandardCharsets.UTF_8);
    }

    private static String risultato(String cResult) {
        // quote escapes quotes and backslashes, so exception text cannot break the JSON.
        return "{\"result\":" + JSONObject.quote(cResult) + "}";
    }

    private static Map<String, String> query(String cQuery) {
        Map<String, String> p = new HashMap<String, String>();
        if (cQuery == null)
            return p;
        for (String cPair : cQuery.split("&")) {
            int n = cPair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, a repeated name keeps its last
            // value, and only the value is decoded, with '+' turned into a space.
            if (n > 0)
                p.put(cPair.substring(0, n), URLDecoder.decode(cPair.substring(n + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void reply(HttpExchange ex, int nCode, byte[] body) throws IOException {
        // A zero length here makes HttpServer use chunked encoding, which an empty image file
        // would trigger.
        ex.sendResponseHeaders(nCode, body.length);
        // Closing the stream ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
