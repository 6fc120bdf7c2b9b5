/*
 * Lists dictations whose jobDetails is 'Saved' or 'Sending', newest first, and lets the user open
 * or delete them. showList reads the rows through SqlHandler and builds ContactListItems, putting
 * a header row before each date group. It hands the list to ContactListAdapter, and it runs again
 * after deletes, menu refreshes and restarts. A tap packs the row's fields into a string array for
 * PlayJobView. A long press asks for confirmation, then removes the database row and the audio
 * file. Menu choices and onRestart share the Utilities singleton's activityClose flag.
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

public class SavedJobView extends ActionBarActivity {
	SqlHandler sqlHandler;
	ListView lvCustomList;
	Utilities utl;
	/**
	 * Intent extra key for the 11-element string array that both list activities send to
	 * PlayJobView.
	 */
	public final static String EXTRA_MESSAGE = "com.dorvalio.phoenixtalk.MESSAGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saved_job_view);
		lvCustomList = (ListView) findViewById(R.id.lv_custom_list);
		sqlHandler = new SqlHandler(this);
		showList();	
		
		lvCustomList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View clickedView,
					int position, long rowId) {
				final ContactListItems contactListItems = (ContactListItems) parent.getItemAtPosition(position);
				// Header rows carry the subjectId "header" and have no audio file, so a long press
				// on them does nothing.
				if(!contactListItems.getSubjectId().equals("header")){
					// quotes in the file name are doubled for the SQL literal
					final String delQuery= "DELETE FROM dictations WHERE audioFileName='"+String.valueOf(contactListItems.getAudioFileName()).replace("'", "''") +"' ";
					final String delFile=contactListItems.getAudioFileName();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							SavedJobView.this);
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
											// The row is deleted first and the list rebuilt from
											// the database, so the job disappears even if deleting
											// the audio file below fails.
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
					
					// Returning true consumes the long press, so the ordinary item click does not
					// also fire and open the player.
					return true;
			}

		});	
		
		lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View clickedView,
					int position, long rowId) {
				final ContactListItems contactListItems = (ContactListItems) parent
						.getItemAtPosition(position);
				if (!contactListItems.getSubjectId().equals("header")) {
					// The order of this array is the contract with PlayJobView. Index 9 is left
					// empty here; SentJobView puts the server status line in that slot.
					String message[] = { contactListItems.getAudioFileName(),
							contactListItems.getSubjectId(),
							contactListItems.getTypist(),
							contactListItems.getWorkType(),
							contactListItems.getDepartment(),
							contactListItems.getPriority(),
							contactListItems.getJobNumber(),
							contactListItems.getCreatedDate(),
							contactListItems.getJobSentDetails(),
							"",
							contactListItems.getDateLine()};
					Intent intent = new Intent(SavedJobView.this,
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
		getMenuInflater().inflate(R.menu.saved_job_view, menu);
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
		
		} else if (id == R.id.action_sentJobs) {
			// Sets a flag in the shared Utilities singleton and closes this screen, leaving
			// whichever activity reads activityClose to act on it.
			utl = Utilities.getInstance();
			utl.activityClose="LaunchSent"; 
			finish(); // Close this activity.
			
		}else if (id == R.id.action_savedJobs) {
			showList();
			
		}  else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		utl = Utilities.getInstance();
		// If another screen set the flag to "MainActivity", this activity finishes. showList still
		// runs below because finish() does not return early.
		if(utl.activityClose.equals("MainActivity")){
			finish();
		}
		showList();
	}

	/**
	 * Rebuilds the whole adapter on each call from a fresh query. No state from an earlier call is
	 * reused.
	 */
	private void showList() {
		ContactListItems contactListItems;
		ArrayList<ContactListItems> contactList = new ArrayList<ContactListItems>();
		contactList.clear();
		// 'Sending' rows are listed with saved ones. The descending createdDate order is what lets
		// the header logic below group rows by checking only the previous header.
		String query = "SELECT * FROM dictations WHERE jobDetails = 'Saved' OR jobDetails = 'Sending' ORDER BY createdDate DESC";
		String tempJobNumberString="";
		Cursor c1 = null;
	
		c1 = sqlHandler.selectQuery(query);

		// On a null or empty cursor a toast is shown and the list is emptied.
		if ((c1 == null) || (c1.getCount() == 0)) {
			Toast.makeText(getApplicationContext(),
					"There are no Saved Jobs to list", Toast.LENGTH_SHORT)
					.show();
			lvCustomList.setAdapter(new ContactListAdapter(this, contactList));
			if (c1 != null) c1.close();
		} else {
			if (c1.moveToFirst()) {
			// Holds the label of the last header added ("", "Today", "Yesterday" or a year). A new
			// header row is inserted only when a row's group differs. For example, rows from
			// today, today, yesterday and year Y give: Today, row, row, Yesterday, row, Y, row.
			String header=""; //initialize header for beginning 
				do {
					contactListItems = new ContactListItems();
					// createdDate is stored as text holding epoch milliseconds. It is parsed as a
					// double, so a form like "1.5E12" also works, and then truncated to long.
					double createdMillis = Double.parseDouble(c1.getString(c1.getColumnIndex("createdDate")));
					SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM d  HH:mm");
					String dateString = formatter.format(new Date((long)createdMillis));
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date((long)createdMillis));
					Calendar today = Calendar.getInstance();
					Calendar yesterday = Calendar.getInstance();
					// Subtracting a day through Calendar rolls the year correctly, so the YEAR
					// plus DAY_OF_YEAR test still matches the last day of the previous year.
					yesterday.add(Calendar.DATE, -1);
					if((calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) && (calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))){ 
						if(header.equals("")){	
							contactListItems.setSubjectLine(" Today");
							contactListItems.setSecondLine("");
							contactListItems.setSubjectId("header");
							contactListItems.setPriority("false");
							contactList.add(contactListItems);	
							
							// After a header is added, a fresh item is started so the data row
							// below is not written into the header object.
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

					// From here the current item is the real data row. The subjectId assigned
					// below replaces any header marker.
					contactListItems.setDateLine(dateString);
					contactListItems.setSubjectId("");					
					contactListItems.setPriority("false");
					contactListItems.setSubjectId(c1.getString(c1.getColumnIndex("subjectId")));
					contactListItems.setTypist(c1.getString(c1.getColumnIndex("typist")));
					contactListItems.setWorkType(c1.getString(c1.getColumnIndex("workType")));
					contactListItems.setDepartment(c1.getString(c1.getColumnIndex("department")));
					contactListItems.setJobNumber(c1.getString(c1.getColumnIndex("jobNumber")));
					// Rows still waiting to upload get "Queued " before the job number in the
					// second display line.
					if(c1.getString(c1.getColumnIndex("jobDetails")).equals("Sending")){
						tempJobNumberString="Queued "+c1.getString(c1.getColumnIndex("jobNumber"));}else{
						tempJobNumberString=c1.getString(c1.getColumnIndex("jobNumber"));}			
					contactListItems.setSubjectLine("Subject: "+c1.getString(c1.getColumnIndex("subjectId"))); 
					contactListItems.setSecondLine(tempJobNumberString +"  Typ: "+c1.getString(c1.getColumnIndex("typist"))+" WT: "+ c1.getString(c1.getColumnIndex("workType")));
						contactListItems.setAudioFileName(c1.getString(c1.getColumnIndex("audioFileName")));
					contactListItems.setPriority(c1.getString(c1.getColumnIndex("priority")));
					contactListItems.setCreatedDate(c1.getString(c1.getColumnIndex("createdDate")));
					contactListItems.setFileSize(c1.getString(c1.getColumnIndex("fileSize")));
					contactListItems.setDurationLine(c1.getString(c1.getColumnIndex("duration")));
					contactListItems.setJobSentDetails(c1.getString(c1.getColumnIndex("jobSentDetails")));
					contactList.add(contactListItems);

				} while (c1.moveToNext());
			}
			// The cursor is closed only after every row has been copied into plain list items,
			// because the adapter never touches the cursor.
			c1.close();
			ContactListAdapter contactListAdapter = new ContactListAdapter(this,
					contactList);
			lvCustomList.setAdapter(contactListAdapter);

		}
	}

}
