/*
 * Feeds a list view from an ArrayList of ContactListItems, one row per item, built from the
 * activity_job_list_adapter layout. getView fills each row's text lines, hides optional lines that
 * are empty and colours the subject line from the item's priority and then its job status.
 */
package com.dorvalio.phoenixtalk.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter that shows ContactListItems rows.
 * 
 * @see ContactListItems
 */
public class ContactListAdapter extends BaseAdapter {

	Context context;
	ArrayList<ContactListItems> contactList;

	public ContactListAdapter(Context context,
			ArrayList<ContactListItems> list) {
		this.context = context;
		// The list passed in is used directly, not copied, so later changes to it show once the
		// view is refreshed.
		this.contactList = list;
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes whenever items before it are
		// added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactListItems contactListItems = contactList.get(position);
		// Row views are recycled, so a new one is inflated only when none is given, and every
		// field below is set on each call so a reused row keeps no stale text, colour or
		// visibility.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.activity_job_list_adapter, null);
		}
		
		TextView txtFirstLine = (TextView) convertView.findViewById(R.id.firstLine);
		txtFirstLine.setText(contactListItems.getSubjectLine());

		TextView txtSecondLine = (TextView) convertView.findViewById(R.id.secondLine);
		txtSecondLine.setText(contactListItems.getSecondLine());

		TextView txtThirdLine = (TextView) convertView.findViewById(R.id.thirdLine);
		TextView txtForthLine = (TextView) convertView.findViewById(R.id.forthLine);

		// A null duration or date shows as empty text instead of leaving a reused row's old value.
		if (contactListItems.getDurationLine() != null){
			txtForthLine.setText(contactListItems.getDurationLine());			
		}
		else{
			txtForthLine.setText("");
		}

		if (contactListItems.getDateLine() != null){
			txtThirdLine.setText(contactListItems.getDateLine());
		}
		else{
			txtThirdLine.setText("");
		}
		
		TextView txtCompletedLine = (TextView) convertView.findViewById(R.id.completedLine);
		if (contactListItems.getCompletedLine() != null){
			txtCompletedLine.setText(contactListItems.getCompletedLine());		
			txtCompletedLine.setVisibility(View.VISIBLE);
		}
		else{
			txtCompletedLine.setText("");
			txtCompletedLine.setVisibility(View.GONE);
		}
		
		TextView txtAudioFileName = (TextView) convertView.findViewById(R.id.audioFileNameLine);
		txtAudioFileName.setText(contactListItems.getAudioFileName());

		TextView txtCreatedDate = (TextView) convertView.findViewById(R.id.createdDateLine);
		txtCreatedDate.setText(contactListItems.getCreatedDate());
		
		// getPriority must not return null here, because equals is called on it; only the exact
		// text "true" marks a priority row red.
		if (contactListItems.getPriority().equals("true")){
			txtFirstLine.setTextColor(Color.RED);					
		}
		else{
			// A non-priority row copies the second line's colours, which resets a reused row that
			// was red.
			txtFirstLine.setTextColor(txtSecondLine.getTextColors());
		}
		
		if (txtSecondLine.getText().toString().equals("")){
			txtSecondLine.setVisibility(View.GONE);
		}
		else{
			txtSecondLine.setVisibility(View.VISIBLE);
		}
		
		// Job status is applied after priority and overrides it: Sent, Sending or Saved turn the
		// subject green, Attention turns it red, and any other status keeps the priority colour.
		if (contactListItems.getJobDetails() != null){
			if (contactListItems.getJobDetails().equals("Sent") || contactListItems.getJobDetails().equals("Sending")
					|| contactListItems.getJobDetails().equals("Saved")){
				txtFirstLine.setTextColor(Color.GREEN);		
			}
			else if (contactListItems.getJobDetails().equals("Attention")){
				txtFirstLine.setTextColor(Color.RED);						
			}
		}	
		
		return convertView;
	}

}
