/*
 * Runs first-time setup in two ways: syncing with a mobile ID already registered on the server, or
 * validating with a typed user name, user ID and account. Either way the activity then closes.
 * onCreate binds the text fields and loads the stored settings into a SqlHandler through
 * initializeGlobals. The handlers syncWizard, ValidateWizard and skipWizard take a View, the
 * signature used for layout click handlers. Numeric result codes from the shared Utilities
 * instance decide which dialog or toast appears. The outcome is handed on by setting
 * utl.activityClose before finish(), not through an activity result.
 */
package com.dorvalio.phoenixtalk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class Wizard extends ActionBarActivity {

	/**
	 * These EditTexts are bound in onCreate and stay null until then, so every handler relies on
	 * onCreate having run.
	 */
	EditText userName;
	EditText userID;
	EditText account;
	EditText mobileidSync;
	EditText mobileid;
	EditText department;
	
	/**
	 * Holds the settings values that initializeGlobals loads. validate reads account, userID,
	 * userName, pin and deviceId from it.
	 */
	SqlHandler sqlHandler;
	Utilities utl;
	HttpInterface http;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_view);
		
		userName = (EditText) this.findViewById(R.id.textUserNameWizard);
		userID = (EditText) this.findViewById(R.id.textUserIDWizard);
		account = (EditText) this.findViewById(R.id.textAccountWizard);
		mobileidSync = (EditText) this.findViewById(R.id.textMobileIDTopWizard);
		mobileid = (EditText) this.findViewById(R.id.textMobileIDWizard);
		department = (EditText) this.findViewById(R.id.textSpecialActivationWizard);
		
		utl = Utilities.getInstance();
		
		http = new HttpInterface();
		sqlHandler = new SqlHandler(this);
		// Must run before any button handler, because syncWizard reads sqlHandler.deviceId and
		// sqlHandler.account.
		sqlHandler.initializeGlobals();
		  
	}
	
	public void syncWizard(View view) {
        
		// strip phone number formatting from the mobile ID
    	String mobileIdSyncStr = mobileidSync.getText().toString();
		// Only dots, dashes and parentheses are removed. For example, "555.123-4567" becomes
		// "5551234567".
		mobileIdSyncStr = mobileIdSyncStr.replace(".", "");
		mobileIdSyncStr = mobileIdSyncStr.replace("-", "");
		mobileIdSyncStr = mobileIdSyncStr.replace("(", "");
		mobileIdSyncStr = mobileIdSyncStr.replace(")", "");
		
		// The empty check runs after stripping, so input made only of punctuation, such as "()-",
		// also gets the prompt.
		if (mobileIdSyncStr.equals("")){
			Toast.makeText(getApplicationContext(), "Please enter your mobileID before pressing Sync", Toast.LENGTH_LONG).show();
		}else{
						
			int av = android.os.Build.VERSION.SDK_INT;
	        String ar = android.os.Build.VERSION.RELEASE;
	        String androidVersion = "sdk "+Integer.toString(av)+" - Release "+ar;
	        String currentDeviceId = sqlHandler.deviceId;
	        // The branches below handle codes 1, 2, 6 and 20–22. Any other value shows no dialog
	        // or toast, and the activity stays open.
	        int replaceID = this.utl.validateDeviceWithDacMobileId(mobileIdSyncStr, currentDeviceId);
	        if (replaceID == 20 || replaceID == 21 || replaceID == 22 || replaceID == 1 || replaceID == 2 || replaceID == 6) {
		        // For all handled codes, pending SQL held in
		        // utl.tempSQL_VALIDATION_PENDING_DATA_SYNCED is applied to the local database
		        // before any dialog appears. An empty string means there is nothing to apply.
		        if (!this.utl.tempSQL_VALIDATION_PENDING_DATA_SYNCED.equals("")) {
					this.sqlHandler.executeQuery(utl.tempSQL_VALIDATION_PENDING_DATA_SYNCED);
				}	        
	        }
	        
			// Code 1 only confirms. finish() runs from the Ok button, so the activity stays open
			// while the dialog is up, and the code after show() keeps running at once.
			if (replaceID == 1){
				final String messageTitle = "Your data is synchronized";
				final String rid = String.valueOf(replaceID);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(messageTitle)
						.setPositiveButton("Ok", 
							new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   utl.activityClose = "WizardReadyToDictate";
										finish();
						           } 
						       }
				);
				AlertDialog alert = builder.create();
				alert.show();				
				
			}	        
			if (replaceID == 2){

				// The message is pipe-separated, with "waiting" in the slot where codes 20–22 put
				// their code. For example, mobile ID 5551234567 and device abc give
				// "iphone|validationDeviceIDReplace|5551234567|abc|waiting|Android|sdk 19 -
				// Release 4.4|0|0|0|0|0|0". Any exception is only printed, and the dialog still
				// shows.
				String validationStr = String.format("iphone|validationDeviceIDReplace|%s|%s|waiting|Android|%s|0|0|0|0|0|0", mobileIdSyncStr, currentDeviceId, androidVersion);
				
				try {
					http.SendHttpPost("http://vendor.example:1974/cgi-bin/VSFM-ConR.exe?q=Test", validationStr);
				}catch(Exception ie) {
					System.out.println("SendHttpPost "+ie);
				}
				
				
				final String messageTitle = "Your MobileID is synchronized";
				final String rid = String.valueOf(replaceID);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(messageTitle)
						.setPositiveButton("Ok", 
							new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   utl.activityClose = "WizardReadyToDictate";
										finish();
						           } 
						       }
				);
				AlertDialog alert = builder.create();
				alert.show();				
				
			}	        
			// Code 6: Ok calls validate(), which always ends with finish(). This path therefore
			// closes the activity without setting activityClose here.
			if (replaceID == 6){
				final String messageTitle = "Your MobileID information was Synchronized, but you are not yet Validated. You may dictate, but your jobs will not be sent until Validation is complete.";
				final String rid = String.valueOf(replaceID);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(messageTitle)
						.setPositiveButton("Ok", 
							new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {	
						        	   
						        	System.out.println("sending validationDeviceIDReplace request the to server");
										
										Toast.makeText(getApplicationContext(), "You are now ready to dictate", Toast.LENGTH_LONG).show();
										
										validate();		
										
						           } 
						       }
				);
				AlertDialog alert = builder.create();
				alert.show();				
				
			}	        
			// Codes 20–22: the code itself goes into the message's status slot. Yes posts it and
			// closes with "WizardReadyToDictate". If the post throws, the activity closes with the
			// error text instead. Cancel posts nothing and closes with the explanatory text.
			if (replaceID == 20 || replaceID == 21 || replaceID == 22){

				final String messageTitle = "Would you like to validate this Phoenix Talk app and deactivate the app on your previous device?"; 
																   
				final String rid = String.valueOf(replaceID);
				final String validationStr = String.format("iphone|validationDeviceIDReplace|%s|%s|%s|Android|%s|0|0|0|0|0|0", mobileIdSyncStr, currentDeviceId, rid, androidVersion);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(messageTitle)
						.setPositiveButton("Yes", 
							new DialogInterface.OnClickListener() 
						    {		
						       public void onClick(DialogInterface dialog, int id) 
						       {	
						        	System.out.println("sending validationDeviceIDReplace request the to server");
									try {
										// Send the validationDeviceIDReplace code to the server for replacement.
										String msgReturn = http.SendHttpPost("http://vendor.example:1974/cgi-bin/VSFM-ConR.exe?q=Test", validationStr);
										
										if (! msgReturn.equals("")) {
											
										} 

										utl.activityClose = "WizardReadyToDictate";
										finish();
										
									}
									catch(Exception ie) {
										System.out.println("SendHttpPost "+ie);
										utl.activityClose = " There was an error connecting to the Validation Server; Replacing Validation.";
										finish();
									}
									
									
						       	}
						    } 
				        ).setNegativeButton("Cancel", 
								new DialogInterface.OnClickListener() {
									  public void onClick(DialogInterface dialog, int id) 
									  {	
										  	
											Toast.makeText(getApplicationContext(), "Your data is synchronized and a Validation request has been sent. Please contact your dealer with regard to Validation.", Toast.LENGTH_SHORT).show();
											utl.activityClose = "Your data is synchronized and a Validation request has been sent. Please contact your dealer with regard to Validation.";
											finish();
									  	}
							      }
							);
				AlertDialog alert = builder.create();
				alert.show();				
				
			}
				        
			// Runs for codes 1, 2 and 20–22 but not 6. Dialogs do not block, so this download
			// happens right after show(), before the user answers. The path is built from the
			// account, so account DROID ends in "accounts/DROID/server.crt".
			if (replaceID == 20 || replaceID == 21 || replaceID == 22 || replaceID == 1 || replaceID == 2) {
				String surl = String.format("%s/accounts/%s/%s", "http://www.vendor.example:1974/mobilereg", sqlHandler.account, "server.crt");
				
				int returnCode = utl.downloadCertificateFromDac(surl);
				
				if (returnCode == 0) {
					Toast.makeText(getApplicationContext(), "SSL Certificate downloaded from Server", Toast.LENGTH_LONG).show();
				}					
				
				// The check tests dsv.getMessage() and rejects both an empty string and the
				// literal text "null". The toast shows utl.startUpMessage.
				if (! utl.dsv.getMessage().equals("") && !utl.dsv.getMessage().equals("null")) {
					Toast.makeText(getApplicationContext(), utl.startUpMessage, Toast.LENGTH_LONG).show();
				}
			}	
			
		}
        
    }
	
	public void ValidateWizard(View view) {
        
    	// These locals shadow the fields of the same names, so the this. prefix is what reaches
    	// the EditTexts.
    	String mobileid = this.mobileid.getText().toString();
    	String userName = this.userName.getText().toString();
    	String userID = this.userID.getText().toString();
    	String account = this.account.getText().toString();
    	String department = this.department.getText().toString();
    	
		// userName, userID and account are all required. Their values are assigned to the
		// sqlHandler fields, which validate then reads. No query is issued here.
		if ((userName.equals("")) || (userID.equals("")) || (account.equals(""))){

			Toast.makeText(getApplicationContext(), "Please enter your User and Account info before pressing Validate Me", Toast.LENGTH_LONG).show();
		}else{
			sqlHandler.userName = userName;
			sqlHandler.userID = userID;
			sqlHandler.account = account;
			
			validate();
			
		}
                
    }
	
	/**
	 * Reached from ValidateWizard and from the code-6 dialog. It turns the validateDeviceWithDac
	 * result into a toast and always ends in finish(), even for codes it does not handle.
	 */
	public void validate() {

		int rtn = utl.validateDeviceWithDac(sqlHandler.account, sqlHandler.userID, sqlHandler.userName, sqlHandler.pin, sqlHandler.deviceId);

		if (rtn == 1) {
			Toast.makeText(getApplicationContext(), "Error Sending Validation", Toast.LENGTH_SHORT).show();
		}
		if (rtn == 2) {
			Toast.makeText(getApplicationContext(), "Validation Sent", Toast.LENGTH_SHORT).show();
		}
		if (rtn == 3) {
			Toast.makeText(getApplicationContext(), "Validation Pending", Toast.LENGTH_SHORT).show();
		}
		// Same pending-SQL step as in syncWizard: an empty string is skipped.
		if (rtn == 6) { 
			if (! utl.tempSQL_VALIDATION_PENDING_DATA_SYNCED.equals("")) {
				this.sqlHandler.executeQuery(utl.tempSQL_VALIDATION_PENDING_DATA_SYNCED);
			}	        

			Toast.makeText(getApplicationContext(), "Validation Pending; Account Data Updated FROM Server", Toast.LENGTH_LONG).show();
		}
		if (rtn == 4) {
			Toast.makeText(getApplicationContext(), "Error Reading Information", Toast.LENGTH_SHORT).show();
		}
		// daysLeft stays 0 unless validFor is positive.
		if (rtn == 5) {
			int daysLeft = 0;
			
			Toast.makeText(getApplicationContext(), "Validation Complete", Toast.LENGTH_SHORT).show();
			Long vf = utl.dsv.getValidForLong();
			if (vf > 0) {
				daysLeft = utl.getValidationDaysLeft(vf);
			
				// The value is written as its decimal string, so 30 gives SET validFor='30'. With
				// no WHERE clause, this updates the single settings row.
				String query = "UPDATE "+ SqlDbHelper.DATABASE_TABLE1 +" SET validFor='"+vf.toString()+"'";
				this.sqlHandler.executeQuery(query);
				
				// Flags for other users of the shared Utilities instance that validFor has
				// changed.
				utl.validForUpdate = true;
			}
			
			String vfd = String.format("Valid for %d Days remaining", daysLeft);
			
			String surl = String.format("%s/accounts/%s/%s", "http://www.vendor.example:1974/mobilereg", sqlHandler.account, "server.crt");
			
			int returnCode = utl.downloadCertificateFromDac(surl);
			
			// Only return codes 0 and 5 produce a toast. Any other result passes silently.
			if (returnCode == 0) {
				Toast.makeText(getApplicationContext(), "SSL Certificate downloaded from Server", Toast.LENGTH_LONG).show();
			} else {
				if (returnCode == 5) {
					Toast.makeText(getApplicationContext(), "No Certificate on Server", Toast.LENGTH_SHORT).show();
				}
			}
								
			if (! utl.dsv.getMessage().equals("") && !utl.dsv.getMessage().equals("null")) {
				Toast.makeText(getApplicationContext(), utl.startUpMessage, Toast.LENGTH_LONG).show();
			}
		}
				
		// Runs whatever rtn was, so the wizard always closes after one validation attempt.
		finish();
		  
	}
	
	/**
	 * Closes without setting utl.activityClose, so it keeps whatever value it already held.
	 */
	public void skipWizard(View view) {
        
    	finish();
		  
    }

}
