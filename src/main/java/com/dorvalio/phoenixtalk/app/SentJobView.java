/*
 * Lists dictations marked 'Sent', newest first, and asks the transcription server for status
 * updates on them. showList builds date-grouped ContactListItems from the database the same way
 * the saved-jobs screen does. While doing so, it collects job numbers or file names for every job
 * whose status is not completed. It then starts a background thread that posts a pipe-separated
 * lookup request to the first reachable configured server URL. That thread passes any reply to
 * SqlHandler.updateMobileJobData. Taps open PlayJobView, long presses delete the job after
 * confirmation, and menu items share the Utilities activityClose flag with the saved-jobs screen.
 */
package com.dorvalio.phoenixtalk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SentJobView extends ActionBarActivity {
	SqlHandler sqlHandler;
	ListView lvCustomList;
	Utilities utl;
	/**
	 * Used only by the background thread in showList, for the reachability checks and the status
	 * POST.
	 */
	HttpInterface http;
	public final static String EXTRA_MESSAGE = "com.dorvalio.phoenixtalk.MESSAGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sent_job_view);
		lvCustomList = (ListView) findViewById(R.id.lv_custom_list);
		sqlHandler = new SqlHandler(this);
		// Called before showList, whose background thread reads the advancedURL fields from
		// sqlHandler.
		sqlHandler.initializeGlobals();	
		http=new HttpInterface();
		
		showList();
		
		lvCustomList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View clickedView,
					int position, long rowId) {
				final ContactListItems contactListItems = (ContactListItems) parent.getItemAtPosition(position);
				// Header rows (subjectId "header") cannot be deleted; the long press is still
				// consumed below.
				if(!contactListItems.getSubjectId().equals("header")){
					// quotes in the file name are doubled for the SQL literal
					final String delQuery= "DELETE FROM dictations WHERE audioFileName='"+String.valueOf(contactListItems.getAudioFileName()).replace("'", "''") +"' ";
					final String delFile=contactListItems.getAudioFileName();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							SentJobView.this);
					// set title
					alertDialogBuilder.setTitle("Delete This Job");

					// set dialog message
					alertDialogBuilder
							.setMessage("Are you Sure you want to Delete this dictation?")
							.setCancelable(false)
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											sqlHandler.executeQuery(delQuery);   
											
											showList();
											File newFile = new File(delFile);
						 				
											newFile.delete();
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});

					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
				}
					
					return true;
			}

		});
		lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View clickedView,
					int position, long rowId) {
				final ContactListItems contactListItems = (ContactListItems) parent
						.getItemAtPosition(position);
				if (!contactListItems.getSubjectId().equals("header")) {
					// Same layout as the SavedJobView message. Index 9 carries the status text
					// built from the server fields, and it is null for rows without a
					// systemJobNumber.
					String message[] = { contactListItems.getAudioFileName(),
							contactListItems.getSubjectId(),
							contactListItems.getTypist(),
							contactListItems.getWorkType(),
							contactListItems.getDepartment(),
							contactListItems.getPriority(),
							contactListItems.getJobNumber(),
							contactListItems.getCreatedDate(),
							contactListItems.getJobSentDetails(),
							contactListItems.getCompletedLine(),
							contactListItems.getDateLine()};
					Intent intent = new Intent(SentJobView.this,
							PlayJobView.class);
					intent.putExtra(EXTRA_MESSAGE, message);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sent_job_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean ret = true;
		int id = item.getItemId();

		if (id == R.id.action_mode_close_button) {
			finish(); // Close this activity.
		} else if (id == R.id.action_settings) {
			Intent intent = new Intent(this, initialSettingView.class);
			startActivity(intent);

		}else if (id == R.id.action_savedJobs) {
			utl = Utilities.getInstance();
			// Sets the shared flag and finishes. The value "LaunchSaved" is read by whichever
			// activity checks activityClose next.
			utl.activityClose="LaunchSaved"; 
			finish(); // Close this activity.
			
		}else if (id == R.id.action_sentJobs) {			
			showList();
		
			 
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		utl = Utilities.getInstance();
		// A "MainActivity" flag closes this screen. The list is still rebuilt because finish()
		// does not stop this method.
		if(utl.activityClose.equals("MainActivity")){
			finish();
		}
		showList();
	}

	/**
	 * Each call rebuilds the list and, when there are rows, also starts a new status-request
	 * thread. Every restart, menu refresh or delete therefore sends another request.
	 */
	private void showList() {
		ContactListItems contactListItems;
		ArrayList<ContactListItems> contactList = new ArrayList<ContactListItems>();
		String systemJobDataUpdateRequestFilename;
		String systemJobDataUpdateRequestJobNumber;
		// Comma-separated accumulators for the lookup request. Rows with a server job number are
		// identified by that number, and the others by their bare audio file name.
		systemJobDataUpdateRequestFilename="";
		systemJobDataUpdateRequestJobNumber="";
		final String systemJobDataUpdateRequestFinal;
		contactList.clear();
		String query = "SELECT * FROM dictations WHERE jobDetails = 'Sent' ORDER BY createdDate DESC ";
		Cursor c1 = null;

		c1 = sqlHandler.selectQuery(query);

		if ((c1 == null) || (c1.getCount() == 0)) {
			Toast.makeText(getApplicationContext(),
					"There are no Sent Jobs to list", Toast.LENGTH_SHORT)
					.show();
			lvCustomList.setAdapter(new ContactListAdapter(this, contactList));
			if (c1 != null) c1.close();
		} else {
			if (c1.moveToFirst()) {
			// Tracks the last date-group label so that a header row is added only when the group
			// changes. This relies on the descending createdDate order.
			String header=""; //initialize header for beginning 
			   
				do {
					contactListItems = new ContactListItems();
					double createdMillis = Double.parseDouble(c1.getString(c1.getColumnIndex("createdDate")));
					SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM d  HH:mm");
					String dateString = formatter.format(new Date((long)createdMillis));
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date((long)createdMillis));
					Calendar today = Calendar.getInstance();
					Calendar yesterday = Calendar.getInstance();
					yesterday.add(Calendar.DATE, -1);
					if((calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) && (calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))){ 
						if(header.equals("")){	
							contactListItems.setSubjectLine(" Today");
							contactListItems.setSecondLine("");
							contactListItems.setSubjectId("header");
							contactListItems.setPriority("false");
							contactList.add(contactListItems);	
							
							contactListItems = new ContactListItems();
							contactListItems.setPriority("false");
							header="Today";
						}					
				}else if((calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) && (calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))){ 
						if(!header.equals("Yesterday")){		
							contactListItems.setSubjectLine(" Yesterday");
							contactListItems.setSecondLine("");
							contactListItems.setSubjectId("header");
							contactListItems.setPriority("false");
							contactList.add(contactListItems);							
							contactListItems = new ContactListItems();						
							header="Yesterday";
						}
					}else{
						String year=Integer.toString(calendar.get(Calendar.YEAR));
						if(!header.equals(year)){		
							contactListItems.setSubjectLine(" "+ year);
							contactListItems.setSecondLine("");
							contactListItems.setSubjectId("header");
							contactListItems.setPriority("false");
							contactList.add(contactListItems);		
							
							contactListItems = new ContactListItems();
							contactListItems.setPriority("false");
							header=year;												
						}					
					}
					
					

					contactListItems.setDateLine(dateString);
					contactListItems.setSubjectId("");					
					contactListItems.setPriority("false");
					contactListItems.setSubjectId(c1.getString(c1.getColumnIndex("subjectId")));
					contactListItems.setTypist(c1.getString(c1.getColumnIndex("typist")));
					contactListItems.setWorkType(c1.getString(c1.getColumnIndex("workType")));
					contactListItems.setDepartment(c1.getString(c1.getColumnIndex("department")));
					contactListItems.setJobNumber(c1.getString(c1.getColumnIndex("jobNumber")));
					contactListItems.setSubjectLine("Subject: "+c1.getString(c1.getColumnIndex("subjectId")));
					contactListItems.setSecondLine(c1.getString(c1.getColumnIndex("jobNumber"))+"  Typ: "+c1.getString(c1.getColumnIndex("typist"))+" WT: "+ c1.getString(c1.getColumnIndex("workType")));
						contactListItems.setAudioFileName(c1.getString(c1.getColumnIndex("audioFileName")));
					contactListItems.setPriority(c1.getString(c1.getColumnIndex("priority")));
					contactListItems.setCreatedDate(c1.getString(c1.getColumnIndex("createdDate")));
					contactListItems.setFileSize(c1.getString(c1.getColumnIndex("fileSize")));
					contactListItems.setDurationLine(c1.getString(c1.getColumnIndex("duration")));
					contactListItems.setJobSentDetails(c1.getString(c1.getColumnIndex("jobSentDetails")));
					
					
					
					String systemStatus="";
					String lookupJobNumber="";
					String lookupTypist="";
					String systemTransDateTime="";
					String AudioFileNameUpdate="";
					
					
					// Null columns are turned into empty strings so the equals and substring calls
					// below can run on every row.
					if(contactListItems.audioFileName!=null){
						AudioFileNameUpdate=contactListItems.audioFileName;					
					}					
					if(c1.getString(c1.getColumnIndex("systemStatus"))!=null){
						systemStatus=c1.getString(c1.getColumnIndex("systemStatus"));
					}  
					if(c1.getString(c1.getColumnIndex("systemJobNumber"))!=null){
						lookupJobNumber=c1.getString(c1.getColumnIndex("systemJobNumber"));
					}						
					if(c1.getString(c1.getColumnIndex("systemTypist"))!=null){
						lookupTypist=c1.getString(c1.getColumnIndex("systemTypist"));
					}	
					if(c1.getString(c1.getColumnIndex("systemTransDateTime"))!=null){
						systemTransDateTime=c1.getString(c1.getColumnIndex("systemTransDateTime"));
					}			
									
				
					// Completed ("c") jobs are left out of the lookup; every other status,
					// including an empty one, is queried again.
					if(!systemStatus.equals("c")){
					if(!lookupJobNumber.equals("")){
						//if jobNumber
						systemJobDataUpdateRequestJobNumber=systemJobDataUpdateRequestJobNumber+lookupJobNumber+",";
					}else{//if audioFileNameOnly
						// Keeps only the text after the last "/": "/storage/jobs/a1.wav" gives
						// "a1.wav". With no slash, lastIndexOf returns -1, so the whole string is
						// kept.
						String AudioFileNameOnly = AudioFileNameUpdate.substring(AudioFileNameUpdate.lastIndexOf("/")+1,AudioFileNameUpdate.length());
						systemJobDataUpdateRequestFilename=systemJobDataUpdateRequestFilename+AudioFileNameOnly+",";
					}
					}					
					//convert status record codes.
					if(systemStatus.equals("c")){systemStatus="Completed";}
					// Codes c, e and t become Completed, In Queue and In Transcription. Any other
					// code is shown as stored.
					if(systemStatus.equals("e")){systemStatus="In Queue";}	
					if(systemStatus.equals("t")){systemStatus="In Transcription";}										
					// Status text is built only when the server has assigned a job number. For
					// example, job 42 completed by typist T gives "42 Completed by T". A queued
					// job gives "42 In Queue" with no typist.
					if(!lookupJobNumber.equals("")){
						if(!lookupTypist.equals("")){
							if(systemStatus.equals("In Queue")){
								contactListItems.setCompletedLine(lookupJobNumber+" "+systemStatus);
							}else{
								contactListItems.setCompletedLine(lookupJobNumber+" "+systemStatus+" by "+lookupTypist);
							}	
						}else{
							contactListItems.setCompletedLine(lookupJobNumber+" "+systemStatus);
						}					
					}					
					contactList.add(contactListItems);

				} while (c1.moveToNext());
			}
			c1.close();
			
			
			// Drops the trailing comma left by the accumulation loop: "12,15," becomes "12,15".
			if(systemJobDataUpdateRequestJobNumber.endsWith(",")){
				systemJobDataUpdateRequestJobNumber=systemJobDataUpdateRequestJobNumber.substring(0,systemJobDataUpdateRequestJobNumber.length()-1);				
			}
			if(systemJobDataUpdateRequestFilename.endsWith(",")){
				systemJobDataUpdateRequestFilename=systemJobDataUpdateRequestFilename.substring(0,systemJobDataUpdateRequestFilename.length()-1);				
			}
			// Fixed field layout of the lookup: job numbers in the third field, file names in the
			// fourth, then seven zero fields. Both lists are empty when every listed job is
			// completed, and the request is still sent.
			systemJobDataUpdateRequestFinal="droid|MobileJobStatusLookup|"+systemJobDataUpdateRequestJobNumber+"|"+systemJobDataUpdateRequestFilename+"|0|0|0|0|0|0|0";
			ContactListAdapter contactListAdapter = new ContactListAdapter(this,
						contactList);				
			
			
			// Network work runs off the UI thread. The adapter below is set at once from the rows
			// already read. Nothing in this method rebuilds the list from the reply, so new
			// statuses show on a later showList.
			Runnable r = new Runnable() {
			    public void run() {
			    	System.out.println("sending JobData status request the to server");	
					try{
							 String uploadPath;
							 // The Wifi URL is tried first and the other URL second; each must be
							 // non-empty and pass checkForFileExistsHttp. The matching Sync URL,
							 // not the checked one, becomes the upload path.
							 if(!sqlHandler.advancedURLWifi.equals("") && (http.checkForFileExistsHttp(sqlHandler.advancedURLWifi))){
								 	uploadPath=sqlHandler.advancedURLWifiSync;
									 
								}else if(!sqlHandler.advancedURL.equals("") && (http.checkForFileExistsHttp(sqlHandler.advancedURL))){
									 	uploadPath=sqlHandler.advancedURLSync;
 								}else{
 									// With no reachable server, the request is skipped and the
 									// singleton's progressBarHide flag is set.
 									uploadPath="NotValid";
									utl = Utilities.getInstance();
									utl.progressBarHide=true;
 								}
							 
							if(!uploadPath.equals("NotValid")){						
						        
								String statusReturn="";
								if(uploadPath.toLowerCase().startsWith("https")){
									//send through SSL
									statusReturn = http.SendHttpsPost(uploadPath+"/cgi-bin/VSFM-ConR.exe?q=Test", systemJobDataUpdateRequestFinal);
								}else{
									statusReturn = http.SendHttpPost(uploadPath+"/cgi-bin/VSFM-ConR.exe?q=Test", systemJobDataUpdateRequestFinal);
								}
											
							// An empty reply leaves the database untouched; any other reply is
							// handed to SqlHandler as is.
							if(!statusReturn.equals("")){	
								sqlHandler.updateMobileJobData(statusReturn);	
								System.out.println(statusReturn);
							}else{						
								System.out.println("Nothing Back: "+statusReturn);
							}
							}
								 
					     } 
						catch (Exception ie) {   
							 // Any failure in the checks, the POST or the update is only printed,
							 // so the thread ends without affecting the list on screen.
							 System.out.println("SendHttpPost "+ie);						  
						} 
				         			
			    } 			
			};
			new Thread(r).start();     
			
						
			// Set after the thread starts, but it depends only on contactList, which the thread
			// does not touch.
			lvCustomList.setAdapter(contactListAdapter);

		}
	}

}
