package it.calsarix.comeintomycar;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * List screen of chat users loaded from the local SMS database. Tapping a row opens ChatUtente.
 * While the screen is in front, a timer checks for new messages every 3 seconds.
 */
public class ListaUtenti extends ListActivity
{
 
	Context m_ListaContext;
	private SMSDatabase m_dbSMS 									= null;
	private ListaUtentiAdapter utentiAdapter							= null;
	public String ownusername 										= new String();
	private ArrayList<Persona> m_utentiSQLList    					= null;
	private Timer  myTimerMessaggi									= null;
	private TimerTask myTaskMessaggi								= null;
	private boolean stopTimer										= false;
	private String m_cSerial 										= "";
	private DialogPersonalizzate dialogPers 						= new DialogPersonalizzate();
	private WebServiceCall webServiceObj 							= new WebServiceCall();
	private boolean m_bInitView										= false;
	
	DialogPersonalizzate m_dlgPers									= new DialogPersonalizzate();
	
	private Effect m_effect										= null;
	
	SendUserDataTask 	m_sendUserDataTask							= null;
	
	/**
	 * Rebuilds m_utentiSQLList from the database rows. m_utentiSQLList and m_dbSMS must already
	 * exist; onResume creates both. It runs on the main thread, also from
	 * LoadUtentiSMSTask.onPostExecute, because the adapter reads this same list. Callers must call
	 * notifyDataSetChanged afterwards.
	 */
	public void RefreshUtenti()
	{
		// The list is cleared in place rather than replaced, because the adapter holds this same
		// list instance.
		m_utentiSQLList.clear();
		
		Cursor c=m_dbSMS.getUtenti();
			
		while(c.moveToNext())
		{
		 	String cAlias = c.getString(c.getColumnIndex("ALIAS"));
		 	int nTipo = c.getInt(c.getColumnIndex("TIPO"));
		 	long nID = c.getLong(c.getColumnIndex("IDUTENTE"));
		 	int nNews = c.getInt(c.getColumnIndex("NEWS"));
		 
		 	Persona pers = new Persona();
		 	pers.setAlias(cAlias);
		 	pers.setChiSono(nTipo);
		 	pers.setID(nID);
		 	pers.setNews(nNews);
		 	
		 	m_utentiSQLList.add(pers);
	 	}
		c.close();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.activity_lista_utenti2);
				
