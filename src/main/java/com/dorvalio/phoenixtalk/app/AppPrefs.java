/*
 * Wraps the private USER_PREFS SharedPreferences file with string getters and setters for the
 * server URL, the account defaults and the current job. Each String field holds the key its value
 * is stored under, not the value itself. Getters return "unknown" for a key that has never been
 * written. Setters go through the one editor made in the constructor and commit each change
 * immediately.
 */
package com.dorvalio.phoenixtalk.app;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
	private static final String USER_PREFS = "USER_PREFS";
	private SharedPreferences appSharedPrefs;
	/**
	 * Created once and reused by every setter; commit writes synchronously, so the value is stored
	 * before the setter returns.
	 */
	private SharedPreferences.Editor prefsEditor;
	
	// General Settings
	private String user_name = "user_name_prefs";
	private String user_id = "user_id_prefs";
	private String URL="http://dacsupport.com:3334";
	
	// Defaults
	private String account="DAC";
	private String userName="xyz";
	private String userID="1111";
	private String pin="12345";
	/**
	 * Since keys are these field strings, two fields holding equal strings would read and write
	 * one shared value, so each key string must stay distinct.
	 */
	private String defaultWorkType0="0";
	private String defaultTypist0="1";
	private String defaultSubjectID="Android";
	private String defaultDepartment="defaultDepartment";
	
	// current job
	private String currentJobNumber = "currentJobNumber";
	private String currentJobDataSubject = "currentJobDataSubject";
	private String currentJobDataDepartment = "currentJobDataDepartment";
	private String currentJobDataTypist = "currentJobDataTypist";
	private String currentJobDataWorktype = "currentJobDataWorktype";
	private String currentJobDataPriority = "No";
	private String currentJobDataFilename = "currentJobDataFilename";
	
	/**
	 * Opens the file in MODE_PRIVATE, so other apps cannot read it, and keeps an editor ready for
	 * the setters.
	 */
	public AppPrefs(Context context){
		this.appSharedPrefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
		this.prefsEditor = appSharedPrefs.edit();
	}

	
	public String getURL(){
		// Looks up the key held in URL, so before setURL has ever been called this returns
		// "unknown" rather than the string in the field.
		return appSharedPrefs.getString(URL, "unknown");
	}
	public void setURL(String _value){
		this.prefsEditor.putString(URL, _value).commit();
	}

	public String getAccount(){
		return appSharedPrefs.getString(account, "unknown");
	}
	public void setAccount(String _value){
		this.prefsEditor.putString(account, _value).commit();
	}

	public String getUserName(){
		return appSharedPrefs.getString(userName, "unknown");
	}
	public void setUserName(String _value){
		this.prefsEditor.putString(userName, _value).commit();
	}

	public String getUserID(){
		return appSharedPrefs.getString(userID, "unknown");
	}
	public void setUserID(String _value){
		this.prefsEditor.putString(userID, _value).commit();
	}
	
	public String getPin(){
		return appSharedPrefs.getString(pin, "unknown");
	}
	public void setPin(String _value){
		this.prefsEditor.putString(pin, _value).commit();
	}

	public String getDefaultWorkType0(){
		return appSharedPrefs.getString(defaultWorkType0, "unknown");
	}
	public void setDefaultWorkType0(String _value){
		this.prefsEditor.putString(defaultWorkType0, _value).commit();
	}

	public String getDefaultTypist0(){
		return appSharedPrefs.getString(defaultTypist0, "unknown");
	}
	public void setDefaultTypist0(String _value){
		this.prefsEditor.putString(defaultTypist0, _value).commit();
	}
	
	public String getDefaultSubjectID(){
		return appSharedPrefs.getString(defaultSubjectID, "unknown");
	}
	public void setDefaultSubjectID(String _value){
		this.prefsEditor.putString(defaultSubjectID, _value).commit();
	}
	
	public String getDefaultDepartment(){
		return appSharedPrefs.getString(defaultDepartment, "unknown");
	}
	public void setDefaultDepartment(String _value){
		this.prefsEditor.putString(defaultDepartment, _value).commit();
	}
	
	/**
	 * The current-job accessors store the job being worked on: its number, subject, department,
	 * typist, work type, priority and file name. SharedPreferences keeps them on disk, so they can
	 * still be read after the app restarts.
	 */
	public String getCurrentJobDataCurrentJobNumber(){
		return appSharedPrefs.getString(currentJobNumber, "unknown");
	}
	public void setCurrentJobDataCurrentJobNumber(String _value){
		this.prefsEditor.putString(currentJobNumber, _value).commit();
	}
	
	public String getCurrentJobDataWorkType(){
		return appSharedPrefs.getString(currentJobDataWorktype, "unknown");
	}
	public void setCurrentJobDataWorkType(String _value){
		this.prefsEditor.putString(currentJobDataWorktype, _value).commit();
	}
	
	public String getCurrentJobDataTypist(){
		return appSharedPrefs.getString(currentJobDataTypist, "unknown");
	}
	public void setCurrentJobDataTypist(String _value){
		this.prefsEditor.putString(currentJobDataTypist, _value).commit();
	}	
		
	public String getCurrentJobDataSubject(){
		return appSharedPrefs.getString(currentJobDataSubject, "unknown");
	}
	public void setCurrentJobDataSubject(String _value){
		this.prefsEditor.putString(currentJobDataSubject, _value).commit();
	}
	
	public String getCurrentJobDataDepartment(){
		return appSharedPrefs.getString(currentJobDataDepartment, "unknown");
	}
	public void setCurrentJobDataDepartment(String _value){
		this.prefsEditor.putString(currentJobDataDepartment, _value).commit();
	}
	
	public String getCurrentJobDataPriority(){
		return appSharedPrefs.getString(currentJobDataPriority, "unknown");
	}
	public void setCurrentJobDataPriority(String _value){
		this.prefsEditor.putString(currentJobDataPriority, _value).commit();
	}
	
	public String getCurrentJobDataFilename(){
		return appSharedPrefs.getString(currentJobDataFilename, "unknown");
	}
	public void setCurrentJobDataFilename(String _value){
		this.prefsEditor.putString(currentJobDataFilename, _value).commit();
	}

}
