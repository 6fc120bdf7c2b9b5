/*
 * Edits the app's stored settings row through a form of text fields, switches and four record-mode
 * radio buttons. onCreate binds every widget, fills a few fields with built-in defaults, then
 * overwrites them with any non-null values from the first row of the settings table; onRestart
 * repeats the same load when the activity comes back to the front. saveSettings and
 * saveInitialSettings read every widget, turn each switch into the text "true" or "false", escape
 * the text fields for SQL and write everything back with one UPDATE through SqlHandler. The record
 * mode is held separately in recordModeChoiceSTR, which the load code and onRadioButtonClicked set
 * and both save methods write out.
 */
package com.dorvalio.phoenixtalk.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

/**
 * Activity whose screen is the settings form. Its widget fields stay null until onCreate binds
 * them, so every handler method below relies on onCreate having already run.
 */
public class initialSettingView extends ActionBarActivity {

	/**
	 * Connection fields for the main and Wi-Fi setups. Each one is loaded from, and saved to, a
	 * settings column named after the field.
	 */
	EditText URL;
	EditText port;
	EditText advancedURL;
	EditText URLWifi;
	EditText portWifi;
	EditText advancedURLWifi;
	EditText userName;
	EditText userID;
	EditText account;
    /**
     * Six numbered work-type defaults and six numbered typist defaults. Each is stored in a column
     * whose name matches the field, so adding a seventh means touching the binding, both loaders
     * and both UPDATE strings.
     */
    EditText defaultWorkType0;
    EditText defaultWorkType1;
    EditText defaultWorkType2;
    EditText defaultWorkType3;
    EditText defaultWorkType4;
    EditText defaultWorkType5;
    EditText defaultTypist0;
    EditText defaultTypist1;
    EditText defaultTypist2;
    EditText defaultTypist3;
    EditText defaultTypist4;
    EditText defaultTypist5;
    EditText defaultSubjectID;
    EditText defaultDepartment;
	/**
	 * Free-text fields whose contents are stored and restored as text, with no parsing or range
	 * check in this class. A non-numeric purgeDays, for example, is saved exactly as typed.
	 */
	EditText quickLaunchChoice;
    EditText purgeDays;
    /**
     * Record mode as saved text. onRadioButtonClicked sets it to one of "Choice", "Insert",
     * "Append" or "Overwrite", while loading copies whatever non-null string the table holds. It
     * starts as "Overwrite", so a save writes that value when neither the table nor a click has
     * changed it.
     */
    String recordModeChoiceSTR = "Overwrite";
    EditText pin;
	EditText recordModeChoice;
    EditText revPlayIncrement;
    /**
     * Each switch's checked state is stored in settings as the text "true" or "false", in the
     * column of the same name.
     */
    Switch retainOnSend;
	Switch sendQuickLaunch;
	Switch promptOnSend;
	Switch useAltWav;
	Switch useAsrQuality;
	Switch activeFtp;
	Switch emailLoginRequired;
	Switch secureEmail;
	Switch soundEffects;
	Switch purgeVoiceOnUpload;
    Switch resetJobNumberDaily;
    Switch writeToSDCard;
    /**
     * These buttons are only set for display. The value that gets saved comes from
     * recordModeChoiceSTR, not from asking which button is checked.
     */
    RadioButton radioChoice;
    RadioButton radioInsert;
    RadioButton radioAppend;
    RadioButton radioOverwrite;


	/**
	 * Database helper used both for the load query and for the save UPDATE. onRestart replaces it
	 * with a fresh instance.
	 */
	SqlHandler sqlHandler;
    EditText registeredUntilDate;

