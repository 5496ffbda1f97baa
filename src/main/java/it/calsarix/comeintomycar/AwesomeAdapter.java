/*
 * Turns a list of Messaggio objects into chat bubble rows. getView reuses a row only when its
 * holder belongs to the same message. A text starting with IMG_ is shown as an image, read from
 * the ChatImg folder or fetched by getBitmapFromURL on a worker thread and redrawn through
 * notifyDataSetChanged. Messages with an empty alias are drawn on the right with a delivery icon,
 * and all others on the left with a bubble chosen by sender type. The row holder is stored back on
 * the message through setBubble.
 */
package it.calsarix.comeintomycar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
* Il mio adapter personalizzato
*
* Adapter for chat rows. Each row's tag holds its ViewHolderMessage, and image messages are
* files under files/ChatImg.
*/
public class AwesomeAdapter extends BaseAdapter {
 
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The caller's list reference is kept, not copied, so items added to it appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Messaggio> mMessages;
    private int m_nChiSono;
	UserData m_paramUser;
    
	/**
	 * Base URL for downloads; getBitmapFromURL appends the image file name to it unchanged.
	 */
	private String m_cServerUriImg = "http://img.chatservice.example/services/chat/";
	// images being downloaded, touched only on the UI thread
	private HashSet<String> m_setDownload = new HashSet<String>();
	
	
	/**
	 * Opens a dialog with the full-size local image for one file name; if the file is missing or
	 * lies outside ChatImg, the dialog still opens with an empty image.
	 */
	class OnImageClickListener implements View.OnClickListener {
		String m_imageFileName;
		
		// constructor
		public OnImageClickListener(String fileName) {
			m_imageFileName = fileName;
		}
		
