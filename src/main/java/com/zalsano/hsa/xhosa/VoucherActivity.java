/*
 * Gates the app behind a voucher or a free trial, and the rest of the app is only launched through
 * startApplication. Each resume reloads the "HelloAfricaActivation" preferences. An activated
 * install goes straight through; otherwise the voucher, trial and register buttons are wired.
 * Trial expiry is judged from the last run time that startApplication records in seconds. A
 * voucher passes a local length check, then VoucherOperation asks the server in the background,
 * and onPostExecute either activates the app or shows a message.
 */
package com.zalsano.hsa.xhosa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class VoucherActivity extends Activity {

	
	/**
	 * Copies of the persisted trial flags, refreshed from settings in onResume and cleared when
	 * expiry is detected.
	 */
	boolean  trialExpired = false;
	boolean onFreeTrial = false;
	/**
	 * Assigned only in onResume, so methods that read it rely on onResume having run first.
	 */
	SharedPreferences settings;
	HttpClient http;
	ProgressDialog progressDialog;
	EditText voucherText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.voucher);
		
		voucherText = this.findViewById(R.id.voucherText);
		
		
		
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() 
	{
		
		
		super.onResume();
		
		// Reloaded on every resume so that a change committed elsewhere is seen before activation
		// is checked.
		settings = getSharedPreferences("HelloAfricaActivation", 0);
		
		if(applicationActivated()) 
		{
			startApplication();
		}
		else
		{
			
			Button submitButton = this.findViewById(R.id.submitButton);
			
			
			   // Listeners are attached again on every resume; each new one replaces the previous
			   // one on the same button.
			   submitButton.setOnClickListener(new View.OnClickListener() 
		        {
		            public void onClick(View v) {
		            	// Perform action on clicks
		            	
		            	if(validateVoucher()) 
		            	{
		            		closeKeyboard();
		            		loadingDialogShow("Validating Voucher Number");
		            		new VoucherOperation().execute();
		            		
		            	}
		            	else
		            	{
		            		showMessage("Invalid voucher number. Please try again.");
		            	}
		            	
		            	
		            	
		            }
		        });
		   
		   onFreeTrial = settings.getBoolean("onFreeTrial", false);
		   trialExpired = settings.getBoolean("trialExpired", false);
		   Button trialButton = this.findViewById(R.id.trialButton);
		   
		   
		   //check if trial is valid
		   long lastRunTime = settings.getLong("lastRunTime", 0);
		   
		   // lastRunTime is stored in seconds, so it is multiplied by 1000 below to compare in
		   // milliseconds; for example, 1,700,000,000 seconds becomes 1,700,000,000,000 ms.
		   long currentTime = System.currentTimeMillis();
		   
		   Date lastRunDate = new Date(lastRunTime*1000);
		   Date currentDate = new Date(currentTime);
		   
		   // Zero means no run has been recorded yet, so both expiry checks are skipped.
		   if(lastRunTime != 0)
		   {
			   
			   //If system date has been set to the past
			   long diff = currentDate.getTime() - lastRunDate.getTime();
			   
			   // toDays truncates, so 7 days and 23 hours gives 7 and does not expire, while 8
			   // days gives 8 and does. The span runs from the last recorded run, not from
			   // trialStartDate.
			   long days = TimeUnit.MILLISECONDS.toDays(diff);

			   // A current time earlier than the last run means the clock moved backwards, and
			   // this ends the trial immediately.
			   if(currentDate.before(lastRunDate))
			   {
				   
				   SharedPreferences.Editor editor = settings.edit();
				    editor.putBoolean("onFreeTrial", false);
				    editor.putBoolean("trialExpired", true);
				    editor.commit();
				    
				    // The fields are updated along with the preferences so the branch below
				    // disables the button instead of offering to continue.
				    onFreeTrial = false;
				    trialButton.setEnabled(false);
			    	trialButton.setText("Trial Expired");
				   
			   }
			   else if(days > 7) 
			   {
				   
				   SharedPreferences.Editor editor = settings.edit();
				    editor.putBoolean("onFreeTrial", false);
				    editor.putBoolean("trialExpired", true);
				    editor.commit();
				    
				    onFreeTrial = false;
				    trialButton.setEnabled(false);
			    	trialButton.setText("Trial Expired");
				  
			   }
			   
		   }
		   
		
		   
		   // onFreeTrial wins over trialExpired here, but both expiry paths above clear it, so an
		   // expired trial reaches the next branch.
		   if(onFreeTrial) 
		   {
		    	
		    	// show trial continue
		  
				    	
		    	trialButton.setText("Continue with trial..");
		    	trialButton.setOnClickListener(new View.OnClickListener() 
		        {
		            public void onClick(View v) {
		            	
		            	  startApplication(); 
		            	
		            	
		            }
		        });
		   
		    	
		    }
		    else if(trialExpired)
		    {
		    	trialButton.setEnabled(false);
		    	trialButton.setText("Trial Expired");
		    }
		    else
		    {
		    
		    	trialButton.setOnClickListener(new View.OnClickListener() 
		        {
		            public void onClick(View v) {
		            	  
		            	   // Starting a trial records its start in milliseconds; startApplication
		            	   // then writes lastRunTime, which later resumes measure against.
		            	   long currentDate = System.currentTimeMillis();
		            	   SharedPreferences.Editor editor = settings.edit();
		            	    editor.putBoolean("onFreeTrial", true);
		            	    editor.putLong("trialStartDate", currentDate);
		            	    editor.commit();
		            	 
		            	  startApplication();
		            }
		        });
		    
		    }
		   
		     
			Button registerButton = this.findViewById(R.id.registerButton);
			
			
			   registerButton.setOnClickListener(new View.OnClickListener() 
		        {
		            public void onClick(View v) {
		            	
		            	//go to website
		            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/translate-xhosa-translation-app/"));
		            	startActivity(browserIntent);
		            
		            	
		            	
		            }
		        });
		
		
		}
		
		
	}
	
	
	
	public class VoucherOperation extends AsyncTask<Void, Void, Void> {

		/**
		 * Results written by doInBackground and read by onPostExecute on the UI thread after the
		 * work finishes.
		 */
		boolean duplicate;
		boolean valid;
		boolean hasNetwork;

		@Override
		protected void onPostExecute(Void result) 
		{
			loadingDialogHide();
			
			// A valid result always activates. Otherwise the later checks override earlier ones,
			// so duplicate beats no-network, though duplicate can only be set when a request was
			// made.
			if(valid) 
			{
				activateApplication();
				
			}
			else 
			{
				String message = "Invalid voucher code. Please try again";
				if(!hasNetwork) 
				{
					message = "No internet connection available. Please enable your connection and try again.";
				}
				
				if(duplicate) 
				{
					message = "Used voucher code. This voucher has been used before.";
				}
				
				
				showMessage(message);
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
		
			http = new DefaultHttpClient();
			
			String request = "https://www.vendor.example/vouchers/vouchers/redeem/";
			// Spaces are stripped as in validateVoucher, and the rest is URL-encoded before being
			// added as a path segment.
			request += Uri.encode(voucherText.getText().toString().replaceAll(" ", ""));
			
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String uid = tManager.getDeviceId();
			
			request += "/" + uid;
			request += "/single/xho";
	        HttpGet httpGet = new HttpGet(request);
	        // The flags are reset before the request, so a thrown exception leaves valid false and
	        // hasNetwork true, and the user sees the invalid-code message.
	        duplicate = false;
	        valid = false;
	        hasNetwork = true;
	        
	        if(!isNetworkConnected()) 
	        {
	        	hasNetwork = false;
	        }
	        else
	        {
	        
	        	try {
	        		HttpResponse resp = http.execute(httpGet);
	        		
	        		String result = EntityUtils.toString(resp.getEntity());
	        		// The body must be exactly "1" for valid or "2" for already used; any other
	        		// text is treated as invalid.
	        		if(result.equals("1")) 
	        		{
	        			valid = true;
	        		}
	        		
	        		if(result.equals("2")) 
	        		{
	        			duplicate = true;
	        		}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        
	       }
	        
			
			
			return null;
		
		}
		
		
		
	}
	
	/**
	 * Persists activation so later resumes skip straight to startApplication.
	 */
	public void activateApplication() 
	{
		SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("helloAfricaActivated", true);
	    editor.commit();
	    
	    startApplication();
		
	}
	
	public boolean applicationActivated() 
	{
		return settings.getBoolean("helloAfricaActivated", false);
		
				
	}
	
	
	public void closeKeyboard() 
	{
		  InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    // Hiding needs a window token, so nothing is done when no view has focus.
		    if(imm.isActive() && getCurrentFocus() != null)
		    {
		    	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken()
		                                   ,0);
		    }
	}
	

	private boolean isNetworkConnected() 
	{
		boolean connected = false;
		ConnectivityManager cm =
		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only checks that some active network is reported, not that it can reach the server.
		if (ni != null) {
			connected = true;
		}
		
		return connected;

	}
	
	
	public void loadingDialogHide()
	{
		// Guards the case where no dialog was ever shown.
		if (progressDialog != null)
		{
			progressDialog.cancel();
		}
	}
	
	public void loadingDialogShow(String message)
	{		
		try {		

			// ProgressDialog.show already displays the dialog; the reference is kept so
			// loadingDialogHide can cancel it.
			progressDialog =  ProgressDialog.show(this, "", message);
			progressDialog.show();
		}
		catch (Exception e) {
			loadingDialogHide();
			
			e.printStackTrace();
		}
	}
	
	
	public void showMessage(String message)
	{
		
		
		
		
		AlertDialog alertDialog = new AlertDialog.Builder(VoucherActivity.this).create();
		alertDialog.setTitle("Phrasebook");
		alertDialog.setMessage(message);
		
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
		{
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    
		      dialog.cancel();
		    } });
 
		alertDialog.show();
	}
	
	public void startApplication() 
	{
		
		//Store last application run-time
		SharedPreferences.Editor editor = settings.edit();
	
	   // Stored in seconds, which is why onResume multiplies it by 1000.
	   editor.putLong("lastRunTime", System.currentTimeMillis()/1000);    
	   editor.commit();
	  
		
		Intent intent = new Intent(this, HelloSouthAfricaActivity.class);
        // Finishing first removes this screen from the back stack, so going back from the main
        // activity does not return here.
        finish();
        startActivity(intent);
		
	}
	
	/**
	 * Returns true only when the text has exactly 12 characters after spaces are removed; for
	 * example, "1234 5678 9012" gives 12 and passes. Other whitespace is kept and counted.
	 */
	public boolean validateVoucher() 
	{
		boolean valid = false;
		
		String voucher = voucherText.getText().toString();
		voucher = voucher.replaceAll(" ", "");
		
		if(voucher.length() == 12) 
		{
			 valid = true;
		}
		
		return valid;
	}
	
	
}