    /**
     * Binds the widgets, shows the code defaults, then loads the stored row. The order matters:
     * the load can only overwrite fields that are already bound and prefilled, and a null column
     * falls back to the default set just before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setting_view);
		
		// Every widget field is bound from the layout here. A lookup that finds no view of that id
		// would leave its field null for the rest of the activity.
		URL = (EditText)findViewById(R.id.textUrlInitialSettings);
		port = (EditText)findViewById(R.id.textPortInitialSettings);
		advancedURL = (EditText)findViewById(R.id.textAdvancedUrlInitialSettings);
		URLWifi = (EditText)findViewById(R.id.textURLWifiInitialSettings);
		portWifi = (EditText)findViewById(R.id.textPortWifiInitialSettings);
		advancedURLWifi = (EditText)findViewById(R.id.textAdvancedURLWifiInitialSettings);
		userName = (EditText)findViewById(R.id.textUserNameInitialSettings);
		userID = (EditText)findViewById(R.id.textUserIdInitialSettings);
		account = (EditText)findViewById(R.id.textAccountlInitialSettings);
        defaultWorkType0 = (EditText)findViewById(R.id.textWorkType0InitialSettings);
        defaultWorkType1 = (EditText)findViewById(R.id.textWorkType1InitialSettings);
        defaultWorkType2 = (EditText)findViewById(R.id.textWorkType2InitialSettings);
        defaultWorkType3 = (EditText)findViewById(R.id.textWorkType3InitialSettings);
        defaultWorkType4 = (EditText)findViewById(R.id.textWorkType4InitialSettings);
        defaultWorkType5 = (EditText)findViewById(R.id.textWorkType5InitialSettings);
        defaultTypist0 = (EditText)findViewById(R.id.textTypist0InitialSettings);
        defaultTypist1 = (EditText)findViewById(R.id.textTypist1InitialSettings);
        defaultTypist2 = (EditText)findViewById(R.id.textTypist2InitialSettings);
        defaultTypist3 = (EditText)findViewById(R.id.textTypist3InitialSettings);
        defaultTypist4 = (EditText)findViewById(R.id.textTypist4InitialSettings);
        defaultTypist5 = (EditText)findViewById(R.id.textTypist5InitialSettings);
        defaultSubjectID = (EditText)findViewById(R.id.textSubjectInitialSettings);
        defaultDepartment = (EditText)findViewById(R.id.textDepartmentInitialSettings);
		quickLaunchChoice = (EditText)findViewById(R.id.textQuickLaunchSelectionInitialSettings);
        purgeDays = (EditText)findViewById(R.id.textPurgeAfterDaysIncrementInitialSettings);
        pin = (EditText)findViewById(R.id.textPinInitialSettings);
        revPlayIncrement = (EditText)findViewById(R.id.textRevPlayIncrementInitialSettings);
	    // Switch and radio button lookups use the same id-to-field pairing as the text fields
	    // above. The switch ids must be Switch views and the radio ids RadioButton views, or the
	    // casts fail.
	    retainOnSend = (Switch)findViewById(R.id.switchRetainJobDataInitialSettings);
		sendQuickLaunch = (Switch)findViewById(R.id.switchSendQuickLaunchInitialSettings);
		promptOnSend = (Switch)findViewById(R.id.switchPromptOnSendInitialSettings);
		useAltWav = (Switch)findViewById(R.id.switchWavExtensionInitialSettings);
		useAsrQuality = (Switch)findViewById(R.id.switchASRQualityInitialSettings);
		activeFtp = (Switch)findViewById(R.id.switchActiveFTPInitialSettings);
		emailLoginRequired = (Switch)findViewById(R.id.switchEmailLoginRequiredInitialSettings);
		secureEmail = (Switch)findViewById(R.id.switchSecureEmailInitialSettings);
		soundEffects = (Switch)findViewById(R.id.switchSoundEffectsInitialSettings);
		purgeVoiceOnUpload = (Switch)findViewById(R.id.switchPurgeVoiceOnUploadInitialSettings);
        writeToSDCard = (Switch)findViewById(R.id.switchWriteToSDCardInitialSettings);
        resetJobNumberDaily = (Switch)findViewById(R.id.switchResetJobNumberDailyInitialSettings);
        radioChoice = (RadioButton)findViewById(R.id.radio_ChoiceInitialSettings);
        radioInsert = (RadioButton)findViewById(R.id.radio_InsertInitialSettings);
        radioAppend = (RadioButton)findViewById(R.id.radio_AppendInitialSettings);
        radioOverwrite = (RadioButton)findViewById(R.id.radio_OverwriteInitialSettings);

		// Built-in defaults shown when the table has no row or the matching column is null. A
		// non-null stored value replaces each of them below. Only these four fields get a value
		// from code; the rest start with whatever the layout gives them.
		URL.setText("http://upload.example:3334/iphoneupload.php");
		port.setText("3334");
		userName.setText("DroidTest");
		userID.setText("1111");
		
		// Reads every column of settings. Only the first row of the result is ever copied into the
		// form.
		sqlHandler = new SqlHandler(getApplicationContext());
			String selectQuery="SELECT * FROM settings ";
			Cursor c1 = sqlHandler.selectQuery(selectQuery);

			// With no cursor or an empty result, every widget and recordModeChoiceSTR keep their
			// current values, so the form shows the defaults above.
			if (c1 != null && c1.getCount() != 0) { // Data Base Table must have
													// some record as profile
													// details

				if (c1.moveToFirst()) {

					// Each column is copied only when non-null, so a null in the table leaves the
					// field's current text (default or empty) in place instead of clearing it.
					// getColumnIndex requires every named column to exist in the settings table.
					if (c1.getString(c1.getColumnIndex("URL")) != null)
						URL.setText(c1.getString(c1.getColumnIndex("URL")));
					if (c1.getString(c1.getColumnIndex("port")) != null)
						port.setText(c1.getString(c1.getColumnIndex("port")));
					if (c1.getString(c1.getColumnIndex("userName")) != null)
						userName.setText(c1.getString(c1
								.getColumnIndex("userName")));
					if (c1.getString(c1.getColumnIndex("userID")) != null)
						userID.setText(c1.getString(c1.getColumnIndex("userID")));
					if (c1.getString(c1.getColumnIndex("account")) != null)
						account.setText(c1
								.getString(c1.getColumnIndex("account")));
					if (c1.getString(c1.getColumnIndex("advancedURL")) != null)
						advancedURL.setText(c1.getString(c1.getColumnIndex("advancedURL")));
                    if (c1.getString(c1.getColumnIndex("defaultWorkType0")) != null)
                        defaultWorkType0.setText(c1.getString(c1.getColumnIndex("defaultWorkType0")));
                    if (c1.getString(c1.getColumnIndex("defaultWorkType1")) != null)
                        defaultWorkType1.setText(c1.getString(c1.getColumnIndex("defaultWorkType1")));
                    if (c1.getString(c1.getColumnIndex("defaultWorkType2")) != null)
                        defaultWorkType2.setText(c1.getString(c1.getColumnIndex("defaultWorkType2")));
                    if (c1.getString(c1.getColumnIndex("defaultWorkType3")) != null)
                        defaultWorkType3.setText(c1.getString(c1.getColumnIndex("defaultWorkType3")));
                    if (c1.getString(c1.getColumnIndex("defaultWorkType4")) != null)
                        defaultWorkType4.setText(c1.getString(c1.getColumnIndex("defaultWorkType4")));
                    if (c1.getString(c1.getColumnIndex("defaultWorkType5")) != null)
                        defaultWorkType5.setText(c1.getString(c1.getColumnIndex("defaultWorkType5")));
                    if (c1.getString(c1.getColumnIndex("defaultTypist0")) != null)
                        defaultTypist0.setText(c1.getString(c1.getColumnIndex("defaultTypist0")));
                    if (c1.getString(c1.getColumnIndex("defaultTypist1")) != null)
                        defaultTypist1.setText(c1.getString(c1.getColumnIndex("defaultTypist1")));
                    if (c1.getString(c1.getColumnIndex("defaultTypist2")) != null)
                        defaultTypist2.setText(c1.getString(c1.getColumnIndex("defaultTypist2")));
                    if (c1.getString(c1.getColumnIndex("defaultTypist3")) != null)
                        defaultTypist3.setText(c1.getString(c1.getColumnIndex("defaultTypist3")));
                    if (c1.getString(c1.getColumnIndex("defaultTypist4")) != null)
                        defaultTypist4.setText(c1.getString(c1.getColumnIndex("defaultTypist4")));
                    if (c1.getString(c1.getColumnIndex("defaultTypist5")) != null)
                        defaultTypist5.setText(c1.getString(c1.getColumnIndex("defaultTypist5")));
                    if (c1.getString(c1.getColumnIndex("defaultSubjectID")) != null)
                        defaultSubjectID.setText(c1.getString(c1.getColumnIndex("defaultSubjectID")));
                    if (c1.getString(c1.getColumnIndex("defaultDepartment")) != null)
                        defaultDepartment.setText(c1.getString(c1.getColumnIndex("defaultDepartment")));
                    if (c1.getString(c1.getColumnIndex("quickLaunchChoice")) != null)
					    quickLaunchChoice.setText(c1.getString(c1.getColumnIndex("quickLaunchChoice")));
                    if (c1.getString(c1.getColumnIndex("purgeDays")) != null)
					    purgeDays.setText(c1.getString(c1.getColumnIndex("purgeDays")));
					// Switch columns go through Boolean.valueOf, which gives true only for "true"
					// in any letter case. For example, "TRUE" checks the switch, while "1", "yes"
					// or an empty string leaves it unchecked.
					if (c1.getString(c1.getColumnIndex("retainOnSend")) != null)
						retainOnSend.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("retainOnSend"))));
					if (c1.getString(c1.getColumnIndex("sendQuickLaunch")) != null)
                        sendQuickLaunch.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("sendQuickLaunch"))));
                    if (c1.getString(c1.getColumnIndex("promptOnSend")) != null)
                        promptOnSend.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("promptOnSend"))));
                    if (c1.getString(c1.getColumnIndex("useAltWav")) != null)
                        useAltWav.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("useAltWav"))));
                    if (c1.getString(c1.getColumnIndex("useAsrQuality")) != null)
                        useAsrQuality.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("useAsrQuality"))));
                    if (c1.getString(c1.getColumnIndex("activeFtp")) != null)
                        activeFtp.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("activeFtp"))));
                    if (c1.getString(c1.getColumnIndex("emailLoginRequired")) != null)
                        emailLoginRequired.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("emailLoginRequired"))));
                    if (c1.getString(c1.getColumnIndex("secureEmail")) != null)
                        secureEmail.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("secureEmail"))));
                    if (c1.getString(c1.getColumnIndex("soundEffects")) != null)
                        soundEffects.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("soundEffects"))));
                    if (c1.getString(c1.getColumnIndex("purgeVoiceOnUpload")) != null)
                        purgeVoiceOnUpload.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("purgeVoiceOnUpload"))));
                    // The Wi-Fi and later columns follow the same null-skipping pattern. The order
                    // of these reads does not matter because each one touches only its own widget.
                    if(c1.getString(c1.getColumnIndex("revPlayIncrement")) !=null)
                        revPlayIncrement.setText(c1.getString(c1.getColumnIndex("revPlayIncrement")));
                    if(c1.getString(c1.getColumnIndex("pin")) !=null)
                        pin.setText(c1.getString(c1.getColumnIndex("pin")));
                    if(c1.getString(c1.getColumnIndex("URLWifi")) !=null)
                        URLWifi.setText(c1.getString(c1.getColumnIndex("URLWifi")));
                    if(c1.getString(c1.getColumnIndex("portWifi")) !=null)
                        portWifi.setText(c1.getString(c1.getColumnIndex("portWifi")));
                    if(c1.getString(c1.getColumnIndex("advancedURLWifi")) !=null)
                        advancedURLWifi.setText(c1.getString(c1.getColumnIndex("advancedURLWifi")));
                    if(c1.getString(c1.getColumnIndex("resetJobNumberDaily")) !=null)
                        resetJobNumberDaily.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("resetJobNumberDaily"))));
                    if(c1.getString(c1.getColumnIndex("writeToSDCard")) !=null)
                        writeToSDCard.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("writeToSDCard"))));

                    // A non-null stored mode replaces recordModeChoiceSTR and checks the button
                    // whose label matches it exactly. The comparison is case-sensitive, so
                    // "append" checks no button, yet that string is still kept and written back
                    // unchanged by the next save.
                    if(c1.getString(c1.getColumnIndex("recordModeChoice")) !=null) {
                        recordModeChoiceSTR = c1.getString(c1.getColumnIndex("recordModeChoice"));
                        // The four tests are independent ifs, so at most one can match a given
                        // string. If none matches, no button is checked.
                        if(recordModeChoiceSTR.equals("Choice"))
                            radioChoice.setChecked(true);
                    if(recordModeChoiceSTR.equals("Insert"))
                        radioInsert.setChecked(true);
                    if(recordModeChoiceSTR.equals("Append"))
                        radioAppend.setChecked(true);
                    if(recordModeChoiceSTR.equals("Overwrite"))
                        radioOverwrite.setChecked(true);
                    }

                }
			}
        // Releases the cursor once its first row has been copied into the widgets.
        c1.close();
            }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Worked example: O'Brien becomes O''Brien, which a quoted SQL literal reads back as the
        // original single quote. The value must be non-null; the EditText text passed in by both
        // save methods is.
        return value.replace("'", "''");
    }
	
	/**
	 * Click handler that saves first, so the form's current edits are in the table before
	 * AboutView opens. When the user comes back, onRestart reloads those same saved values.
	 */
	public void aboutInitialSettings(View view){
		// Saving before startActivity matters. Without it, onRestart would reload the older table
		// values and overwrite the edits still in the fields.
		saveSettings();
		Intent intent=new Intent(this,AboutView.class);
		startActivity(intent);
	}