		// Marks the first resume after creation. onResume then starts the load and send tasks.
		// onPause and onStop clear the flag, so later resumes refresh from the database and start
		// the send task again, which restarts the polling that onPause stopped.
		m_bInitView=true;
	}
    
	 
	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    // The progress dialog is dismissed so it does not outlive the activity window.
	    if((m_dlgPers.m_progressDlg!=null)&&(m_dlgPers.m_progressDlg.isShowing()==true))
		{
	    	m_dlgPers.m_progressDlg.dismiss();
		}
	    
	    if(m_sendUserDataTask!=null) 
		{
	    	// The task is cancelled and dropped, so a later resume creates a fresh one.
	    	m_sendUserDataTask.cancel(true);
	    	m_sendUserDataTask = null;
		}
	    
		// Rilascio il suono
		if(m_effect!=null)
		{
			m_effect.release();
		}
		m_bInitView=false;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	 
	    String pkg = getPackageName();
	    
	    // Call up chat activity and set the last chat user
    	Intent intent = new Intent(this, ChatUtente.class);
    	Persona pers = utentiAdapter.getItem(position); 
    	// Extra keys carry the package name as a prefix. ChatUtente has to read the same keys.
    	intent.putExtra(pkg + ".lastChatUtenteID", pers.getID());
    	intent.putExtra(pkg + ".lastChatUtenteAlias", pers.getAlias());
    	intent.putExtra(pkg + ".lastChatTipo", pers.getChiSono());
    	
    	// Request code 2. onActivityResult does nothing beyond the default handling.
    	startActivityForResult(intent,2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Adapter over the list shared with the activity. The five icons are decoded once here and
     * reused for every row.
     */
    private class ListaUtentiAdapter extends BaseAdapter 
    {
        private ArrayList<Persona> utentiList = null;
        private Context m_context = null;
        private LayoutInflater mInflater;
        private Bitmap iconUomo;
        private Bitmap iconDonna;
        private Bitmap iconCoppia;
        private Bitmap iconTrans;
        private Bitmap iconOffline;

        /**
         * utenti is kept by reference, not copied, so later changes to the activity's list show
         * up after notifyDataSetChanged.
         */
        public ListaUtentiAdapter(Context context,ArrayList<Persona> utenti) 
        {
            // Cache the LayoutInflate to avoid asking for a new one each time.
        	m_context = context;
            mInflater = LayoutInflater.from(context);
            utentiList=utenti;
            //estraggo le icone da usare
            iconUomo = BitmapFactory.decodeResource(context.getResources(), R.drawable.man);
            iconDonna = BitmapFactory.decodeResource(context.getResources(), R.drawable.woman);
            iconCoppia = BitmapFactory.decodeResource(context.getResources(), R.drawable.couple);
            iconTrans = BitmapFactory.decodeResource(context.getResources(), R.drawable.trans);
            iconOffline = BitmapFactory.decodeResource(context.getResources(), R.drawable.offline);
        }

        /**
         * The number of rows is the number of users in the list.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return utentiList.size();
        }

        /**
         * Returns the user shown at the given position.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Persona getItem(int position) {
            return utentiList.get(position);
        }

        /**
         * Item ids are not used, every row returns 0.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolderList holder;

            Persona pers=utentiList.get(position);

            // A recycled view is reused only when it belongs to the same user,
            // otherwise a new row is inflated.
            if (convertView == null)
            {
            	convertView = mInflater.inflate(R.layout.lista_utenti_screen, parent, false);
	            // Creates a ViewHolder and store references to the two children views
	            // we want to bind data to.
	            holder = new ViewHolderList();
	            holder.id = pers.getID(); 
	            holder.text = (TextView) convertView.findViewById(R.id.text);
	            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
	            // Bind the data efficiently with the holder.
	            convertView.setTag(holder);
            }
            else if(((ViewHolderList)convertView.getTag()).id!=pers.getID())
            {
	            convertView = mInflater.inflate(R.layout.lista_utenti_screen, parent, false);
	            // Creates a ViewHolder and store references to the two children views
	            // we want to bind data to.
	            holder = new ViewHolderList();
	            holder.id = pers.getID(); 
	            holder.text = (TextView) convertView.findViewById(R.id.text);
	            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
	            // Bind the data efficiently with the holder.
	            convertView.setTag(holder);
            }
            else
            {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolderList) convertView.getTag();
            }
           	// If the row layout lacks either child view, null is returned instead of a row.
           	if((holder.text!=null)&&(holder.icon!=null))
        	{
        		// Bind the data efficiently with the holder.
        		UserData paramUt = new UserData(m_context);
        		CharSequence cs = pers.getAlias();
        		holder.text.setText(cs);
        		// A nonzero news count draws the alias bold at 18sp, a zero count plain at 14sp
        		// as in the row layout: a reused row loses the bold once the news are read.
        		if(pers.getNews()!=0)
        		{
            		holder.text.setTypeface(null, Typeface.BOLD);
            		holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        		}
        		else
        		{
            		holder.text.setTypeface(null, Typeface.NORMAL);
            		holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        		}
        			
        		// The icon is chosen by user type, compared with the UserData constants. Any other
        		// type gets the offline icon.
        		if(pers.getChiSono()==paramUt.UOMO)
        		{
        			holder.icon.setImageBitmap(iconUomo);
        		}    
        		else
        		if(pers.getChiSono()==paramUt.DONNA)
        		{
        			holder.icon.setImageBitmap(iconDonna);
        		}    
        		else 
        		if(pers.getChiSono()==paramUt.COPPIA)
        		{
        			holder.icon.setImageBitmap(iconCoppia);
        		}    
        		else 
        		if(pers.getChiSono()==paramUt.TRANS)
        		{
        			holder.icon.setImageBitmap(iconTrans);
        		}    
        		else
        		{
        			holder.icon.setImageBitmap(iconOffline);
        		}   		
        	}
           	else
            {
            	convertView=null;
            }
            return convertView;
        }

        /**
         * id is the user the row was inflated for. getView reuses a recycled row only when this
         * matches.
         */
        class ViewHolderList {
            TextView text;
            ImageView icon;
            long id;
        }
    }

    /**
     * Shows a progress dialog, then reloads the users and tells the adapter to redraw on the main
     * thread.
     */
    private class LoadUtentiSMSTask extends AsyncTask<Void, String, String> 
    {
        public Context m_context;
        
        public LoadUtentiSMSTask(Context context)
        {
        	m_context=context;
        }
        
        @Override
        protected void onPreExecute () 
        {
        	// Uses m_ListaContext, which onResume assigns before execute() is called.
        	String messageWait = m_ListaContext.getString(R.string.wait_load_user);
            m_dlgPers.showProgressDialog(m_ListaContext,messageWait);
        }
        
        @Override
        protected String doInBackground(Void... params) 
        {
        	String cErrore="";
        	
        	// The result is always an empty string, and onPostExecute ignores it.
        	return cErrore;
        }
        
        @Override
        public void onProgressUpdate(String... msg) 
        {
            if(!msg[0].isEmpty())
		    {
		    	DialogPersonalizzate dlgPers = new  DialogPersonalizzate();
		    	dlgPers.Toast(msg[0], m_context);
		    }
        }

        /*
         * Here we are in the main thread so we can do UI commands.
         * We have the return value from doInBackground in our parameter.
         */
        @Override
        protected void onPostExecute(String text) 
        {
	        RefreshUtenti();
	        if(utentiAdapter!=null)
	        {
	            // Reload list.
	        	utentiAdapter.notifyDataSetChanged();
	        }
	        if((m_dlgPers.m_progressDlg!=null)&&(m_dlgPers.m_progressDlg.isShowing()==true))
			{
	        	m_dlgPers.m_progressDlg.dismiss();
			}
        }
    }

	/**
	 * Sends this user's status to the web service in the background. Once that finishes, it starts
	 * the message polling timer.
	 */
	private class SendUserDataTask extends AsyncTask<Void, String, String> 
    {
		public Context m_context;
		
		public SendUserDataTask(Context context)
		{
			m_context=context;
		}
		
        @Override
        protected String doInBackground(Void... params) 
        {
        	// stopTimer() leaves the flag true. Clearing it here lets the polling ticks run again.
        	stopTimer = false;
        	SendUserData_WS(m_context);
		
        	return "";
        }
        
        @Override
        public void onProgressUpdate(String... msg) 
        {
        }

        /*
         * Here we are in the main thread so we can do UI commands.
         * We have the return value from doInBackground in our parameter.
         */
        @Override
        protected void onPostExecute(String text) 
        {
        	// Polling starts only after the send completes. A cancelled task gets onCancelled
        	// instead of this call, so no timer starts.
        	startTimer();
        }
    }

	public void onCercaButtonClick(View view)
	{
		// CHIUDO QUESTA PAGINA E MI RECUPERO L'INTENT PRECEDENTE
		
		Intent intentMessage = new Intent();
		// Result code 2 with PAGE set to "MAPPA" goes back to the calling activity before this
		// screen closes.
		intentMessage.putExtra("PAGE", "MAPPA");
		this.setResult(2, intentMessage);
		this.finish();
	}
    
	public void onSettingButtonClick(View view)
	{
		// CHIUDO QUESTA PAGINA E MI RECUPERO L'INTENT PRECEDENTE
		
		Intent intentMessage = new Intent();
		// Same result code 2 as the search button, with PAGE set to "SETTING".
		intentMessage.putExtra("PAGE", "SETTING");
		this.setResult(2, intentMessage);
		this.finish();
	}
    
	@Override
	protected void onResume() 
	{
		super.onResume();
 		
		MyApplication application = (MyApplication)getApplicationContext();
        if(application!=null) 
        {
	        application.setAppOpen(true);
	        application.setInChat(false);
        }

		// m_cSerial is the device identifier passed to the web service. It must be set before
		// SendUserDataTask starts.
		DeviceUuidFactory deviceUuid = new DeviceUuidFactory(this);
    	UUID cUUID = deviceUuid.getDeviceUuid();
    	m_cSerial = deviceUuid.getStringByUUID(cUUID);
    	m_ListaContext = this;
    	if(m_utentiSQLList==null) 
    	{
    		m_utentiSQLList = new ArrayList<Persona>();
    	}
    	if(utentiAdapter==null) 
    	{
    		utentiAdapter = new ListaUtentiAdapter(this,m_utentiSQLList);
    	}
    	// The list and adapter are created once and reused on later resumes.
    	setListAdapter(utentiAdapter);
	    
    	if(m_dbSMS==null) 
    	{
    		m_dbSMS = new SMSDatabase(this);
    	}
    		
	    if(m_bInitView==true)
		{
	        // Set suono
			if(m_effect==null)
			{
	    		m_effect = new Effect(this, R.raw.kiss2);
		    }

	    	// Carico la lista degli utenti dal database
	    	LoadUtentiSMSTask loadTask = new LoadUtentiSMSTask(m_ListaContext);
		    loadTask.execute();
		    
		    // Any earlier send task is cancelled first, so only one runs at a time.
		    if(m_sendUserDataTask!=null) 
		    {
				m_sendUserDataTask.cancel(true);
				m_sendUserDataTask=null;
		    }
		    m_sendUserDataTask = new SendUserDataTask(m_ListaContext);
		    m_sendUserDataTask.execute();
		}
		else
		{
			// Ricarico dalla memoria la lista degli utenti
			RefreshUtenti();
		    // The refresh above ran synchronously, so the list can be redrawn at once.
		    if(utentiAdapter!=null)
		    {
		        // Reload list.
		    	utentiAdapter.notifyDataSetChanged();
		    }
		    m_sendUserDataTask = new SendUserDataTask(m_ListaContext);
		    m_sendUserDataTask.execute();
	    }
	}

	/**
	 * Stops polling, marks the app as closed and cancels the send task. It also clears
	 * m_bInitView, so the next resume takes the refresh path, which starts the send task again.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
	    if((m_dlgPers.m_progressDlg!=null)&&(m_dlgPers.m_progressDlg.isShowing()==true))
		{
	    	m_dlgPers.m_progressDlg.dismiss();
		}

	    //Fermo il timer che scarica i messaggi
        stopTimer();
        
        MyApplication application = (MyApplication)getApplicationContext();
        if(application!=null) 
        {
        	application.setAppOpen(false);
        }

	    if(m_sendUserDataTask!=null) 
		{
			m_sendUserDataTask.cancel(true);
			m_sendUserDataTask=null;
		}
		m_bInitView=false;
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // Repeats the cleanup from onPause. Every step checks for null first, so running it twice
	    // does no harm.
	    if((m_dlgPers.m_progressDlg!=null)&&(m_dlgPers.m_progressDlg.isShowing()==true))
		{
	    	m_dlgPers.m_progressDlg.dismiss();
		}

	    //Fermo il timer che scarica i messaggi
        stopTimer();

	    MyApplication application = (MyApplication)getApplicationContext();
        if(application!=null) 
        {
        	application.setAppOpen(false);
        }

        if(m_sendUserDataTask!=null) 
		{
			m_sendUserDataTask.cancel(true);
			m_sendUserDataTask=null;
		}
		m_bInitView=false;
	}

	/**
	 * The timer and task are created only when absent, so repeated calls never schedule twice. The
	 * first tick comes after 3000 ms, then one every 3000 ms. Each tick posts its work to the UI
	 * thread.
	 */
	public void startTimer()
	{
	    if(myTimerMessaggi==null)
	        myTimerMessaggi = new Timer();
	    if(myTaskMessaggi==null)
	    {
		    myTaskMessaggi = new TimerTask() 
		    {
		        public void run() 
		        {
		            runOnUiThread(new Runnable() 
		            {
		                public void run() 
		                {
		                    // Controllo se sono arrivati nuovi messaggi
		                    if(stopTimer==false)
		                    {
		                        // Ticks are skipped while the flag is true. That covers the
		                        // download itself and the time after stopTimer() until
		                        // SendUserDataTask clears the flag.
		                        stopTimer = true;
		                        DownloadMessaggi();
		                        stopTimer = false;
		                    }
		                }
		            });
		        }
		    };
	        // 3 secondi
		    myTimerMessaggi.scheduleAtFixedRate(myTaskMessaggi, 3000, 3000);
	    }
	}

	/**
	 * Both the timer and the task are nulled because a cancelled Timer or TimerTask cannot be
	 * scheduled again. startTimer then builds new ones.
	 */
	public void stopTimer()
	{
	    stopTimer=true;
	    if(myTimerMessaggi!=null)
	    {
	        myTimerMessaggi.cancel();
	        myTimerMessaggi.purge();
	        myTimerMessaggi=null;
	    }
	    if(myTaskMessaggi!=null)
	    {
	        myTaskMessaggi.cancel();
	        myTaskMessaggi=null;
	    }
	}	

    /**
     * Reloads the list only when the application reports a waiting SMS, then clears that flag. It
     * runs on the UI thread from the polling timer.
     */
    public void DownloadMessaggi()
    {
	    boolean bInAttesa = false;
	    MyApplication application = (MyApplication)getApplicationContext();
        if(application!=null) 
        {
    	    bInAttesa = application.getSMSInAttesa();
        }
	    if(bInAttesa==true)
	    {
	    	RefreshUtenti();
	        //Annullo l'attesa di un messaggio
    	    if(application!=null) 
            {
        	    application.setSMSInAttesa(false);
            }
            // Reload list.
	        if(utentiAdapter!=null)
	        {
	        	utentiAdapter.notifyDataSetChanged();
	        }
	    }
        application.setAppOpen(true);
        application.setInChat(false);
    }
	
	
	/**
	 * Checks if the device has Internet connection.
	 * 
	 * @return
	 *   <code>true</code> if the phone is connected to the Internet.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Also counts a connection that is still being set up. getActiveNetworkInfo returns null
	    // when there is no active network.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}

	/**
	 * Does nothing when offline or when isUserDataSend is false. It runs on SendUserDataTask's
	 * background thread and passes 0 as the timestamp.
	 */
	public void SendUserData_WS(Context context)
    {
	    if(isOnline()==true) 
	    {
		    // Spedisco queste info al webservice
	        UserData paramUser = new UserData(context);
	        if(paramUser.isUserDataSend()==true)
		    {
	            long nTimestampWS=0;
	            WebServiceCall webServiceObj = new WebServiceCall();
			    webServiceObj.callStatusWebService(paramUser.getAlias(),
				    								m_cSerial,
					    							paramUser.getChiSono(),	
						    						paramUser.getChiCerco(), 	
							    					paramUser.getStatus(),				    							
								    				paramUser.getNoteCif(),
								    				context,
								    				nTimestampWS);
		    }
	    }
    }	
}
