/*
 * Runs the main dictation screen: it records audio into a job file through Recorder, plays the
 * file back with MediaPlayer, winds the position backward or forward while a button is held, saves
 * or sends jobs through SqlHandler, and uploads queued jobs over HTTP on background threads. A
 * single-thread scheduled executor posts an empty message every 200 ms to a Handler on the main
 * thread, and that handler runs mediaPlayerMonitor. Each tick of the monitor updates the upload
 * bar, starts queued uploads, refreshes the recording timer and level meter, tracks the play
 * position and advances any rewind or fast forward. Recording, playback and winding all read and
 * move one position in milliseconds, playAudioPointerMS. Upload threads and the monitor exchange
 * state through flags on the shared Utilities instance. After each recording stops, preparePlay
 * must reload the player so that the length, the seek bar and the position match the new file.
 */
package com.dorvalio.phoenixtalk.app;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends ActionBarActivity {
	/**
	 * Set to the running activity at the start of onCreate.
	 */
	public static MainActivity instance;

	/**
	 * Storage choices passed to Recorder as fileWriteMode; the settings value writeToSDCard picks
	 * WRITE_TO_SDCARD.
	 */
	private static final int WRITE_TO_INTERNAL_STORAGE = 0, WRITE_TO_SDCARD = 1;

	private String recordMainAudio = null;
	private String recordMainAudioFileNameOnly = null;
	private int fileWriteMode = WRITE_TO_INTERNAL_STORAGE;
	/**
	 * Flipped on every monitor tick while winding, so the blip sounds on every other tick; start()
	 * also requires it to be true before playing the record tone.
	 */
	private boolean windOnOffBool;
	/**
	 * Set by the insert button; start() uses it for one recording only and then clears it.
	 */
	boolean insertMode = false;
	private long windTimeStamp;
	/**
	 * Flags read by mediaPlayerMonitor on each tick to decide whether to update the recording
	 * timer or track playback.
	 */
	boolean inRecord, inPlay;
	/**
	 * Holds one of the Recorder.RECORD_* modes chosen in start() and passed to the Recorder
	 * constructor.
	 */
	public int recordMode;
	SqlHandler sqlHandler;
	private SoundPool soundPool;
	private boolean soundPoolLoaded;
	/**
	 * Length of the current job file, taken from MediaPlayer.getDuration in preparePlay.
	 */
	long recordedAudioLengthMS = 0;
	/**
	 * The shared position in milliseconds: recording starts at this point, stop() moves it past
	 * the new audio, and winding and playback move it.
	 */
	long playAudioPointerMS = 0;
	/**
	 * Estimated play position from elapsed time, computed as BaseMS plus now minus StartTime; used
	 * in place of getCurrentPosition once the position test sets usePlayAudioPointerMSAdjusted.
	 */
	long playAudioPointerMSAdjusted = 0;
	Long playAudioPointerMS_Adjusted_StartTime = 0L;
	long playAudioPointerMS_Adjusted_BaseMS = 0;
	/**
	 * Becomes true only when the position test in mediaPlayerMonitor sees the player report the
	 * same position on three samples.
	 */
	boolean usePlayAudioPointerMSAdjusted = false;
	public MediaPlayer mainAudioPlayer;
	private Recorder mainAudioRecorderWav;
	/**
	 * Seek bar units are this many milliseconds: a 65,000 ms file gives a bar maximum of 6,500,
	 * and progress 1,234 maps back to 12,340 ms.
	 */
	int progressBarDivisor = 10;
	int PlayProgressBarInitDelayMs = 200;
	int PlayProgressBarDelayMs = 500;
	private Handler mediaPlayerMonitorHandler;
	private ImageButton playPauseButton;
	private ImageButton recordButton;
	private ImageButton playRevButton;
	/**
	 * Mirrors settings.currentJobDataPriority and is written back each time the priority button is
	 * toggled.
	 */
	private Boolean priorityJobStatus = false;
	private ImageButton iBPriority;
	private ImageButton iBWorktypeSelection;
	private ImageButton iBInfo;
	private ImageButton iBSave;
	private ImageButton iBSend;
	private ImageButton iBDelete;
	private ImageButton iBInsert;
	private ImageButton revPlayButton;
	private SeekBar playProgressBar = null;
	private TextView timerValue;
	/**
	 * True until the first recording of a job; while true, start() asks for a new file name and
	 * records with RECORD_NEW.
	 */
	boolean newJob = true;
	/**
	 * After the job edit view has been opened, save and send skip the prompt and finish right
	 * away.
	 */
	boolean jobEditDialogShown = false;
	/**
	 * Holds "save" or "send" while the edit view is open, so that onRestart completes that action
	 * on return.
	 */
	String activityReturnProcessJob = "";
	/**
	 * Counts monitor ticks toward the next queue check. Starting at -300 with a maximum of 45, the
	 * count passes the maximum after 346 ticks, about 69 seconds at 200 ms per tick.
	 */
	int uploadQueueCount = -300;
	/**
	 * Ticks between queue checks: 45 gives about 9 seconds; sendHttpQueue raises it to 1500, about
	 * 5 minutes, when no server answers, and the send button puts it back to 45.
	 */
	int uploadQueueCountMax = 45;
	int uploadPercentComplete = 0;
	/**
	 * Chooses which of the two upload URLs is probed first; each upload thread sets it to match
	 * the URL that answered.
	 */
	boolean uploadTryWifiFirst = false;
	/**
	 * True while playback runs, turning the worktype button into a fast-forward button.
	 */
	private boolean fastForwardVisible;
	private boolean inRewind = false;
	private boolean inFastForward = false;
	TextView timePos, timeDur, uploadCount;
	ProgressBar uploadProgressBar, voiceMirror;
	LinearLayout framePlayRevPause, frameDelSaveSend,framePriInfoWT, timeFrame;
	/**
	 * Sample IDs returned by soundPool.load, passed to soundPool.play.
	 */
	private int soundIDRecord, soundIDEnd, soundIDRewind, soundIDFastForward, soundWelcome;
	// Testing
	private int testingPlayKlugeValue1 = 0;
	/**
	 * Three play positions sampled by the position test; 0 means not yet sampled, so a sample
	 * taken at position 0 is taken again on the next tick.
	 */
	private int testingPlayKlugeValue2 = 0;
	private int testingPlayKlugeValue3 = 0;
	private boolean testingPlayKluge = false;
	Utilities utl;
	/**
	 * Static pause flag: onPause sets it and the monitor then does nothing on each tick; onRestart
	 * and StartMediaPlayerMonitorScheduler clear it.
	 */
	private static boolean appPaused = false;
	
	/**
	 * Executor that posts monitor ticks; it is replaced on each restart and shut down in
	 * onDestroy.
	 */
	private ScheduledExecutorService myScheduledExecutorService = null;
	
	/**
	 * Stops recording and pauses playback while keeping the position, so the job can resume later.
	 * It does not reset the job or the screen.
	 */
	public void ProcessIncomingCall(){
		if (inRecord == true) {
			//Disable record
			inRecord = false;
			// stop() also clears inRecord, then reloads the player with the new length through
			// preparePlay.
			stop();
			if(!MainActivity.appPaused){recordButton.setImageResource(R.drawable.record);}
		}
		if (inPlay == true) {
			inPlay = false;
			// The catch also covers a player that is null or whose state makes isPlaying throw;
			// the screen is updated from the last known position either way.
			try {
				if (mainAudioPlayer.isPlaying() == true) {
					playAudioPointerMS = mainAudioPlayer.getCurrentPosition();
					mainAudioPlayer.pause();
				}
			}catch(Exception ex){;}
			// The cast applies before the division, so 12,340 ms shows as progress 1,234.
			playProgressBar.setProgress((int) playAudioPointerMS/ progressBarDivisor);
			timePos.setText(combinationFormatterNoHours(playAudioPointerMS));
			timeDur.setText("-"+combinationFormatterNoHours(recordedAudioLengthMS - playAudioPointerMS));
		}			
	}
		
	/**
	 * Replaces any running ticker with a new one, so calling this again from onRestart never
	 * leaves two tickers posting at once.
	 */
	public void StartMediaPlayerMonitorScheduler(){
		// Stop any scheduler already running
		if (this.myScheduledExecutorService != null) {
			this.myScheduledExecutorService.shutdownNow();
		}
		double androidVersionD;
		String androidVersion;
		// Monitor timing by Android version
	    androidVersion = Build.VERSION.RELEASE.replace(".", "");
    	// The release string must be only digits and dots, or parseDouble throws: "4.4.2" becomes
    	// 442. Both branches set 200 ms, so the tick timing is the same on every version.
    	androidVersionD=Double.parseDouble(androidVersion);
    	PlayProgressBarInitDelayMs = 200;
    	PlayProgressBarDelayMs = 200;
		if(androidVersionD < 400){
			PlayProgressBarInitDelayMs = 200;
	    	PlayProgressBarDelayMs = 200;
		}	    	
    	// Clears the pause flag so the first tick after a restart already updates the screen.
    	MainActivity.appPaused = false;
    	//Mediaplayer Monitor-Scheduler
    	this.myScheduledExecutorService = new ScheduledThreadPoolExecutor(1);
    	// Fixed delay means each tick is posted 200 ms after the previous run ends. The runnable
    	// only posts a message, so mediaPlayerMonitor runs on the handler's main thread and can
    	// touch views; the handler must exist before this is called.
    	this.myScheduledExecutorService.scheduleWithFixedDelay(new Runnable(){
    		public void run(){
    			mediaPlayerMonitorHandler.sendMessage(mediaPlayerMonitorHandler.obtainMessage());
    		}
    	}, PlayProgressBarInitDelayMs, PlayProgressBarDelayMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Binds views and listeners, loads sounds and settings, starts the monitor ticker, restores
	 * any job still in progress, starts the background purge, and opens the setup wizard for a
	 * first or default user. The handler has to be created before StartMediaPlayerMonitorScheduler
	 * runs, and resetButtons needs every view bound first.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		MainActivity.instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Keeps the display on for as long as this screen is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Permit Http on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// The SqlHandler fields read throughout this class, such as quickLaunchChoice,
		// promptOnSend and playVolume, are read after initializeGlobals runs here.
		sqlHandler = new SqlHandler(this);
		sqlHandler.initializeGlobals();
		
		// uploadCount and timerValue both refer to the same view, R.id.timerValue.
		uploadCount = (TextView) findViewById(R.id.timerValue);
		uploadProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		voiceMirror = (ProgressBar) findViewById(R.id.voiceMirrorMain);
		// A first player with no data source; preparePlay replaces it once a job file exists.
		mainAudioPlayer = new MediaPlayer();
		timerValue = (TextView) findViewById(R.id.timerValue);
		framePlayRevPause = (LinearLayout) findViewById(R.id.framePlayRevPause);
		frameDelSaveSend = (LinearLayout) findViewById(R.id.frameDelSaveSend);
		framePriInfoWT = (LinearLayout) findViewById(R.id.framePriorityInfoWorktype);
		timeFrame = (LinearLayout) findViewById(R.id.timeframe);

		timePos = (TextView) findViewById(R.id.pos);
		timeDur = (TextView) findViewById(R.id.dur);

		// SoundPool
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// The flag goes true on the first completed load of any sample, whatever the status, so a
		// later sound can be requested before all five have loaded.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				soundPoolLoaded = true;
			}
		});
		// The tones are loaded from R.drawable resource IDs; the rewind and fast-forward sounds
		// load the same resource twice under separate IDs.
		soundIDRecord = soundPool.load(this, R.drawable.record_tone, 1);
		soundIDEnd = soundPool.load(this, R.drawable.end, 1);
		soundIDRewind = soundPool.load(this, R.drawable.blip, 1);
		soundIDFastForward = soundPool.load(this, R.drawable.blip, 1);
		soundWelcome = soundPool.load(this, R.drawable.welcome, 1);

		playProgressBar = (SeekBar) findViewById(R.id.seekBar);
		playProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Keeps the last progress value so the release handler can seek there once, rather
			// than seeking on every drag step.
			int progressChanged = 0;

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressChanged = progress;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Mirror MediaPlayerMonitor
				playAudioPointerMS = progressChanged* progressBarDivisor;
				// The seek and the label changes mirror what the monitor does during playback, so
				// the screen matches at once without waiting for the next tick.
				mainAudioPlayer.seekTo(progressChanged* progressBarDivisor);
				timePos.setText(combinationFormatterNoHours(progressChanged* progressBarDivisor));
				timeDur.setText("-"+combinationFormatterNoHours(recordedAudioLengthMS - (progressChanged* progressBarDivisor)));
				//Set for adjusted Start
				playAudioPointerMS_Adjusted_BaseMS = playAudioPointerMS;
				// Restarts the elapsed-time estimate from the new spot; without this the adjusted
				// position would keep counting from before the drag.
				playAudioPointerMS_Adjusted_StartTime = System.currentTimeMillis();
    		}
		});
		
		iBInsert = (ImageButton) findViewById(R.id.imgBtnInsert);
		iBInsert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap toggles between insert and overwrite and shows a toast; the green icon
				// means insert is armed for the next recording.
				if(insertMode){ 
					insertMode = false;
					iBInsert.setImageResource(R.drawable.button_insert);
					Toast.makeText(getApplicationContext(),"Overwrite", Toast.LENGTH_SHORT).show();
				}else{
					insertMode = true;
					iBInsert.setImageResource(R.drawable.button_greeninsert);
					Toast.makeText(getApplicationContext(),"Insert", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		iBInfo = (ImageButton) findViewById(R.id.imgBtnInfo);
		iBInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Marks the edit view as seen, so later save or send taps complete without
				// prompting again.
				MainActivity.this.jobEditDialogShown = true;
				Intent intent = new Intent(MainActivity.this, JobEditView.class);
				startActivity(intent);
			}
		});

		iBPriority = (ImageButton) findViewById(R.id.imgBtnPriority);
		iBPriority.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String updateQuery;

				// Toggles priority and stores it as the text 'true' or 'false' in the settings
				// table.
				if (priorityJobStatus == true) {
					priorityJobStatus = false;
					iBPriority.setImageResource(R.drawable.buttonsm_priority);
					updateQuery = "UPDATE settings SET currentJobDataPriority='false'";
				} else {
					priorityJobStatus = true;
					iBPriority.setImageResource(R.drawable.buttonsm_priority_red);
					updateQuery = "UPDATE settings SET currentJobDataPriority='true'";
				}
				sqlHandler.executeQuery(updateQuery);
			}
		});

		// Created on the main thread without a looper argument, so it runs handleMessage there;
		// the ticker thread only sends it empty messages.
		mediaPlayerMonitorHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mediaPlayerMonitor();
			}
		};

		// Begin Utilities
		utl = Utilities.getInstance();
		
		//TEST Thread Launch
		Runnable printTask = new Runnable() {

			// Runs on a separate short-lived thread and only prints two marker lines to standard
			// output.
			public void run() {

				try {

					System.out.println("------x---------");

					System.out.println("^^^^^^x^^^^^^^^^");

				} catch (Exception e) {

					System.out.println(e.toString());

				}

			}

		};

		new Thread(printTask).start();
		
			
		iBWorktypeSelection = (ImageButton) findViewById(R.id.imgBtnWortype);
		// The icon shows which choice the quick-launch button opens, typist or worktype.
		if (sqlHandler.quickLaunchChoice.equals("Typist")) {
			iBWorktypeSelection.setImageResource(R.drawable.buttonsm_typist);
		}

		// Doubles as fast forward while playing
		iBWorktypeSelection.setOnTouchListener(new View.OnTouchListener() {

			// Plays two roles: while playback shows the fast-forward icon, holding the button
			// winds forward; otherwise a press opens the typist or worktype chooser. Returning
			// true keeps the ACTION_UP for this view.
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				switch (action) {
				case (MotionEvent.ACTION_DOWN): {
					// Starts winding from the player's current position; the monitor then advances
					// it 750 ms times the increment setting on each tick until release.
					if (fastForwardVisible) {
						windOnOffBool = true;
						inRewind = false;
						inFastForward = true;
						windTimeStamp = System.currentTimeMillis();
						playAudioPointerMS = mainAudioPlayer.getCurrentPosition();
						break;
					}

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

					// Empty entries are dropped from the choices before the chooser is built.
					if (sqlHandler.get_quickLaunchChoice().equals("Typist")) {
						List<String> strList = new ArrayList<String>();
						for (String typist : sqlHandler.arrayTypists) {
							if (!typist.equals("")) {
								strList.add(typist);
							}
						}
						final String[] strArray = strList.toArray(new String[strList.size()]);
						
						// With exactly one entry there is nothing to choose, so only a toast is
						// shown; with no entries at all the dialog still opens with an empty list.
						if (strArray.length == 1) {
							Toast.makeText(getApplicationContext(),"There is only one Typist selection: " + strArray[0],Toast.LENGTH_SHORT).show();
							break;
						}
						
						alertDialogBuilder.setTitle("Select Typist").setItems(strArray,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int item) {
								String updateQuery;
								// Do something with the selection
								updateQuery = "UPDATE settings SET currentJobDataTypist='"+ strArray[item].replace("'", "''")+ "'";
								// Single quotes are doubled inside the literal, so a value such as
								// it's is stored as it''s.
								sqlHandler.executeQuery(updateQuery);
								// With quick send on, choosing an entry completes the job and
								// starts its upload at once through sendJob.
								if (sqlHandler.sendQuickLaunch.equals("true")) {
									jobEditDialogShown = true;
									sendJob();
								}
							}
						});
						AlertDialog selectTypistWorkType = alertDialogBuilder.create();
						selectTypistWorkType.show();
					} else {
						List<String> strList = new ArrayList<String>();
						for (String workType : sqlHandler.arrayWorkTypes) {
							if (!workType.equals("")) {
								strList.add(workType);
							}
						}
						final String[] strArray = strList.toArray(new String[strList.size()]);
						
						if (strArray.length == 1) {
							Toast.makeText(getApplicationContext(),"There is only one WorkType selection: " + strArray[0],Toast.LENGTH_SHORT).show();
							break;
						}
						
						alertDialogBuilder.setTitle("Select Worktype").setItems(strArray,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int item) {
								String updateQuery;
								// Do something with the selection
								updateQuery = "UPDATE settings SET currentJobDataWorkType='"+ strArray[item].replace("'", "''") + "'";
								sqlHandler.executeQuery(updateQuery);
								if (sqlHandler.sendQuickLaunch.equals("true")) {
									jobEditDialogShown = true;
									sendJob();
								}
							}
						});
						AlertDialog selectTypistWorkType = alertDialogBuilder.create();
						selectTypistWorkType.show();
					}
					break;
				}
				// A release does nothing unless fast forward was active or the icon was showing.
				// When the monitor has already stopped winding at the end of the file, the icon
				// goes back to typist or worktype here.
				case (MotionEvent.ACTION_UP): {
					if (!inFastForward && !fastForwardVisible) {
						break;
					}
					if (!inFastForward) {
						fastForwardVisible = false;
						if (sqlHandler.quickLaunchChoice.equals("Typist")) {
							iBWorktypeSelection.setImageResource(R.drawable.buttonsm_typist);
						} else {
							iBWorktypeSelection.setImageResource(R.drawable.buttonsm_worktype);
						}
					}
					inFastForward = false;
					// Restarts the elapsed-time estimate from the position the winding reached.
					playAudioPointerMS_Adjusted_BaseMS = playAudioPointerMS;
					playAudioPointerMS_Adjusted_StartTime = System.currentTimeMillis();;
					break;
				}
				}
				return true;
			}

		});

		iBSend = (ImageButton) findViewById(R.id.imgBtnSend);
		// Stops any recording first so the file is complete before the job is recorded as Sending.
		iBSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (inRecord == true) {
					stop();
				}
				// Set for a short initial wait upload
				uploadQueueCountMax = 45;
				// Without a prompt setting, or once the edit view has been seen, the job is
				// completed here; otherwise the edit view opens and onRestart finishes the send.
				if (sqlHandler.promptOnSend.equals("false") || jobEditDialogShown) {
					Toast.makeText(getApplicationContext(), "Job Completed",
							Toast.LENGTH_SHORT).show();
					recordMainAudio = sqlHandler.get_audioFileNameInUse();
					sqlHandler.AddCurrentJobToSavedSent(recordMainAudio,
							"Sending");
					resetUIForNextNewJob();
					// When an upload is already running nothing more happens here, and the new job
					// waits for a later queue check; otherwise the upload starts at once.
					if (utl.isUploading == true) {
					} else { // Force a very early upload attempt
						// Sets the tick count to 10 out of 45, so the next regular queue check
						// comes about 7 seconds later instead of after a full wait.
						uploadQueueCount = 10;
						utl.uploadAudioFileName = sqlHandler.audioFileNameUpload;
						sendHttpQueue();
					}
				} else {
					activityReturnProcessJob = "send";
					jobEditDialogShown = true;
					Intent intent = new Intent(MainActivity.this, JobEditView.class);
					startActivity(intent);
				}
			}
		});

		iBSave = (ImageButton) findViewById(R.id.imgBtnSave);
		// Same flow as send but records the job as Saved and starts no upload.
		iBSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (inRecord == true) {
					stop();
				}

				if (sqlHandler.promptOnSend.equals("false") || jobEditDialogShown) {
					Toast.makeText(getApplicationContext(), "Job Saved",
							Toast.LENGTH_SHORT).show();
					recordMainAudio = sqlHandler.get_audioFileNameInUse();
					sqlHandler.AddCurrentJobToSavedSent(recordMainAudio,
							"Saved");
					resetUIForNextNewJob();
				} else {
					activityReturnProcessJob = "save";
					jobEditDialogShown = true;
					Intent intent = new Intent(MainActivity.this, JobEditView.class);
					startActivity(intent);
				}
			}
		});

		iBDelete = (ImageButton) findViewById(R.id.imgBtnDelete);
		iBDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				alertDialogBuilder.setTitle("Delete This Job");
				// On Yes, deletes the job's audio file, clears the in-use file name and the
				// pushed-back marker, then resets the screen for a new job. No row in dictations
				// is deleted here.
				alertDialogBuilder.setMessage("Are you sure you want to Delete this dictation?").setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										recordMainAudio = sqlHandler.get_audioFileNameInUse();
										File newFile = new File(recordMainAudio);
										newFile.delete();
										sqlHandler.set_audioFileNameInUse("");
										sqlHandler.set_jobPushedBackToDictateFromView("false");
										resetUIForNextNewJob();
									}
								})
						.setNegativeButton("No",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		playPauseButton = (ImageButton) findViewById(R.id.imgBtnPlayPause);
		// Despite its name, this stops playback if it is running and otherwise stops recording if
		// it is running; it never starts playback. It always shows the delete, save and send
		// frame.
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				frameDelSaveSend.setVisibility(View.VISIBLE);
				framePlayRevPause.setVisibility(View.INVISIBLE);
				if (inPlay == true) {
					playStop();
				} else {
					if (inRecord == true) {
						ImageButton btn = (ImageButton) MainActivity.this.findViewById(R.id.recButton);
						btn.setImageResource(R.drawable.record);
						stop();
					}
				}
			}
		});

		recordButton = (ImageButton) findViewById(R.id.recButton);
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starting a recording first stops any playback, so start() can take the position
				// from a paused player.
				if (inRecord != true) {
					recordButton.setImageResource(R.drawable.record_pause);
					frameDelSaveSend.setVisibility(View.VISIBLE);
					framePlayRevPause.setVisibility(View.INVISIBLE);
					if (inPlay == true) {
						playStop();
					}
					start(v);
				} else {
					recordButton.setImageResource(R.drawable.record);
					inRecord = false;
					stop();
				}
			}
		});

		revPlayButton = (ImageButton) findViewById(R.id.revPlayButton);
		// Holding this button rewinds through the monitor; releasing it starts playback from the
		// position reached and swaps in the playback frame. A press during recording ends the
		// recording first.
		revPlayButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				switch (action) {
				case (MotionEvent.ACTION_DOWN): {
					windOnOffBool = true;
					inRewind = true;
					windTimeStamp = System.currentTimeMillis();
					if (inRecord == true) {
						inRecord = false;
						recordButton.setImageResource(R.drawable.record);
						stop();
					}
					break;
				}
				case (MotionEvent.ACTION_UP): {
					inRewind = false;
					windTimeStamp = windTimeStamp- System.currentTimeMillis();
					inPlay = true;
					// An offset of 0 plays from exactly where the rewind stopped.
					playStartFromOffset(v, 0);
					framePlayRevPause.setVisibility(View.VISIBLE);
					frameDelSaveSend.setVisibility(View.INVISIBLE);
					break;
				}

				}

				return true;
			}
		});

		playRevButton = (ImageButton) findViewById(R.id.imgBtnPlayRev);
		// Same as the other rewind button, except that a press also stops playback, and a release
		// does not swap the frames.
		playRevButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				switch (action) {
				case (MotionEvent.ACTION_DOWN): {
					windOnOffBool = true;
					inRewind = true;
					windTimeStamp = System.currentTimeMillis();

					if (inRecord == true) {
						inRecord = false;
						recordButton.setImageResource(R.drawable.record);
						stop();
					}
					playStop();
					break;
				}
				case (MotionEvent.ACTION_UP): {
					inRewind = false;
					windTimeStamp = windTimeStamp- System.currentTimeMillis();
					inPlay = true;
					playStartFromOffset(v, 0);
					break;
				}

				}

				return true;
			}
		});

		// Reset UI for restart
		resetButtons();

		// Restore the saved playback volume
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Applies the music volume saved by onPause.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,sqlHandler.playVolume, 0);

		//THE SCHEDULER
		StartMediaPlayerMonitorScheduler();

		// Restore an unfinished job
		if (!sqlHandler.get_audioFileNameInUse().equals("")) {
			// A job whose file name is still stored in settings is reopened, using the storage
			// choice from settings for later recordings.
			if (sqlHandler.writeToSDCard.equals("true")) {
				fileWriteMode = WRITE_TO_SDCARD;
			} else {
				fileWriteMode = WRITE_TO_INTERNAL_STORAGE; 
			}

			fastForwardVisible = false;
			if (sqlHandler.quickLaunchChoice.equals("Typist")) {
				iBWorktypeSelection.setImageResource(R.drawable.buttonsm_typist);
			} else {
				iBWorktypeSelection.setImageResource(R.drawable.buttonsm_worktype);
			}

			if (sqlHandler.priority.equals("true")) {
				priorityJobStatus = true;
				iBPriority.setImageResource(R.drawable.buttonsm_priority_red);
			} else {
				priorityJobStatus = false;
				iBPriority.setImageResource(R.drawable.buttonsm_priority);
			}

			AudioManager audioManagerRecovery = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManagerRecovery.setStreamVolume(AudioManager.STREAM_MUSIC,sqlHandler.playVolume, 0);

			// Update UI for active job
			resetButtons();
			// Enables the job buttons and sets newJob to false, so the next recording adds to this
			// file instead of starting a new one.
			setButtonsOn();
			newJob = false;
			recordMainAudio = sqlHandler.get_audioFileNameInUse();
			// Keeps the text after the last slash: "/a/b/job.wav" becomes "job.wav"; with no slash
			// lastIndexOf gives -1 and the whole string is kept.
			recordMainAudioFileNameOnly = recordMainAudio.substring(recordMainAudio.lastIndexOf("/")+ 1, recordMainAudio.length()) ;
			// A pointer of 0 makes preparePlay move it to the end of the file, so a reopened job
			// sits after its last sample.
			playAudioPointerMS = 0;
			voiceMirror.setVisibility(ProgressBar.GONE);

			// Check we have a duration
			try {
				preparePlay();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			// Sets the position to the end again, after preparePlay has read the length.
			playAudioPointerMS = recordedAudioLengthMS;
		}

		// A purgeDays value of 0 turns the timed purge off.
		if (sqlHandler.purgeDays != 0) {
			purgeJobsTimed();
		}
		
		// A pin equal to this fixed value turns on the play-position test in mediaPlayerMonitor.
		if(sqlHandler.pin.equals("12345")){
			//Do a testing Pin check
			testingPlayKluge = true;
		}

		// First run or default user: start the setup wizard
		if (sqlHandler.userID.equals("") || sqlHandler.userID.equals("1111") && sqlHandler.userName.equals("Droid")) {
			// && binds tighter than ||, so the wizard opens for an empty user ID, or for the
			// built-in default ID together with the default name.
			Intent intent = new Intent(this, Wizard.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Runs the same purge as purgeJobsTimed, but on the calling thread, and it reports the count
	 * in a toast.
	 */
	void purgeJobsTimed2(){
		String simpledbJobToPurge, sql;
		String purgeList = "";
		int purgeCount = 0;
		//Purge ALL sent files
		long expiredDateMS = System.currentTimeMillis()- ((sqlHandler.purgeDays )*86400000L);	
		simpledbJobToPurge = Long.toString(expiredDateMS);
		sql = "SELECT * FROM dictations WHERE jobDetails = 'Sent' AND createdDate < " + simpledbJobToPurge + " ORDER BY createdDate DESC ";
		
		Cursor cursor;  
		cursor = sqlHandler.selectQuery(sql);
		if(cursor != null) 
		{
			if(cursor.getCount() == 0) 
			{
			}
			else 
			{
				if(cursor.moveToFirst()) 
				{
					do
					{							
						//Do the purge
						File file = new File(cursor.getString(cursor.getColumnIndex("audioFileName")));
						// A file is deleted only if its modification time is also past the cutoff.
						// A missing file reports 0 from lastModified, so its row still counts as
						// purged.
						if(System.currentTimeMillis()- ((sqlHandler.purgeDays )*86400000L) > file.lastModified()){ 
							file.delete();
							purgeCount++;
							// Each name is followed by "','", for example "a','b','"; dropping the
							// last two characters leaves "a','b", and the statement wraps this as
							// IN('a','b').
							purgeList = purgeList + cursor.getString(cursor.getColumnIndex("audioFileName")) + "','";
						} 
					}while(cursor.moveToNext());							
				}
				cursor.close();
				if(!purgeList.equals("")){
					purgeList = purgeList.substring(0, purgeList.length()-2);
					sql = "DELETE FROM dictations WHERE audioFileName IN('" +purgeList+")";
					sqlHandler.executeQuery(sql);
				}
				Toast.makeText(getApplicationContext(), purgeCount + " Sent jobs purged",Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Walks the internal AudioRecorder folder and deletes each file older than the cutoff that has
	 * a row marked Sent under its exact path. With SD card storage, it then deletes every old file
	 * in the external folder, whether or not it has a row.
	 */
	void purgeJobsTimed1(){
		File direct = new File("/data/data/com.dorvalio.phoenixtalk.app/files/AudioRecorder");	
		long lastModified;
		Cursor cursor; 
		String sql;
		File[] files = direct.listFiles();
		for (File file : files) {
			lastModified = file.lastModified();
			if(System.currentTimeMillis()- ((sqlHandler.purgeDays )*86400000L) > lastModified){ 
				// The absolute path is placed unescaped into the quoted literal.
				sql = "SELECT * FROM dictations WHERE audioFileName = '"+ file.getAbsolutePath() + "' AND jobDetails = 'Sent' ORDER BY createdDate DESC ";
				cursor = sqlHandler.selectQuery(sql);
				if(cursor != null) 
				{
					if(cursor.getCount() == 0) 
					{
					}
					else {
						//Do the purge from internal storage
						file.delete();
					}
				}
				cursor.close();
			}
		}
		if(sqlHandler.writeToSDCard.equals("true")){
			// Check SD Card is mounted
			String state = Environment.getExternalStorageState();
			// The external folder is read only while external storage reports MEDIA_MOUNTED.
			if (Environment.MEDIA_MOUNTED.equals(state)) {

				File direct2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioRecorder");
				files = direct2.listFiles();
				for (File file : files) {
					lastModified = file.lastModified();
					if(System.currentTimeMillis()- ((sqlHandler.purgeDays )*86400000L) > lastModified){ 
						file.delete();
					} 
				}
			}
		}
	}
	
	/**
	 * Deletes sent jobs older than purgeDays, both their files and their rows, on a background
	 * thread. The count is left in utl.startUpMessage for the monitor or onRestart to show,
	 * because this thread must not show a toast itself.
	 */
	void purgeJobsTimed(){
		// Purge sent files and their db entries in the background
		Runnable purgeRunnable = new Runnable() {
			public void run() {
				try {
					String simpledbJobToPurge, sql;
					String purgeList = "";
					int purgeCount = 0;
					//Purge ALL sent files
					long expiredDateMS = System.currentTimeMillis()- ((sqlHandler.purgeDays )*86400000L);	
					simpledbJobToPurge = Long.toString(expiredDateMS);
					sql = "SELECT * FROM dictations WHERE jobDetails = 'Sent' AND createdDate < " + simpledbJobToPurge + " ORDER BY createdDate DESC ";
					
					Cursor cursor;  
					cursor = sqlHandler.selectQuery(sql);
					if(cursor != null) 
					{
						if(cursor.getCount() == 0) 
						{
							cursor.close();
						}
						else 
						{
							if(cursor.moveToFirst()) 
							{
								do
								{							
									//Do the purge
									File file = new File(cursor.getString(cursor.getColumnIndex("audioFileName")));
									// The file must also be past the cutoff by modification time;
									// files recorded into again more recently are kept along with
									// their rows.
									if(System.currentTimeMillis()- ((sqlHandler.purgeDays )*86400000L) > file.lastModified()){ 
										file.delete();
										purgeCount++;
										purgeList = purgeList + cursor.getString(cursor.getColumnIndex("audioFileName")) + "','";
									} 
								}while(cursor.moveToNext());							
							}
							cursor.close();
							if(!purgeList.equals("")){
								purgeList = purgeList.substring(0, purgeList.length()-2);
								sql = "DELETE FROM dictations WHERE audioFileName IN('" +purgeList+")";
								sqlHandler.executeQuery(sql);
							}
							// The monitor shows this message at its next queue check that starts
							// no upload, and then clears it.
							utl.startUpMessage = purgeCount + " Sent jobs purged";
						}
					}
				} catch (Exception ex) { ; }
			}
		};
		new Thread(purgeRunnable).start();		
	}

	/**
	 * Adds the current job as Sending under the name "old"; the status string it gets back has no
	 * effect.
	 */
	void sqliteAddJobToDbSent() {
		String addJobRtnString;
		addJobRtnString = sqlHandler.AddCurrentJobToSavedSent("old", "Sending");
		if (addJobRtnString != "SUCCESS") {
			;
		}
	}
	
	/**
	 * Runs on the main thread at every tick, in this order: upload progress and queue, recording
	 * timer and level, position test, playback tracking, rewind step, fast-forward step. Rewind is
	 * handled before fast forward and clears inFastForward.
	 */
	private void mediaPlayerMonitor() {
		int mediaPosition;  
		
		if(!MainActivity.appPaused){
		    // While an upload runs, the percent comes from utl; a hide request from the upload
		    // thread resets the bar, and the bar shows again once the percent is above zero.
		    if(utl.isUploading){ //isUploading
				uploadPercentComplete = utl.GetUploadPercentComplete();
				if(utl.progressBarHide){
					utl.progressBarHide = false;
					uploadProgressBar.setVisibility(ProgressBar.INVISIBLE);
					uploadPercentComplete = 0;
				}
				if(uploadPercentComplete > 0){
					uploadProgressBar.setVisibility(ProgressBar.VISIBLE);
				}
				uploadProgressBar.setProgress(utl.GetUploadPercentComplete());    
		    }else
		    {
		    	// With no upload running and none just finished, ticks are counted, and a pending
		    	// job is uploaded once the count passes uploadQueueCountMax.
		    	if(utl.uploadComplete != true){
					if (utl.progressBarHide){
						uploadProgressBar.setVisibility(ProgressBar.INVISIBLE);
						utl.progressBarHide=false;
					}
		    	
			    	uploadQueueCount++;
			    	if(uploadQueueCount > uploadQueueCountMax){
				    	// A non-empty result means a job is waiting; its path is then read from
				    	// sqlHandler.audioFileNameUpload.
				    	if (!sqlHandler.getNextJobPendingUpload().equals("")){
							utl.uploadAudioFileName = sqlHandler.audioFileNameUpload;
						uploadPercentComplete = 0;
						utl.progressBarHide = false;
						sendHttpQueue();
				    	uploadQueueCount = 0;
				    	}
			    	}
			    	// Reached only when the count is still over the maximum, meaning no upload was
			    	// started, so the count resets and any pending startup message is shown once.
			    	if(uploadQueueCount > uploadQueueCountMax){
			    		uploadQueueCount = 0;
			    		if(utl.startUpMessage.equals("") || utl.startUpMessage.equals("null")){
			    		}else{
			    			Toast.makeText(getApplicationContext(),utl.startUpMessage,Toast.LENGTH_LONG).show();
			    			utl.startUpMessage = "";
			    		}
			    	}
		    	}else{
		    		if (utl.progressBarHide){
		    			uploadProgressBar.setVisibility(ProgressBar.INVISIBLE);
		    			utl.progressBarHide=false;
		    		}
		    	}
		    }
		    // After a finished upload, the bar is cleared and the flags reset; if another job is
		    // waiting, its upload starts at once instead of waiting a full count.
		    if(utl.uploadComplete == true){
		    	uploadProgressBar.setVisibility(ProgressBar.INVISIBLE);
		    	uploadPercentComplete = 0;
				utl.progressBarHide = false;
		    	uploadProgressBar.setProgress(0);
				if (!sqlHandler.getNextJobPendingUpload().equals(""))
				{
					// Another job is waiting: upload it now
					utl.uploadAudioFileName = sqlHandler.audioFileNameUpload;
					// isUploading must be false before sendHttpQueue runs, or it would only show
					// the queued toast.
					utl.isUploading = false;
					utl.uploadComplete = false;
					uploadQueueCount = 0;
					sendHttpQueue();
				} else
				{
					utl.isUploading = false;
					utl.uploadComplete = false;
					uploadQueueCount = 0;
				}
		    }
			
			// Recording time adds the starting position, because the recording begins at
			// playAudioPointerMS. Under a minute it shows whole seconds, so 42,500 ms shows "42";
			// from a minute on it shows m:ss.
			if (inRecord == true) {
				if (((mainAudioRecorderWav.GetLengthMS() + playAudioPointerMS) / 1000) < 60) {
					timeDur.setText(String.valueOf((mainAudioRecorderWav.GetLengthMS() + playAudioPointerMS) / 1000));
				} else {
					timeDur.setText(combinationFormatterNoHours(mainAudioRecorderWav.GetLengthMS()+ playAudioPointerMS));
				}
				// Voice level meter, scaled to the loudest level seen
				double voiceMirrorAmpMax = mainAudioRecorderWav.GetAmplitudeRMS();
				// The meter's maximum rises to the loudest level seen so far, so the bar is scaled
				// to that peak: a level of 3,000 over a maximum of 100 makes 3,000 the new
				// maximum.
				if(voiceMirrorAmpMax > voiceMirror.getMax()){
					voiceMirror.setMax((int) voiceMirrorAmpMax);
					voiceMirror.setProgress((int) voiceMirrorAmpMax);
				}else{
					voiceMirror.setProgress((int) voiceMirrorAmpMax);
				}
			}

			// Check whether the player reports a moving position; if not, track play position by elapsed time
			if(testingPlayKluge){
				// Samples the player position on three ticks while playing; on the fourth tick,
				// three equal samples mean the reported position is not moving, so tracking
				// switches to elapsed time. Either result stores one of two pins and ends the
				// test.
				if(mainAudioPlayer != null && mainAudioPlayer.isPlaying()){
					mediaPosition = mainAudioPlayer.getCurrentPosition();
					if(testingPlayKlugeValue1 == 0){ testingPlayKlugeValue1 = mediaPosition;}
					else if(testingPlayKlugeValue2 == 0){ testingPlayKlugeValue2 = mediaPosition;}
					else if(testingPlayKlugeValue3 == 0){ testingPlayKlugeValue3 = mediaPosition;}
					else if(testingPlayKlugeValue1 == testingPlayKlugeValue2 && testingPlayKlugeValue2 == testingPlayKlugeValue3 ){
						sqlHandler.set_pin("111111");
						testingPlayKluge = false;
						usePlayAudioPointerMSAdjusted = true;
					}else{
						sqlHandler.set_pin("000000");
						testingPlayKluge = false;
					}
				}
			}
			if (inPlay == true) {
				if(mainAudioPlayer != null){ //Take care of end of play
					if(mainAudioPlayer.isPlaying()){
						mediaPosition = mainAudioPlayer.getCurrentPosition();
						// Elapsed-time position: with a base of 5,000 ms and 1,200 ms since the
						// start, the screen shows 6,200 ms. A pointer already at the length shows
						// the end.
						if(usePlayAudioPointerMSAdjusted){
							playAudioPointerMSAdjusted = playAudioPointerMS_Adjusted_BaseMS +System.currentTimeMillis() -playAudioPointerMS_Adjusted_StartTime;
							mediaPosition = (int) playAudioPointerMSAdjusted;
							if(playAudioPointerMS == recordedAudioLengthMS){
								mediaPosition = (int)recordedAudioLengthMS;
							}
						}

						playProgressBar.setProgress(mediaPosition/ progressBarDivisor);
						timePos.setText(combinationFormatterNoHours(mediaPosition));
						timeDur.setText("-"+combinationFormatterNoHours(recordedAudioLengthMS - mediaPosition));
					}else{
							// A player that has stopped exactly at the length finished normally;
							// the pointer moves to the end and the screen returns to the
							// no-playback layout.
							if(mainAudioPlayer.getCurrentPosition() == recordedAudioLengthMS){
							// Playback reached the end
							playAudioPointerMSAdjusted = recordedAudioLengthMS;
							playAudioPointerMS = recordedAudioLengthMS;
							playStop();
							inPlay = false;
							playProgressBar.setProgress((int) recordedAudioLengthMS/ progressBarDivisor);
							timePos.setText(combinationFormatterNoHours(recordedAudioLengthMS));
							timeDur.setText("-0");
							frameDelSaveSend.setVisibility(View.VISIBLE);
							framePlayRevPause.setVisibility(View.INVISIBLE);
							fastForwardVisible = false;
							if (sqlHandler.quickLaunchChoice.equals("Typist")) {
								iBWorktypeSelection.setImageResource(R.drawable.buttonsm_typist);
							} else {
								iBWorktypeSelection.setImageResource(R.drawable.buttonsm_worktype);
							}
						}else{
							// Player stopped before the end: use the elapsed-time position instead
							System.out.println("FF-Play Error: playAudioPointerMSAdjusted "+playAudioPointerMSAdjusted+"  *** playAudioPointerMS "+playAudioPointerMS+ "  *** recordedAudioLengthMS "+recordedAudioLengthMS+"  *** fastForwardVisible "+fastForwardVisible+"  *** inFastForward "+inFastForward);
							// A player that stopped short ends tracking, and the end layout is
							// applied only when the elapsed-time estimate has reached the length.
							inPlay = false;
							playAudioPointerMSAdjusted = playAudioPointerMS_Adjusted_BaseMS +System.currentTimeMillis() -playAudioPointerMS_Adjusted_StartTime;
							if(playAudioPointerMSAdjusted >= recordedAudioLengthMS){
								playAudioPointerMSAdjusted = recordedAudioLengthMS;
								playAudioPointerMS = recordedAudioLengthMS;
								playStop();
								playProgressBar.setProgress((int) recordedAudioLengthMS/ progressBarDivisor);
								timePos.setText(combinationFormatterNoHours(recordedAudioLengthMS));
								timeDur.setText("-0");
								frameDelSaveSend.setVisibility(View.VISIBLE);
								framePlayRevPause.setVisibility(View.INVISIBLE);
								fastForwardVisible = false;
								if (sqlHandler.quickLaunchChoice.equals("Typist")) {
									iBWorktypeSelection.setImageResource(R.drawable.buttonsm_typist);
								} else {
									iBWorktypeSelection.setImageResource(R.drawable.buttonsm_worktype);
								}
							}
						}
					}
				}
			}

			if (inRewind == true) {
				inFastForward = false;
				if (windOnOffBool) {windOnOffBool = false;} else {windOnOffBool = true;}
				// Each tick steps back 250 ms times the increment setting: with "2" that is 500 ms
				// a tick, about 2.5 seconds of audio per second held.
				double revPlayIncrementTemp = Double.parseDouble(sqlHandler.revPlayIncrement) * 250;

				// Only a pointer strictly greater than one step moves back by a full step;
				// otherwise it snaps to 0, the end sound plays, and rewinding stops.
				if (playAudioPointerMS > (long) revPlayIncrementTemp) {
					playAudioPointerMS -= (long) revPlayIncrementTemp;
					playProgressBar.setProgress((int) playAudioPointerMS/ progressBarDivisor);
					mainAudioPlayer.seekTo((int) playAudioPointerMS);
					timePos.setText(combinationFormatterNoHours(playAudioPointerMS));
					timeDur.setText("-"+combinationFormatterNoHours(recordedAudioLengthMS - playAudioPointerMS));
					// Blip on every other tick
					if (sqlHandler.soundEffects.equals("true")) {
						// Because windOnOffBool flips each tick, the blip sounds on every other
						// step.
						if (soundPoolLoaded) {
							if (windOnOffBool) {
								// 0 to 1 range
								soundPool.play(soundIDRewind, 0.6f, 0.6f, 1, 0,1f);	
							}
						}
					}
				} else {
					playAudioPointerMS = 0;  
					playAudioPointerMSAdjusted = 0;
					playProgressBar.setProgress(0);
					mainAudioPlayer.seekTo(0);
					timePos.setText(combinationFormatterNoHours(0));
					timeDur.setText("-" + combinationFormatterNoHours(recordedAudioLengthMS));
					if (sqlHandler.soundEffects.equals("true")) {
						if (soundPoolLoaded) {
							soundPool.play(soundIDEnd, 0.6f, 0.6f, 1, 0, 1f);
						}
					}
					inRewind = false;
				}
			}

			if (inFastForward == true) {
				inRewind = false;
				if (windOnOffBool) {
					windOnOffBool = false;
				} else {
					windOnOffBool = true;
				}
				// Fast forward steps 750 ms times the increment setting, three times the rewind
				// step: with "2" that is 1,500 ms a tick.
				double revPlayIncrementTemp = Double.parseDouble(sqlHandler.revPlayIncrement) * 750;
				// The step is taken only while it stays below the length; otherwise the pointer is
				// set to the length and winding stops.
				if ((playAudioPointerMS + (long) revPlayIncrementTemp) < recordedAudioLengthMS) { 
					playAudioPointerMS += (long) revPlayIncrementTemp; 
					playProgressBar.setProgress((int) playAudioPointerMS/ progressBarDivisor);
					mainAudioPlayer.seekTo((int) playAudioPointerMS);
					timePos.setText(combinationFormatterNoHours(playAudioPointerMS));
					timeDur.setText("-" + combinationFormatterNoHours(recordedAudioLengthMS- playAudioPointerMS));

					if (sqlHandler.soundEffects.equals("true")) {
						if (soundPoolLoaded) {
							if (windOnOffBool) {
								// 0 to 1 range
								soundPool.play(soundIDFastForward, 0.6f,0.6f, 1, 0, 1f);							
							}
						}
					}
				} else {
					playAudioPointerMS = recordedAudioLengthMS;
					playAudioPointerMSAdjusted = recordedAudioLengthMS;
					playProgressBar.setProgress((int) recordedAudioLengthMS/ progressBarDivisor);
					mainAudioPlayer.seekTo((int) recordedAudioLengthMS);
					timePos.setText(combinationFormatterNoHours(recordedAudioLengthMS));
					timeDur.setText("-" + combinationFormatterNoHours(0));

					if (sqlHandler.soundEffects.equals("true")) {
						if (soundPoolLoaded) {
							soundPool.play(soundIDEnd, 0.6f, 0.6f, 1, 0,1f);
						}
					}
					inFastForward = false;
					//Take care of hanging play
					inPlay = false;
					// Clearing inPlay stops tracking; the player is then started 10 ms before the
					// end, and the frames switch back to delete, save and send.
					if(mainAudioPlayer.isPlaying()){ mainAudioPlayer.pause(); }
					mainAudioPlayer.seekTo((int) playAudioPointerMS - 10);
					mainAudioPlayer.start();
					frameDelSaveSend.setVisibility(View.VISIBLE);
					framePlayRevPause.setVisibility(View.INVISIBLE);
				}
			}
	    }
	}

	/**
	 * Puts the screen into its no-job state: zeroed times, a disabled seek bar, the record icon,
	 * disabled job buttons, and priority cleared both on screen and in settings.
	 */
	public void resetButtons()
	{
		timePos.setText("0:00");
		timeDur.setText("0:00");
		playProgressBar.setProgress(0);
		playProgressBar.setEnabled(false);
		playAudioPointerMS = 0;
		frameDelSaveSend.setVisibility(View.VISIBLE);
		framePlayRevPause.setVisibility(View.INVISIBLE);
		frameDelSaveSend.setEnabled(false);
		recordButton.setImageResource(R.drawable.record);
		revPlayButton.setEnabled(false);
		priorityJobStatus = false;
		iBPriority.setImageResource(R.drawable.buttonsm_priority);
		sqlHandler.executeQuery("UPDATE settings SET currentJobDataPriority='false'");
		fastForwardVisible = false;
		if (sqlHandler.quickLaunchChoice.equals("Typist")) {
			iBWorktypeSelection.setImageResource(R.drawable.buttonsm_typist);
		} else {
			iBWorktypeSelection.setImageResource(R.drawable.buttonsm_worktype);
		}
		iBWorktypeSelection.setEnabled(false);
		iBPriority.setEnabled(false);
		iBInfo.setEnabled(false);
		iBSave.setEnabled(false);
		iBSend.setEnabled(false);
		iBDelete.setEnabled(false);
	}

	/**
	 * Enables the job buttons once a job file exists; onCreate and onRestart call it right after
	 * resetButtons when reopening a job.
	 */
	public void setButtonsOn() {
		frameDelSaveSend.setVisibility(View.VISIBLE);
		frameDelSaveSend.setEnabled(true);
		revPlayButton.setEnabled(true);
		iBWorktypeSelection.setEnabled(true);
		iBPriority.setEnabled(true);
		iBInfo.setEnabled(true);
		iBSave.setEnabled(true);
		iBSend.setEnabled(true);
		iBDelete.setEnabled(true);
	}

	/**
	 * Releases any existing player and opens a new one on the in-use file with a synchronous
	 * prepare, so the duration is known. A failing setDataSource or prepare throws to the caller,
	 * which leaves no prepared player in place.
	 */
	public void preparePlay() throws IllegalArgumentException,SecurityException, IllegalStateException, IOException {
		if (mainAudioPlayer == null) { 
			inPlay = false;
		} else {
			if (mainAudioPlayer.isPlaying()) {
				mainAudioPlayer.pause();
			} 
			mainAudioPlayer.stop();
			mainAudioPlayer.release();
			mainAudioPlayer = null;
			inPlay = false;
		}

		timePos.setVisibility(TextView.VISIBLE);
		recordMainAudio = sqlHandler.get_audioFileNameInUse();
		mainAudioPlayer = new MediaPlayer();
		mainAudioPlayer.setDataSource(recordMainAudio);
		mainAudioPlayer.prepare();
		int maxAudio = mainAudioPlayer.getDuration();
		// A pointer of 0 means no position yet and moves to the end; a pointer past the new length
		// is clamped. Example: with a length of 9,000, a pointer of 12,000 becomes 9,000.
		if (playAudioPointerMS == 0) {
			playAudioPointerMS = maxAudio;
		} else {
			if (playAudioPointerMS > maxAudio) {
				playAudioPointerMS = maxAudio;
			}
		}
		mainAudioPlayer.seekTo((int) playAudioPointerMS);

		// The seek bar maximum uses the same 10 ms units as its progress.
		playProgressBar.setMax(maxAudio / progressBarDivisor);
		playProgressBar.setProgress((int) playAudioPointerMS/ progressBarDivisor);
		playProgressBar.setVisibility(ProgressBar.VISIBLE);
		recordedAudioLengthMS = maxAudio;
		playProgressBar.setEnabled(true);
		timePos.setText(combinationFormatterNoHours(playAudioPointerMS));
		timeDur.setText("-"+combinationFormatterNoHours(recordedAudioLengthMS - playAudioPointerMS));
		playProgressBar.setVisibility(View.VISIBLE);
		timeFrame.setVisibility(View.VISIBLE);
		// Stores the length in hh:mm:ss form for the job record.
		sqlHandler.currentJobDuration = combinationFormatter(recordedAudioLengthMS);
	}

	/**
	 * Formats as hh:mm:ss with two-digit fields; hours are not wrapped, so 3,725,000 ms gives
	 * "01:02:05".
	 */
	public static String combinationFormatter(long millis) {
		// Seconds and minutes are the remainders within the minute and the hour: 3,725 s minus 62
		// × 60 s leaves 5 s.
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis)- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		StringBuilder b = new StringBuilder();
		b.append(hours == 0 ? "00" : hours < 10 ? String.valueOf("0" + hours): String.valueOf(hours));
		b.append(":");
		b.append(minutes == 0 ? "00" : minutes < 10 ? String.valueOf("0"+ minutes) : String.valueOf(minutes));
		b.append(":");
		b.append(seconds == 0 ? "00" : seconds < 10 ? String.valueOf("0"+ seconds) : String.valueOf(seconds));
		return b.toString();
	}

	/**
	 * Formats as m:ss for the clock labels. Hours are dropped, so 65,000 ms gives "1:05" but
	 * 3,725,000 ms also gives "2:05".
	 */
	public static String combinationFormatterNoHours(long millis) {
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis)- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
		long hours = TimeUnit.MILLISECONDS.toHours(millis); 
		StringBuilder b = new StringBuilder();
		b.append(minutes == 0 ? "0" : minutes < 10 ? String.valueOf("" + minutes): String.valueOf(minutes));
		b.append(":");
		//Seconds
		b.append(seconds == 0 ? "00": seconds < 10 ? String.valueOf("0" + seconds): String.valueOf(seconds));
		return b.toString();
	}

	public void email(View view) {
		// MailConfig
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		// Puts a fixed recipient string and the job path into a send intent.
		i.putExtra(android.content.Intent.EXTRA_EMAIL, "recipient@example.com");
		i.putExtra(android.content.Intent.ACTION_ATTACH_DATA, recordMainAudio);
		startActivity(i);
	}

	/**
	 * Starts an upload the same way as sendHttpQueue, but it reloads no settings, checks no path
	 * length, leaves uploadQueueCountMax alone when no server answers, and does not clear
	 * isUploading afterwards.
	 */
	public void sendHttpTODELETE(View view) {
		int daysLeft = utl.getValidationDaysLeft(sqlHandler.validFor);
		// Uploads need at least one valid day; a reminder toast shows when 2 to 14 days remain.
		if (daysLeft > 0) {
			String message = String.format("Valid period: %d Days remaining",daysLeft);
			if (daysLeft > 1) {
				if (daysLeft < 15) {
					Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT).show();
				}
			}
			if (utl.isUploading == true) {
				Toast.makeText(getApplicationContext(),"Job queued for upload", Toast.LENGTH_SHORT).show();
			} else {
				final String upLoadFileNameFullPath;
				upLoadFileNameFullPath = utl.uploadAudioFileName;
				uploadPercentComplete = 0;
				utl.progressBarHide = false;

				Runnable uploadTask = new Runnable() {
					public void run() {
						HttpInterface http = new HttpInterface();
						String uploadPath;
						// Probes the preferred URL first and the other second, skipping empty
						// ones, and remembers the one that answered for next time. With neither
						// answering, the path becomes "NotValid" and the bar is hidden.
						if(uploadTryWifiFirst){
							if(!sqlHandler.advancedURLWifi.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURLWifi) ){
								uploadPath = sqlHandler.advancedURLWifi;
								uploadTryWifiFirst = true;
							}else if(!sqlHandler.advancedURL.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURL)){
								uploadPath = sqlHandler.advancedURL;
								uploadTryWifiFirst = false;
							}else{
								uploadPath = "NotValid";
								utl.progressBarHide = true;
							}
						}else{
							if(!sqlHandler.advancedURL.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURL)){
								uploadPath = sqlHandler.advancedURL;
								uploadTryWifiFirst = false;
							}else if(!sqlHandler.advancedURLWifi.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURLWifi) ){
								uploadPath = sqlHandler.advancedURLWifi;
								uploadTryWifiFirst = true;
							}else{
								uploadPath = "NotValid";
								utl.progressBarHide = true;
							}
						}
						
						if(!uploadPath.equals("NotValid")){
							boolean uploadSuccess = utl.uploadVoiceFileToServer(uploadPath+"?account="+sqlHandler.account,upLoadFileNameFullPath);
							String filenameSimple = upLoadFileNameFullPath;
							// The kept name includes its leading slash: "/x/y/job.wav" gives
							// "/job.wav", which is appended to the server URL in jobSentDetails.
							if(upLoadFileNameFullPath.contains("/")){ filenameSimple = upLoadFileNameFullPath.substring(upLoadFileNameFullPath.lastIndexOf("/"), upLoadFileNameFullPath.length()); }
							
							if (uploadSuccess) {
								String updateQuery = "UPDATE dictations SET jobDetails='Sent', jobSentDetails='"+uploadPath+filenameSimple+"' WHERE audioFileName='"+ upLoadFileNameFullPath + "'";
								sqlHandler.executeQuery(updateQuery);
								utl.uploadAudioFileName = "";
							} else {
								utl.progressBarHide = true;
							}
						}
					}
				};
				new Thread(uploadTask).start();
			}
		} else {
			if (!MainActivity.appPaused) {
				Toast.makeText(getApplicationContext(), "This device is not Validated", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Starts one background upload of utl.uploadAudioFileName if the device is still valid and no
	 * upload is running. On success the row is marked Sent and the path is cleared; on failure the
	 * bar is hidden so the monitor retries at a later check.
	 */
	public void sendHttpQueue() {
		// Settings are reloaded first when utl flags an update, so the validity check uses the new
		// validFor.
		if(utl.validForUpdate){
			sqlHandler.initializeGlobals();
			utl.validForUpdate = false;
		}

		int daysLeft = utl.getValidationDaysLeft(sqlHandler.validFor);

		if (daysLeft > 0) {
			String message = String.format("Valid period: %d Days remaining",daysLeft);
			if (daysLeft > 1) {
				if (daysLeft < 15) {
					Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT).show();
				}
			}
			if (utl.isUploading == true) {
				Toast.makeText(getApplicationContext(),"Job queued for upload", Toast.LENGTH_SHORT).show();
			} else {
				final String upLoadFileNameFullPath;
				upLoadFileNameFullPath = utl.uploadAudioFileName;
				// Any path shorter than 20 characters, including an empty one, is taken to mean
				// there is nothing to upload.
				if(upLoadFileNameFullPath.length() < 20){return;}
				
				utl.progressBarHide = false;
				uploadPercentComplete = 0;
				Runnable uploadTask = new Runnable() {
					public void run() {
						HttpInterface http = new HttpInterface();
						String uploadPath;
						if(uploadTryWifiFirst){
							if(!sqlHandler.advancedURLWifi.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURLWifi) ){
								uploadPath = sqlHandler.advancedURLWifi;
								uploadTryWifiFirst = true;
							}else if(!sqlHandler.advancedURL.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURL)){
								uploadPath = sqlHandler.advancedURL;
								uploadTryWifiFirst = false;
							}else{
								uploadPath = "NotValid";
								utl.progressBarHide = true;
							}
						}else{
							if(!sqlHandler.advancedURL.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURL)){
								uploadPath = sqlHandler.advancedURL;
								uploadTryWifiFirst = false;
							}else if(!sqlHandler.advancedURLWifi.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURLWifi) ){
								uploadPath = sqlHandler.advancedURLWifi;
								uploadTryWifiFirst = true;
							}else{
								uploadPath = "NotValid";
								utl.progressBarHide = true;
							}
						}
						
						if(!uploadPath.equals("NotValid")){
					
							// The account is added as a query parameter on the chosen URL.
							boolean uploadSuccess = utl.uploadVoiceFileToServer(uploadPath+"?account="+sqlHandler.account,upLoadFileNameFullPath);
							if (uploadSuccess) {
								String filenameSimple = upLoadFileNameFullPath;
								if(upLoadFileNameFullPath.contains("/")){ filenameSimple = upLoadFileNameFullPath.substring(upLoadFileNameFullPath.lastIndexOf("/"), upLoadFileNameFullPath.length()); }
								
								String updateQuery = "UPDATE dictations SET jobDetails='Sent', jobSentDetails='"+uploadPath+filenameSimple+"' WHERE audioFileName='"+ upLoadFileNameFullPath + "'";
								sqlHandler.executeQuery(updateQuery);
								utl.uploadAudioFileName = "";
							} else {
								// Main running UI must disable progressbar
								utl.progressBarHide = true;
							}
						}else{								
							// No server reachable: wait much longer before the next try
							uploadQueueCountMax = 1500;
						}
						// Cleared on every outcome, so the monitor's next queue check can start
						// another upload.
						utl.isUploading = false;
					}
				};
				new Thread(uploadTask).start();
			}
		} else {
			if (!MainActivity.appPaused) {
				Toast.makeText(getApplicationContext(),"This device is not Validated", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Uploads like sendHttpQueue, without the settings reload, the path length check or the final
	 * clearing of isUploading.
	 */
	public void sendHttpQueueORG() {
		int daysLeft = utl.getValidationDaysLeft(sqlHandler.validFor);

		if (daysLeft > 0) {
			String message = String.format("Valid period: %d Days remaining",daysLeft);
			if (daysLeft > 1) {
				if (daysLeft < 15) {
					Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT).show();
				}
			}
			if (utl.isUploading == true) {
				Toast.makeText(getApplicationContext(),"Job queued for upload", Toast.LENGTH_SHORT).show();
			} else {
				final String upLoadFileNameFullPath;
				upLoadFileNameFullPath = utl.uploadAudioFileName;
				utl.progressBarHide = false;
				uploadPercentComplete = 0;
				Runnable uploadTask = new Runnable() {
					public void run() {
						HttpInterface http = new HttpInterface();
						String uploadPath;
						if(uploadTryWifiFirst){
							if(!sqlHandler.advancedURLWifi.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURLWifi) ){
								uploadPath = sqlHandler.advancedURLWifi;
								uploadTryWifiFirst = true;
							}else if(!sqlHandler.advancedURL.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURL)){
								uploadPath = sqlHandler.advancedURL;
								uploadTryWifiFirst = false;
							}else{
								uploadPath = "NotValid";
								utl.progressBarHide = true;
							}
						}else{
							if(!sqlHandler.advancedURL.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURL)){
								uploadPath = sqlHandler.advancedURL;
								uploadTryWifiFirst = false;
							}else if(!sqlHandler.advancedURLWifi.equals("") && http.checkForFileExistsHttp(sqlHandler.advancedURLWifi) ){
								uploadPath = sqlHandler.advancedURLWifi;
								uploadTryWifiFirst = true;
							}else{
								uploadPath = "NotValid";
								utl.progressBarHide = true;
							}
						}
						
						if(!uploadPath.equals("NotValid")){
							boolean uploadSuccess = utl.uploadVoiceFileToServer(uploadPath+"?account="+sqlHandler.account,upLoadFileNameFullPath);
							if (uploadSuccess) {
								String filenameSimple = upLoadFileNameFullPath;
								if(upLoadFileNameFullPath.contains("/")){ filenameSimple = upLoadFileNameFullPath.substring(upLoadFileNameFullPath.lastIndexOf("/"), upLoadFileNameFullPath.length()); }
								
								String updateQuery = "UPDATE dictations SET jobDetails='Sent', jobSentDetails='"+uploadPath+filenameSimple+"' WHERE audioFileName='"+ upLoadFileNameFullPath + "'";
								sqlHandler.executeQuery(updateQuery);
								utl.uploadAudioFileName = "";
							} else {
								utl.progressBarHide = true;
							}
						}else{
							uploadQueueCountMax = 1500;
						}
					}
				};
				new Thread(uploadTask).start();
			}
		} else {
			if (!MainActivity.appPaused) {
				Toast.makeText(getApplicationContext(),"This device is not Validated", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Clears the text and hides both the upload bar and the count label.
	 */
	void resetUpload() {
		uploadCount.setText(null);
		uploadProgressBar.setProgress(0);
		uploadProgressBar.setVisibility(ProgressBar.INVISIBLE);
		uploadCount.setVisibility(ProgressBar.INVISIBLE);
	}

	/**
	 * Ends any recording or playback and releases the player, then clears the winding and
	 * elapsed-time state so the next recording starts a new job. playStop must run before release,
	 * since it reads the player's position.
	 */
	private void resetUIForNextNewJob() {
		newJob = true;

		if (inRecord == true) {
			stop();
			inRecord = false;
		}
		if (inPlay == true) {
			playStop();
			mainAudioPlayer.stop();
			mainAudioPlayer.release();
			mainAudioPlayer = null;
			inPlay = false;
		}

		inRewind = false;
		inFastForward = false;
		jobEditDialogShown = false;

		playAudioPointerMSAdjusted = 0;
		playAudioPointerMS_Adjusted_BaseMS = 0;
		playAudioPointerMS_Adjusted_StartTime = 0L;
		
		resetButtons();
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// Hides the home icon and title in the action bar before the menu is inflated.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Each of the three menu items opens its own screen; anything else goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent i = new Intent(this, initialSettingView.class);
			startActivity(i);
			return true;
		} else if (id == R.id.action_savedJobs) {
			Intent i = new Intent(this, SavedJobView.class);
			startActivity(i);
			return true;
		} else if (id == R.id.action_sentJobs) {
			Intent i = new Intent(this, SentJobView.class);
			startActivity(i);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void buildNewJobFileName() {
		// An answer containing "ERROR" is replaced with a fallback name that includes the current
		// time in milliseconds, so repeated failures still get distinct names.
		recordMainAudio = sqlHandler.requestNewJobName("");
		if (recordMainAudio.indexOf("ERROR") != -1) {
			recordMainAudio = "DroidError 1 " + System.currentTimeMillis()	+ "-001 1 DroidDbFailure P.wav";
		}
	}

	/**
	 * Starts a recording at playAudioPointerMS. It first fixes that position from any playing
	 * player, releases the player so the file can be written, picks the record mode, and then
	 * starts a new Recorder. stop() relies on the recorder created here.
	 */
	public void start(View view) {
		inRecord = true;

		// New job: get a new file name
		if (newJob == true) {
			// A new job gets a file name and its buttons before anything is recorded.
			buildNewJobFileName();
			setButtonsOn();
		}

		// Release the player, keeping the current play position
		if (mainAudioPlayer == null) {
			// With no player there is no position to take, and the current pointer is used.
			inPlay = false;
		} else {
			if (mainAudioPlayer.isPlaying() == true) {
				mainAudioPlayer.pause();
				if (usePlayAudioPointerMSAdjusted) {
					playAudioPointerMSAdjusted = playAudioPointerMS_Adjusted_BaseMS +System.currentTimeMillis() -playAudioPointerMS_Adjusted_StartTime;
				}
			}
			
			// A pointer already at the end stays there, because the player may report a slightly
			// different end position; otherwise the player's position is taken, or the
			// elapsed-time estimate when the test chose it.
			if(playAudioPointerMS != recordedAudioLengthMS){
				playAudioPointerMS = mainAudioPlayer.getCurrentPosition();
			}else{
				playAudioPointerMSAdjusted = playAudioPointerMS;
			}
			if(usePlayAudioPointerMSAdjusted){
				playAudioPointerMS = playAudioPointerMSAdjusted;
			}
			
			mainAudioPlayer.stop();
			mainAudioPlayer.release();
			mainAudioPlayer = null;
			inPlay = false;
		}

		playProgressBar.setVisibility(ProgressBar.INVISIBLE);
		timePos.setVisibility(TextView.INVISIBLE);
		voiceMirror.setVisibility(ProgressBar.VISIBLE);
		timeDur.setText("");
		timeFrame.setVisibility(View.VISIBLE);

		if (newJob) {
			// The first recording of a job creates the file, using the storage choice from
			// settings.
			recordMode = Recorder.RECORD_NEW;
			recordMainAudioFileNameOnly = recordMainAudio;
			fileWriteMode = WRITE_TO_INTERNAL_STORAGE;
			
			if(sqlHandler.writeToSDCard.equals("true")){
				fileWriteMode = WRITE_TO_SDCARD;
			}
  
			newJob = false;
		} else {

			if (insertMode) {
				// Insert button applies to this recording only
				recordMode = Recorder.RECORD_INSERT;
				// The insert button overrides the settings choice for this one recording and is
				// then turned off.
				insertMode = false;
				iBInsert.setImageResource(R.drawable.button_insert);
			} else {

				// If the settings choice matches none of the three modes, recordMode keeps the
				// value from the previous recording.
				if (sqlHandler.recordModeChoice.equals("Append")) {
					recordMode = Recorder.RECORD_APPEND;
				}
				
				if (sqlHandler.recordModeChoice.equals("Overwrite")) {
					recordMode = Recorder.RECORD_OVERWRITE;
				}
				
				if (sqlHandler.recordModeChoice.equals("Insert")) {
					recordMode = Recorder.RECORD_INSERT;
				}
			}
		}

		if (sqlHandler.soundEffects.equals("true")) {
			if (soundPoolLoaded) {
				if (windOnOffBool) {
					// 0 to 1 range
					soundPool.play(soundIDRecord, 0.6f, 0.6f, 5, 0, 1f);
					// Short pause before recording starts
					try {
						// This pause runs on the main thread, so the screen does not respond for
						// those 150 ms.
						Thread.sleep(150);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// The pointer is passed as an int offset telling the recorder where in the file to begin.
		mainAudioRecorderWav = new Recorder(recordMainAudioFileNameOnly,recordMode, (int) playAudioPointerMS, fileWriteMode);
		try {
			mainAudioRecorderWav.start();
		} catch (IOException ie) {
			// On a start failure the stack trace is printed and inRecord stays true.
			ie.printStackTrace();
		}
	}

	/**
	 * Ends the current recording and moves the pointer past the new audio: a pointer of 10,000
	 * plus 4,000 ms recorded gives 14,000. It then reloads the player so the length and seek bar
	 * include the new part.
	 */
	public void stop() {
		inRecord = false;
		mainAudioRecorderWav.stop();
		// Move the play pointer past the recorded part
		playAudioPointerMS += mainAudioRecorderWav.GetLengthMS(); 
		// Resets the estimate to the new position.
		playAudioPointerMSAdjusted = playAudioPointerMS; //Reset
		
		voiceMirror.setVisibility(ProgressBar.GONE);
		// The file name is taken from the recorder, and the stored in-use name is updated only
		// when it differs.
		if (!sqlHandler.get_audioFileNameInUse().equals(mainAudioRecorderWav.recordMainAudio) ) { 
			sqlHandler.set_audioFileNameInUse(mainAudioRecorderWav.recordMainAudio);
		}
		if(insertMode){
			insertMode = false;
			iBInsert.setImageResource(R.drawable.button_insert);
		}

		try {
			preparePlay();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Starts playback at the pointer plus an offset, clamped at 0 (3,000 plus -5,000 gives 0),
	 * switches the worktype button to fast forward, and restarts the elapsed-time estimate. A
	 * prepared player must already exist.
	 */
	public void playStartFromOffset(View view, long playPositionOffsetMS) {
		fastForwardVisible = true;
		iBWorktypeSelection.setImageResource(R.drawable.buttonsm_ffwd);
		if (( playAudioPointerMS + playPositionOffsetMS) >= 0) {
			playAudioPointerMS += playPositionOffsetMS;
		} else {
			playAudioPointerMS = 0;
		}
		if (mainAudioPlayer.isPlaying()) {
			mainAudioPlayer.pause();
		}

		mainAudioPlayer.seekTo((int) playAudioPointerMS);
		
		playAudioPointerMS_Adjusted_BaseMS = playAudioPointerMS;
		playAudioPointerMS_Adjusted_StartTime = System.currentTimeMillis();
		
		mainAudioPlayer.start();

		playProgressBar.setProgress((int) playAudioPointerMS
				/ progressBarDivisor);
	}

	/**
	 * Plays the end tone at the current volume fraction, raises the music stream to its maximum,
	 * steps back 1,000 ms times the increment setting ("1.5" gives 1,500 ms, clamped at 0) and
	 * starts playback there.
	 */
	public void playStart(View view) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = actualVolume / maxVolume;
		// 0 to 1 range
		if (soundPoolLoaded) {
			soundPool.play(soundIDEnd, volume, volume, 1, 0, 1f);
		}
		
		// Force max volume for this session
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) maxVolume, 0);
		
		double revPlayIncrementTemp = Double.parseDouble(sqlHandler.revPlayIncrement) * 1000;

		long revPlayIncrement = (long) revPlayIncrementTemp;
		if ((playAudioPointerMS - revPlayIncrement) >= 0) {
			playAudioPointerMS -= revPlayIncrement;
		} else {
			playAudioPointerMS = 0;
		}

		if (mainAudioPlayer.isPlaying()) {
			mainAudioPlayer.pause();
		}
		
		mainAudioPlayer.seekTo((int) playAudioPointerMS);
		mainAudioPlayer.start();

		playProgressBar.setProgress((int) playAudioPointerMS/ progressBarDivisor);
	}

	/**
	 * Stops playback and fixes the pointer at the stop point. It uses the player's position unless
	 * the pointer is already at the end, and when elapsed-time tracking is on, it prefers the
	 * estimate if the two lie close together.
	 */
	public void playStop() {
		fastForwardVisible = false;
		inPlay = false;
		if (sqlHandler.quickLaunchChoice.equals("Typist")) {
			iBWorktypeSelection.setImageResource(R.drawable.buttonsm_typist);
		} else {
			iBWorktypeSelection.setImageResource(R.drawable.buttonsm_worktype);
		}

		if (mainAudioPlayer.isPlaying() == true) {
			mainAudioPlayer.pause();
			if (usePlayAudioPointerMSAdjusted) {
				playAudioPointerMSAdjusted = playAudioPointerMS_Adjusted_BaseMS +System.currentTimeMillis() -playAudioPointerMS_Adjusted_StartTime;
			}
		}
		// Leaves a pointer that is already at the end untouched, so the end-of-file handling keeps
		// the exact length.
		if(playAudioPointerMS != recordedAudioLengthMS){
			playAudioPointerMS = mainAudioPlayer.getCurrentPosition();
		}
		  
		if (usePlayAudioPointerMSAdjusted) {
			//2.2 sec gap acceptable
			if (Math.abs(playAudioPointerMSAdjusted - playAudioPointerMS) < 2200
					&& playAudioPointerMSAdjusted != (recordedAudioLengthMS)) {
				// Example: the player reports 8,000 and the estimate is 9,500; the gap is 1,500,
				// so 9,500 is used. With an estimate of 11,000 the gap is 3,000 and 8,000 stays.
				playAudioPointerMS = playAudioPointerMSAdjusted;
			}
		}

		playProgressBar.setProgress((int) playAudioPointerMS/ progressBarDivisor);

		timePos.setText(combinationFormatterNoHours(playAudioPointerMS));
		timeDur.setText("-"+combinationFormatterNoHours(recordedAudioLengthMS - playAudioPointerMS));
	}

	/**
	 * Completes a save after the edit view was shown, without prompting.
	 */
	public void saveJob() {
		Toast.makeText(getApplicationContext(), "Job Saved", Toast.LENGTH_SHORT).show();
		recordMainAudio = sqlHandler.get_audioFileNameInUse();
		sqlHandler.AddCurrentJobToSavedSent(recordMainAudio, "Saved");
		resetUIForNextNewJob();
	}

	/**
	 * Completes a send and starts its upload unless one is already running; in that case the
	 * monitor picks the job up at a later queue check.
	 */
	public void sendJob() {
		Toast.makeText(getApplicationContext(), "Job Completed",Toast.LENGTH_SHORT).show();
		recordMainAudio = sqlHandler.get_audioFileNameInUse();
		sqlHandler.AddCurrentJobToSavedSent(recordMainAudio, "Sending");
		resetUIForNextNewJob();
		if (utl.isUploading == true) {
		} else {
			utl.uploadAudioFileName = sqlHandler.audioFileNameUpload;
			sendHttpQueue();
		}
	}

	public void downloadCert() {
		String urlRegHeader = "http://registration.example:1974/mobilereg";

		// Builds the certificate path from a fixed registration base, the account and
		// "server.crt".
		String urlString = String.format("%s/accounts/%s/%s", urlRegHeader,sqlHandler.account, "server.crt");

		int returnCode;
		// The download runs on the calling thread; onCreate's thread policy allows network access
		// there.
		returnCode = utl.downloadCertificateFromDac(urlString);
		if (returnCode == 0) {
			Toast.makeText(getApplicationContext(),"SSL Certificate downloaded from Server", Toast.LENGTH_LONG).show();
		}
		if(utl.dsv.getMessage().equals("") || utl.dsv.getMessage().equals("null")){
		}else{
			Toast.makeText(getApplicationContext(),utl.dsv.getMessage(),Toast.LENGTH_LONG).show();
		}
	}
  
	/**
	 * On return from another screen, this follows up on what that screen left in utl.activityClose
	 * and finishes a pending save or send. It then reloads settings, resets the position test,
	 * reopens a job sent back from a list, restarts the ticker and checks validation in the
	 * background.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		MainActivity.appPaused = false;
		// Some screens ask to be followed by the saved or sent list; that screen opens from here.
		if (utl.activityClose.equals("LaunchSaved")) {
			Intent intent = new Intent(this, SavedJobView.class);
			startActivity(intent);
		} else if (utl.activityClose.equals("LaunchSent")) {
			Intent intent = new Intent(this, SentJobView.class);
			startActivity(intent);
		}
		
		if (utl.activityClose.equals("WizardReadyToDictate")) {
			Toast.makeText(getApplicationContext(),"You are now ready to dictate", Toast.LENGTH_LONG).show();
		}
		
		// The return message is matched on its full text, so it shows only when the wizard left
		// exactly this string.
		if (utl.activityClose.equals("Your data is synchronized and a Validation request has been sent. Please contact your dealer with regard to Validation.")) {
			Toast.makeText(getApplicationContext(),"Your data is synchronized and a Validation request has been sent. Please contact your dealer with regard to Validation.", Toast.LENGTH_LONG).show();
		}

		// Checks whether the character at index 0 is a space: Wizard's error text " There was..." matches.
		if (utl.activityClose.startsWith(" ",0)){
			// Any return message that begins with a space shows this fixed error text.
			Toast.makeText(getApplicationContext(),"There was an error connecting to the Validation Server; Waiting Validation.", Toast.LENGTH_LONG).show();
		}
		
		if(utl.startUpMessage.equals("") || utl.startUpMessage == null){
		}else{
			// The message is not cleared here, so the monitor may show it again at its next queue
			// check with no upload started, and then clear it.
			Toast.makeText(getApplicationContext(),utl.startUpMessage,Toast.LENGTH_LONG).show();
		}
		
		// Clearing the value means each message or redirect acts only once.
		utl.activityClose = "";

		// Finish a save or send that opened the job edit view first
		if (activityReturnProcessJob.equals("save")) {
			// Runs before settings are reloaded, so the job is completed with what the edit view
			// stored.
			saveJob();;
		}
		else if (activityReturnProcessJob.equals("send")) {
			sendJob();
		}
		activityReturnProcessJob = "";

		// Reload settings
		sqlHandler.initializeGlobals();
		// Icons are refreshed from the reloaded settings, because other screens may have changed
		// the quick-launch choice or the priority.
		fastForwardVisible = false;
		if (sqlHandler.quickLaunchChoice.equals("Typist")) {
			iBWorktypeSelection.setImageResource(R.drawable.buttonsm_typist);
		} else {
			iBWorktypeSelection.setImageResource(R.drawable.buttonsm_worktype);
		}
		if (sqlHandler.priority.equals("true")) {
			priorityJobStatus = true;
			iBPriority.setImageResource(R.drawable.buttonsm_priority_red);
		} else {
			priorityJobStatus = false;
			iBPriority.setImageResource(R.drawable.buttonsm_priority);
		}
		
		// Restart the play position test
		testingPlayKlugeValue1 = 0;
		// The test runs again after every return, but only with the same fixed pin checked in
		// onCreate.
		testingPlayKlugeValue2 = 0;
		testingPlayKlugeValue3 = 0;
		testingPlayKluge = false;
		if(sqlHandler.pin.equals("12345")){
			//Do a testing Pin check
			testingPlayKluge = true;
		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				sqlHandler.playVolume, 0);

		// Any value other than "false" is the path of a job pushed back from a list; it becomes
		// the in-use file and is opened at its end, as in onCreate.
		if (!sqlHandler.jobPushedBackToDictateFromView.equals("false")) {
			// Update UI for active job
			resetButtons();
			setButtonsOn();
			newJob = false;
			recordMainAudio = sqlHandler.jobPushedBackToDictateFromView;
			sqlHandler.set_audioFileNameInUse(recordMainAudio);
			sqlHandler.jobInDatabase = true;
			// Same name-after-last-slash extraction as in onCreate.
			recordMainAudioFileNameOnly = recordMainAudio.substring(recordMainAudio.lastIndexOf("/")+ 1, recordMainAudio.length()) ;
			playAudioPointerMS = 0;
			voiceMirror.setVisibility(ProgressBar.GONE);

			// Check we have a duration
			try {
				preparePlay();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			playAudioPointerMS = recordedAudioLengthMS;
		}

		// Starts a new ticker and clears the pause flag that onPause set.
		StartMediaPlayerMonitorScheduler();
	
		Runnable validateTask = new Runnable() {
			public void run() {
				// A result of 5 carries a new validity period and message: a period above 0 is
				// written to settings, and the message is left for the screen to show.
				int rtn = utl.validateDeviceMessageCheckWithDac(sqlHandler.account,sqlHandler.userID, sqlHandler.userName,sqlHandler.pin,sqlHandler.deviceId);
				if (rtn == 5) {
					Long vf = utl.dsv.getValidForLong();
					if(vf > 0){
						String updateQuery1 = "UPDATE settings SET validFor='"+ vf.toString() + "'";
						sqlHandler.executeQuery(updateQuery1);
					}
						if(utl.dsv.getMessage().equals("") || utl.dsv.getMessage().equals("null")){
						}else{
							utl.startUpMessage = utl.dsv.getMessage();
						}

				}
			}
		};

		new Thread(validateTask).start();
	}
	
	/**
	 * Saves the current music volume so onCreate and onRestart can restore it, then pauses the
	 * monitor. The ticker keeps posting, but each tick does nothing.
	 */
	protected void onPause() {
		super.onPause();
		// Save the current playback volume
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The volume is read as a float and stored as a whole-number step.
		float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		String updateQuery = "UPDATE settings SET playVolume='" + (int)actualVolume + "'";
		sqlHandler.executeQuery(updateQuery);
		MainActivity.appPaused = true;
	}

	@Override
	protected void onDestroy() {
		// Shuts the ticker down after the screen is destroyed so that no thread keeps posting
		// ticks.
		super.onDestroy();
		// The monitor's timer ends with the screen; onCreate starts a new one.
		this.myScheduledExecutorService.shutdownNow();
	}

	/**
	 * Opens the given address in a browser activity for the user to fetch the certificate.
	 */
	public void UseBrowserToGetCertificate(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

}