	/**
	 * Writes the whole form to the settings table and leaves the activity open. The body is the
	 * same as saveInitialSettings, which also calls finish afterwards.
	 */
	public void saveSettings(){
        // Every text value is escaped, so a quote typed into a field ends up as data inside the
        // literal instead of ending it.
        String URLStr=escapeSql(URL.getText().toString());
        String portStr=escapeSql(port.getText().toString());
        String userNameStr=escapeSql(userName.getText().toString());
        String userIDStr=escapeSql(userID.getText().toString());
        String advancedURLStr=escapeSql(advancedURL.getText().toString());
        String URLWifiStr=escapeSql(URLWifi.getText().toString());
        String portWifiStr=escapeSql(portWifi.getText().toString());
        String advancedURLWifiStr = escapeSql(advancedURLWifi.getText().toString());
        String accountStr=escapeSql(account.getText().toString());
        String defaultWorkType0Str=escapeSql(defaultWorkType0.getText().toString());
        String defaultWorkType1Str=escapeSql(defaultWorkType1.getText().toString());
        String defaultWorkType2Str=escapeSql(defaultWorkType2.getText().toString());
        String defaultWorkType3Str=escapeSql(defaultWorkType3.getText().toString());
        String defaultWorkType4Str=escapeSql(defaultWorkType4.getText().toString());
        String defaultWorkType5Str=escapeSql(defaultWorkType5.getText().toString());
        String defaultTypist0Str=escapeSql(defaultTypist0.getText().toString());
        String defaultTypist1Str=escapeSql(defaultTypist1.getText().toString());
        String defaultTypist2Str=escapeSql(defaultTypist2.getText().toString());
        String defaultTypist3Str=escapeSql(defaultTypist3.getText().toString());
        String defaultTypist4Str=escapeSql(defaultTypist4.getText().toString());
        String defaultTypist5Str=escapeSql(defaultTypist5.getText().toString());
        String defaultSubjectIDStr=escapeSql(defaultSubjectID.getText().toString());
        String defaultDepartmentStr=escapeSql(defaultDepartment.getText().toString());

	    String quickLaunchChoiceStr =escapeSql(quickLaunchChoice.getText().toString());
		String purgeDaysStr =escapeSql(purgeDays.getText().toString());
		String pinStr=escapeSql(pin.getText().toString());
		String revPlayIncrementStr=escapeSql(revPlayIncrement.getText().toString());
		// Switch states become the literal strings "true" or "false", the same form that
		// Boolean.valueOf in the loaders turns back into a checked state.
		String retainOnSendStr="false";
		if(retainOnSend.isChecked())
			retainOnSendStr="true";
		String sendQuickLaunchStr="false";
		if(sendQuickLaunch.isChecked())
      sendQuickLaunchStr="true";
    String promptOnSendStr="false";
    if(promptOnSend.isChecked())
      promptOnSendStr="true";
    String useAltWavStr="false";
    if(useAltWav.isChecked())
      useAltWavStr="true";
    String useAsrQualityStr="false";
    if(useAsrQuality.isChecked())
       useAsrQualityStr="true";
    String activeFtpStr="false";
    if(activeFtp.isChecked())
       activeFtpStr="true";
    String emailLoginRequiredStr="false";
    if(emailLoginRequired.isChecked())
       emailLoginRequiredStr="true";
    String secureEmailStr="false";
    if(secureEmail.isChecked())
       secureEmailStr="true";
    String soundEffectsStr="false";
    if(soundEffects.isChecked())
       soundEffectsStr="true";
    String purgeVoiceOnUploadStr="false";
    if(purgeVoiceOnUpload.isChecked())
       purgeVoiceOnUploadStr="true";
       String resetJobNumberDailyStr="false";
        if(resetJobNumberDaily.isChecked())
            resetJobNumberDailyStr ="true";
        String writeToSDCardStr="false";
        if(writeToSDCard.isChecked())
            writeToSDCardStr ="true";

		// A single UPDATE with no WHERE clause, so it sets these columns on every row of settings,
		// and changes nothing if the table has no row. Every value, including port, pin and
		// purgeDays, is written as quoted text.
		String updateQuery = "UPDATE settings SET URl='"+URLStr+"', port='"+portStr+"', userName='"+userNameStr+"', userID='"+userIDStr
				+"', advancedURL='"+advancedURLStr+"',"+"defaultWorkType0='"+defaultWorkType0Str+"', defaultWorkType1='"+defaultWorkType1Str+"'," +
                "defaultWorkType2='"+defaultWorkType2Str+"', defaultWorkType3='"+defaultWorkType3Str+"'," +
                "defaultWorkType4='"+defaultWorkType4Str+"', defaultWorkType5='"+defaultWorkType5Str+"'," +
                "defaultTypist0='"+defaultTypist0Str+"', defaultTypist1='"+defaultTypist1Str+"'," +
                "defaultTypist2='"+defaultTypist2Str+"', defaultTypist3='"+defaultTypist3Str+"'," +
                "defaultTypist4='"+defaultTypist4Str+"', defaultTypist5='"+defaultTypist5Str+"'," +
                "defaultSubjectID='"+defaultSubjectIDStr+"', defaultDepartment='"+defaultDepartmentStr+"'," +
                "quickLaunchChoice='"+quickLaunchChoiceStr+"', purgeDays='"+purgeDaysStr+"'," +
                "account='"+accountStr+"', recordModeChoice='"+recordModeChoiceSTR+"',"+
                "pin='"+pinStr+"', revPlayIncrement='"+revPlayIncrementStr+"'," +
				"URLWifi='"+URLWifiStr+"', portWifi='"+portWifiStr+"'," +
				"advancedURLWifi='" + advancedURLWifiStr + "', resetJobNumberDaily='" + resetJobNumberDailyStr + "'," +
                "writeToSDCard='" + writeToSDCardStr + "'," + "retainOnSend='" +
                retainOnSendStr + "', sendQuickLaunch='" + sendQuickLaunchStr + "',"+
                "promptOnSend='" + promptOnSendStr + "', useAltWav='" + useAltWavStr + "',"+
                "useAsrQuality='" + useAsrQualityStr + "', activeFtp='" + activeFtpStr + "',"+
                "emailLoginRequired='" + emailLoginRequiredStr + "', secureEmail='" + secureEmailStr + "',"+
                "soundEffects='" + soundEffectsStr + "', purgeVoiceOnUpload='" + purgeVoiceOnUploadStr + "'";
		// Runs the statement through SqlHandler. This method reads no result or row count back.
		sqlHandler.executeQuery(updateQuery);
	}
	
