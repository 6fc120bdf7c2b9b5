/*
 * Shows one saved dictation job so it can be played back, edited and then sent on. The job's
 * fields arrive as a string array in the launching intent and fill editable fields, and a
 * MediaPlayer is prepared on the job's audio file for play, pause and seek. A single-thread
 * scheduled executor posts empty messages to a main-thread Handler, which moves the seek bar and
 * time labels while audio plays. Each exit builds SQL strings from the edited fields. Upload marks
 * the dictations row as Sending, push-back also copies the job into settings as the current job,
 * and the close menu item saves only. Each of these exits stops, releases and nulls the player
 * before finishing, and onDestroy shuts down the executor and releases any player still held.
 */
package com.dorvalio.phoenixtalk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlayJobView extends ActionBarActivity {

    Utilities utl;

    /**
     * Seek target in milliseconds: set to the full duration by preparePlay and to the seek bar
     * position when a drag ends.
     */
    Integer playAudioPointerMS = 0;

    /**
     * Duration reported by the prepared player; it is the seek bar maximum and the base of the
     * remaining-time label.
     */
    Integer recordedAudioLengthMS = 0;

    SeekBar playProgressBar = null;

    RelativeLayout timeFrame;

    /**
     * True once the user has started playback; it stays true after the audio runs to its end,
     * which is how playPause tells a finished track (restart from 0) from a paused one.
     */
    Boolean playing = false;

    TextView timePos;
    TextView timeDur;

    Button buttonPushBackToDictate;

    MediaPlayer mainAudioPlayer;

    String mainAudioFileName;

    /**
     * Read by position: 0 audio path, 1 subject, 2 typist, 3 work type, 4 department, 5 priority
     * text, 6 job number, 7 created date, 8 upload destination, 9 and 10 candidates for the
     * completed line.
     */
    String[] fillJobData;

    Button playPause;

    String createdDate;

    SqlHandler sqlHandler;

    private EditText textSubject;
    private EditText textTypist;
    private EditText textWorkType;
    private EditText textDepartment;
    private Switch switchPriority;
    private TextView timerValue;

    private TextView textJobNumber;

    private TextView textjobSentDetails;
    private TextView textjobTopCompletedDetails;

    String jobSentDetails;

    private ScheduledExecutorService myScheduledExecutorService;

    /**
     * Built with the no-argument Handler while the activity is being created, so handleMessage
     * runs on the UI thread and view updates never happen on the executor thread.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mediaPlayerMonitorPlayJobView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_job_view);

        // At least eleven entries are read from this array; every index below is positional.
        fillJobData = getIntent().getStringArrayExtra("com.dorvalio.phoenixtalk.MESSAGE");
        mainAudioFileName = fillJobData[0];

        mainAudioPlayer = new MediaPlayer();

        textSubject = (EditText) findViewById(R.id.textSubjectPlayJobView);
        textWorkType = (EditText) findViewById(R.id.textWorkTypePlayJobView);
        textDepartment = (EditText) findViewById(R.id.textDepartmentPlayJobView);
        textTypist = (EditText) findViewById(R.id.textTypistPlayJobView);
        switchPriority = (Switch) findViewById(R.id.switchPriorityPlayJobView);
        textJobNumber = (TextView) findViewById(R.id.textJobNumberPlayJobView);
        textjobSentDetails = (TextView) findViewById(R.id.textUploadedToFieldPlayJobView);
        textjobTopCompletedDetails = (TextView) findViewById(R.id.textTopCompletedLinePlayJobView);

        textSubject.setText(fillJobData[1]);
        textTypist.setText(fillJobData[2]);
        textWorkType.setText(fillJobData[3]);
        textDepartment.setText(fillJobData[4]);

        // parseBoolean yields true only for "true" in any case; any other text gives false.
        switchPriority.setChecked(Boolean.parseBoolean(fillJobData[5]));
        textJobNumber.setText("Job#: " + fillJobData[6]);
        createdDate = fillJobData[7];
        // A missing created date becomes the current time in milliseconds, written as decimal
        // text.
        if (fillJobData[7] == null) {
            createdDate = String.valueOf(System.currentTimeMillis());
        }

        // The "Uploaded to:" label appears only when an upload destination exists.
        if (fillJobData[8] == null) {
            jobSentDetails = "";
            textjobSentDetails.setVisibility(View.INVISIBLE);
        } else {
            textjobSentDetails.setText("Uploaded to: " + fillJobData[8]);
            textjobSentDetails.setVisibility(View.VISIBLE);
        }

        // Index 9 wins when non-empty, otherwise index 10, otherwise the label is cleared and
        // hidden; for example 9 = "" and 10 = "Done" shows "Done".
        if ((fillJobData[9] == null) || (fillJobData[9].equals(""))) {
            if ((fillJobData[10] == null) || (fillJobData[10].equals(""))) {
                textjobTopCompletedDetails.setText("");
                textjobTopCompletedDetails.setVisibility(View.INVISIBLE);
            } else {
                textjobTopCompletedDetails.setText(fillJobData[10]);
                textjobTopCompletedDetails.setVisibility(View.VISIBLE);
            }
        } else {
            textjobTopCompletedDetails.setText(fillJobData[9]);
            textjobTopCompletedDetails.setVisibility(View.VISIBLE);
        }

        // Defaults run after the setText calls above, so they replace whatever those showed for a
        // null entry; the job-number default drops the "Job#: " prefix.
        if (fillJobData[1] == null)  textSubject.setText("Recovered");
        if (fillJobData[2] == null)  textTypist.setText("0");
        if (fillJobData[3] == null) textWorkType.setText("0");
        if (fillJobData[4] == null) textDepartment.setText("1");
        if (fillJobData[6] == null) textJobNumber.setText("9999");
        if (fillJobData[5] == null) switchPriority.setChecked(true);

        // initializeGlobals runs once here, before any listener below reads sqlHandler.
        sqlHandler = new SqlHandler(this);
        sqlHandler.initializeGlobals();

        utl = Utilities.getInstance();

        playPause = (Button) findViewById(R.id.btnPlayPausePlayJobView);

        playProgressBar = (SeekBar) findViewById(R.id.seekBarPlayJobView);
        // A drag only records progress; the player seeks once, when the finger lifts, not at every
        // step.
        playProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Last progress reported by the bar; it starts at 0.
            int progressChanged = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Releasing the bar also resumes playback when the player is stopped, so a seek
            // doubles as a play.
            public void onStopTrackingTouch(SeekBar seekBar) {
                playAudioPointerMS = progressChanged;                   //ms from beginning
                mainAudioPlayer.seekTo(playAudioPointerMS);
                if (!mainAudioPlayer.isPlaying()) {
                    playing = true;
                    mainAudioPlayer.start();
                }
            }
        });

        timeFrame = (RelativeLayout) findViewById(R.id.timeframePlayJobView);
        timePos = (TextView) findViewById(R.id.posPlayJobView);
        timeDur = (TextView) findViewById(R.id.durPlayJobView);
        buttonPushBackToDictate = (Button) findViewById(R.id.btnDictatePlayJobView);

        // preparePlay writes to the seek bar, time labels and time frame, so it has to run after
        // those views are found above.
        try {
            preparePlay();
        } catch (IOException ie) {
            ie.printStackTrace();
            // A job whose audio can't be read has nothing to play: say so and close.
            Toast.makeText(getApplicationContext(), "The audio of this job can not be played", Toast.LENGTH_LONG).show();
            finish();
        }

        buttonPushBackToDictate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty in-use file name means no other job is open, so push back at once;
                // otherwise the open job is first saved as "Saved" if the user agrees, and "No"
                // just closes the dialog.
                if (sqlHandler.get_audioFileNameInUse().equals("")) {
                    pushBackToDictate();
                } else {
                    AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(PlayJobView.this);
                    alertDialogBuilder.setTitle("Delete Current Job");
                    alertDialogBuilder.setMessage("Save current dictation to work on this one?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,int id) {
                                    sqlHandler.AddCurrentJobToSavedSent(sqlHandler.get_audioFileNameInUse(),"Saved");
                                    pushBackToDictate();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,int id){
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        textTypist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choices come from sqlHandler.arrayTypists; the picked entry replaces the
                // field text.
                AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(PlayJobView.this);
                alertDialogBuilder.setTitle("Select Typist")
                        .setItems(sqlHandler.arrayTypists,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        Toast.makeText(getApplicationContext(), "Typist: "+ sqlHandler.arrayTypists[item], Toast.LENGTH_SHORT).show();
                                        textTypist.setText(sqlHandler.arrayTypists[item]);
                                    }
                                });
                AlertDialog selectTypistWorkType = alertDialogBuilder.create();
                selectTypistWorkType.show();
            }
        });

        textWorkType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the typist picker, over sqlHandler.arrayWorkTypes.
                AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(PlayJobView.this);
                alertDialogBuilder.setTitle("Select Worktype")
                        .setItems(sqlHandler.arrayWorkTypes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        Toast.makeText(getApplicationContext(), "Typist: "+ sqlHandler.arrayWorkTypes[item], Toast.LENGTH_SHORT).show();
                                        textWorkType.setText(sqlHandler.arrayWorkTypes[item]);
                                    }
                                });
                AlertDialog selectTypistWorkType = alertDialogBuilder.create();
                selectTypistWorkType.show();
            }
        });

        // Periodically refresh the playback progress display
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Fixed delay means each run waits the full delay after the previous one ends; both delays
        // come from the static MainActivity instance. The executor thread only posts a message,
        // and all view work happens in the handler.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, MainActivity.instance.PlayProgressBarInitDelayMs
                 , MainActivity.instance.PlayProgressBarDelayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Click handler: the edited fields are written with the Sending status before the player is
     * released and the screen closes.
     */
    public void uploadFile(View view) {
        //update as sending
        updateJobMarkSending();
        Toast.makeText(getApplicationContext(), "Job queued for upload", Toast.LENGTH_SHORT).show();

        //close the audio player
        mainAudioPlayer.stop();
        mainAudioPlayer.release();
        mainAudioPlayer = null;

        //return to the MainActivity screen
        utl.activityClose = "MainActivity";
        finish();
    }

    /**
     * Called on the UI thread for each refresh tick. For example, with a 95000 ms recording at
     * position 30000 the labels read "0:30" and "-1:05". While paused, playing is false and
     * nothing changes.
     */
    private void mediaPlayerMonitorPlayJobView() {
        //Uses a seek bar to show audio progress
        int mediaPosition = 0;
        // The player is released and set to null when the screen closes, but the scheduled refresh
        // fires until the screen is destroyed, so the null check is required.
        if (playing && (mainAudioPlayer != null)) {
            if (mainAudioPlayer.isPlaying()) {
                mediaPosition = mainAudioPlayer.getCurrentPosition();
                this.playProgressBar.setProgress(mediaPosition);
                timePos.setText(combinationFormatterNoHours(mediaPosition));
                timeDur.setText("-" + combinationFormatterNoHours(recordedAudioLengthMS - mediaPosition));
            } else {
                // The end state is pinned only when the position equals the duration exactly,
                // which shows a full bar and "-0".
                if (mainAudioPlayer.getCurrentPosition() == recordedAudioLengthMS) {
                    this.playProgressBar.setProgress(recordedAudioLengthMS);
                    timePos.setText(combinationFormatterNoHours(recordedAudioLengthMS));
                    timeDur.setText("-0");
                }
            }
        }
    }

    /**
     * prepare is synchronous, so the duration is known right after it. The pointer starts at the
     * full length, so the labels first show the total length and "-0:00" while the bar sits at 0.
     */
    public void preparePlay() throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {

        mainAudioPlayer.setDataSource(this.mainAudioFileName);
        mainAudioPlayer.prepare();
        recordedAudioLengthMS = mainAudioPlayer.getDuration();
        playAudioPointerMS = recordedAudioLengthMS;
        this.playProgressBar.setMax(recordedAudioLengthMS);
        this.playProgressBar.setProgress(0);
        timePos.setText(combinationFormatterNoHours(playAudioPointerMS));
        timeDur.setText("-" + combinationFormatterNoHours(recordedAudioLengthMS - playAudioPointerMS));
        this.playProgressBar.setVisibility(View.VISIBLE);

        this.timeFrame.setVisibility(View.VISIBLE);
    }

    /**
     * There are three cases: not started or paused, which resumes from the current position (0
     * after prepare); playing, which pauses; and flagged as playing but stopped at the end, which
     * rewinds to 0 and restarts.
     */
    public void playPause(View view) {
        if (!playing) {
            //from playback pointer
            playing = true;
            mainAudioPlayer.start();
        } else {
            if (mainAudioPlayer.isPlaying()) {
                playing = false;
                mainAudioPlayer.pause();
            } else {
                mainAudioPlayer.seekTo(0);
                playing = true;
                mainAudioPlayer.start();
            }
        }
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Saves the edits to this job's dictations row, then makes this job the current one in
     * settings, then releases the player and returns. Priority is stored as the text "true" or
     * "false".
     */
    public void pushBackToDictate() {
        String priority;
        String subject=sqlEscape(textSubject.getText().toString());
        String typist=sqlEscape(textTypist.getText().toString());
        String department=sqlEscape(textDepartment.getText().toString());
        String workType=sqlEscape(textWorkType.getText().toString());
        if(switchPriority.isChecked()) {
            priority = "true";
        }else{
            priority = "false";
        }
        String updateQuery="UPDATE dictations SET priority='"+priority+"', subjectId='"+subject+"', workType='"+workType+"', typist='"+typist+"', department='"+department+"' WHERE audioFileName ='"+ sqlEscape(mainAudioFileName) +"'";
        sqlHandler.executeQuery(updateQuery);

        // This statement has no WHERE clause, so it updates every row of settings. The job number
        // is taken from the intent array, not from the label.
        updateQuery="UPDATE settings SET " +
                "currentJobDataPriority='"+priority+"', "+
                "currentJobDataSubject='"+subject+"', "+
                "currentJobDataWorkType='"+workType+"', "+
                "currentJobDataTypist='"+typist+"', "+
                "currentJobDataDepartment='"+department+"', "+
                "currentJobDataFilename='"+sqlEscape(mainAudioFileName)+"', "+
                "currentJobDataCreatedDate='"+sqlEscape(createdDate)+"', "+
                "currentJobNumber='"+sqlEscape(fillJobData[6])+"'";
        sqlHandler.executeQuery(updateQuery);

        // Records this file name on sqlHandler as the job just pushed back.
        sqlHandler.set_jobPushedBackToDictateFromView(mainAudioFileName);

        // The player is released before finish, so onDestroy finds null and skips a second
        // release.
        mainAudioPlayer.stop();
        mainAudioPlayer.release();                                      // clear media player from memory
        mainAudioPlayer=null;

        utl.activityClose = "MainActivity";
        finish();
    }

    /**
     * Same row update as updateSave, plus the status jobDetails='Sending'; it leaves the player
     * alone, so the caller must release it.
     */
    public void updateJobMarkSending() {
        String priority;
        String subject=sqlEscape(textSubject.getText().toString());
        String typist=sqlEscape(textTypist.getText().toString());
        String department=sqlEscape(textDepartment.getText().toString());
        String workType=sqlEscape(textWorkType.getText().toString());
        if(switchPriority.isChecked()) {
            priority = "true";
        }else{
            priority = "false";
        }


        String updateQuery="UPDATE dictations SET jobDetails='Sending', priority='"+priority+"', subjectId='"+subject+"', workType='"+workType+"', typist='"+typist+"', department='"+department+"' WHERE audioFileName ='"+ sqlEscape(mainAudioFileName) +"'";
        sqlHandler.executeQuery(updateQuery);
    }

    /**
     * Saves the edits with no status change, then releases the player and closes; the close menu
     * item calls it.
     */
    public void updateSave() {
        String priority;
        String subject=sqlEscape(textSubject.getText().toString());
        String typist=sqlEscape(textTypist.getText().toString());
        String department=sqlEscape(textDepartment.getText().toString());
        String workType=sqlEscape(textWorkType.getText().toString());
        if(switchPriority.isChecked()) {
            priority = "true";
        }else{
            priority = "false";
        }


        String updateQuery="UPDATE dictations SET priority='"+priority+"', subjectId='"+subject+"', workType='"+workType+"', typist='"+typist+"', department='"+department+"' WHERE audioFileName ='"+ sqlEscape(mainAudioFileName) +"'";
        sqlHandler.executeQuery(updateQuery);
        mainAudioPlayer.stop();
        mainAudioPlayer.release();                                      // clear media player from memory
        mainAudioPlayer=null;
        finish();
    }

    /**
     * Click handler that closes without writing any edits.
     */
    public void update(View view) {
        mainAudioPlayer.stop();
        mainAudioPlayer.release();                                      // clear media player from memory
        mainAudioPlayer=null;
        finish();
    }

    /**
     * Leaving the screen by any way, Back too, stops the refresh and releases a player that is
     * still held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        myScheduledExecutorService.shutdownNow();
        if (mainAudioPlayer != null) {
            mainAudioPlayer.release();
            mainAudioPlayer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play_job_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = false;

        int id = item.getItemId();
        // Only the close item is handled here; every other item goes to the superclass.
        if (id == R.id.action_mode_close_button) {
            updateSave();
            response = true;
        } else {
            response = super.onOptionsItemSelected(item);
        }
        return response;
    }

    /**
     * Gives minutes within the hour and seconds within the minute, so hours are dropped: 3725000
     * ms (1 h 2 min 5 s) becomes "2:05", and 65000 ms becomes "1:05".
     */
    public static String combinationFormatterNoHours(long millis) {
        long second = (TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        long minute = (TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)));
        long hour = TimeUnit.MILLISECONDS.toHours(millis);

        StringBuilder b = new StringBuilder();
        // Every branch prints the minute as plain decimal with no padding; 0 prints "0".
        b.append(minute == 0 ? "0" : minute < 10 ? String.valueOf("" + minute) :
                String.valueOf(minute));
        b.append(":");
        // Seconds always take two digits: 0 gives "00", 7 gives "07".
        b.append(second == 0 ? "00" : second < 10 ? String.valueOf("0" + second) :
                String.valueOf(second));
        return b.toString();
    }
}
