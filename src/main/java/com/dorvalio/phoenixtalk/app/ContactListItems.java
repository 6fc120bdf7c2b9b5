/*
 * Plain data holder for one row of a dictation list. Every value is kept as a String with no
 * checks, so sizes and epoch times are stored already turned into text and come back the same way.
 * Activities fill an instance through the setters, hand a list of them to a list adapter, and read
 * the values back from the clicked row. Getters return null for anything that was never set.
 */
package com.dorvalio.phoenixtalk.app;

public class ContactListItems {
	/**
	 * Fields are package-private, so code in this package can read or write them directly without
	 * the accessors.
	 */
	String subjectId;
	String subjectLine;
	String secondLine;
	String completedLine;
	String jobNumber;
	String timeLine;
	String dateLine;
	String jobDetails;
	String jobSentDetails;
	String workType;
	String typist;
	String priority;
	String department;
	String durationLine;
	String fileSize;
	/**
	 * In Orphanage this holds the full path of the audio file, and that path is used both to look
	 * up its dictations row and to delete the file.
	 */
	String audioFileName;
	/**
	 * Holds epoch milliseconds as text when filled from a dictations row; items built for a file
	 * with no row leave it null.
	 */
	String createdDate;
	String systemTypist;
	String systemTransDateTime;
	String systemStatus;
	String systemJobNumber;
	String forUpload;
	String jobReviewComplete;
	
	public ContactListItems() {
	}

	public String getJobDetails() {
		return jobDetails;
	}

	public void setJobDetails(String jobDetails) {
		this.jobDetails = jobDetails;
	}
	
	public String getJobSentDetails() {
		return jobSentDetails;
	}

	public void setJobSentDetails(String jobSentDetails) {
		this.jobSentDetails = jobSentDetails;
	}
	
	public String getDateLine() {
		return dateLine;
	}

	public void setDateLine(String dateLine) {
		this.dateLine = dateLine;
	}
	
	public String getDurationLine() {
		return durationLine;
	}

	public void setDurationLine(String durationLine) {
		this.durationLine = durationLine;
	}
	
	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}
	
	public String getWorkType() {
		return workType;
	}

	public void setWorkType(String workType) {
		this.workType = workType;
	}
	
	public String getTypist() {
		return typist;
	}

	public void setTypist(String typist) {
		this.typist = typist;
	}
	
	public String getSubjectLine() {
		return subjectLine;
	}

	public void setSubjectLine(String subjectLine) {
		this.subjectLine = subjectLine;
	}
	
	public String getSecondLine() {
		return secondLine;
	}

	public void setSecondLine(String secondLine) {
		this.secondLine = secondLine;
	}
		
	public String getTimeLine() {
		return timeLine;
	}

	public void setTimeLine(String timeLine) {
		this.timeLine = timeLine;
	}
	
	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}
	
	public String getCompletedLine() {
		return completedLine;
	}

	public void setCompletedLine(String completedLine) {
		this.completedLine = completedLine;
	}
	
	public String getAudioFileName() {
		return audioFileName;
	}

	public void setAudioFileName(String audioFileName) {
		this.audioFileName = audioFileName;
	}
	
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
	
	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	
	public String getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}
	
	public String getFileSize() {
		return fileSize;
	}

	/**
	 * The value is stored unchanged; callers pass the byte count already turned into text, for
	 * example "2048" from String.valueOf(file.length()).
	 */
	public void setFileSize(String size) {
		this.fileSize = size;
	}

}
