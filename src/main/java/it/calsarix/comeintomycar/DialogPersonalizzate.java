/*
 * Shared helpers for dialogs and toasts: a prompt that opens the location settings, a message box
 * with an OK button, a short toast and an indeterminate progress dialog. The toast is held in a
 * static field, so a new toast from any instance cancels the previous one. The last progress
 * dialog is kept in m_progressDlg so the caller can dismiss it later, as Help does.
 */
package it.calsarix.comeintomycar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class DialogPersonalizzate {
    public AlertDialog m_progressDlg;
    private static Toast m_toast = null;
    /**
     * Set by showSettingsAlert and showMessageDialog; the settings button starts its intent
     * through this field, so it uses the context from the latest call on this instance.
     */
    Context lastcontext=null;
   
    /**
     * Funzione che mostra il dialog per le impostazioni
     * */
    public void showSettingsAlert(final Context context){
    	lastcontext = context;
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(lastcontext);
 
        // Setting Dialog Title
        alertDialog.setTitle(R.string.gps_setting);
 
        // Setting Dialog Message
        alertDialog.setMessage(R.string.gps_not_enabled);
        
        String positiveBtnTxt = context.getString(R.string.button_settings);
        String negativeBtnTxt = context.getString(R.string.button_cancel);
 
        // On pressing Settings button
        alertDialog.setPositiveButton(positiveBtnTxt, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog,int which) {
                // Opens the system screen for location sources.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                lastcontext.startActivity(intent);
            }
        });
 
        //On pressing cancel button
        alertDialog.setNegativeButton(negativeBtnTxt, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });
 
        // Showing Alert Message
        alertDialog.show();
    }
    
    public void showMessageDialog(final Context context, String cMessage, String cTitle){
    	lastcontext = context;
    	AlertDialog.Builder msgDialog = new AlertDialog.Builder(lastcontext);
    	
    	// A blank or whitespace-only title falls back to the app name; cTitle must not be null,
    	// since trim is called on it.
    	if(cTitle.trim().equals("")) {
    		msgDialog.setTitle(R.string.app_name);
    	} else {
    		msgDialog.setTitle(cTitle);
    	}

        // Setting Dialog Message
    	msgDialog.setMessage(cMessage);
 
        //On pressing cancel button
    	msgDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });
 
        // Showing Alert Message
    	msgDialog.show();
    }
    
    public void Toast(String message, Context context) {
    	try {
			// Cancelling first keeps rapid calls from queueing toasts one after another.
			if(m_toast != null)
				m_toast.cancel();
			m_toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			m_toast.show();
		} catch (RuntimeException e) {}
    	return;
    }

    public void Toast(int nString, Context context) {
    	try {
			if(m_toast != null)
				m_toast.cancel();
			// An unknown resource id throws a RuntimeException here, which the catch ignores, so
			// no toast appears.
			String cMessage = context.getString(nString);
			m_toast = Toast.makeText(context, cMessage, Toast.LENGTH_SHORT);
			m_toast.show();
		} catch (RuntimeException e) {}
    	return;
    }
    
    /**
     * Resolves both resource ids to strings and reuses the String version, including its
     * blank-title fallback.
     */
    public void showMessageDialog(final Context context, int nMessage, int nTitle){
    	String cMessage = context.getString(nMessage);
    	String cTitle = context.getString(nTitle);
    	showMessageDialog(context, cMessage, cTitle);
    }
    
    /**
     * Builds a horizontal layout with a spinner and a black 20 sp text, padded by 30 px. Each call
     * replaces m_progressDlg, so only the newest dialog can be dismissed through that field.
     */
    public void showProgressDialog(final Context context, String messageWait) {
        int llPadding = 30;
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(llPadding, llPadding, llPadding, llPadding);
        ll.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        ll.setLayoutParams(llParam);
 
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, llPadding, 0);
        progressBar.setLayoutParams(llParam);
 
        llParam = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        TextView tvText = new TextView(context);
        tvText.setText(messageWait);
        tvText.setTextColor(Color.parseColor("#000000"));
        tvText.setTextSize(20);
        tvText.setLayoutParams(llParam);
 
        ll.addView(progressBar);
        ll.addView(tvText);
 
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(ll);
 
        m_progressDlg = builder.create();
        m_progressDlg.show();
        // The window attributes are changed after show(), copying the current ones and setting
        // only width and height to WRAP_CONTENT, so the dialog shrinks to its content.
        Window window = m_progressDlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(m_progressDlg.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            m_progressDlg.getWindow().setAttributes(layoutParams);
        }
    }
}