		@Override
		public void onClick(View v) {
			//Creo il dialog e lo setto
			final Dialog ImageDlg = new Dialog(mContext);
			try {
				// The title divider is looked up by name and made transparent; if the lookup or
				// the view is missing, the exception is ignored and the dialog opens anyway.
				int dividerId = ImageDlg.getContext()
				                       .getResources()
				                       .getIdentifier("android:id/titleDivider", null, null);
				ImageDlg.findViewById(dividerId)
				      .setBackgroundColor(Color.TRANSPARENT);
			} catch (Exception e) {}
	
			ImageDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			ImageDlg.setContentView(R.layout.fullscreen_image);
			ImageDlg.setTitle("");
			
	        //Valorizzo l'immagine
			final ImageView imgView = (ImageView) ImageDlg.findViewById(R.id.imgDisplay);
			// Tapping the image closes the dialog.
			imgView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageDlg.dismiss();
				}});
			String cPathImgChat = mContext.getFilesDir() + "/ChatImg";
			File fileImg = new File(cPathImgChat,m_imageFileName);
			// The canonical-path check stops a name such as "../x" from reading a file outside
			// ChatImg.
			if (isInsideDir(new File(cPathImgChat), fileImg) && fileImg.exists()) {
				Bitmap bmpMessage = BitmapFactory.decodeFile(fileImg.getPath());
				imgView.setImageBitmap(bmpMessage);
			}
			ImageDlg.show();	
		}
	}
	
	// Define the ViewHolder
	public class ViewHolderMessage {
		public long id;
		TextView message;
		TextView timeText;
		LinearLayout lytMessageTime;
		ImageView imgStatoConf;
		LinearLayout lytTimeImage;
		ImageButton imgMessage;
	}
	
	public AwesomeAdapter(Context context, ArrayList<Messaggio> messages, int nChiSono) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mMessages = messages;
		m_nChiSono = nChiSono;
		m_paramUser = new UserData(mContext);
	}
 
	@Override
	public int getCount() {
		// A null list is treated as empty.
		return mMessages == null ? 0 : mMessages.size();
	}
 
	@Override
	public Messaggio getItem(int position) {
		return mMessages!=null&&mMessages.size()>=position ?
				mMessages.get(position) : null;
	}
 
	@Override
	public long getItemId(int position) {
		return mMessages!=null&&mMessages.size()>=position ?
			   position : 0;
	}
 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		
		final Messaggio messaggio = getItem(position);
		String cMessaggio,cBmpTag;
		Bitmap bmpMessage;
		View row;
		ViewHolderMessage holder;

		// A recycled row is reused only when it was built for this same message id; for example, a
		// row built for id 7 asked to show id 9 is dropped and a new one is inflated. The cast
		// assumes every convertView carries a ViewHolderMessage tag, which holds for rows made
		// here.
		if((null != convertView) && (((ViewHolderMessage)convertView.getTag()).id == messaggio.getIDMessaggioLocal())) {
			row = convertView;
	        holder = (ViewHolderMessage) convertView.getTag();
		} else {
			// Inflate the view
			row = mInflater.inflate(R.layout.sms_row, parent, false);
			
	        // Set up the ViewHolder
	        holder = new ViewHolderMessage();
	        holder.id = messaggio.getIDMessaggioLocal();
	        holder.message = (TextView) row.findViewById(R.id.message_text);
	        holder.timeText = (TextView) row.findViewById(R.id.time_text);
	        holder.lytMessageTime = (LinearLayout) row.findViewById(R.id.MessageAndTime);
	        holder.imgStatoConf = (ImageView) row.findViewById(R.id.statoconferma); 
	        holder.lytTimeImage = (LinearLayout) row.findViewById(R.id.TimeImage);
	        holder.imgMessage = (ImageButton) row.findViewById(R.id.message_img);
	
	        // Save the ViewHolder
	        row.setTag(holder);
		}

		
		cMessaggio = messaggio.getTesto();
		
		// The text must be longer than four characters, so a bare "IMG_" stays a text message;
		// "img_a.jpg" matches because the prefix test ignores case.
		if (cMessaggio.length() > 4) {
			cBmpTag = cMessaggio.substring(0, 4);
			if (cBmpTag.equalsIgnoreCase("IMG_")) {
				holder.imgMessage.setVisibility(View.VISIBLE);
				holder.message.setVisibility(View.GONE);
				String cPathImgChat = mContext.getFilesDir() + "/ChatImg";
		        File fileImg;
		        bmpMessage = null;
				fileImg = new File(cPathImgChat,cMessaggio);
				// The local copy is tried first. Otherwise the image is downloaded off the UI thread,
				// one download a name at a time, and once the file is written the rows are drawn again
				// and find the local copy.
				if (isInsideDir(new File(cPathImgChat), fileImg) && fileImg.exists())
					bmpMessage = BitmapFactory.decodeFile(fileImg.getPath());
				else if (m_setDownload.add(cMessaggio)) {
					// HashSet.add returns false when the name is already there, so repeated
					// getView calls for an image still downloading start no second thread.
					final String cImgDown = cMessaggio;
					new Thread(new Runnable() {
						public void run() {
							final boolean bScaricata = getBitmapFromURL(cImgDown);
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									// The name is removed on the UI thread whatever the outcome,
									// so a failed download is tried again on the next getView;
									// only a success triggers a redraw.
									m_setDownload.remove(cImgDown);
									if (bScaricata)
										notifyDataSetChanged();
								}
							});
						}
					}).start();
				}
				
		        // With no bitmap yet, the image button stays visible and gets neither a new image
		        // nor a click listener.
		        if (bmpMessage != null) {
		        	// The longer side is capped at 250 px and the other side scaled with integer
		        	// division: 1000x600 becomes 250x150, 400x800 becomes 125x250. Square images
		        	// take the else branch, and smaller images are left as they are.
		        	if (bmpMessage.getWidth() > bmpMessage.getHeight()) {
		        		if (bmpMessage.getWidth() > 250) {
		        			int nNewWidth = 250;
		        			int nNewHeight = nNewWidth * bmpMessage.getHeight() / bmpMessage.getWidth();
		        			bmpMessage = Bitmap.createScaledBitmap(bmpMessage, nNewWidth, nNewHeight, true);
		        		}
		        	}
		        	else {
		        		if (bmpMessage.getHeight() > 250) {
		        			int nNewHeight = 250;
		        			int nNewWidth =  nNewHeight * bmpMessage.getWidth() / bmpMessage.getHeight();
		        			bmpMessage = Bitmap.createScaledBitmap(bmpMessage, nNewWidth, nNewHeight, true);
		        		}
		        	}
		        	
		        	holder.imgMessage.setImageBitmap(bmpMessage);
		        	holder.imgMessage.setOnClickListener(new OnImageClickListener(cMessaggio));
		         }
			}
			else {
				holder.imgMessage.setVisibility(View.GONE);				
			}
		}
		else {
			holder.imgMessage.setVisibility(View.GONE);				
		}
		
		// The text is always set, even for image messages whose text view is gone; Html.fromHtml
		// turns any markup in the message into styled text.
		Spanned cs = Html.fromHtml(cMessaggio);
		holder.message.setText(cs);
		holder.message.setTextIsSelectable(true);
		
		//Estraggo il tipo
	    long nTipoUt=messaggio.getTipoUt();
	
	    //Setto l'orario d'invio
		Date dtMess = new Date();
		// getDataOra is read as epoch milliseconds, and the display pattern comes from the
		// datatimeformat string resource.
		dtMess.setTime(messaggio.getDataOra());
		
		String dataformat = mContext.getString(R.string.datatimeformat);
		SimpleDateFormat sdf = new SimpleDateFormat(dataformat);
		
		String cData = sdf.format(dtMess);

		
		holder.timeText.setText(cData);
	
		// Set Alignment flag
		LinearLayout.LayoutParams lpMessageTime = (LinearLayout.LayoutParams) holder.lytMessageTime.getLayoutParams();
		LinearLayout.LayoutParams lpMessage = (LinearLayout.LayoutParams) holder.message.getLayoutParams();
		LinearLayout.LayoutParams lpTimeImage = (LinearLayout.LayoutParams) holder.lytTimeImage.getLayoutParams();
		
		//Setto le icone di stato di conferma
    	holder.imgStatoConf.setVisibility(View.INVISIBLE);
	    
	    //Personalizzo il colore del testo e il bubble del fumetto
	    holder.message.setTextColor(Color.parseColor("#FFFFFF"));
	    // Both colours are reset to white on every bind because the couple branch below switches
	    // them to blue.
	    holder.timeText.setTextColor(Color.parseColor("#FFFFFF"));
	    // An empty alias marks the message as the user's own: right-aligned, with a clock for
	    // pending, a tick for sent and a double tick for received.
	    if (messaggio.getAlias().isEmpty()) {
	    	holder.lytMessageTime.setBackgroundResource(R.drawable.bubble_io_d);
	    	long nStatoConf = messaggio.getStatoConferma();
	    	if (nStatoConf != SMSTable.STATOCONFERMA_NDEF) {
	    		holder.imgStatoConf.setVisibility(View.VISIBLE);
	    		if (nStatoConf == SMSTable.STATOCONFERMA_INATTESA) 
	    			holder.imgStatoConf.setImageResource(R.drawable.clock);
	    		else if (nStatoConf == SMSTable.STATOCONFERMA_INVIATO) 
	    			holder.imgStatoConf.setImageResource(R.drawable.tick);
	    		else if (nStatoConf == SMSTable.STATOCONFERMA_RICEVUTO) 
	    			holder.imgStatoConf.setImageResource(R.drawable.dbltick);
	    	}
	    	lpMessageTime.gravity = Gravity.RIGHT;
	    	lpMessage.gravity = Gravity.RIGHT;
	    	lpTimeImage.gravity = Gravity.RIGHT;
	    }
		else {
			// Bubble chosen by sender type; any type not listed gets the orange bubble.
			if(nTipoUt == UtentiTable.TIPO_UOMO)
				holder.lytMessageTime.setBackgroundResource(R.drawable.bubble_man_s);
			else if(nTipoUt == UtentiTable.TIPO_DONNA)
				holder.lytMessageTime.setBackgroundResource(R.drawable.bubble_woman_s);
			else if(nTipoUt == UtentiTable.TIPO_COPPIA) {
			    holder.message.setTextColor(Color.parseColor("#0094FF"));
			    holder.timeText.setTextColor(Color.parseColor("#0094FF"));
				holder.lytMessageTime.setBackgroundResource(R.drawable.bubble_couple_s);
			}
			else if(nTipoUt == UtentiTable.TIPO_TRANS)
				holder.lytMessageTime.setBackgroundResource(R.drawable.bubble_manwoman_s);
			else
				holder.lytMessageTime.setBackgroundResource(R.drawable.speech_bubble_orange);
			lpMessageTime.gravity = Gravity.LEFT;
	    	lpMessage.gravity = Gravity.LEFT;
	    	lpTimeImage.gravity = Gravity.LEFT;
		}
		holder.lytMessageTime.setLayoutParams(lpMessageTime);
		holder.message.setLayoutParams(lpMessage);
		holder.lytTimeImage.setLayoutParams(lpTimeImage);
		
		//Salvo la view per la modifica dinamica
		messaggio.setBubble(holder);
		return row;
	}

    /**
     * The trailing separator keeps a sibling such as ChatImgX from counting as inside ChatImg; for
     * example, a name "../a" resolves to a canonical path beside ChatImg, so the check fails. An
     * IOException from resolving either path gives false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String cBase = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(cBase);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads an image into ChatImg under the same name. It returns false for names outside the
     * folder, on IOException, or when the image can't be decoded or written; then no file is left.
     */
    public boolean getBitmapFromURL(String imgFileName) {
        // Runs network I/O, so it is called from the worker thread started in getView, not the UI
        // thread.
        try {
            String cPathImgDest = mContext.getFilesDir() + "/ChatImg";
            if (!isInsideDir(new File(cPathImgDest), new File(cPathImgDest, imgFileName))) {
                return false;
            }
            String cUrlImg = m_cServerUriImg + imgFileName;
            URL url = new URL(cUrlImg);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream gives null for data it cannot decode; compress then throws inside the
            // inner try, which deletes the file and returns false.
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            
            String cPathImgChat = mContext.getFilesDir() + "/ChatImg";
            File dir = new File(cPathImgChat);
            if(!dir.exists()) {
            	// mkdir creates only the last folder level, which is enough since getFilesDir
            	// returns an existing directory.
            	dir.mkdir();
            }

            File fileLocal = new File(cPathImgChat,imgFileName);
            if (fileLocal.exists()) {
            	// Any older copy is removed before the new one is written.
            	fileLocal.delete();
            	fileLocal = new File(cPathImgChat,imgFileName);
            }
            
            OutputStream outStream = null;
            try {
                outStream = new FileOutputStream(fileLocal);
                // The image is always written again as JPEG at quality 100, whatever extension the
                // name has.
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
                outStream.close();
             } catch(Exception e) {
                  e.printStackTrace();
                  // The stream is closed before the delete so no half-written file is left behind.
                  if (outStream != null)
                      outStream.close();
                  fileLocal.delete();
                  return false;
             }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
 
}
