/*
 * Shows the device's remaining validation days, its device ID and the app and SDK versions, and
 * provides button handlers that reset stuck uploads, validate the device with the server, pull
 * account defaults into the settings table, and open the Orphanage and Wizard screens. SqlHandler
 * supplies the stored settings and runs update SQL. The Utilities singleton makes the network
 * calls and carries state shared with other screens: the upload flags, the parsed server values in
 * dsv, validForUpdate and the activityClose marker. Every handler relies on sqlHandler and utl
 * having been set in onCreate.
 */
package com.dorvalio.phoenixtalk.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AboutView extends ActionBarActivity {
	Button buttonValidate;
	Button buttonSyncData;
	Button buttonResetSavedJobs;
	TextView textValidFor;
	TextView textDeviceID;
	TextView textVersion;
	/**
	 * Created in onCreate; its validFor, deviceId, account, userID, userName, pin and
	 * advancedURLSync fields are read by the handlers below.
	 */
	SqlHandler sqlHandler;
	/**
	 * Shared Utilities instance, fetched again in onRestart.
	 */
	Utilities utl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_view);
		
		// initializeGlobals runs before validFor and deviceId are read below, so they come from
		// this handler's loaded fields.
		sqlHandler = new SqlHandler(this);
		sqlHandler.initializeGlobals();
			
		utl = Utilities.getInstance();
		
		buttonValidate = (Button) findViewById(R.id.buttonValidateAboutView);
		buttonSyncData = (Button) findViewById(R.id.buttonSyncDataAboutView);
		buttonResetSavedJobs = (Button) findViewById(R.id.buttonResetSavedJobsAboutView);
		textValidFor = (TextView) findViewById(R.id.textValidForAboutView);
		textDeviceID = (TextView) findViewById(R.id.textDeviceIDAboutView);
		textVersion = (TextView) findViewById(R.id.textVersionAboutView);
		
		int daysLeftAtLoad;
		// Utilities derives the day count from the stored validFor value; with %d a result of 12
		// shows "Valid for 12 Days remaining".
		daysLeftAtLoad = utl.getValidationDaysLeft(sqlHandler.validFor);
		String strDaysLeftAtLoad = String.format("Valid for %d Days remaining", daysLeftAtLoad);
		textValidFor.setText(strDaysLeftAtLoad);
		textDeviceID.setText("Device ID: " + sqlHandler.deviceId);
		
		// Any failure looking up the package info is swallowed, and the version label keeps
		// whatever text the layout gives it.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = String.format("App Version: %s SDK Version: %s", pInfo.versionName, Build.VERSION.SDK_INT);
			textVersion.setText(version);
		} catch (Exception e) {
				
		}
	}

	
	/**
	 * Button handler that puts every dictation marked 'Sending' back to 'Saved', so none stays
	 * marked as in transit. It then clears the shared uploading flag and asks for the progress bar
	 * to be hidden.
	 */
	public void resetQueued(View v){
		String updateQuery;
		updateQuery = "UPDATE dictations SET jobDetails='Saved' WHERE jobDetails='Sending'";
		sqlHandler.executeQuery(updateQuery);
		Toast.makeText(getApplicationContext(), "Queue Reset", Toast.LENGTH_LONG).show();
		
		//Update uploading status
		utl.isUploading = false;
		utl.progressBarHide = true;		
	}
	
	/**
	 * Button handler that sends the stored account, user ID, user name, pin and device ID to
	 * validateDeviceWithDac and shows a toast for codes 1 to 6; any other code, including the
	 * initial 0, shows nothing.
	 */
	public void validate(View v){
		int rtn = 0;
		String toastText = "";
		
		rtn = utl.validateDeviceWithDac(sqlHandler.account, sqlHandler.userID, sqlHandler.userName, sqlHandler.pin, sqlHandler.deviceId);
		if (rtn == 1){
			toastText = "Error Sending Validation";
			Toast.makeText(getApplicationContext(), toastText,Toast.LENGTH_SHORT).show();
		}
		if (rtn == 2){
			toastText = "Validation Sent";
			Toast.makeText(getApplicationContext(), toastText,Toast.LENGTH_SHORT).show();
		}
		if (rtn == 3){
			toastText = "Validation Pending";
			Toast.makeText(getApplicationContext(), toastText,Toast.LENGTH_SHORT).show();
		}
		if (rtn == 6){
			// Code 6 first runs any SQL Utilities left in tempSQL_VALIDATION_PENDING_DATA_SYNCED;
			// an empty string means there is nothing to run.
			if (!utl.tempSQL_VALIDATION_PENDING_DATA_SYNCED.equals("")){
				sqlHandler.executeQuery(utl.tempSQL_VALIDATION_PENDING_DATA_SYNCED);
			}
			toastText = "Validation Pending; Account Data Updated FROM Server";
			Toast.makeText(getApplicationContext(), toastText,Toast.LENGTH_LONG).show();
		}
		if (rtn == 4){
			toastText = "Error Reading Information";
			Toast.makeText(getApplicationContext(), toastText,Toast.LENGTH_SHORT).show();
		}
		if (rtn == 5){
			// Code 5 also applies the pending synced SQL first, then stores the new validity,
			// fetches the certificate and may show a message.
			if (!utl.tempSQL_VALIDATION_PENDING_DATA_SYNCED.equals("")){
				sqlHandler.executeQuery(utl.tempSQL_VALIDATION_PENDING_DATA_SYNCED);
			}
			toastText = "Validation Complete";
			Toast.makeText(getApplicationContext(), toastText,Toast.LENGTH_SHORT).show();
			// Stays 0 when the server's validFor is not positive, so the label then reads "Valid
			// for 0 Days remaining" and the settings row keeps its old validFor.
			int daysLeft = 0;
			Long vf = utl.dsv.getValidForLong();
			// Only a positive value is written to every settings row; validForUpdate is raised so
			// the startup screen can see that validFor changed.
			if (vf > 0){
				daysLeft = utl.getValidationDaysLeft(vf);
				String updateQuery = "UPDATE settings SET validFor='" + vf.toString() + "'";
				sqlHandler.executeQuery(updateQuery);
				
				//Keep track of change for startup screen
				utl.validForUpdate = true;
			}
			String strDaysLeftAtLoad = String.format("Valid for %d Days remaining", daysLeft);
			textValidFor.setText(strDaysLeftAtLoad); 
		
			//get server.crt
			String surl = String.format("%s/accounts/%s/%s", "http://www.voice-upload.example:1974/mobilereg", sqlHandler.account, "server.crt");
			// Return code 0 and return code 5 each show a toast; any other code is silent here.
			int returnCode = utl.downloadCertificateFromDac(surl);
			if (returnCode == 0){
				Toast.makeText(getApplicationContext(), "SSL Certificate downloaded from Server", Toast.LENGTH_LONG).show();
			}
			else if (returnCode == 5){
				Toast.makeText(getApplicationContext(), "No Certificate on Server", Toast.LENGTH_SHORT).show();
			}

			// The dsv message counts as absent when it is empty or the literal text "null"; when
			// present, the toast shows utl.startUpMessage.
			if ((!utl.dsv.getMessage().equals("")) && (!utl.dsv.getMessage().equals("null"))){
				Toast.makeText(getApplicationContext(), utl.startUpMessage, Toast.LENGTH_LONG).show();
			}
		}		
	}
	
	// Escapes single quotes for use inside an SQL string literal
	private static String quoteSql(String value){
		// Doubles each single quote so the value stays inside its '...' literal; for example it's
		// becomes it''s.
		return value.replace("'", "''");
	}
	
	/**
	 * Button handler that fetches the defaults file for the stored user ID under advancedURLSync.
	 * On success, each server value that is not the literal string "null" becomes one column
	 * assignment, and all of them go into a single UPDATE of the settings table.
	 */
	public void syncData(View v){
		// Fetched again from Utilities.getInstance; it shadows the field for the rest of this
		// method.
		Utilities utl = Utilities.getInstance();
		
		String surl = String.format("%s/mobile/defaults/%s.txt", sqlHandler.advancedURLSync, sqlHandler.userID);
				
		if (utl.getDacInfoFromServer(surl) == false){
			Toast.makeText(getApplicationContext(), "Error Reading Defaults",Toast.LENGTH_SHORT).show();
		} else { 
			String str = String.format("Defaults Read for Account %s",sqlHandler.account);
			Toast.makeText(getApplicationContext(), str,Toast.LENGTH_SHORT).show();
			
			String sqlUpdateSettings = "";
			String extraIntentData = "";
			
			// Each block appends " column ='value'," with the value quote-escaped. If only quality
			// high and pin 42 are present, the result is " useAsrQuality ='high', pin ='42',".
			if (!utl.dsv.getAsrQuality().equals("null")){
				sqlUpdateSettings += " useAsrQuality ='" + quoteSql(utl.dsv.getAsrQuality()) + "',";
				extraIntentData += utl.dsv.getAsrQuality() + "|";
			}
			if (!utl.dsv.getUseAltWavFormat().equals("null")){
				sqlUpdateSettings += " useAltWav ='" + quoteSql(utl.dsv.getUseAltWavFormat()) + "',";
				extraIntentData += utl.dsv.getUseAltWavFormat() + "|";
			}
			if (!utl.dsv.getPromptOnSend().equals("null")){
				sqlUpdateSettings += " promptOnSend ='" + quoteSql(utl.dsv.getPromptOnSend()) + "',";
				extraIntentData += utl.dsv.getPromptOnSend() + "|";
			}
			if (!utl.dsv.getSendQuickLaunch().equals("null")){
				sqlUpdateSettings += " sendQuickLaunch ='" + quoteSql(utl.dsv.getSendQuickLaunch()) + "',";
				extraIntentData += utl.dsv.getSendQuickLaunch() + "|";
			}
			if (!utl.dsv.getRetainOnSend().equals("null")){
				sqlUpdateSettings += " retainOnSend ='" + quoteSql(utl.dsv.getRetainOnSend()) + "',";
				extraIntentData += utl.dsv.getRetainOnSend() + "|";
			}
			if (!utl.dsv.getAccount().equals("null")){
				sqlUpdateSettings += " account ='" + quoteSql(utl.dsv.getAccount()) + "',";
				extraIntentData += utl.dsv.getAccount() + "|";
			}
			if (!utl.dsv.getPin().equals("null")){
				sqlUpdateSettings += " pin ='" + quoteSql(utl.dsv.getPin()) + "',";
				extraIntentData += utl.dsv.getPin() + "|";
			}
			if (!utl.dsv.getQuickLaunchChoice().equals("null")){
				sqlUpdateSettings += " quickLaunchChoice ='" + quoteSql(utl.dsv.getQuickLaunchChoice()) + "',";
				extraIntentData += utl.dsv.getQuickLaunchChoice() + "|";
			}
			if (!utl.dsv.getRecordModeChoice().equals("null")){
				sqlUpdateSettings += " recordModeChoice ='" + quoteSql(utl.dsv.getRecordModeChoice()) + "',";
				extraIntentData += utl.dsv.getRecordModeChoice() + "|";
			}
			if (!utl.dsv.getUploadUrl().equals("null")){
				sqlUpdateSettings += " advancedURL ='" + quoteSql(utl.dsv.getUploadUrl()) + "',";
				extraIntentData += utl.dsv.getUploadUrl() + "|";
			}
			if (!utl.dsv.getUploadAltUrl().equals("null")){
				sqlUpdateSettings += " advancedURLWifi ='" + quoteSql(utl.dsv.getUploadAltUrl()) + "',";
				extraIntentData += utl.dsv.getUploadAltUrl() + "|";
			}
			if (!utl.dsv.getUserID().equals("null")){
				sqlUpdateSettings += " userID ='" + quoteSql(utl.dsv.getUserID()) + "',";
				extraIntentData += utl.dsv.getUserID() + "|";
			}
			if (!utl.dsv.getUserName().equals("null")){
				sqlUpdateSettings += " userName ='" + quoteSql(utl.dsv.getUserName()) + "',";
				extraIntentData += utl.dsv.getUserName() + "|";
			}
			if (!utl.dsv.getDefaultDepartment().equals("null")){
				sqlUpdateSettings += " defaultDepartment ='" + quoteSql(utl.dsv.getDefaultDepartment()) + "',";
				extraIntentData += utl.dsv.getDefaultDepartment() + "|";
			}
			if (!utl.dsv.getDefaultsubject().equals("null")){
				sqlUpdateSettings += " defaultSubjectID ='" + quoteSql(utl.dsv.getDefaultsubject()) + "',";
				extraIntentData += utl.dsv.getDefaultsubject() + "|";
			}
			// The server numbers work types and typists 1 to 6, but they are stored in the columns
			// numbered 0 to 5.
			if (!utl.dsv.getDefaultworktype1().equals("null")){
				sqlUpdateSettings += " defaultWorkType0 ='" + quoteSql(utl.dsv.getDefaultworktype1()) + "',";
				extraIntentData += utl.dsv.getDefaultworktype1() + "|";
			}
			if (!utl.dsv.getDefaultworktype2().equals("null")){
				sqlUpdateSettings += " defaultWorkType1 ='" + quoteSql(utl.dsv.getDefaultworktype2()) + "',";
				extraIntentData += utl.dsv.getDefaultworktype2() + "|";
			}	if (!utl.dsv.getDefaultworktype3().equals("null")){
				sqlUpdateSettings += " defaultWorkType2 ='" + quoteSql(utl.dsv.getDefaultworktype3()) + "',";
				extraIntentData += utl.dsv.getDefaultworktype3() + "|";
			}
			if (!utl.dsv.getDefaultworktype4().equals("null")){
				sqlUpdateSettings += " defaultWorkType3 ='" + quoteSql(utl.dsv.getDefaultworktype4()) + "',";
				extraIntentData += utl.dsv.getDefaultworktype4() + "|";
			}
			if (!utl.dsv.getDefaultworktype5().equals("null")){
				sqlUpdateSettings += " defaultWorkType4 ='" + quoteSql(utl.dsv.getDefaultworktype5()) + "',";
				extraIntentData += utl.dsv.getDefaultworktype5() + "|";
			}
			if (!utl.dsv.getDefaultworktype6().equals("null")){
				sqlUpdateSettings += " defaultWorkType5 ='" + quoteSql(utl.dsv.getDefaultworktype6()) + "',";
				extraIntentData += utl.dsv.getDefaultworktype6() + "|";
			}
			if (!utl.dsv.getDefaultTypist1().equals("null")){
				sqlUpdateSettings += " defaultTypist0 ='" + quoteSql(utl.dsv.getDefaultTypist1()) + "',";
				extraIntentData += utl.dsv.getDefaultTypist1() + "|";
			}
			if (!utl.dsv.getDefaultTypist2().equals("null")){
				sqlUpdateSettings += " defaultTypist1 ='" + quoteSql(utl.dsv.getDefaultTypist2()) + "',";
				extraIntentData += utl.dsv.getDefaultTypist2() + "|";
			}	if (!utl.dsv.getDefaultTypist3().equals("null")){
				sqlUpdateSettings += " defaultTypist2 ='" + quoteSql(utl.dsv.getDefaultTypist3()) + "',";
				extraIntentData += utl.dsv.getDefaultTypist3() + "|";
			}
			if (!utl.dsv.getDefaultTypist4().equals("null")){
				sqlUpdateSettings += " defaultTypist3 ='" + quoteSql(utl.dsv.getDefaultTypist4()) + "',";
				extraIntentData += utl.dsv.getDefaultTypist4() + "|";
			}
			if (!utl.dsv.getDefaultTypist5().equals("null")){
				sqlUpdateSettings += " defaultTypist4 ='" + quoteSql(utl.dsv.getDefaultTypist5()) + "',";
				extraIntentData += utl.dsv.getDefaultTypist5() + "|";
			}
			if (!utl.dsv.getDefaultTypist6().equals("null")){
				sqlUpdateSettings += " defaultTypist5 ='" + quoteSql(utl.dsv.getDefaultTypist6()) + "',";
				extraIntentData += utl.dsv.getDefaultTypist6() + "|";
			}
			// Remove trailing ","
			if (sqlUpdateSettings.endsWith(",")){
			  sqlUpdateSettings = sqlUpdateSettings.substring(0, sqlUpdateSettings.length() - 1);
			} 
			
			// Every assignment ends in a comma, so the trim above removes only the last one; the
			// UPDATE has no WHERE clause, so it changes every row in settings.
			String updateQuery = "UPDATE settings SET " + sqlUpdateSettings;
			sqlHandler.executeQuery(updateQuery);
			Toast.makeText(getApplicationContext(), "Your settings have been updated", Toast.LENGTH_SHORT).show();		

		}
	}
	
	/**
	 * Opens the Orphanage screen on top of this one; this screen stays underneath.
	 */
	public void orphanage(View v){
		Intent intent = new Intent(this, Orphanage.class);
		startActivity(intent);
	}

	public void wizard(View v){
		Intent intent = new Intent(this, Wizard.class);
		startActivity(intent);
	}
	
	/**
	 * On returning to this screen, it closes itself when the shared activityClose marker equals
	 * "MainActivity", so other screens can close it by setting that marker.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		utl = Utilities.getInstance();
		if(utl.activityClose.equals("MainActivity")){
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about_view, menu);
		return true;
	}

	/**
	 * Only the action_mode_close_button item is handled here, by closing the screen; every other
	 * item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_mode_close_button) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
		
}
