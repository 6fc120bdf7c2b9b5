/*
 * Screen for editing the current job's subject, typist, work type, department and priority, which
 * are kept in the settings table rather than passed in. onCreate binds the views and creates a
 * SqlHandler, calling initializeGlobals before anything reads its typist and work-type arrays. It
 * then fills the fields from settings through getCurrentJobData. Tapping the typist or work-type
 * field opens a picker built from those arrays. update and updateExit both write the edited values
 * back with one UPDATE; update also closes the screen, while the close menu item calls updateExit
 * and then finish.
 */
package com.dorvalio.phoenixtalk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class JobEditView extends ActionBarActivity {
	
	private Button update;
	private EditText textSubject,textWorkType,textDepartment,textTypist;
	private Switch switchPriority;
	private TextView textJobNumber;
    /**
     * Shared by onCreate, both pickers and both save methods.
     */
    SqlHandler sqlHandler;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_edit_view);
        update = (Button) findViewById(R.id.buttonDone);
        textSubject=(EditText)findViewById(R.id.textSubjectJobEdit);
        textWorkType=(EditText)findViewById(R.id.textWorkTypeJobEdit);
        textDepartment=(EditText)findViewById(R.id.textDepartmentJobEdit);
        textTypist=(EditText)findViewById(R.id.textTypistJobEdit);
        switchPriority=(Switch)findViewById(R.id.switchPriorityJobEdit);
        textJobNumber=(TextView)findViewById(R.id.textJobNumberJobEdit);
        sqlHandler = new SqlHandler(this);
        sqlHandler.initializeGlobals();
        
        // Runs after the views are bound because it writes into them.
        getCurrentJobData();
        
        textTypist.setOnClickListener(new View.OnClickListener() {
        	   @Override
        	   public void onClick(View view) {
       		   		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(JobEditView.this);
       		   		//extract the strings out of the array
       		   		List<String> strList = new ArrayList<String>();
       		   		// Blank entries are dropped, so the dialog index points into the filtered
       		   		// strArray, not into arrayTypists; with {"", "A", "", "B"}, picking item 1
       		   		// sets "B".
       		   		for (String typist : sqlHandler.arrayTypists){
       		   			if(!typist.equals("")) strList.add(typist);	
       		   		}
       		   		// Declared final so the item listener below can read it.
       		   		final String[] strArray = strList.toArray(new String[strList.size()]);
        	   		
	        	   		  alertDialogBuilder.setTitle("Select Typist")
	        	       		.setItems(strArray, new DialogInterface.OnClickListener() { // setItems instead of setMessage 
	        	                @Override public void onClick(DialogInterface dialog, int item) {
	        	                    Toast.makeText(getApplicationContext(), "Typist: " + strArray[item], Toast.LENGTH_SHORT).show();
	        	                    textTypist.setText(strArray[item]);
	        	                }
	        	        });
	        	   		  
	        	        
	        	        // create alert dialog
	        	        AlertDialog selectTypistWorkType = alertDialogBuilder.create();
	        	        // show it
	        	        selectTypistWorkType.show(); 
        	   }
        });

        textWorkType.setOnClickListener(new View.OnClickListener() {
     	   @Override
     	   public void onClick(View view) {
    		   		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(JobEditView.this);
    		   		//extract the strings out of the array
    		   		List<String> strList = new ArrayList<String>();
    		   		// Uses the same filtering as the typist picker: empty strings are skipped and
    		   		// the chosen index refers to the filtered array.
    		   		for (String workType : sqlHandler.arrayWorkTypes){
    		   			if(!workType.equals("")) strList.add(workType);	
    		   		}
    		   		final String[] strArray = strList.toArray(new String[strList.size()]);
     	   		
	        	   		  alertDialogBuilder.setTitle("Select Worktype")
	        	       		.setItems(strArray, new DialogInterface.OnClickListener() { // setItems instead of setMessage 
	        	                @Override public void onClick(DialogInterface dialog, int item) {
	        	                    Toast.makeText(getApplicationContext(), "Typist: " + strArray[item], Toast.LENGTH_SHORT).show();
	        	                    textWorkType.setText(strArray[item]);
	        	                }
	        	        });
	        	   		  
	        	        
	        	        // create alert dialog
	        	        AlertDialog selectWorkType = alertDialogBuilder.create();
	        	        // show it
	        	        selectWorkType.show(); 
     	   }
     });  
        
        
        
        
		
	}
	
	/**
	 * Only the first settings row is read. The defaults are shown when the query gives no cursor
	 * or no rows: "droid" for the subject, "0" for the other fields and the job number, and
	 * priority off.
	 */
	public void getCurrentJobData(){
	    String subject = "droid";
	    String typist = "0";
	    String workType = "0";
	    String jobNumber;
	    String department = "0";
	    String priority = "false";

		String selectQuery = "SELECT * FROM settings " ;
        Cursor c1 = sqlHandler.selectQuery(selectQuery);
        if(c1 != null && c1.getCount() != 0){
		           if (c1.moveToFirst()){
		        	   subject=c1.getString(c1.getColumnIndex("currentJobDataSubject"));
		        	   typist=c1.getString(c1.getColumnIndex("currentJobDataTypist"));
		        	   workType=c1.getString(c1.getColumnIndex("currentJobDataWorkType"));
		        	   // jobNumber gets a value only in this branch; the screen shows it, but
		        	   // update does not write it back.
		        	   jobNumber=c1.getString(c1.getColumnIndex("currentJobNumber")); //JobNumber is not yet available for edit
		        	   department=c1.getString(c1.getColumnIndex("currentJobDataDepartment"));
		        	   priority=c1.getString(c1.getColumnIndex("currentJobDataPriority"));
		        	   String filename=c1.getString(c1.getColumnIndex("currentJobDataFilename")); //not yet available for edit
		        	   String createdDate=c1.getString(c1.getColumnIndex("currentJobDataCreatedDate")); //not yet available
		        	    
			        textJobNumber.setText("Job #" + jobNumber);
			        textSubject.setText(subject);
			   		textWorkType.setText(workType);
					textDepartment.setText(department); 
			  		textTypist.setText(typist);  
		   			// Boolean.valueOf gives true only for "true" in any letter case; any other
		   			// text, or null, leaves the switch off.
		   			Boolean flag = Boolean.valueOf(c1.getString(c1.getColumnIndex("currentJobDataPriority")));
		   			switchPriority.setChecked(flag);
		           }	
        }else{
	        	   String jobNumberNew="0";
		        	   textJobNumber.setText("Job # " + jobNumberNew);
					   textSubject.setText(subject);
			   		   textWorkType.setText(workType);
					   textDepartment.setText(department); 
			  		   textTypist.setText(typist);
			   		   switchPriority.setChecked(false);  	   
        	}
        // Closed after either branch; a null cursor is skipped.
        if (c1 != null) c1.close();
    }	
	
	
    /**
     * The View parameter is not read; after saving, the activity finishes.
     */
    public void update (View v){
    	String subject = textSubject.getText().toString();
    	String typist = textTypist.getText().toString();
		String department = textDepartment.getText().toString();
		String workType = textWorkType.getText().toString();
		String priority;
		// Priority is stored as the text "true" or "false", which getCurrentJobData parses back.
		if (switchPriority.isChecked()) priority="true";
			else priority = "false";
			 
	      // single quotes are doubled so the values stay inside their SQL string literals
	      String updateQuery = "UPDATE settings SET "
	        		+"currentJobDataPriority='"+priority+"', "
	        		+"currentJobDataSubject='"+subject.replace("'", "''")+"', "
	        		+"currentJobDataWorkType='"+workType.replace("'", "''")+"', "
	        		+"currentJobDataTypist='"+typist.replace("'", "''")+"', "
	        		+"currentJobDataDepartment='"+department.replace("'", "''")+"'" ;
	      
	      
	      // The statement has no WHERE clause, so every row in settings gets these values.
	      sqlHandler.executeQuery(updateQuery);
		  finish();
     }
    
    /**
     * Does the same write as update but leaves the activity open; its caller decides when to
     * finish.
     */
    public void updateExit(){
    	String subject = textSubject.getText().toString();
    	String typist = textTypist.getText().toString();
		String department = textDepartment.getText().toString();
		String workType = textWorkType.getText().toString();
		String priority;
		if (switchPriority.isChecked()) priority="true";
			else priority = "false";
			 
	      // single quotes are doubled so the values stay inside their SQL string literals
	      String updateQuery = "UPDATE settings SET "
	        		+"currentJobDataPriority='"+priority+"', "
	        		+"currentJobDataSubject='"+subject.replace("'", "''")+"', "
	        		+"currentJobDataWorkType='"+workType.replace("'", "''")+"', "
	        		+"currentJobDataTypist='"+typist.replace("'", "''")+"', "
	        		+"currentJobDataDepartment='"+department.replace("'", "''")+"'" ;
	      
	      
	      sqlHandler.executeQuery(updateQuery);

     }
    

	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.job_edit_view, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean handled = false;
		int id = item.getItemId();

		// Saves before finishing, so edits are written when leaving through the menu as well.
		if (id == R.id.action_mode_close_button) {
			updateExit();
			finish();
			handled = true;
		}
		// Any item other than the close button goes to the default handling.
		if(!handled) handled = super.onOptionsItemSelected(item);
		return handled;
	}
}