	/**
	 * Save-button handler. It builds and runs the same UPDATE as saveSettings from the same
	 * widgets, then closes the screen.
	 */
	public void saveInitialSettings(View view){
        // Same escaping as in saveSettings. Each text field is read once here, so the values
        // written all come from the same moment.
        String URLStr=escapeSql(URL.getText().toString());
        String portStr=escapeSql(port.getText().toString());
        String userNameStr=escapeSql(userName.getText().toString());
        String userIDStr=escapeSql(userID.getText().toString());
        String advancedURLStr=escapeSql(advancedURL.getText().toString());
        String URLWifiStr=escapeSql(URLWifi.getText().toString());
        String portWifiStr=escapeSql(portWifi.getText().toString());
        String advancedURLWifiStr = escapeSql(advancedURLWifi.getText().toString());
		String accountStr=escapeSql(account.getText().toString());
        String defaultWorkType0Str=escapeSql(defaultWorkType0.getText().toString());
        String defaultWorkType1Str=escapeSql(defaultWorkType1.getText().toString());
        String defaultWorkType2Str=escapeSql(defaultWorkType2.getText().toString());
        String defaultWorkType3Str=escapeSql(defaultWorkType3.getText().toString());
        String defaultWorkType4Str=escapeSql(defaultWorkType4.getText().toString());
        String defaultWorkType5Str=escapeSql(defaultWorkType5.getText().toString());
        String defaultTypist0Str=escapeSql(defaultTypist0.getText().toString());
        String defaultTypist1Str=escapeSql(defaultTypist1.getText().toString());
        String defaultTypist2Str=escapeSql(defaultTypist2.getText().toString());
        String defaultTypist3Str=escapeSql(defaultTypist3.getText().toString());
        String defaultTypist4Str=escapeSql(defaultTypist4.getText().toString());
        String defaultTypist5Str=escapeSql(defaultTypist5.getText().toString());
        String defaultSubjectIDStr=escapeSql(defaultSubjectID.getText().toString());
        String defaultDepartmentStr=escapeSql(defaultDepartment.getText().toString());
	    String quickLaunchChoiceStr =escapeSql(quickLaunchChoice.getText().toString());
		String purgeDaysStr =escapeSql(purgeDays.getText().toString());
		String pinStr=escapeSql(pin.getText().toString());
		String revPlayIncrementStr=escapeSql(revPlayIncrement.getText().toString());
		// Same "true"/"false" encoding as saveSettings, so either save path produces rows the
		// loaders read back identically.
		String retainOnSendStr="false";
		if(retainOnSend.isChecked())
			retainOnSendStr="true";
		String sendQuickLaunchStr="false";
		if(sendQuickLaunch.isChecked())
      sendQuickLaunchStr="true";
    String promptOnSendStr="false";
    if(promptOnSend.isChecked())
      promptOnSendStr="true";
    String useAltWavStr="false";
    if(useAltWav.isChecked())
      useAltWavStr="true";
    String useAsrQualityStr="false";
    if(useAsrQuality.isChecked())
       useAsrQualityStr="true";
    String activeFtpStr="false";
    if(activeFtp.isChecked())
       activeFtpStr="true";
    String emailLoginRequiredStr="false";
    if(emailLoginRequired.isChecked())
       emailLoginRequiredStr="true";
    String secureEmailStr="false";
    if(secureEmail.isChecked())
       secureEmailStr="true";
    String soundEffectsStr="false";
    if(soundEffects.isChecked())
       soundEffectsStr="true";
    String purgeVoiceOnUploadStr="false";
    if(purgeVoiceOnUpload.isChecked())
       purgeVoiceOnUploadStr="true";
		String resetJobNumberDailyStr="false";
		if(resetJobNumberDaily.isChecked())
			resetJobNumberDailyStr ="true";
        String writeToSDCardStr="false";
        if(writeToSDCard.isChecked())
            writeToSDCardStr ="true";

		// The column list and values match saveSettings exactly. A column added to one must also
		// be added to the other and to both loaders, or it will not round-trip.
		String updateQuery = "UPDATE settings SET URl='"+URLStr+"', port='"+portStr+"', userName='"+userNameStr+"', userID='"+userIDStr
		+"', advancedURL='"+advancedURLStr+"',"+"defaultWorkType0='"+defaultWorkType0Str+"', defaultWorkType1='"+defaultWorkType1Str+"'," +
        "defaultWorkType2='"+defaultWorkType2Str+"', defaultWorkType3='"+defaultWorkType3Str+"'," +
        "defaultWorkType4='"+defaultWorkType4Str+"', defaultWorkType5='"+defaultWorkType5Str+"'," +
        "defaultTypist0='"+defaultTypist0Str+"', defaultTypist1='"+defaultTypist1Str+"'," +
        "defaultTypist2='"+defaultTypist2Str+"', defaultTypist3='"+defaultTypist3Str+"'," +
        "defaultTypist4='"+defaultTypist4Str+"', defaultTypist5='"+defaultTypist5Str+"'," +
        "defaultSubjectID='"+defaultSubjectIDStr+"', defaultDepartment='"+defaultDepartmentStr+"'," +
        "quickLaunchChoice='"+quickLaunchChoiceStr+"', purgeDays='"+purgeDaysStr+"'," +
			"account='"+accountStr+"', recordModeChoice='"+recordModeChoiceSTR+"',"+
			"pin='"+pinStr+"', revPlayIncrement='"+revPlayIncrementStr+"'," +
			"URLWifi='"+URLWifiStr+"', portWifi='"+portWifiStr+"'," +
			"advancedURLWifi='" + advancedURLWifiStr + "', resetJobNumberDaily='" + resetJobNumberDailyStr + "'," +
                "writeToSDCard='" + writeToSDCardStr + "'," + "retainOnSend='" + retainOnSendStr +
                "', sendQuickLaunch='" + sendQuickLaunchStr + "',"+
                "promptOnSend='" + promptOnSendStr + "', useAltWav='" + useAltWavStr + "',"+
                "useAsrQuality='" + useAsrQualityStr + "', activeFtp='" + activeFtpStr + "',"+
                "emailLoginRequired='" + emailLoginRequiredStr + "', secureEmail='" + secureEmailStr + "',"+
                "soundEffects='" + soundEffectsStr + "', purgeVoiceOnUpload='" + purgeVoiceOnUploadStr + "'";
		// The update runs before finish, so the table already holds the new values when the
		// activity closes.
		sqlHandler.executeQuery(updateQuery);
		
		// Closes this activity once the UPDATE has been issued.
		this.finish();
	}
	
