/*
 * Keeps one SQLite database of app settings and dictation jobs, and mirrors the single settings
 * row in public fields that screens read. initializeGlobals must run first: requestNewJobName and
 * AddCurrentJobToSavedSent call equals on fields it fills (resetJobNumberDaily, useAltWav,
 * writeToSDCard), and those fields are null until it runs. A job passes through in order:
 * requestNewJobName issues a number and a file name and stores them as the current job in
 * settings. AddCurrentJobToSavedSent then renames the recording and files it in dictations.
 * updateMobileJobData applies server status to those rows. Every statement first closes the shared
 * handle and opens a fresh one from dbHelper.
 */
package com.dorvalio.phoenixtalk.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class SqlHandler {

	/**
	 * Loaded from settings by initializeGlobals; the value "0" makes it generate and store a new
	 * ID.
	 */
	public String deviceId;
	/**
	 * Six slots filled from columns defaultTypist0 to defaultTypist5; the index matches the column
	 * suffix.
	 */
	public String[] arrayTypists = new String[6];
	/**
	 * Six slots filled from defaultWorkType0 to defaultWorkType5, in the same way as arrayTypists.
	 */
	public String[] arrayWorkTypes = new String[6];
	/**
	 * AddCurrentJobToSavedSent stores this as the job's duration. This class only reads it, so it
	 * stays "0:00" unless something outside sets it.
	 */
	public String currentJobDuration = "0:00";
	/**
	 * Filled from settings; set to "false" when settings has no row.
	 */
	public String promptOnSend;
	/**
	 * In-memory copy of settings.currentJobDataFilename. initializeGlobals loads it and
	 * set_audioFileNameInUse writes both copies.
	 */
	private String audioFileNameInUse = "";
	/**
	 * String flag. When it is neither "false" nor "", AddCurrentJobToSavedSent updates the
	 * existing dictations row instead of inserting one.
	 */
	public String jobPushedBackToDictateFromView = "false";



	public static final int DATABASE_VERSION = 26;	// Database Version
	public static final String DATABASE_NAME = "dictation.sqlitedb"; // Database Name
	/**
	 * The only write in this class sets it to false, in AddCurrentJobToSavedSent.
	 */
	public boolean jobInDatabase = false;

	/**
	 * Every database handle used here comes from getWritableDatabase on this helper.
	 */
	SqlDbHelper dbHelper;

	/**
	 * These fields mirror settings columns loaded by initializeGlobals. Flag values are strings
	 * compared against "true" or "false".
	 */
	public String sendQuickLaunch;
	public String recordModeChoice;
	public String quickLaunchChoice;
	public String revPlayIncrement;
	public String soundEffects;
	public String priority;
	public String writeToSDCard;
	/**
	 * The two ...Sync fields are derived in initializeGlobals from advancedURL and
	 * advancedURLWifi, not read from their own columns.
	 */
	public String advancedURL;
	public String advancedURLSync;
	public String advancedURLWifi;
	public String advancedURLWifiSync;
	public String useAltWav;
	public String useAsrQuality;
	public String resetJobNumberDaily;
	public String resetJobNumberDailyDate;
	/**
	 * Set by getNextJobPendingUpload and after a successful rename in AddCurrentJobToSavedSent.
	 */
	public String audioFileNameUpload;
	public int playVolume;
	public String userName;
	public String userID;
	public String account;
	public String pin;
	public long validFor;
	/**
	 * A number of days; DeleteSentJobs multiplies it by 86400000 ms per day.
	 */
	public long purgeDays;
	public String retainOnSend;
	public String defaultSubjectID;
	public String defaultDepartment;

	/**
	 * The current handle. Almost every method here closes it and replaces it, so a cursor from
	 * selectQuery refers to a handle that the next call closes.
	 */
	SQLiteDatabase sqlDatabase;

	Context context;
	/**
	 * Opens the database at once, so sqlDatabase is non-null before any isOpen check. The context
	 * is kept for device-ID creation.
	 */
	public SqlHandler(Context context)
	{
		this.context = context;
		dbHelper = new SqlDbHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		sqlDatabase = dbHelper.getWritableDatabase();
	}

	//--------------------------------------------------------------------------
	// GET and SET Functions
	//--------------------------------------------------------------------------

	public String get_audioFileNameInUse()
	{
		// Returns the cached value without reading the database.
		return audioFileNameInUse;
	}

	public String set_audioFileNameInUse(String state)
	{
		// Has no WHERE clause, so it changes every settings row.
		String updateQuery = "UPDATE settings SET currentJobDataFilename=?";
		try {
			if (sqlDatabase.isOpen()) {
				sqlDatabase.close();		
			}
			sqlDatabase = dbHelper.getWritableDatabase();
			sqlDatabase.execSQL(updateQuery, new Object[] { state });
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		}
		// The field is updated even when the write failed, so memory and database can differ after
		// an error.
		audioFileNameInUse = state;
		return audioFileNameInUse;
	}

	public String set_pin(String state)
	{
		// Writes the pin to every settings row. The field below is set whether or not the write
		// succeeded.
		String selectQuery = "UPDATE settings SET pin=?";
		try {
			if (sqlDatabase.isOpen()) {
				sqlDatabase.close();		
			}
			sqlDatabase = dbHelper.getWritableDatabase();
			sqlDatabase.execSQL(selectQuery, new Object[] { state });
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		}
		pin = state;
		return pin;
	}


	public String get_jobPushedBackToDictateFromView()
	{
		return jobPushedBackToDictateFromView;
	}

	public String set_jobPushedBackToDictateFromView(String state)
	{
		// Same pattern as set_audioFileNameInUse: every settings row is written, and the field is
		// set even on error.
		String updateQuery = "UPDATE settings SET jobPushedBackToDictateFromView=?";
		try {
			if (sqlDatabase.isOpen()) {
				sqlDatabase.close();		
			}
			sqlDatabase = dbHelper.getWritableDatabase();
			sqlDatabase.execSQL(updateQuery, new Object[] { state });
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		}
		jobPushedBackToDictateFromView = state;
		return jobPushedBackToDictateFromView;
	}

	/**
	 * These getters return the values initializeGlobals loaded, or null before it runs.
	 */
	public String get_recordModeChoice()
	{
		return recordModeChoice;
	}
	public String get_quickLaunchChoice()
	{
		return quickLaunchChoice;
	}
	public String get_revPlayIncrement()
	{
		return revPlayIncrement;
	}

	public String get_soundEffects()
	{
		return soundEffects;
	}
	public String get_promptOnSend()
	{
		return promptOnSend;
	}
	public String get_sendQuickLaunch()
	{
		return sendQuickLaunch;
	}

	//--------------------------------------------------------------------------
	// INITIALIZE GLOBALS WITH VALUES FROM DATABASE
	//--------------------------------------------------------------------------

	public void initializeGlobals()
	{
		// Reads only the first settings row; the whole configuration lives in that one row.
		String selectQuery = "SELECT * FROM settings ";
		Cursor cursor = selectQuery(selectQuery);

		if (cursor != null && cursor.getCount() !=0 )	
		{
			if(cursor.moveToFirst()){
				// A slot is overwritten only when its column passes this check; otherwise it keeps
				// its earlier value. The default settings row gives every slot a value ('' when unset).
				if((cursor.getString(cursor.getColumnIndex("defaultTypist0")) != null) && (cursor.getString(cursor.getColumnIndex("defaultTypist0")) != "") ) {
					arrayTypists[0] = cursor.getString(cursor.getColumnIndex("defaultTypist0"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultTypist1")) != null) && (cursor.getString(cursor.getColumnIndex("defaultTypist1")) != "") ) {
					arrayTypists[1] = cursor.getString(cursor.getColumnIndex("defaultTypist1"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultTypist2")) != null) && (cursor.getString(cursor.getColumnIndex("defaultTypist2")) != "") ) {
					arrayTypists[2] = cursor.getString(cursor.getColumnIndex("defaultTypist2"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultTypist3")) != null) && (cursor.getString(cursor.getColumnIndex("defaultTypist3")) != "") ) {
					arrayTypists[3] = cursor.getString(cursor.getColumnIndex("defaultTypist3"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultTypist4")) != null) && (cursor.getString(cursor.getColumnIndex("defaultTypist4")) != "") ) {
					arrayTypists[4] = cursor.getString(cursor.getColumnIndex("defaultTypist4"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultTypist5")) != null) && (cursor.getString(cursor.getColumnIndex("defaultTypist5")) != "") ) {
					arrayTypists[5] = cursor.getString(cursor.getColumnIndex("defaultTypist5"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultWorkType0")) != null) && (cursor.getString(cursor.getColumnIndex("defaultWorkType0")) != "") ) {
					arrayWorkTypes[0] = cursor.getString(cursor.getColumnIndex("defaultWorkType0"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultWorkType1")) != null) && (cursor.getString(cursor.getColumnIndex("defaultWorkType1")) != "") ) {
					arrayWorkTypes[1] = cursor.getString(cursor.getColumnIndex("defaultWorkType1"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultWorkType2")) != null) && (cursor.getString(cursor.getColumnIndex("defaultWorkType2")) != "") ) {
					arrayWorkTypes[2] = cursor.getString(cursor.getColumnIndex("defaultWorkType2"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultWorkType3")) != null) && (cursor.getString(cursor.getColumnIndex("defaultWorkType3")) != "") ) {
					arrayWorkTypes[3] = cursor.getString(cursor.getColumnIndex("defaultWorkType3"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultWorkType4")) != null) && (cursor.getString(cursor.getColumnIndex("defaultWorkType4")) != "") ) {
					arrayWorkTypes[4] = cursor.getString(cursor.getColumnIndex("defaultWorkType4"));
				}
				if((cursor.getString(cursor.getColumnIndex("defaultWorkType5")) != null) && (cursor.getString(cursor.getColumnIndex("defaultWorkType5")) != "") ) {
					arrayWorkTypes[5] = cursor.getString(cursor.getColumnIndex("defaultWorkType5"));
				}
				// From here on, columns are copied without checks, so a NULL column gives a null
				// field.
				sendQuickLaunch = cursor.getString(cursor.getColumnIndex("sendQuickLaunch"));
				recordModeChoice = cursor.getString(cursor.getColumnIndex("recordModeChoice"));
				quickLaunchChoice = cursor.getString(cursor.getColumnIndex("quickLaunchChoice"));
				revPlayIncrement = cursor.getString(cursor.getColumnIndex("revPlayIncrement"));
				soundEffects = cursor.getString(cursor.getColumnIndex("soundEffects"));
				promptOnSend = cursor.getString(cursor.getColumnIndex("promptOnSend"));
				// The priority field comes from the current job's priority column; settings has no
				// separate priority setting.
				priority = cursor.getString(cursor.getColumnIndex("currentJobDataPriority"));
				advancedURL = cursor.getString(cursor.getColumnIndex("advancedURL"));
				advancedURLWifi = cursor.getString(cursor.getColumnIndex("advancedURLWifi"));
				if ((advancedURL != null) && (advancedURL.contains("/"))){
					advancedURLSync = advancedURL.substring( 0, advancedURL.lastIndexOf("/"));	
				} else {
					advancedURLSync = "";
				}
				if ((advancedURLWifi != null) && (advancedURLWifi.contains("/"))){
					advancedURLWifiSync = advancedURLWifi.substring( 0, advancedURLWifi.lastIndexOf("/"));	
				} else {
					advancedURLWifiSync = "";
				}
				useAltWav = cursor.getString(cursor.getColumnIndex("useAltWav"));
				useAsrQuality = cursor.getString(cursor.getColumnIndex("useAsrQuality"));
				resetJobNumberDaily = cursor.getString(cursor.getColumnIndex("resetJobNumberDaily"));
				resetJobNumberDailyDate = cursor.getString(cursor.getColumnIndex("resetJobNumberDailyDate"));
				writeToSDCard = cursor.getString(cursor.getColumnIndex("writeToSDCard"));
				// parseInt throws NumberFormatException on a null or non-numeric value, and this
				// method does not catch it.
				playVolume = Integer.parseInt(cursor.getString(cursor.getColumnIndex("playVolume")));
				audioFileNameInUse = cursor.getString(cursor.getColumnIndex("currentJobDataFilename"));
				userName = cursor.getString(cursor.getColumnIndex("userName"));	
				userID = cursor.getString(cursor.getColumnIndex("userID"));	
				account = cursor.getString(cursor.getColumnIndex("account"));	
				pin = cursor.getString(cursor.getColumnIndex("pin"));	
				deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));	
				// Long.parseLong fails in the same way as playVolume on a null or non-numeric
				// column; the same holds for purgeDays below.
				validFor = Long.parseLong(cursor.getString(cursor.getColumnIndex("validFor")));
				jobPushedBackToDictateFromView = cursor.getString(cursor.getColumnIndex("jobPushedBackToDictateFromView"));	
				purgeDays = Long.parseLong(cursor.getString(cursor.getColumnIndex("purgeDays")));	
				retainOnSend = cursor.getString(cursor.getColumnIndex("retainOnSend"));	
				defaultSubjectID = cursor.getString(cursor.getColumnIndex("defaultSubjectID"));	
				defaultDepartment = cursor.getString(cursor.getColumnIndex("defaultDepartment"));
			}
		} else {
			// Fallback when the query returns no rows: only slot 0 of each array gets the error
			// text, and slots 1 to 5 keep their old values.
			arrayTypists[0] = "ERROR No Cursor from Query";	
			arrayWorkTypes[0] = "ERROR No Cursor from Query";	
			recordModeChoice = "Overwrite";
			quickLaunchChoice = "Typist";
			revPlayIncrement = "2.5";
			soundEffects = "true";
			promptOnSend = "false";
		} 
		cursor.close();
		// A deviceId of "0" means none has been assigned yet. A new ID is created and saved. If
		// saving fails, the field holds the error text instead. With no settings row it stays as
		// it was (null at first).
		if ("0".equals(deviceId))
		{
			Utilities utl = new Utilities();
			utl = Utilities.getInstance();
			deviceId = utl.createUniqueDeviceId(context);
			// Stores the generated ID in every settings row, so the next start reads it instead of
			// "0".
			String selectQuery4 = "UPDATE settings SET deviceId=?";
			try {
				if (sqlDatabase.isOpen()) {
					sqlDatabase.close();		
				}
				sqlDatabase = dbHelper.getWritableDatabase();
				sqlDatabase.execSQL(selectQuery4, new Object[] { deviceId });
			} catch (Exception e) {
				System.out.println("DATABASE ERROR " + e);
				deviceId = "deviceId ERROR " + e;					
			}			
		}
	} // END INITIALIZE GLOBALS

	//--------------------------------------------------------------------------
	// If Cursor from previous Mobile Job update then update all records

	public int updateMobileJobData(String response)
	{
		// Strip out headers and footers from message
		String update = response.replace("<html><head>", "");
		// Removes the exact wrapper text. For example,
		// "<html><head><title>CGI1.1</title></head><body>MobileStatusReturn|12,abc,...;13,...</body></html>"
		// becomes "12,abc,...;13,...". If the wrapper text differs, it stays and ends up in the
		// first field.
		update = update.replace("<title>CGI1.1</title></head><body>MobileStatusReturn|", "");
		update = update.replace("</body></html>", "");

		// create array from string
		String[] jobArray;
		// Records are separated by ';'. String.split drops trailing empty strings, so a final ';'
		// adds no record.
		jobArray = update.split(";");

		// Counts statements that ran without an exception, not rows matched. An UPDATE whose LIKE
		// matches nothing still counts.
		int count = 0;
		// loop through array and update database for each record
		for (int i = 0; i < jobArray.length; i++) {
			// Strip each section of data into fields
			String[] jobData;
			jobData = jobArray[i].split(",");
			// Indexes up to 6 are read below, so a shorter array would throw
			// ArrayIndexOutOfBoundsException.
			if (jobData.length < 7) {
				continue;
			}
			// Create update string and run
			String updateQuery = "UPDATE dictations SET systemJobNumber = ?, systemStatus=?, systemTypist=?, systemTransDateTime=? WHERE audioFileName LIKE ?";
			// Records need at least seven comma-separated fields: 0 job number, 1 text matched
			// anywhere in audioFileName, 2 status, 3 typist, and 6 then 5 joined by a space as the
			// transcription date/time. For example, "12,abc,Done,T1,x,10:30,0102" sets number
			// "12", matches "%abc%" and stores "0102 10:30". A shorter or blank record is skipped.
			Object[] queryArgs = new Object[] { jobData[0].trim(), jobData[2], jobData[3], jobData[6]+" "+jobData[5], "%"+jobData[1]+"%" };
			// Each record gets its own reopen and execute. A failure is printed and the loop moves
			// on to the next record.
			try {
				if (sqlDatabase.isOpen()) {
					sqlDatabase.close();		
				}
				sqlDatabase = dbHelper.getWritableDatabase();
				sqlDatabase.execSQL(updateQuery, queryArgs);
				count++;
			} catch (Exception e) {
				System.out.println("DATABASE ERROR " + e);
			}
		}
		return count;
	} // END updateMobileJobData

	//--------------------------------------------------------------------------
	// Get next Job Pending Upload

	public String getNextJobPendingUpload()
	{
		// Search database for first PENDING UPLOAD job
		String selectQueryReturn = "SELECT * FROM dictations WHERE jobDetails ='Sending'"; 
		// Has no ORDER BY, so SQLite decides which matching row comes first.
		Cursor cursorReturn = selectQuery(selectQueryReturn);
		try {
			if(cursorReturn != null && cursorReturn.getCount()!=0)
			{
				if (cursorReturn.moveToFirst()) {
					audioFileNameUpload = cursorReturn.getString(cursorReturn.getColumnIndex("audioFileName"));
				}
			} else {
				// No matching row gives an empty name. The field is set too, so later reads see
				// the same result.
				audioFileNameUpload = "";
			}
			cursorReturn.close();
		} catch (Exception e2) {
			// A null cursor from a failed query passes the count check and throws at close(), so a
			// query error also ends here and returns "".
			audioFileNameUpload = "";
		}
		return audioFileNameUpload;
	} // END getNextJobPendingUpload

	//--------------------------------------------------------------------------
	// Request New Job Name
	//--------------------------------------------------------------------------

	public String requestNewJobName(String Arg){

		// These locals hide the same-named fields, so this method never changes userName, userID,
		// priority or retainOnSend on the object. The defaults apply only if settings has no row.
		String userName = "Test";
		String userID = "1111";
		String subject = "droid" ;	
		String workType = "0";
		String typist = "0";
		String department = "0";
		String priority = "false";
		String retainOnSend = "false";
		String subjectD = "droid" ;	
		String workTypeD = "0";
		String typistD = "0";
		String departmentD = "0";

		// The last job number issued, read from settings.systemJobNumber; Integer.parseInt throws
		// if that column is not numeric.
		Integer systemJobNumber = 0;
		String jobNumber = "0";

		String selectQuery = "SELECT * FROM settings ";
		Cursor cursor = selectQuery(selectQuery);
		if (cursor != null && cursor.getCount() !=0 )	
		{
			if(cursor.moveToFirst()){
				userName = cursor.getString(cursor.getColumnIndex("userName"));	
				userID = cursor.getString(cursor.getColumnIndex("userID"));	
				subject = cursor.getString(cursor.getColumnIndex("currentJobDataSubject"));
				typist = cursor.getString(cursor.getColumnIndex("currentJobDataTypist"));
				workType = cursor.getString(cursor.getColumnIndex("currentJobDataWorkType"));
				department = cursor.getString(cursor.getColumnIndex("currentJobDataDepartment"));
				priority = cursor.getString(cursor.getColumnIndex("currentJobDataPriority"));
				retainOnSend = cursor.getString(cursor.getColumnIndex("retainOnSend"));	
				subjectD = cursor.getString(cursor.getColumnIndex("defaultSubjectID"));	
				typistD = cursor.getString(cursor.getColumnIndex("defaultTypist0"));	
				workTypeD = cursor.getString(cursor.getColumnIndex("defaultWorkType0"));	
				systemJobNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex("systemJobNumber")));
				departmentD = cursor.getString(cursor.getColumnIndex("defaultDepartment"));
			}
		}
		cursor.close();

		// Unless retainOnSend is exactly "false", the previous job's subject, typist, work type
		// and department carry over. Otherwise the defaults replace them; typist and work type
		// come from slot 0 (defaultTypist0, defaultWorkType0).
		if (retainOnSend.equals("false")) {	
			subject = subjectD;
			typist = typistD;
			workType = workTypeD;
			department = departmentD;
		}
		// Values stored back to settings before they are cleaned up for the file name
		String subjectDb = subject;
		String typistDb = typist;
		String workTypeDb = workType;
		String departmentDb = department;
		// Get current time and date
		SimpleDateFormat s = new SimpleDateFormat("MM dd yyyy HH mm ss");
		Date d = new Date(System.currentTimeMillis());
		String dateTimeString = s.format(d);
		SimpleDateFormat t = new SimpleDateFormat("MMdd");
		String dateTimeStringShort = t.format(new Date(System.currentTimeMillis()));
		// Milliseconds since the epoch as a plain digit string. It is concatenated straight into
		// the UPDATE below.
		String createdDate = String.valueOf(System.currentTimeMillis());

		// Generate job number
		if (resetJobNumberDaily.equals("true")) {  // check if user would like to roll job number by day or not
			if (resetJobNumberDailyDate.equals("0000")) { // if first time resetting date 
				resetJobNumberDailyDate = dateTimeStringShort;
				systemJobNumber = 1;
				jobNumber = "1";
			}  else if (!resetJobNumberDailyDate.equals(dateTimeStringShort)) { // else if last reset was before today start again
				resetJobNumberDailyDate = dateTimeStringShort;
				systemJobNumber = 1;
				jobNumber = "1";	
			} else { // else increment job number
				systemJobNumber = systemJobNumber + 1;
				jobNumber = systemJobNumber.toString();
			}
		} else { // else increment job number
			systemJobNumber = systemJobNumber + 1;
			jobNumber = systemJobNumber.toString();
		}
		// Replace spaces and comma's with blank for each of the following fields
		if (typist.contains(" "))
		{	
			String[] StringArray;
			StringArray = typist.split(" ");
			typist = StringArray[0];     // select only what is before first space (0) and leave the rest behind
		}
		if (workType.contains(" "))
		{		
			String[] StringArray;
			StringArray = workType.split(" ");
			workType = StringArray[0];     // select only what is before first space (0) and leave the rest behind
		}
		// Removing spaces turns the subject into one token: "Follow up, clinic" becomes
		// "Followupclinic".
		if (subject.contains(" "))
		{		
			subject = subject.replace(" ", "");
			subject = subject.replace(",", "");
		}
		department = department.trim();
		subject = subject.trim();
		userName = userName.trim();
		userID = userID.trim();

		// send a replacement instead of a blank field.
		if (typist.length() == 0) {typist = "0";}
		if (workType.length() == 0) {workType = "0";}
		if (department.length() == 0) {department = "1";}
		if (subject.length() == 0) {subject = "Android";}
		if (userName.length() == 0) {userName = "Droid";}
		if (userID.length() == 0) {userID = "1";}

		// Create File name for actual job - eW2 Format
		String audioFileName = "";
		// eW2 layout: job number, "0", user name, user ID, the six stamp parts, department,
		// typist, work type, subject, "0", then "P_" or "0_" and ".eW2". For example, job 8 with
		// all defaults and no priority gives "8 0 Droid 1 <stamp> 1 0 0 Android 0 0_.eW2".
		if (priority.equals("true") ) {
			audioFileName  = audioFileName+jobNumber+" "+"0 "+userName+" "+userID+" "+dateTimeString+" "+department+" "+typist+" "+workType+" "+subject+" "+"0 P_"+".eW2"; 
		} else {
			audioFileName  = audioFileName+jobNumber+" "+"0 "+userName+" "+userID+" "+dateTimeString+" "+department+" "+typist+" "+workType+" "+subject+" "+"0 0_"+".eW2"; 					
		}
		// Create File name for actual job - wav Format
		if (useAltWav.equals("true") ) {
			if (priority.equals("true") ) {
				audioFileName  = userName+" "+userID+" "+dateTimeStringShort+"-"+jobNumber+" "+workType+" "+subject+"P.wav";
			} else {
				audioFileName  = userName+" "+userID+" "+dateTimeStringShort+"-"+jobNumber+" "+workType+" "+subject+"0.wav";
			}
		}
		String errorReturn;
		// Updates every settings row. The job number goes into both systemJobNumber and
		// currentJobNumber, current priority resets to 'No', the pushed-back flag to 'false', and
		// createdDate is inlined as digits.
		String updateQuery = "UPDATE settings SET " +
				"currentJobDataSubject=?, " +
				"currentJobDataWorkType=?, " +
				"currentJobDataTypist=?, " +
				"currentJobDataDepartment=?, " +
				"systemJobNumber=?, " +
				"currentJobNumber=?, " +
				"currentJobDataFilename=?, " +
				"currentJobDataPriority='No', " +
				"jobPushedBackToDictateFromView='false', " +
				"resetJobNumberDailyDate=?, " +
				"currentJobDataCreatedDate="+createdDate;
		Object[] queryArgs = new Object[] { subjectDb, workTypeDb, typistDb, departmentDb, jobNumber, jobNumber, audioFileName, resetJobNumberDailyDate };
		try {
			if (sqlDatabase.isOpen()) {
				sqlDatabase.close();		
			}
			sqlDatabase = dbHelper.getWritableDatabase();
			sqlDatabase.execSQL(updateQuery, queryArgs);
			errorReturn = "SUCCESS";
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
			errorReturn = "DATABASE ERROR " + e;					
		}
		// On failure the caller gets the error text, which begins with "DATABASE ERROR", instead
		// of a file name.
		if (errorReturn != "SUCCESS") {
			audioFileName = errorReturn;
		}
		// The in-memory flag is cleared even if the UPDATE that clears the stored flag failed.
		jobPushedBackToDictateFromView = "false";
		return 	audioFileName;
	}

	//--------------------------------------------------------------------------
	// Delete Sent Jobs

	public void DeleteSentJobs() {

		// Set oldest file date to allow before deleting based on the purgeDays setting
		long oldestFileDate = System.currentTimeMillis() - (purgeDays*86400000L);     

		// Sent jobs come newest first. Only the row at moveToFirst, the most recently created Sent
		// job, is examined per call.
		String selectQueryDS = "SELECT * FROM dictations WHERE jobDetails = 'Sent' ORDER BY createdDate DESC "; 
		Cursor cursorDS = selectQuery(selectQueryDS);
		if (cursorDS != null && cursorDS.getCount() !=0 )	
		{	
			if(cursorDS.moveToFirst()){	
				String file = cursorDS.getString(cursorDS.getColumnIndex("audioFileName"));
				// createdDate is in milliseconds. For example, with purgeDays 7 the cutoff is now
				// minus 604800000 ms, so a job created 8 days ago is older than the cutoff and its
				// file is deleted.
				long createdDate = Long.parseLong(cursorDS.getString(cursorDS.getColumnIndex("createdDate")));
				if (oldestFileDate - createdDate > 0) {
					// Only delete file if file date is older than the oldest date to keep
					File fileDelete = new File(file);
					// Deletes only the audio file; the dictations row stays. File.delete reports
					// failure through a return value, which this code ignores.
					fileDelete.delete(); 
				}			
			}
		}
		cursorDS.close();
	}

	//--------------------------------------------------------------------------
	// Add Current Job To Saved or Sent Folder
	//--------------------------------------------------------------------------
	/**
	 * Renames the recorded file to the job file name format and stores the job
	 * in the dictations table with the given status.
	 */
	public String AddCurrentJobToSavedSent(String audioFileNameOrg, String details){

		String errorReturn = "NotSuccess";
		String fileSize = "";
		String subject = "droid" ;	
		String workType = "0";
		String typist = "0";
		String department = "0";
		String priority = "false";
		String createdDate = "";
		String audioFileNameNew = "";
		String jobNumber = "0";	
		String userID = "1111";
		String userName = "Test";

		// Reads the current-job columns that requestNewJobName stored.
		String selectQuery = "SELECT * FROM settings ";
		Cursor cursor = selectQuery(selectQuery);
		if (cursor != null && cursor.getCount() !=0 )	
		{
			if(cursor.moveToFirst()){
				subject = cursor.getString(cursor.getColumnIndex("currentJobDataSubject"));
				typist = cursor.getString(cursor.getColumnIndex("currentJobDataTypist"));
				workType = cursor.getString(cursor.getColumnIndex("currentJobDataWorkType"));
				jobNumber = cursor.getString(cursor.getColumnIndex("currentJobNumber"));
				department = cursor.getString(cursor.getColumnIndex("currentJobDataDepartment"));
				priority = cursor.getString(cursor.getColumnIndex("currentJobDataPriority"));
				createdDate = cursor.getString(cursor.getColumnIndex("currentJobDataCreatedDate"));	
				userID = cursor.getString(cursor.getColumnIndex("userID"));
				userName = cursor.getString(cursor.getColumnIndex("userName"));	
			}	
		} else {
			errorReturn = "No Cursor from Query";
		}
		cursor.close();
		if (details != "No Cursor from Query") {
			// Create date/time stamp for eW2 file naming format
			SimpleDateFormat s = new SimpleDateFormat("MM dd yyyy HH mm ss");	
			// Both stamps below come from this one instant, so the long and short forms agree.
			long t = System.currentTimeMillis();			
			String dateTimeString = s.format(new Date(t));

			// Create date/time stamp for wav file naming format
			SimpleDateFormat t2 = new SimpleDateFormat("MMdd");		
			String dateTimeStringShort = t2.format(new Date(t));

			// Get created date/time stamp if needed.
			try {
				// Prefers the job's stored creation time, so the renamed file carries when the job
				// was started, not when it was saved. An empty or non-numeric value throws and
				// falls to the catch.
				SimpleDateFormat s2 = new SimpleDateFormat("MM dd yyyy HH mm ss");	
				dateTimeString = s2.format(new Date(Long.parseLong(createdDate)));
				SimpleDateFormat t3 = new SimpleDateFormat("MMdd");		
				dateTimeStringShort = t3.format(new Date(Long.parseLong(createdDate)));
			} catch (Exception e) {
				// If created date fails use current date/time stamp for eW2 and wav formats
				SimpleDateFormat s2 = new SimpleDateFormat("MM dd yyyy HH mm ss");	
				dateTimeString = s2.format(new Date(System.currentTimeMillis()));
				SimpleDateFormat t3 = new SimpleDateFormat("MMdd");		
				// DateFormat.format accepts a Number, so formatting the Long works. createdDate is
				// reset to digits because it is concatenated into the INSERT below, where an empty
				// value would break the SQL.
				dateTimeStringShort = t3.format(Long.valueOf(System.currentTimeMillis()));
				createdDate = Long.valueOf(System.currentTimeMillis()).toString();
			}

			// The untrimmed values are what goes into the dictations columns; the cleaned copies
			// go only into the file name.
			String typistDb = typist;
			String workTypeDb = workType;
			String subjectDb = subject;
			String departmentDb = department;

			// Replace spaces and comma's with blank for eW2 file naming format
			if (typist.contains(" "))
			{	
				String[] StringArray;
				StringArray = typist.split(" ");
				typist = StringArray[0];     // select only what is before first space (0) and leave the rest behind
			}
			if (workType.contains(" "))
			{		
				String[] StringArray;
				StringArray = workType.split(" ");
				workType = StringArray[0];     // select only what is before first space (0) and leave the rest behind
			}
			if (subject.contains(" "))
			{		
				subject = subject.replace(" ", "");
				subject = subject.replace(",", "");
			}
			department = department.trim();
			subject = subject.trim();
			userName = userName.trim();
			userID = userID.trim();

			// send a replacement instead of a blank field.
			if (typist.length() == 0) {typist = "0";}
			if (workType.length() == 0) {workType = "0";}
			if (department.length() == 0) {department = "1";}
			if (subject.length() == 0) {subject = "Android";}
			if (userName.length() == 0) {userName = "Droid";}
			if (userID.length() == 0) {userID = "1";}

			// Create file name for actual job - eW2 Format
			if (writeToSDCard.equals("true")) {
				audioFileNameNew = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioRecorder/";
			} else {
				audioFileNameNew = "/data/data/com.dorvalio.phoenixtalk.app/files/AudioRecorder/";
			}
			// Kept because the WAV branch below rebuilds the name from the folder alone.
			String audioFolder = audioFileNameNew;
			// Unlike requestNewJobName, this name has a folder prefix and ends with "0 P.eW2" or
			// "0 0.eW2", with no underscore.
			if (priority.equals("true") ){
				audioFileNameNew = audioFileNameNew + jobNumber + " " + "0" + " " + userName + " " + userID + " " + dateTimeString + " " + department + " " + typist + " " + workType + " " + subject + " " + "0 " + "P" + ".eW2"; 
			} else {
				audioFileNameNew = audioFileNameNew + jobNumber + " " + "0" + " " + userName + " " + userID + " " + dateTimeString + " " + department + " " + typist + " " + workType + " " + subject + " " + "0 " + "0" + ".eW2"; 					
			}
			if (useAltWav.equals("true") ) {
				if (priority.equals("true") ) {
					audioFileNameNew  = audioFolder+userName+" "+userID+" "+dateTimeStringShort+"-"+jobNumber+" "+workType+" "+subject+"P.wav";
				} else {
					audioFileNameNew  = audioFolder+userName+" "+userID+" "+dateTimeStringShort+"-"+jobNumber+" "+workType+" "+subject+"0.wav";
				}
			}

			// Rename file
			File oldfile = new File(audioFileNameOrg);
			File newfile = new File(audioFileNameNew);		
			//Lookup file size
			try {
				// File.length returns 0 for a missing file instead of throwing, so a missing
				// recording records size "0".
				fileSize = String.valueOf(oldfile.length());
			} catch (Exception e) {
				fileSize = "0";
			}
			//Lookup file duration
			String duration = currentJobDuration;
			// If the rename fails, the record keeps the original path and audioFileNameUpload is
			// left unchanged.
			if(oldfile.renameTo(newfile)){
				audioFileNameUpload = audioFileNameNew;
			} else {
				audioFileNameNew = audioFileNameOrg;
			}
			// jobReviewComplete always starts as '0'. createdDate is spliced in as a number; the
			// other values are bound.
			String writeQuery = "INSERT INTO dictations(subjectId, workType, audioFileName, jobNumber, jobDetails, jobReviewComplete, createdDate, priority, typist, department, fileSize, duration)" +
					" values (?,?,?,?,?,'0',"+createdDate+",?,?,?,?,?)";
			Object[] queryArgs = new Object[] { subjectDb, workTypeDb, audioFileNameNew, jobNumber, details, priority, typistDb, departmentDb, fileSize, duration };
			// A pushed-back job already has a row, found by its original path, so that row is
			// updated in place instead of a duplicate being inserted.
			if (!jobPushedBackToDictateFromView.equals("false")) {
				if (!jobPushedBackToDictateFromView.equals("")) {
					writeQuery = "UPDATE dictations SET subjectId=?, workType=?, typist=?, department=?, audioFileName=?, priority=?, createdDate=?, fileSize=?, duration=?, jobDetails=? WHERE audioFileName=?";
					queryArgs = new Object[] { subjectDb, workTypeDb, typistDb, departmentDb, audioFileNameNew, priority, createdDate, fileSize, duration, details, audioFileNameOrg };
				}
			} 
			jobInDatabase = false;
			try {
				if (sqlDatabase.isOpen()) {
					sqlDatabase.close();		
				}
				sqlDatabase = dbHelper.getWritableDatabase();
				sqlDatabase.execSQL(writeQuery, queryArgs);
				errorReturn = "SUCCESS";
			} catch (Exception e) {
				System.out.println("DATABASE ERROR " + e);
				errorReturn = "DATABASE ERROR " + e;					
			}					
			// Both flags are cleared in settings and in memory after every save attempt, including
			// a failed one; each does its own reopen.
			set_jobPushedBackToDictateFromView("false");
			set_audioFileNameInUse("");
		}		
		// Returns "SUCCESS", or "DATABASE ERROR" plus the exception text when the write fails.
		return errorReturn;
	}


	//--------------------------------------------------------------------------
	// Execute Query
	//--------------------------------------------------------------------------

	public void executeQuery(String query)
	{
		// Runs raw SQL with no bound arguments. Errors are only printed, so the caller cannot
		// detect a failure.
		try {
			if (sqlDatabase.isOpen()) {
				sqlDatabase.close();		
			}
			sqlDatabase = dbHelper.getWritableDatabase();
			sqlDatabase.execSQL(query);
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		}
	}

	public Cursor selectQuery(String query)
	{
		// Returns null if opening or querying fails, which is why callers check for null. The
		// caller owns the cursor and must close it.
		Cursor cursor = null;
		try {
			if (sqlDatabase.isOpen()) {
				sqlDatabase.close();		
			}
			sqlDatabase = dbHelper.getWritableDatabase();
			cursor = sqlDatabase.rawQuery(query, null);
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		}
		return cursor;
	}
}
