/*
 * Defines the SQLite schema for two tables, one row per dictation job in "dictations" and a single
 * row of app settings in "settings", and seeds that settings row with defaults when the database
 * is first created. SQLiteOpenHelper calls onCreate when the database has no tables yet, and calls
 * onUpgrade when the version given to the constructor is higher than the stored one. The upgrade
 * path drops both tables and reruns onCreate, so every stored dictation and setting is replaced by
 * the defaults. Other classes reach the tables through the public name constants, as Wizard does
 * when it writes validFor.
 */
package com.dorvalio.phoenixtalk.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlDbHelper extends SQLiteOpenHelper {

	/**
	 * Public so callers can build SQL against the tables. DATABASE_TABLE1 is the settings table.
	 */
	public final static String DATABASE_TABLE = "dictations";
	public final static String DATABASE_TABLE1 = "settings";

	/**
	 * pk is an INTEGER PRIMARY KEY, so SQLite fills it with the rowid when an insert leaves it
	 * out. Every other column except jobReviewComplete has text affinity, so sizes, durations and
	 * flags such as forUpload are stored as strings.
	 */
	private static final String SCRIPT_CREATE_DATABASE = "CREATE TABLE ["+ DATABASE_TABLE +"] (" +
			"[pk] INTEGER PRIMARY KEY, " +
			"[subjectId] TEXT, " +
			"[workType] TEXT, " +
			"[audioFileName] TEXT, " +
			"[jobNumber] TEXT, " +
			"[jobDetails] TEXT, " +
			"[jobReviewComplete] INTEGER, " +
			"[createdDate] Text, " +
			"[priority] Text, " +
			"[department] TEXT, " +
			"[typist] TEXT, " +
			"[fileSize] TEXT, " +
			"[duration] TEXT, " +
			"[systemJobNumber] TEXT, " +
			"[systemStatus] TEXT, " +
			"[systemTypist] TEXT, " +
			"[systemTransDateTime] TEXT, " +
			
			"[jobSentDetails] TEXT, " +
			"[forUpload] TEXT" +
			");";

	/**
	 * Meant to hold one row: onCreate inserts exactly one, and an UPDATE with no WHERE, like the
	 * one Wizard issues for validFor, changes every row. Boolean-like options are TEXT holding
	 * 'true' or 'false'.
	 */
	private static final String SCRIPT_CREATE_DATABASE1 = "CREATE TABLE ["+ DATABASE_TABLE1 +"] (" +
			"[pk] INTEGER PRIMARY KEY, " +
			"[URL] TEXT, " +
			"[port] TEXT, " +
			"[account] TEXT, " +
			"[userName] TEXT, " +
			"[userID] TEXT, " +
			"[pin] TEXT, " +
			"[advancedURL] TEXT, " +
			"[defaultWorkType0] TEXT, " +
			"[defaultWorkType1] TEXT, " +
			"[defaultWorkType2] TEXT, " +
			"[defaultWorkType3] TEXT, " +
			"[defaultWorkType4] TEXT, " +
			"[defaultWorkType5] TEXT, " +
			"[defaultTypist0] TEXT, " +
			"[defaultTypist1] TEXT, " +
			"[defaultTypist2] TEXT, " +
			"[defaultTypist3] TEXT, " +
			"[defaultTypist4] TEXT, " +
			"[defaultTypist5] TEXT, " +
			"[registeredUntilDate] TEXT, " +
			"[defaultSubjectID] TEXT, " +
			"[defaultDepartment] TEXT, " +
			"[currentJobDataSubject] TEXT, " +
			"[currentJobDataDepartment] TEXT, " +
			"[currentJobDataTypist] TEXT, " +
			"[currentJobDataWorkType] TEXT, " +
			"[currentJobDataPriority] TEXT, " +
			"[currentJobDataFilename] TEXT, " +
			"[currentJobNumber] TEXT, " +
			"[currentJobDataCreatedDate] TEXT, " +
			"[recordModeChoice] TEXT, " +
			"[quickLaunchChoice] TEXT, " +
			"[purgeDays] TEXT, " +
			"[resetJobNumberDailyDate] TEXT, " +
			"[resetJobNumberDaily] TEXT, " +
			"[retainOnSend] TEXT, " +
			"[sendQuickLaunch] TEXT, " +
			"[promptOnSend] TEXT, " +
			"[useAltWav] TEXT, " +
			"[useAsrQuality] TEXT, " +
			"[activeFtp] TEXT, " +
			"[emailLoginRequired] TEXT, " +
			"[secureEmail] TEXT, " +
			"[soundEffects] TEXT, " +
			"[purgeVoiceOnUpload] TEXT, " +
			"[revPlayIncrement] TEXT, " +
			"[writeToSDCard] TEXT, " +
			
			"[URLWifi] TEXT, " +
			"[portWifi] TEXT, " +
			"[advancedURLWifi] TEXT, " +
			"[WifiName] TEXT, " +
			
			"[playVolume] TEXT, " +
			
			"[deviceId] TEXT, " +
			"[validFor] TEXT, " +
			
			"[jobPushedBackToDictateFromView] TEXT, " +
			"[jobInDatabase] TEXT, " +
			"[systemJobNumber] TEXT" +
			
			");";
	
	/**
	 * Values are matched to the column list only by position, so a column must be added at the
	 * same index in both lists. For example, the 38th value '14' lands in purgeDays and the 37th,
	 * 'Overwrite', in recordModeChoice. Columns left out of the list, such as registeredUntilDate,
	 * URLWifi and portWifi, start as NULL, and pk gets the rowid.
	 */
	private static final String initializeSettings = 
			
			"INSERT INTO settings(" +
			"advancedURL, " +
			"URL, " +
			"port, " +
			"account, " +
			"userName, " +
			"userID, " +
			"pin, " +
			"defaultSubjectID, " +
			"defaultWorkType0, " +
			"defaultWorkType1, defaultWorkType2, defaultWorkType3, defaultWorkType4, defaultWorkType5, " +
			"defaultTypist0, " +
			"defaultTypist1, " + 
			" defaultTypist2, " + 
			" defaultTypist3, " +
			"defaultTypist4, " +
			"defaultTypist5, " +
			"defaultDepartment, " +
			"currentJobDataSubject, " +
			"currentJobDataWorkType, " + 
			"currentJobDataTypist, " + 
			"currentJobDataDepartment, " + 
			"currentJobDataPriority, " +
			"currentJobDataCreatedDate, " +
			"currentJobDataFilename, " +
			"currentJobNumber, " + 
			"systemJobNumber, " +
			"promptOnSend, " +
			"useAltWav, " +
			"useAsrQuality, " +
			"retainOnSend, " +
			"sendQuickLaunch, " +
			"quickLaunchChoice, " +
			"recordModeChoice, " +
			"purgeDays, " +
			"activeFtp, " +
			"emailLoginRequired, " +
			"secureEmail, " +
			"soundEffects, " +
			"purgeVoiceOnUpload, " +
			"revPlayIncrement, " +
			"WifiName, " +
			"advancedURLWifi, " +
			"resetJobNumberDaily, " +
			"resetJobNumberDailyDate, " +
			"writeToSDCard, " +
			"playVolume, " +
			"deviceId, " +
			"validFor, " +
			"jobPushedBackToDictateFromView, " +
			"jobInDatabase" +
			")  values (" +
			"'http://vendor.example:7777/iphoneupload.php'," + 
			"'http://vendor.example'," +
			"'7777'," + 
			"'DROID'," + 
			"'Droid'," +
			"'1111'," +
			"'12345'," +
			"'mobile'," +
			"'0'," +
			"'','','','',''," +
			"'0'," + 
			"''," + 
			"''," + 
			"''," +
			"''," +
			"''," +
			"'0'," +
			"'mobile'," +
			"'0'," +
			"'0'," +
			"'0'," +
			"'false'," +
			"'0'," +
			"''," +
			"''," + 
			"'0'," +
			"'false'," +
			"'false'," +
			"'false'," +
			"'false'," +
			"'false'," +
			"'Typist'," +
			"'Overwrite', " + 
			"'14'," +
			"'false'," +
			"'true'," +
			"'true'," +
			"'true'," +
			"'false'," +
			"'5'," +
			"'NoWifi'," +
			"''," + 
			"'false'," +
			"'0000'," + 
			"'false'," + 
			"'10'," + 
			"'0'," + 
			"'425936557'," + 
			"'false'," + 
			"'false'" + 
			")";

	/**
	 * name and version come from the caller. Raising version above the stored value makes the next
	 * open run onUpgrade.
	 */
	public SqlDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Both tables are created before the insert, because the INSERT needs the settings table
		// to exist.
		db.execSQL(SCRIPT_CREATE_DATABASE);
		db.execSQL(SCRIPT_CREATE_DATABASE1);
		
		db.execSQL(initializeSettings);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// IF EXISTS lets the upgrade succeed even when a table is missing. oldVersion and
		// newVersion are not consulted, so any version bump wipes both tables and reseeds
		// defaults.
		db.execSQL("DROP TABLE IF EXISTS " +  DATABASE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " +  DATABASE_TABLE1);
		onCreate(db);
	}
}