	/**
	 * Closes without writing anything. Edits made since the last save are dropped, although
	 * anything already saved by aboutInitialSettings stays in the table.
	 */
	public void cancelInitialSettings(View view){
		this.finish();
	}

    /**
     * Updates recordModeChoiceSTR from the clicked radio button. The view must be a RadioButton
     * because it is cast before its id is checked. Only a button that is now checked changes the
     * value, and any other id leaves it unchanged. For example, tapping the Append button sets
     * "Append", which the next save writes out.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            // Each case sets only the in-memory string. Nothing reaches the database until
            // saveSettings or saveInitialSettings runs.
            case R.id.radio_ChoiceInitialSettings:
                if (checked)
                    recordModeChoiceSTR = "Choice";
                break;
            case R.id.radio_InsertInitialSettings:
                if (checked)
                    recordModeChoiceSTR = "Insert";
                break;
            case R.id.radio_AppendInitialSettings:
                if (checked)
                    recordModeChoiceSTR = "Append";
                break;
            case R.id.radio_OverwriteInitialSettings:
                if (checked)
                    recordModeChoiceSTR ="Overwrite";
                break;
        }
    }

    /**
     * Reloads the same columns as onCreate when the activity returns from being stopped, such as
     * after aboutInitialSettings opened AboutView, so the form shows what is now in the table.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Creates a new SqlHandler in place of the one built in onCreate. Both save methods then
        // use this newer instance.
        sqlHandler = new SqlHandler(getApplicationContext());
        String selectQuery="SELECT * FROM settings ";
        Cursor c1 = sqlHandler.selectQuery(selectQuery);

        // Same guard as in onCreate: no cursor or no rows leaves every widget, and
        // recordModeChoiceSTR, exactly as it is now.
        if (c1 != null && c1.getCount() != 0) { // Data Base Table must have
            // some record as profile
            // details

            if (c1.moveToFirst()) {

                // Null columns are skipped here too, so any field whose column is null keeps the
                // text it already has, including unsaved edits, instead of being reset to a
                // default.
                if (c1.getString(c1.getColumnIndex("URL")) != null)
                    URL.setText(c1.getString(c1.getColumnIndex("URL")));
                if (c1.getString(c1.getColumnIndex("port")) != null)
                    port.setText(c1.getString(c1.getColumnIndex("port")));
                if (c1.getString(c1.getColumnIndex("userName")) != null)
                    userName.setText(c1.getString(c1
                            .getColumnIndex("userName")));
                if (c1.getString(c1.getColumnIndex("userID")) != null)
                    userID.setText(c1.getString(c1.getColumnIndex("userID")));
                if (c1.getString(c1.getColumnIndex("account")) != null)
                    account.setText(c1
                            .getString(c1.getColumnIndex("account")));
                if (c1.getString(c1.getColumnIndex("advancedURL")) != null)
                    advancedURL.setText(c1.getString(c1.getColumnIndex("advancedURL")));
                if (c1.getString(c1.getColumnIndex("defaultWorkType0")) != null)
                    defaultWorkType0.setText(c1.getString(c1.getColumnIndex("defaultWorkType0")));
                if (c1.getString(c1.getColumnIndex("defaultWorkType1")) != null)
                    defaultWorkType1.setText(c1.getString(c1.getColumnIndex("defaultWorkType1")));
                if (c1.getString(c1.getColumnIndex("defaultWorkType2")) != null)
                    defaultWorkType2.setText(c1.getString(c1.getColumnIndex("defaultWorkType2")));
                if (c1.getString(c1.getColumnIndex("defaultWorkType3")) != null)
                    defaultWorkType3.setText(c1.getString(c1.getColumnIndex("defaultWorkType3")));
                if (c1.getString(c1.getColumnIndex("defaultWorkType4")) != null)
                    defaultWorkType4.setText(c1.getString(c1.getColumnIndex("defaultWorkType4")));
                if (c1.getString(c1.getColumnIndex("defaultWorkType5")) != null)
                    defaultWorkType5.setText(c1.getString(c1.getColumnIndex("defaultWorkType5")));
                if (c1.getString(c1.getColumnIndex("defaultTypist0")) != null)
                    defaultTypist0.setText(c1.getString(c1.getColumnIndex("defaultTypist0")));
                if (c1.getString(c1.getColumnIndex("defaultTypist1")) != null)
                    defaultTypist1.setText(c1.getString(c1.getColumnIndex("defaultTypist1")));
                if (c1.getString(c1.getColumnIndex("defaultTypist2")) != null)
                    defaultTypist2.setText(c1.getString(c1.getColumnIndex("defaultTypist2")));
                if (c1.getString(c1.getColumnIndex("defaultTypist3")) != null)
                    defaultTypist3.setText(c1.getString(c1.getColumnIndex("defaultTypist3")));
                if (c1.getString(c1.getColumnIndex("defaultTypist4")) != null)
                    defaultTypist4.setText(c1.getString(c1.getColumnIndex("defaultTypist4")));
                if (c1.getString(c1.getColumnIndex("defaultTypist5")) != null)
                    defaultTypist5.setText(c1.getString(c1.getColumnIndex("defaultTypist5")));
                if (c1.getString(c1.getColumnIndex("defaultSubjectID")) != null)
                    defaultSubjectID.setText(c1.getString(c1.getColumnIndex("defaultSubjectID")));
                if (c1.getString(c1.getColumnIndex("defaultDepartment")) != null)
                    defaultDepartment.setText(c1.getString(c1.getColumnIndex("defaultDepartment")));
                if (c1.getString(c1.getColumnIndex("quickLaunchChoice")) != null)
                    quickLaunchChoice.setText(c1.getString(c1.getColumnIndex("quickLaunchChoice")));
                if (c1.getString(c1.getColumnIndex("purgeDays")) != null)
                    purgeDays.setText(c1.getString(c1.getColumnIndex("purgeDays")));
                // The switches decode the same way as in onCreate. A stored "false" unchecks a
                // switch the user had turned on without saving.
                if (c1.getString(c1.getColumnIndex("retainOnSend")) != null)
                    retainOnSend.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("retainOnSend"))));
                if (c1.getString(c1.getColumnIndex("sendQuickLaunch")) != null)
                    sendQuickLaunch.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("sendQuickLaunch"))));
                if (c1.getString(c1.getColumnIndex("promptOnSend")) != null)
                    promptOnSend.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("promptOnSend"))));
                if (c1.getString(c1.getColumnIndex("useAltWav")) != null)
                    useAltWav.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("useAltWav"))));
                if (c1.getString(c1.getColumnIndex("useAsrQuality")) != null)
                    useAsrQuality.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("useAsrQuality"))));
                if (c1.getString(c1.getColumnIndex("activeFtp")) != null)
                    activeFtp.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("activeFtp"))));
                if (c1.getString(c1.getColumnIndex("emailLoginRequired")) != null)
                    emailLoginRequired.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("emailLoginRequired"))));
                if (c1.getString(c1.getColumnIndex("secureEmail")) != null)
                    secureEmail.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("secureEmail"))));
                if (c1.getString(c1.getColumnIndex("soundEffects")) != null)
                    soundEffects.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("soundEffects"))));
                if (c1.getString(c1.getColumnIndex("purgeVoiceOnUpload")) != null)
                    purgeVoiceOnUpload.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("purgeVoiceOnUpload"))));
                if(c1.getString(c1.getColumnIndex("revPlayIncrement")) !=null)
                    revPlayIncrement.setText(c1.getString(c1.getColumnIndex("revPlayIncrement")));
                if(c1.getString(c1.getColumnIndex("pin")) !=null)
                    pin.setText(c1.getString(c1.getColumnIndex("pin")));
                if(c1.getString(c1.getColumnIndex("URLWifi")) !=null)
                    URLWifi.setText(c1.getString(c1.getColumnIndex("URLWifi")));
                if(c1.getString(c1.getColumnIndex("portWifi")) !=null)
                    portWifi.setText(c1.getString(c1.getColumnIndex("portWifi")));
                if(c1.getString(c1.getColumnIndex("advancedURLWifi")) !=null)
                    advancedURLWifi.setText(c1.getString(c1.getColumnIndex("advancedURLWifi")));
                if(c1.getString(c1.getColumnIndex("resetJobNumberDaily")) !=null)
                    resetJobNumberDaily.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("resetJobNumberDaily"))));
                if(c1.getString(c1.getColumnIndex("writeToSDCard")) !=null)
                    writeToSDCard.setChecked(Boolean.valueOf(c1.getString(c1.getColumnIndex("writeToSDCard"))));

                // As in onCreate, a non-null stored mode replaces recordModeChoiceSTR, including a
                // mode that was clicked but never saved, and checks the matching button.
                if(c1.getString(c1.getColumnIndex("recordModeChoice")) !=null) {
                    recordModeChoiceSTR = c1.getString(c1.getColumnIndex("recordModeChoice"));
                    if(recordModeChoiceSTR.equals("Choice"))
                        radioChoice.setChecked(true);
                    if(recordModeChoiceSTR.equals("Insert"))
                        radioInsert.setChecked(true);
                    if(recordModeChoiceSTR.equals("Append"))
                        radioAppend.setChecked(true);
                    if(recordModeChoiceSTR.equals("Overwrite"))
                        radioOverwrite.setChecked(true);
                }

            }
        }
        // Releases the reload cursor after its first row has been copied into the widgets.
        c1.close();
    }
}
