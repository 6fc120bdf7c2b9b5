/*
 * Lists every file in the recordings folder and pairs each one with its dictations row, matched on
 * the file's full path. showList rebuilds the whole list from the disk and the table each time it
 * runs. Matched files show their stored job data; files with no row show "Not in Database" with
 * their size and modification time. A long press asks for confirmation, then removes the row and
 * the file and rebuilds the list. A tap opens PlayJobView with the item's fields. Both the folder
 * and its label follow sqlHandler.writeToSDCard, which is read after initializeGlobals.
 */
package com.dorvalio.phoenixtalk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Orphanage extends ActionBarActivity {
	ListView lvCustomList;
	SqlHandler sqlHandler;
	Utilities utl;
	private TextView textListPath; 
    /**
     * Key under which the String array of job fields is sent to PlayJobView.
     */
    public static final String EXTRA_MESSAGE = "com.dorvalio.phoenixtalk.MESSAGE";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orphanage);
		
		lvCustomList =(ListView)findViewById(R.id.listOrphanage);
		sqlHandler = new SqlHandler(this);
		sqlHandler.initializeGlobals();
		textListPath = (TextView) findViewById(R.id.textViewOrphanage);
		// Only "false" gives the app-folder label; any other value shows the SD card label.
		if(sqlHandler.writeToSDCard.equals("false")) textListPath.setText("Dictation files in the app folder");
			else textListPath.setText("Dictation files on your SD card");
		
		showList();

        lvCustomList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

              public boolean onItemLongClick(AdapterView parent, final View view, int position, long rowId) {
                 ContactListItems contactListItems  =(ContactListItems)parent.getItemAtPosition(position);
                 // This is the full path, taken from the row's audioFileName or, for a file with
                 // no row, from file.getPath().
                 final String delFile = contactListItems.getAudioFileName();

		   		  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Orphanage.this);
		   		  alertDialogBuilder.setTitle("Delete This Job");
		   		  
		   		  alertDialogBuilder
		   		    .setMessage("Are you Sure you want to Delete this dictation?")
		   		    .setCancelable(false)
		   		    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		   		      public void onClick(DialogInterface dialog,int id) {
				   		    // The row is deleted by path with single quotes doubled; then the file
				   		    // is removed and showList rebuilds from the disk and the table.
				   		    String delQuery="DELETE FROM dictations WHERE audioFileName='"+delFile.replace("'", "''")+"' ";
				   		    sqlHandler.executeQuery(delQuery);
				   		    File newFile = new File(delFile);
				   		    newFile.delete();
		   		        	showList();
		   		      }
		   		    })
		   		    .setNegativeButton("No",new DialogInterface.OnClickListener() {
		   		      public void onClick(DialogInterface dialog,int id) {
		   		        dialog.cancel();
		   		      }
		   		    });
		   		 
		   		    AlertDialog alertDialog = alertDialogBuilder.create();
		   		    alertDialog.show();
                	return true;
              }


            });
        
        lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long rowId) {
                    ContactListItems contactListItems  =(ContactListItems)parent.getItemAtPosition(position);
                    // The positions are fixed: 0 path, 1 subject, 2 typist, 3 work type, 4
                    // department, 5 priority, 6 job number, 7 created time, 9 formatted date,
                    // while 8 and 10 are sent empty. For a file with no row, fields that were
                    // never set arrive as null.
                    String message[] = new String[11];
                    message[0]=contactListItems.getAudioFileName();
                    message[1]=contactListItems.getSubjectId();
                    message[2]=contactListItems.getTypist();
                    message[3]=contactListItems.getWorkType();
                    message[4]=contactListItems.getDepartment();
                    message[5]=contactListItems.getPriority();
                    message[6]=contactListItems.getJobNumber();
                    message[7]=contactListItems.getCreatedDate();
                    message[8]="";
                    message[9]=contactListItems.getDateLine();
                    message[10]="";

                    
                    
    		    	Intent intent = new Intent(Orphanage.this, PlayJobView.class);
    		    	intent.putExtra(EXTRA_MESSAGE, message);
    		    	startActivity(intent);
            }


          });
	}
	

    @Override
	protected void onRestart()
	    {
	      super.onRestart();
		  utl = Utilities.getInstance();
	      // Closes this screen on restart when the shared Utilities instance holds "MainActivity"
	      // in activityClose.
	      if(utl.activityClose.equals("MainActivity")) finish();
	    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.orphanage, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.action_mode_close_button) {
			// The close item only finishes; nothing is saved here.
			finish();
			handled = true;
		}
		if(!handled) handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	private void showList() {
		String recordingsFolder;
		// Exactly "true" selects external storage; any other value selects the app's own files
		// folder.
		if(sqlHandler.writeToSDCard.equals("true")){
			recordingsFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/AudioRecorder";
		} else {
			recordingsFolder = "/data/data/com.dorvalio.phoenixtalk.app/files/AudioRecorder";
		}
		// Rows are matched on the full path. With the app folder, a file a.wav is looked up as
		// "/data/data/com.dorvalio.phoenixtalk.app/files/AudioRecorder/a.wav", so the table must store
		// that exact string.
		File dir = new File(recordingsFolder);
		File[] files = dir.listFiles();
		// a missing recordings folder gives an empty list
		if (files == null) files = new File[0];

		ArrayList<ContactListItems> contactList = new ArrayList<ContactListItems>();
		// The list is new, so clear has nothing to remove; each call builds the list from scratch.
		contactList.clear();

		for (File file : files)
		{
			// getPath keeps the folder prefix, so this is the full path that the query and the
			// later delete compare against.
			String directoryFileName=file.getPath();
			ContactListItems contactListItems = new ContactListItems();
			String query="SELECT * FROM dictations WHERE audioFileName='"+directoryFileName.replace("'", "''")+"'";
	        Cursor c1 = sqlHandler.selectQuery(query);
	        if(c1 != null && c1.getCount() != 0){
			           if (c1.moveToFirst()){
			               // One item is added per returned row; with no rows the else branch adds
			               // a placeholder instead, so every file appears.
			               do{
			            	contactListItems.setSubjectId(c1.getString(c1.getColumnIndex("subjectId")));
			               	contactListItems.setTypist(c1.getString(c1.getColumnIndex("typist")));
			               	contactListItems.setWorkType(c1.getString(c1.getColumnIndex("workType")));
							contactListItems.setDepartment(c1.getString(c1.getColumnIndex("department")));
			               	contactListItems.setJobNumber(c1.getString(c1.getColumnIndex("jobNumber")));
							contactListItems.setJobDetails(c1.getString(c1.getColumnIndex("jobDetails")));
							// The text "null" is replaced, so the first line then reads
							// "Attention: " followed by the subject.
							if(contactListItems.getJobDetails().equals("null")) contactListItems.setJobDetails("Attention");
			            	contactListItems.setSubjectLine(contactListItems.getJobDetails()+": "+c1.getString(c1.getColumnIndex("subjectId")));
			            	// The second line reads like "1042  Typ: A WT: B", built from
			            	// jobNumber, typist and workType.
			            	contactListItems.setSecondLine(c1.getString(c1.getColumnIndex("jobNumber"))+"  Typ: "+c1.getString(c1.getColumnIndex("typist"))+" WT: "+c1.getString(c1.getColumnIndex("workType")));
			            	contactListItems.setAudioFileName(c1.getString(c1.getColumnIndex("audioFileName")));
			            	contactListItems.setPriority(c1.getString(c1.getColumnIndex("priority")));
			            	contactListItems.setCreatedDate(c1.getString(c1.getColumnIndex("createdDate")));
			            	
			            	//  we need to make the date readable
			            	double createdMillis=Double.valueOf(c1.getString(c1.getColumnIndex("createdDate")));
			    			// createdDate holds epoch milliseconds as text and is parsed as a
			    			// double, which keeps every millisecond. A value that is not a number throws NumberFormatException.
			    			// Only month, day and year are shown.
			    			SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yyyy");
			    			// The cast to long drops any fraction, and only month, day and
			    			// four-digit year are printed.
			    			String dateString = formatter.format( new Date( (long) createdMillis) );
			            	contactListItems.setDateLine(dateString);

			            	contactListItems.setFileSize(c1.getString(c1.getColumnIndex("fileSize")));
			            	contactListItems.setDurationLine(c1.getString(c1.getColumnIndex("duration")));

			               contactList.add(contactListItems);
	                      }while(c1.moveToNext());
	               }
	           } else{
	       		   // Multiplying by 0 makes this 0 whatever the file size, so the duration line
	       		   // reads "0".
	       		   Long duration = file.length() * 0;

			   		contactListItems.setSubjectLine("Not in Database");
			    	contactListItems.setSecondLine(directoryFileName);
			    	contactListItems.setAudioFileName(directoryFileName);
			    	// Priority is set to "true" for every file that has no row.
			    	contactListItems.setPriority("true");
			    	contactListItems.setTimeLine(String.valueOf(file.lastModified()));
			    	contactListItems.setDurationLine(duration.toString());
			    	contactListItems.setFileSize(String.valueOf(file.length()));
			    	
	            	//  we need to make the date readable
			    	SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yy hh:mm:ss");
			    	String dateString = formatter.format(new Date(file.lastModified()));
			    	contactListItems.setDateLine(dateString);
	     	
	            	contactList.add(contactListItems);
	           }
	        // Each per-file cursor is closed before the next query runs.
	        c1.close();
      }

		// A new adapter replaces the old one, so the view shows exactly the list just built.
		ContactListAdapter contactListAdapter =new ContactListAdapter(this,contactList);
		lvCustomList.setAdapter(contactListAdapter);

	}
}
