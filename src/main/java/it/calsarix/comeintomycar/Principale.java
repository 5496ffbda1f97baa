/*
 * Runs the main map screen. It shows other users, points of interest and venues as Google Maps
 * markers, refreshes them from a web service, and reports the device's own position and profile.
 * onCreate gathers permissions, the device serial sent with every call, the map, location
 * listeners, the SMS database and a 10-second timer. Each timer tick runs on the UI thread and
 * uses counters to launch AsyncTasks. Those tasks refill the shared lists on a background thread,
 * and their onPostExecute redraws the markers through ShowPicker. ShowPicker stores each marker id
 * back into its item, so marker taps can be matched to people, venues or points of interest.
 */
package it.calsarix.comeintomycar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements OnMarkerClickListener so that taps on mMap's markers reach onMarkerClick; onCreate
 * registers this activity as the listener.
 */
public class Principale extends FragmentActivity implements OnMarkerClickListener {

// I tempi di attesa tra i GPS updates
	private static final long MIN_TIME = 400;
// Minima distanza in metri tra GPS updates
	private static final float MIN_DISTANCE = 200;
	private GoogleMap mMap;
	
	/**
	 * Request codes matched in onRequestPermissionsResult. onCreate sends its whole batch under
	 * PERMISSION_ACCESS_FINE_LOCATION, so every permission in that batch reports back under that
	 * one code.
	 */
	private static final int PERMISSION_ACCESS_FINE_LOCATION = 254;
	private static final int PERMISSION_ACCESS_COARSE_LOCATION = 255;
	private static final int PERMISSION_ACCESS_NETWORK_STATE = 253;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 252;
	private static final int PERMISSION_READ_EXTERNAL_STORAGE = 251;
	private static final int PERMISSION_WRITE_INTERNAL_STORAGE = 250;
	private static final int PERMISSION_READ_INTERNAL_STORAGE = 249;
	private static final int PERMISSION_WRITE_SETTINGS = 248;
	private static final int PERMISSION_INTERNET = 247;
	private static final int PERMISSION_FOREGROUND_SERVICE = 246;
	private static final int PERMISSION_READ_GSERVICES = 245;	
	
	/**
	 * SMSVIEW is the request code used when starting Preferences, ListaUtenti and ChatUtente for a
	 * result, and onActivityResult reacts only to it.
	 */
	public static final int MAPPAVIEW		= 0;
	public static final int SETTINGVIEW	= 1;
	public static final int SMSVIEW	= 2;
	/**
	 * Counts 10-second timer ticks and wraps back to 0 at 30, a 5-minute cycle; user data is sent
	 * on the tick where it equals 1.
	 */
	private int nVolteTimer = 0;
	/**
	 * Counts the same ticks but wraps at 6, a 1-minute cycle; position and search are sent on the
	 * tick where it equals 1.
	 */
	private int nVolteTimerSearch = 0;
	/**
	 * The timer and its task are null while stopped. startTimer builds them only when null, and
	 * onPause/onStop cancel and null them. A cancelled java.util.Timer cannot take new tasks, so a
	 * fresh one must be built on resume.
	 */
	private Timer myTimerPosition = null;
	private TimerTask myTaskPosition = null;
	/**
	 * While true, a queued tick does nothing. onPause/onStop set it, onResume clears it, and each
	 * tick sets it while its body runs.
	 */
	private boolean stopTimer=false;
	/**
	 * Set to true once a search has included points of interest. It is reset every 30 ticks, so
	 * points of interest are fetched again about every 5 minutes.
	 */
	private boolean bPOICercati = false;
	/**
	 * Set once the camera has zoomed to the device's position, so the automatic zoom happens only
	 * once per activity instance.
	 */
	private boolean bZoomFirstLocation = false;
	private boolean bFinishCreate = false;

	/**
	 * One WebServiceCall instance is shared by every AsyncTask started here.
	 */
	private WebServiceCall webServiceObj = new WebServiceCall();
    private DialogPersonalizzate dialogPers= new DialogPersonalizzate();
	/**
	 * These three lists are replaced inside SendSearchMainTask.doInBackground on a worker thread,
	 * and read on the UI thread by ShowPicker, onMarkerClick and the info window adapter.
	 */
	private ArrayList<Persona> m_listPersone = new ArrayList<Persona>();
	private ArrayList<PuntoDiInteresse> m_listPOI = new ArrayList<PuntoDiInteresse>();
	private ArrayList<PoiLocale> m_listLocali = new ArrayList<PoiLocale>();
	/**
	 * Release notes filled by GetReleaseNotesTask and read by VisualizzaReleaseNotes.
	 */
	private ArrayList<Nota> m_listNotes = new ArrayList<Nota>();
	/**
	 * The person whose dialog was opened last; the dialog's SMS button reads its id, alias and
	 * type from here.
	 */
	private Persona m_LastPersonaOpen;
	/**
	 * Device identifier string from DeviceUuidFactory, passed as the first argument of every web
	 * service call.
	 */
	private String m_cSerial = "";
	private LocationManager locationManager;
	/**
	 * Set to true by either location listener on its first fix.
	 */
	private boolean bFirstLocationChange = false;
	public long nIDLastChat = 0;
    public long nTimestampDiff = 0;
    /**
     * Queried by RefreshButtonSMS to choose the message button's icon; it must exist before the
     * first timer tick calls that method.
     */
    private SMSDatabase m_dbSMS;	
    /**
     * Created lazily and then reused: m_paramUserNotes keeps the last-seen release note id,
     * m_paramUserData keeps the point-of-interest visibility flag.
     */
    private UserData m_paramUserNotes = null;
    private UserData m_paramUserData = null;
	/**
	 * Highest unseen release note id found by the last VisualizzaReleaseNotes run, or -1 when
	 * there is none; the dialog's close button saves it.
	 */
	private int m_nMaxNota = -1;

