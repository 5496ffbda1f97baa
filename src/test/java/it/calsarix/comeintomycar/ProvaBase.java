/*
 * Base class for Robolectric tests that talk to a local WebServiceStub. Before each test it copies
 * three JSON files into a new temp folder and starts the stub as a proxy on that folder, with a
 * clock offset by spostamento. It also grants the location and network permissions and makes
 * AsyncTasks run synchronously. After each test it shuts down every activity and service opened
 * through avvia and servizio, then stops the stub. The helpers register users, send encrypted
 * messages, fake GPS fixes, read private fields and poll the main looper until a condition holds.
 */
package it.calsarix.comeintomycar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import webservice.WebServiceStub;

/** Helper of the tests: the web-service stand-in behind the proxy setting, on its own data folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProvaBase {
    /**
     * Set in avviaStub and passed as the Context to every web-service call and helper below.
     */
    protected Application app;
    protected WebServiceStub stub;
    /**
     * A new folder for each test, holding copies of the data files handed to the stub.
     */
    protected Path dati;
    /** Another user's phone, known only by its serial. */
    protected static final String ANNA = "anna0000-1111-2222-3333-444455556666";
    /**
     * Web IDs filled by ioEAnna; they stay 0 in tests that never call it.
     */
    protected long nIo, nAnna;
    /** Moves the stand-in's clock forward. */
    protected volatile long spostamento = 0;
    /**
     * Collected so that fermaStub can tear down every controller a test opened, even when the test
     * fails halfway.
     */
    private final ArrayList<ActivityController<?>> m_attivita = new ArrayList<ActivityController<?>>();
    private final ArrayList<ServiceController<?>> m_servizi = new ArrayList<ServiceController<?>>();

    @Before
    public void avviaStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The files are copied rather than pointed at, so each test gets its own copies of
        // poi.json, locali.json and changelog.json.
        dati = Files.createTempDirectory("dati");
        for (String cFile : new String[] {"poi.json", "locali.json", "changelog.json"})
            Files.copy(Paths.get("stubs/webservice/data", cFile), dati.resolve(cFile));
        // The stub reads time through this lambda, so setting spostamento to 60000 makes it see a
        // clock one minute ahead.
        stub = WebServiceStub.startAsProxy(dati.toFile(), new File("stubs/webservice/img"),
                () -> System.currentTimeMillis() + spostamento);
        // Without these grants, code that checks ACCESS_FINE_LOCATION or the network state would
        // take its no-permission path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        // AsyncTasks run at execute(), their onPostExecute at the next idle of the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void fermaStub() {
        // Activities built with setup() are resumed, so they are walked back down in lifecycle
        // order: pause, then stop, then destroy.
        for (ActivityController<?> controller : m_attivita)
            controller.pause().stop().destroy();
        for (ServiceController<?> controller : m_servizi)
            controller.destroy();
        // The stub is stopped last, so that destroy callbacks that still call the web service find
        // it running.
        stub.stop();
    }

    /** Runs the main looper until the condition holds (timers and the service run on their own threads). */
    protected static void attendi(BooleanSupplier condizione) throws InterruptedException {
        // The deadline is 30 seconds from the first call.
        long nFine = System.currentTimeMillis() + 30000;
        while (true) {
            // The main looper is idled before every check, so onPostExecute calls and posted
            // runnables have run when the condition is read.
            ShadowLooper.idleMainLooper();
            if (condizione.getAsBoolean())
                return;
            // fail throws an AssertionError, which is what ends the loop on timeout.
            if (System.currentTimeMillis() > nFine)
                fail("condition not reached in time");
            // The 50 ms pause lets the service's own threads make progress between checks.
            Thread.sleep(50);
        }
    }

    /** The rows of a cursor, which it closes. */
    protected static long conta(Cursor c) {
        // The count is read before the close, because a closed cursor can no longer answer.
        long n = c.getCount();
        c.close();
        return n;
    }

    protected static Object campo(Object oggetto, String cNome) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = oggetto.getClass().getDeclaredField(cNome);
        field.setAccessible(true);
        return field.get(oggetto);
    }

    protected static String seriale(Context context) {
        DeviceUuidFactory factory = new DeviceUuidFactory(context);
        return factory.getStringByUUID(factory.getDeviceUuid());
    }

    /** Registers a user at the web service with a position, as its phone does, and returns its web ID. */
    protected long registra(String cSeriale, String cAlias, int nBe, String cNote64, double nLat, double nLong) {
        WebServiceCall ws = new WebServiceCall();
        // The status call registers the alias and serial first, and only then is the position
        // sent.
        ws.callStatusWebService(cAlias, cSeriale, nBe, 15, 1, cNote64, app, 0);
        ws.callPositionWebService(cSeriale, nLat, nLong, app);
        // IDs 1 to 19 are probed in turn, and the lowest ID whose alias matches wins. With more
        // than 19 users, the AssertionError below is thrown.
        for (long nID = 1; nID < 20; nID++) {
            Persona info = new Persona();
            ws.callInfoUtenteWebService(cSeriale, app, nID, info);
            if (info.getAlias().equals(cAlias))
                return nID;
        }
        throw new AssertionError("not registered: " + cAlias);
    }

    /** This phone's user "Io" and Anna, both registered at the web service. */
    protected void ioEAnna() {
        // The alias is stored locally before registering; WebServiceCallTest shows that calls
        // return false while no alias is set.
        new UserData(app).setAlias("Io");
        nIo = registra(seriale(app), "Io", 1, "", 45.0, 9.0);
        nAnna = registra(ANNA, "Anna", 2, "", 45.1, 9.1);
    }

    /** Another user's phone sends a text to user nTo: encrypted with its own key, as SearchMessageService does. */
    protected long manda(String cSeriale, long nTo, String cTesto) throws Exception {
        long[] nID = new long[1];
        String[] cErrore = {""};
        // The key is the first 16 characters of the serial, so a serial shorter than 16 throws
        // StringIndexOutOfBoundsException. The ciphertext travels as hex.
        String cHex = MCrypt.bytesToHex(new MCrypt(cSeriale.substring(0, 16)).encrypt(cTesto));
        new WebServiceCall().callSendMessageWebService(cSeriale, nTo, cHex, nID, cErrore, app);
        // This is 0 when the call did not fill nID; any error text left in cErrore is not looked
        // at here.
        return nID[0];
    }

    protected <T extends Activity> T avvia(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        m_attivita.add(controller);
        return controller.get();
    }

    protected <T extends Service> ServiceController<T> servizio(Class<T> cls) {
        // Only onCreate runs; onStartCommand is never called by this helper.
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        m_servizi.add(controller);
        return controller;
    }

    protected void posizione(double nLat, double nLong) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(nLat);
        location.setLongitude(nLong);
        location.setTime(System.currentTimeMillis());
        // Delivered through the shadow LocationManager, so registered listeners and
        // getLastKnownLocation for GPS see this fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    protected static ArrayList<Object> lista(Object oggetto, String cNome) throws Exception {
        // A copy, so that later changes to the object's list don't show in the returned one.
        return new ArrayList<Object>((java.util.List<?>) campo(oggetto, cNome));
    }
}