	/**
	 * Base prefix joined to each user's image path in ShowPicker to build the img src of the
	 * marker snippet.
	 */
	private final String URL_CALSARIX_WEB	= "http://www.mapservice.example/services/";
	
    @Override
    @TargetApi(Build.VERSION_CODES.O)	
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up permissions, identity, map, location, database, timer and message service, in
        // that order, then fetches release notes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.principale);

		// una sola richiesta: una richiesta fatta mentre un'altra e' in corso viene annullata
		ArrayList<String> listPermessi = new ArrayList<String>();
		// Each permission not yet granted is added to the list, so that missing ones are asked for
		// together in a single dialog.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			listPermessi.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			listPermessi.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			listPermessi.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			listPermessi.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			listPermessi.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS)
				!= PackageManager.PERMISSION_GRANTED) {
			listPermessi.add(Manifest.permission.WRITE_SETTINGS);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
				!= PackageManager.PERMISSION_GRANTED) {
			listPermessi.add(Manifest.permission.INTERNET);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE)
				!= PackageManager.PERMISSION_GRANTED) {
			listPermessi.add(Manifest.permission.FOREGROUND_SERVICE);
		}
		// The request is made only when at least one permission is missing. The answer comes back
		// asynchronously, so the rest of onCreate runs before the user responds.
		if (!listPermessi.isEmpty())
			ActivityCompat.requestPermissions(this, listPermessi.toArray(new String[0]), PERMISSION_ACCESS_FINE_LOCATION);
        // The UUID is turned into a string once; all background tasks read it through m_cSerial.
        DeviceUuidFactory deviceUuid = new DeviceUuidFactory(this);		
		UUID cUUID = deviceUuid.getDeviceUuid();		
		m_cSerial = deviceUuid.getStringByUUID(cUUID);

		// permitAll lifts StrictMode checks for this thread, including those on network access
		// from the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		// Requires the layout to contain a SupportMapFragment with id mapview; getMap hands back
		// the map object used by every later map call.
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();

		// Turning on the my-location layer is what makes mMap.getMyLocation return a fix for
		// getLocation and the timer.
		if (mMap != null) {
			mMap.setMyLocationEnabled(true); 
			mMap.setOnMarkerClickListener(this);
		}	

        // Being offline only shows a toast; setup continues and the web calls skip themselves
        // later through their own isOnline checks.
        boolean onlineStatus = isOnline();
        if (onlineStatus == false)
        {
            dialogPers.Toast(R.string.device_not_connect, this);
        }
		
		// getInfoWindow returning null keeps the default window frame; only the body comes from
		// getInfoContents.
		mMap.setInfoWindowAdapter(new InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {

				View v = null;
				// Linear search for a point of interest whose stored marker id equals the tapped
				// marker's id. Only those markers get the infoparcheggio layout; for others null
				// is returned, and the map then draws its default contents.
				int nPoi = m_listPOI.size();
				int j = 0;
				boolean bFound = false;
				for (j = 0; j < nPoi; j++)
				{
					PuntoDiInteresse poi = m_listPOI.get(j);
					if (marker.getId().compareTo(poi.getIDMarker())==0)
					{
						bFound = true;
						break;
					}
				}
				
				if (bFound)
				{
					v = getLayoutInflater().inflate(R.layout.infoparcheggio, null);
					
					TextView tvTitolo = (TextView) v.findViewById(R.id.titolo);
					TextView tvNota = (TextView) v.findViewById(R.id.nota);
	
					tvTitolo.setText(marker.getTitle());
					tvNota.setText(marker.getSnippet());				
				}

				return v;
			}
		});
		// Location updates, the SMS database and the timer are set up in this order. The timer's
		// first tick after 3 seconds reaches RefreshButtonSMS, which needs m_dbSMS.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		RefreshLocationUpdates();
		m_dbSMS = new SMSDatabase(this);
		startTimer();
		MyApplication application = (MyApplication)getApplicationContext();
		if (application != null)
		{
			application.setAppOpen(true);
			application.setInChat(false);
			// The message service is started only when the application reports it is not running.
			// From Android O on, a service must be started with startForegroundService; any
			// failure to start is swallowed.
			if (!application.getServiceRunning())
			{
				Intent intentMessage = new Intent(this, SearchMessageService.class);
				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
					{
						startForegroundService(intentMessage);
					}
					else
					{
						startService(intentMessage);
					}
				}
				catch(Exception e)
				{
					
				}
			}
		}
		bFinishCreate = true;
		// Release notes are fetched once per creation of the activity, and only when online.
		SendSearchReleaseNotes_WS();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case PERMISSION_ACCESS_COARSE_LOCATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
			// The batch request from onCreate arrives under this code. grantResults[0] refers only
			// to the first permission in that batch: coarse location when it was missing,
			// otherwise the next one missing.
			case PERMISSION_ACCESS_FINE_LOCATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
			case PERMISSION_ACCESS_NETWORK_STATE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
			case PERMISSION_WRITE_EXTERNAL_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
			
			case PERMISSION_READ_EXTERNAL_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
			
			case PERMISSION_READ_INTERNAL_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
			
			case PERMISSION_WRITE_INTERNAL_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
	
			case PERMISSION_WRITE_SETTINGS: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
	
			case PERMISSION_INTERNET: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
	
			case PERMISSION_FOREGROUND_SERVICE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
	
			case PERMISSION_READ_GSERVICES: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				return;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		// Venues are checked first, then people. Point-of-interest markers match neither, so they
		// get false and the map's default behaviour, which is the info window from the adapter.
		PoiLocale poiLocale = null;
		int nLocali = m_listLocali.size();
		int j = 0;
		boolean bFoundLocale = false;
		for (j = 0; j < nLocali; j++)
		{
			poiLocale = m_listLocali.get(j);
			if (marker.getId().compareTo(poiLocale.getIDMarker())==0)
			{
				bFoundLocale = true;
				break;
			}
		}
		if (!bFoundLocale)
		{
			int nUtenti = m_listPersone.size();
			j = 0;
			Persona utente = null;
			boolean bFoundUser = false;
			for (j = 0; j < nUtenti; j++)
			{
				utente = m_listPersone.get(j);
				if (marker.getId().compareTo(utente.getIDMarker())==0)
				{
					bFoundUser = true;
					m_LastPersonaOpen = utente;
					break;
				}
			}
			if (bFoundUser)
			{
				Dialog utenteDlg = new Dialog(this);
				try
				{
					// Hides the title divider of older dialog themes. If the identifier is not
					// found, getIdentifier gives 0, findViewById gives null, and the resulting
					// exception is caught.
					int dividerId = utenteDlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
					View divider = utenteDlg.findViewById(dividerId);
					divider.setBackgroundColor(Color.TRANSPARENT);
				}
				catch(Exception e1)
				{
					
				}
				// ColorDrawable(0) is fully transparent, so only the layout's own background
				// shows.
				utenteDlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				utenteDlg.setContentView(R.layout.infoutentenew);
				TextView titolo = (TextView) utenteDlg.findViewById(R.id.nomePersona);
				titolo.setText(marker.getTitle());			
				WebView text = (WebView) utenteDlg.findViewById(R.id.textUtente);
				ImageView imgTipo = (ImageView) utenteDlg.findViewById(R.id.imgTipo);
				// The icon follows the person's type; a type matching none of the four constants
				// leaves the layout's default image.
				int nTipo = m_LastPersonaOpen.getChiSono();
				if (nTipo == UtentiTable.TIPO_UOMO)
					imgTipo.setImageResource(R.drawable.man);
				else if (nTipo == UtentiTable.TIPO_DONNA)
					imgTipo.setImageResource(R.drawable.woman);
				else if (nTipo == UtentiTable.TIPO_COPPIA)
					imgTipo.setImageResource(R.drawable.couple);
				else if (nTipo == UtentiTable.TIPO_TRANS)
					imgTipo.setImageResource(R.drawable.trans);
				
				// The snippet is the HTML built in ShowPicker: escaped note, optional image, line
				// breaks. It is rendered as a page in the WebView.
				text.loadData(marker.getSnippet(), "text/html; charset=UTF-8", null);
				
				ImageButton dlgButtonClose = (ImageButton) utenteDlg.findViewById(R.id.imgChiudi);
				dlgButtonClose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						utenteDlg.dismiss();
					}
				});
				// Passes id, alias and type under package-prefixed extra keys. Starting for a
				// result with SMSVIEW routes the chat's return through onActivityResult.
				ImageButton dlgButtonSMS = (ImageButton) utenteDlg.findViewById(R.id.btnSmsUtente);
				dlgButtonSMS.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Principale.this, ChatUtente.class);
						String pkg = getPackageName();
						intent.putExtra(pkg+".lastChatUtenteID",m_LastPersonaOpen.getID());
						intent.putExtra(pkg+".lastChatUtenteAlias",m_LastPersonaOpen.getAlias());
						intent.putExtra(pkg+".lastChatTipo",m_LastPersonaOpen.getChiSono());
						utenteDlg.dismiss();
						startActivityForResult(intent,SMSVIEW);
					}
				});				
				utenteDlg.show();
				// Returning true consumes the tap, so the map shows no info window or camera move
				// for person markers.
				return true;
			}
			else
			{
				return false;
			}
		}
		
		// Reached only for a venue marker; the same transparent dialog is shown, with the venue's
		// snippet as HTML.
		Dialog localeDlg = new Dialog(this);
		try
		{
			int dividerId = localeDlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = localeDlg.findViewById(dividerId);
			divider.setBackgroundColor(Color.TRANSPARENT);
		}
		catch(Exception e1)
		{
			
		}
		localeDlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		localeDlg.setContentView(R.layout.infolocale);
		localeDlg.setTitle("");

		WebView text = (WebView) localeDlg.findViewById(R.id.textLocale);
		text.loadData(marker.getSnippet(), "text/html; charset=UTF-8", null);
		
		ImageButton dialogButton = (ImageButton) localeDlg.findViewById(R.id.imgChiudi);
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				localeDlg.dismiss();
			}
		});
		localeDlg.show();
		
		 return true;
	}	

	@Override
	protected void onStart()
	{
		super.onStart();
    	// Runs on every return to the foreground, so Preferences keeps opening until the user data
    	// is marked as sent.
    	UserData paramUser = new UserData(Principale.this);
    	if (!paramUser.isUserDataSend())
    	{
    		Intent mainIntent = new Intent(Principale.this,Preferences.class);
			startActivityForResult(mainIntent,SMSVIEW);    		
    	}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is shown, so the checkbox always reflects the stored
		// point-of-interest flag.
		if (m_paramUserData == null)
	    	m_paramUserData = new UserData(this);
		
		boolean bCheck = m_paramUserData.getVisualPOI();
		menu.findItem(R.id.VisPOI).setChecked(bCheck);
		return super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.Satellite:
			// Toggles between satellite and normal; any other current type, such as hybrid,
			// switches to satellite.
			int nMapType = mMap.getMapType();
			if (nMapType == GoogleMap.MAP_TYPE_SATELLITE)
			{
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			else
			{
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
			break;
		case R.id.VisPOI:
			if (m_paramUserData == null)
		    	m_paramUserData = new UserData(this);
			// Flips the stored flag and redraws from the cached lists with a clear, so
			// point-of-interest markers appear or vanish at once without a web call.
			boolean bCheck = m_paramUserData.getVisualPOI();
			m_paramUserData.setVisualPOI(!bCheck);
			ShowPicker(false,true);
			break;
		case R.id.Help:
			startActivity(new Intent(this, Help.class));
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	protected void RefreshLocationUpdates()
	{
// Ottieni lo stato delle reti
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// With both providers off, the settings alert is shown, and the branches below then remove
		// both listeners.
		if (!isNetworkEnabled && !isGPSEnabled)
		{
// no network provider is enabled
			dialogPers.showSettingsAlert(this);
		}
		// se la rete mobile `e abilitata richiedi gli aggiornamenti di posizione dalla rete
		if (isNetworkEnabled) {
			// Network updates need coarse location and GPS updates need both coarse and fine.
			// Requesting again with the same listener replaces its earlier request, so calling
			// this on every onResume does not stack registrations.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, networkLocationListener);
			}
		}
		else
		{
			// Unregistering when a provider is off keeps the registrations matching the provider
			// state each time this runs.
			locationManager.removeUpdates(networkLocationListener);
		}
		// se `e abilitato il GPS localizza l'utente usando i satelliti
		if (isGPSEnabled) {
			if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, gpsLocationListener);
			}
		}
		else
		{
			locationManager.removeUpdates(gpsLocationListener);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag left by onPause before startTimer, otherwise every tick would skip its
		// body.
		stopTimer=false;
		RefreshButtonSMS(false);
		RefreshLocationUpdates();
		startTimer();
		MyApplication application = (MyApplication)getApplicationContext();
		if (application != null)
		{
			application.setAppOpen(true);
			application.setInChat(false);
		}
		
		UserData paramUser = new UserData(this);
		if (paramUser.getStatus() == paramUser.OFFLINE)
		{
			String cMessage = getString(R.string.msgOffline);
			Toast.makeText(this,cMessage,Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopTimer = true;
		
	    // Cancel and purge stop the timer thread. Nulling both fields lets the next startTimer
	    // build a fresh timer and task.
	    if(myTimerPosition != null)
	    {
	    	myTimerPosition.cancel();
	    	myTimerPosition.purge();
	    	myTimerPosition = null;
	    }
	    if(myTaskPosition != null)
	    {
	    	myTaskPosition.cancel();
	    	myTaskPosition = null;
	    }		
		// Location listeners are removed while the screen is not visible; RefreshLocationUpdates
		// registers them again in onResume.
		locationManager.removeUpdates(networkLocationListener);
		locationManager.removeUpdates(gpsLocationListener);	
		MyApplication application = (MyApplication)getApplicationContext();
		if (application != null)
		{
			application.setAppOpen(false);
		}
	}

	@Override
	protected void onStop() {
		// Repeats onPause's shutdown; the null checks make the second pass do nothing when onPause
		// has already run.
		super.onStop();
		stopTimer = true;
	    if(myTimerPosition != null)
	    {
	    	myTimerPosition.cancel();
	    	myTimerPosition.purge();
	    	myTimerPosition = null;
	    }
	    if(myTaskPosition != null)
	    {
	    	myTaskPosition.cancel();
	    	myTaskPosition = null;
	    }		
	    locationManager.removeUpdates(networkLocationListener);
	    locationManager.removeUpdates(gpsLocationListener);
	    MyApplication application = (MyApplication)getApplicationContext();
		if (application != null)
		{
			application.setAppOpen(false);
		}
	}

	
// Define a listener that responds to location updates
	private final LocationListener gpsLocationListener = new LocationListener() {
		// Only records that a fix arrived. The positions used elsewhere come from the map's own
		// my-location layer, not from this listener.
		public void onLocationChanged(Location location) {
// Called when a new location is found by the GPS location provider.
			if (!bFirstLocationChange)
			{
				bFirstLocationChange = true;
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};

// Define a listener that responds to location updates
	private final LocationListener networkLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
// Called when a new location is found by the network location provider.
			if (!bFirstLocationChange)
			{
				bFirstLocationChange = true;
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};
	
	public Location getLocation() {
		
		// The map's my-location fix, which is null until the layer has a position;
		// onZoomButtonClick and SendPosition_WS check for null.
		Location myLocation = mMap.getMyLocation();
		
		return myLocation;
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo is null with no active network; a network still connecting counts
	    // as online.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data); 

	  // Any result with data from an SMSVIEW activity resends user data first, because preferences
	  // may have changed. The PAGE extra then chooses what opens next: SMS opens the user list,
	  // and SETTING opens Preferences again.
	  if (requestCode == SMSVIEW && data != null){
		  String message=data.getStringExtra("PAGE");
		  SendUserData_WS();
		  if (message.equals("SMS"))
		  {
		        Intent mainIntent = new Intent(Principale.this,ListaUtenti.class);
		        startActivity(mainIntent);
		  }
		  else if (message.equals("SETTING"))
		  {
		        Intent intent = new Intent(Principale.this, Preferences.class);
		        startActivityForResult(intent, SMSVIEW);
		      
		  }
	  }
	}	
	
	public void onSettingsButtonClick(View view){

	        Intent intent = new Intent(this, Preferences.class);
	        startActivityForResult(intent, SMSVIEW);
	}

	public void onMessageButtonClick(View view){

        Intent intent = new Intent(this, ListaUtenti.class);
        startActivityForResult(intent, SMSVIEW);
	}	
	
	public void onZoomButtonClick(View view){
		Location firstLocation = getLocation(); 
		if (firstLocation != null)
		{
			// The camera jumps to the position, then zooms to level 15 with a 2000 ms animation.
			LatLng gpsPoint = new LatLng(firstLocation.getLatitude(), firstLocation.getLongitude());
			mMap.moveCamera(CameraUpdateFactory.newLatLng(gpsPoint));
			mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
		}
	}	
	
	/**
	 * Fetches release notes on a worker thread, then shows them on the UI thread.
	 */
	private class GetReleaseNotesTask extends AsyncTask<Void, Void, String> 
	{
		public Context m_context;
		public WebServiceCall m_webServiceObj;
		
		public GetReleaseNotesTask(Context context, WebServiceCall webServiceObj) {
			m_context = context;
			m_webServiceObj = webServiceObj;
		}
		@Override
		protected String doInBackground(Void... params) {
			try {
				ArrayList<Nota> listNotes = new ArrayList<Nota>();
				// The web call fills a local list first, and m_listNotes is cleared only after it
				// returns. If the call throws, the previous notes stay in place.
				m_webServiceObj.callReleaseNotes(m_cSerial,m_context, listNotes);
				m_listNotes.clear();
				for (int i = 0; i < listNotes.size(); i++)
				{
					Nota nota = listNotes.get(i);
					m_listNotes.add(nota);
				}	
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		public void onProgressUpdate(Void... v) {
		}

		protected void onPostExecute(String text) {
				// Skips the dialog when the activity is finishing, since a Dialog needs a live
				// activity window.
				if (!Principale.this.isFinishing())
				{
					VisualizzaReleaseNotes();
				}
		}
	}
	private class SendUserDataMainTask extends AsyncTask<Void, String, String> 
	{
		public Context m_context;
		public WebServiceCall m_webServiceObj;
		public UserData m_paramUser;
		
		public SendUserDataMainTask(Context context, UserData paramUser, WebServiceCall webServiceObj) {
			m_context = context;
			m_paramUser = paramUser;
			m_webServiceObj = webServiceObj;
		}
		@Override
		protected String doInBackground(Void... params) {
			long nTimestampWS = 0;
			try {
				// Sends alias, serial, own type, sought type, status and notes. Errors are only
				// printed, and the next send happens on a later timer cycle.
				m_webServiceObj.callStatusWebService(m_paramUser.getAlias(),m_cSerial,m_paramUser.getChiSono(),m_paramUser.getChiCerco(),m_paramUser.getStatus(),m_paramUser.getNoteCif(),m_context,nTimestampWS);	
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		@Override
		public void onProgressUpdate(String... v) {
		}
		@Override
		protected void onPostExecute(String Result) {}
	}
	private class SendPositionMainTask extends AsyncTask<Void, String, String> 
	{
		public Context m_context;
		public WebServiceCall m_webServiceObj;
		public Location m_lastLocation;
		
		public SendPositionMainTask(Context context, Location lastLocation, WebServiceCall webServiceObj) {
			m_context = context;
			m_lastLocation = lastLocation;
			m_webServiceObj = webServiceObj;
		}
		@Override
		protected String doInBackground(Void... params) {
			try {
				// Sends the position captured when the task was created, not a fresh fix.
				m_webServiceObj.callPositionWebService(m_cSerial,m_lastLocation.getLatitude(),m_lastLocation.getLongitude(),m_context);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		@Override
		public void onProgressUpdate(String... v) {
		}
		@Override
		protected void onPostExecute(String Result) {}
	}
	private class SendSearchMainTask extends AsyncTask<Void, Void, String> 
	{
		public Context m_context;
		public WebServiceCall m_webServiceObj;
		public boolean m_bSearchPOI = false;
		
		public SendSearchMainTask(Context context, WebServiceCall webServiceObj, boolean bSearchPOI) {
			m_context = context;
			m_webServiceObj = webServiceObj;
			m_bSearchPOI = bSearchPOI;
		}
		@Override
		protected String doInBackground(Void... params) {
			// Persons, then optionally points of interest, then venues are fetched, and each list
			// is cleared only after its own call returns. An exception stops the later fetches,
			// and their lists keep their old content.
			try {
				ArrayList<Persona> listPersone = new ArrayList<Persona>();
				m_webServiceObj.callSearchWebService(m_cSerial,m_context,listPersone);
				m_listPersone.clear();
				for (int i = 0; i < listPersone.size(); i++)
				{
					Persona pers = listPersone.get(i);
					m_listPersone.add(pers);
				}
				// When points of interest are skipped, m_listPOI keeps the earlier results, and
				// ShowPicker redraws them unchanged.
				if (m_bSearchPOI)
				{
					ArrayList<PuntoDiInteresse> listPOI = new ArrayList<PuntoDiInteresse>();
					m_webServiceObj.callSearchPOIWebService(m_cSerial,m_context,listPOI);
					m_listPOI.clear();
					for (int i = 0; i < listPOI.size(); i++)
					{
						PuntoDiInteresse poi = listPOI.get(i);
						m_listPOI.add(poi);
					}
				}

				ArrayList<PoiLocale> listLocali = new ArrayList<PoiLocale>();
				m_webServiceObj.callSearchLocaliWebService(m_cSerial,m_context,listLocali);
				m_listLocali.clear();
				for (int i = 0; i < listLocali.size(); i++)
				{
					PoiLocale poiLocale = listLocali.get(i);
					m_listLocali.add(poiLocale);
				}				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		@Override
		public void onProgressUpdate(Void... v) {
		}
		@Override
		protected void onPostExecute(String Result) {
			// Runs on the UI thread after the lists are filled; it clears the map and redraws
			// every marker from them.
			ShowPicker(false,true);
		}
	}
	
	/**
	 * Every send method requires a network, and all except the release-notes fetch also require
	 * the user data to be marked as sent.
	 */
	public void SendUserData_WS() {
		if (isOnline())
		{
			UserData paramUser = new UserData(this);
			if (paramUser.isUserDataSend())
			{
				SendUserDataMainTask dataMainTask = new SendUserDataMainTask(this, paramUser, webServiceObj);
				dataMainTask.execute();
			}
		}
	}
	
	public void SendPosition_WS() {
		if (isOnline())
		{
			UserData paramUser = new UserData(this);
			if (paramUser.isUserDataSend())
			{
				Location lastLocation = getLocation(); 
				if (lastLocation != null)
				{
					SendPositionMainTask sendPosTask = new SendPositionMainTask(this, lastLocation, webServiceObj);
					sendPosTask.execute();
				}
			}
		}
	}
	
	public void SendSearch_WS(boolean bSearchPOI) {
		if (isOnline())
		{
			UserData paramUser = new UserData(this);
			if (paramUser.isUserDataSend())
			{
				SendSearchMainTask mainTask = new SendSearchMainTask(getApplicationContext(), webServiceObj, bSearchPOI);
				mainTask.execute();
			}
		}
	}
	
	public void SendSearchReleaseNotes_WS() {
		if (isOnline())
		{
			GetReleaseNotesTask notesTask = new GetReleaseNotesTask(getApplicationContext(), webServiceObj);
			notesTask.execute();
		}
	}
	
	public void startTimer()
	{
	    // The null checks make repeat calls do nothing while the timer runs, because scheduling
	    // happens only when a new task is built.
	    if(myTimerPosition == null)
		{
	    	myTimerPosition = new Timer();
		}

	    if(myTaskPosition == null)
		{
	    	myTaskPosition = new TimerTask() {	
				@Override
		    	public void run()
				{
	    			// post a runnable to the UI thread
	    			 runOnUiThread (new Runnable() {
	    			  @Override
	    			  public void run()
	    			  {
	    				  if(!stopTimer)
	    				  {
	    						stopTimer = true;
	    						// Tried on every tick until a fix exists; the first non-null
	    						// location zooms the camera to level 15 once.
	    						if (!bZoomFirstLocation) {
	    							Location myLocation = mMap.getMyLocation(); 
	    							if (myLocation != null)
	    							{
		    							LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
		    							CameraPosition myPosition = new CameraPosition.Builder().target(myLatLng).zoom(15).build();
		    							mMap.animateCamera(CameraUpdateFactory.newCameraPosition(myPosition));
		    							bZoomFirstLocation = true;
	    							}
	    						}
	    						nVolteTimer = nVolteTimer + 1;
	    						nVolteTimerSearch = nVolteTimerSearch + 1;
	    						// Example: tick 1 sends user data, position, and a search with
	    						// points of interest. Ticks 7, 13, 19 and 25 search without them.
	    						// Tick 30 resets both counters, so tick 31 repeats tick 1,
	    						// including points of interest.
	    						if (nVolteTimer == 1) // primo ciclo, poi ogni 5 minuti
	    						{
	    							SendUserData_WS();
	    						}
	    						if (nVolteTimer == 30) // 30 cicli da 10 secondi = 5 minuti
	    						{
	    							nVolteTimer = 0;
	    							bPOICercati = false;
	    						}
	    						if (nVolteTimerSearch == 1) // ogni minuto
	    						{
	    							SendPosition_WS();
	    							if (bPOICercati){
	    								SendSearch_WS(false);
	    							}
	    							else
	    							{
	    								SendSearch_WS(true);
		    							bPOICercati = true;
	    							}
	    						}
	    						if (nVolteTimerSearch == 6) // 6 cicli da 10 secondi = 1 minuto
	    						{
	    							nVolteTimerSearch = 0;
	    						}
	    						// Runs on every tick, so the message button icon is refreshed from
	    						// the database about every 10 seconds.
	    						DownloadMessaggi();
	    						stopTimer=false;
	    				  }
	    			  }
	    			 });
	    		}
			};
			myTimerPosition.scheduleAtFixedRate(myTaskPosition, 3000, 10000);
		}
	}
	
	public void ShowPicker(boolean bZoom, boolean bClear){
		
        // With bZoom true, a null location would reach getLatitude; the calls shown here pass
        // false.
        if (bZoom)
        {
			Location myLocation = getLocation(); 
			LatLng gpsPoint = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
			mMap.moveCamera(CameraUpdateFactory.newLatLng(gpsPoint));
			mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
        }
        if (bClear)
        {
			// Clearing removes every marker, and the loops below add them back with new ids.
			// Storing those ids in each item lets clicks match the current markers.
			mMap.clear();
        }
		
		int nPicker;
		int i;
		LatLng gpsPicker = null;
		nPicker = m_listPersone.size();
		for (i = 0; i < nPicker; i++)
		{
			Persona pers = m_listPersone.get(i);
			gpsPicker = new LatLng(pers.getLatitudine(),pers.getLongitudine());
			MarkerOptions marker = new MarkerOptions();
			marker.position(gpsPicker);
			marker.title(pers.getAlias());
			// The note is HTML-escaped because the snippet is rendered as HTML. The image URL is
			// escaped too and placed after the note's paragraph.
			String cNotaUtente = TextUtils.htmlEncode(pers.getNote());
			String cImgProf = pers.getImg();
			if (!cImgProf.isEmpty())
			{
				if (!cNotaUtente.isEmpty())
					cNotaUtente = "<p>"+cNotaUtente+"</p>";
				cNotaUtente += "<img src=\""+TextUtils.htmlEncode(URL_CALSARIX_WEB+cImgProf)+"\" width=\"80%\" align=\"middle\">";
			}
			// An empty note becomes four line breaks; a non-empty one gets a single trailing
			// break.
			if (cNotaUtente.isEmpty())				
				cNotaUtente = "<br><br><br><br>";
			else
				cNotaUtente += "<br>";
			marker.snippet(cNotaUtente);
			int nChiSono = pers.getChiSono();
			
			// A value of "1" marks a user as nearly offline: an extra line shows how long ago they
			// were here, and the icon switches to the off variant.
			if(pers.getQuasiOff().equals("1"))
			{
				String cDiff = pers.getLastAggDiff();
				String cOre = "0";
				String cMinuti = "0";
				// Reads hours from characters 0–1 and minutes from 3–4 when the string is longer
				// than 5. Example: "02:07:15" gives 2 and 7, and "00:00:30" gives 0 and 1, because
				// zero minutes is shown as 1. A shorter string leaves both as "0".
				if(cDiff.length()>5)
				{
					cOre = cDiff.substring(0, 2);
					cMinuti = cDiff.substring(3, 5);
					int nOre = Integer.parseInt(cOre);
					int nMinuti = Integer.parseInt(cMinuti);
					if ((nOre == 0) && (nMinuti == 0))
						nMinuti = 1;
					cOre = String.valueOf(nOre);
					cMinuti = String.valueOf(nMinuti);
				}
				String cNotaNew = String.format(getString(R.string.lbl_ero_qui),cOre,cMinuti);
				cNotaNew = "<p>"+cNotaNew+"</p>";
				cNotaNew += cNotaUtente;
				marker.snippet(cNotaNew);
				if (nChiSono == UtentiTable.TIPO_UOMO)
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickermanoff));
				else if (nChiSono == UtentiTable.TIPO_DONNA)
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickerwomanoff));
				else if (nChiSono == UtentiTable.TIPO_COPPIA)
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickercoupleoff));
				else if (nChiSono == UtentiTable.TIPO_TRANS)
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickermanwomanoff));			
			}
			else
			{
				if (nChiSono == UtentiTable.TIPO_UOMO)
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickerman));
				else if (nChiSono == UtentiTable.TIPO_DONNA)
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickerwoman));
				else if (nChiSono == UtentiTable.TIPO_COPPIA)
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickercouple));
				else if (nChiSono == UtentiTable.TIPO_TRANS)
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickermanwoman));			
			}
			Marker mark = mMap.addMarker(marker);
			pers.setIDMarker(mark.getId());
	         
		}	
		if (m_paramUserData == null)
	    	m_paramUserData = new UserData(this);
		// Point-of-interest markers are drawn only when visible, but m_listPOI is kept either way,
		// so turning them back on needs no new fetch.
		if (m_paramUserData.getVisualPOI())
		{
			nPicker = m_listPOI.size();
			for (i = 0; i < nPicker; i++)
			{
				PuntoDiInteresse poi = m_listPOI.get(i);
				gpsPicker = new LatLng(poi.getLatitudine(),poi.getLongitudine());
				MarkerOptions marker = new MarkerOptions();
				marker.position(gpsPicker);
				marker.title(poi.getNome());
				marker.snippet(poi.getNote());
				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickerpoi));

				Marker mark = mMap.addMarker(marker);
				poi.setIDMarker(mark.getId());
			}
		}
		// Venues are always drawn, whatever the point-of-interest setting.
		nPicker = m_listLocali.size();
		for (i = 0; i < nPicker; i++)
		{
			PoiLocale poiLocale = m_listLocali.get(i);
			gpsPicker = new LatLng(poiLocale.getLatitudine(),poiLocale.getLongitudine());
			MarkerOptions marker = new MarkerOptions();
			marker.position(gpsPicker);
			marker.title(poiLocale.getNome());
			marker.snippet(poiLocale.getNote());
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickerlocale));

			Marker mark = mMap.addMarker(marker);
			poiLocale.setIDMarker(mark.getId());
			
		}					
}
	public void DownloadMessaggi(){
		MyApplication application = (MyApplication)getApplicationContext();
		if (application != null)
		{
			// Clears the pending-message flag and marks the app as open and outside a chat on each
			// tick.
			boolean bInAttesa = application.getSMSInAttesa();
			if (bInAttesa)
			{
				application.setSMSInAttesa(false);
			}
			application.setAppOpen(true);
			application.setInChat(false);
		}
		RefreshButtonSMS(false);
	}
	
	public void RefreshButtonSMS(boolean bAlmenoUnSMS) 
	{
		// True forces the waiting icon without asking the database; false sets the icon from
		// whether any user has news. The calls shown here always pass false.
		if(bAlmenoUnSMS)
		{
            ImageButton wndSMS = (ImageButton) findViewById(R.id.btnMessage);
            wndSMS.setImageResource(R.drawable.sms_in_attesa);			
		}
		else
		{
			boolean bInAttesa = m_dbSMS.esistonoUtentiConNews();
			if (bInAttesa)
			{
				ImageButton wndSMS = (ImageButton) findViewById(R.id.btnMessage);
				wndSMS.setImageResource(R.drawable.sms_in_attesa);
				wndSMS.refreshDrawableState();
			}
			else
			{
				ImageButton wndSMS = (ImageButton) findViewById(R.id.btnMessage);
				wndSMS.setImageResource(R.drawable.sms);
				wndSMS.refreshDrawableState();
			}
		}
	}
	
	public void VisualizzaReleaseNotes()
	{
		int nNotes = m_listNotes.size();
		if (nNotes > 0)
		{
			if (m_paramUserNotes == null)
				m_paramUserNotes = new UserData(this);
			// Only notes with an id above the stored last-seen id are joined, each followed by two
			// breaks. Example: last seen 3 and notes 2, 4, 5 show 4 and 5, and m_nMaxNota becomes
			// 5.
			int nLastNota = m_paramUserNotes.getLastIDReleaseNota();
			String cNotaFinal = "";
			m_nMaxNota = -1;
			for (int i = 0; i < nNotes; i++)
			{
				Nota nota = m_listNotes.get(i);
				if (nota.getID() <= nLastNota)
					continue;
				cNotaFinal += nota.getTesto();
				cNotaFinal += "<br><br>";
				if (nota.getID() > m_nMaxNota)
					m_nMaxNota = nota.getID();
			}
			// With no new note, m_nMaxNota is still -1 and no dialog opens.
			if (m_nMaxNota == -1)
				return;
			
			final Dialog dialog = new Dialog(Principale.this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.setContentView(R.layout.releasenotes);
			dialog.setTitle("");
	
			TextView text = (TextView) dialog.findViewById(R.id.textNotes);
			// The joined notes are rendered as HTML, and LinkMovementMethod makes their links
			// tappable.
			Spanned textNotaHtml = Html.fromHtml(cNotaFinal);
			text.setText(textNotaHtml);
			text.setMovementMethod(LinkMovementMethod.getInstance());
	
			ImageButton dialogButton = (ImageButton) dialog.findViewById(R.id.imgChiudi);
			dialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The last-seen id is saved only from this button. Closing the dialog another
					// way, such as with the back key, leaves it unchanged, so the same notes show
					// again on the next fetch.
					m_paramUserNotes.setLastIDReleaseNota(m_nMaxNota);
				}
			});

			// Any exception from show is swallowed, and the last-seen id then stays unchanged.
			try
			{
				dialog.show();
			}
			catch(Exception e)
			{
				
			}
		}
	}
}
