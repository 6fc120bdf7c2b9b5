/*
 * Captures 8000 Hz mono 16-bit PCM from the microphone into a raw temp file on a background
 * thread, then turns it into a WAV file by one of four merges: a new file, an append, an overwrite
 * at an offset, or an insert at an offset. The constructor resolves the paths and creates the
 * AudioRecord. start() checks the recorder, the storage and the free space, then launches the
 * writer thread. stop() clears the shared volatile flag, joins the thread, releases the recorder,
 * runs the merge chosen by recordMode and deletes the temp file. Because the recorder is nulled on
 * stop, a second start() returns ERROR_NO_RECORDER, so each instance serves one recording. Any
 * step may set errorCode and errorString, and the writer thread updates AmplitudeRmsdB for callers
 * to poll.
 */
package com.dorvalio.phoenixtalk.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Recorder 
{
	
	/**
	 * Bits per sample; with 8000 Hz mono this gives 16 bytes per millisecond in every ms/byte
	 * conversion and 16000 bytes per second in the header.
	 */
	private static final int RECORDER_BPP = 16;
	private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
	private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp";
	private static final int RECORDER_SAMPLERATE = 8000;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_CHANNELS_INT = 1;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Seek and insert offsets below this are raised to it, so the header at the file start is
	 * never overwritten by audio.
	 */
	private static final int WAVE_PCM_HEADER_SIZE = 44;
	/**
	 * Counted in shorts for the capture buffer (2048 bytes per read) but in bytes for the merge
	 * copy buffer.
	 */
	private static final int AUDIO_BUFFER_SIZE = 1024;
	private static final int COPY_BUFFER_LEN = AUDIO_BUFFER_SIZE;	
	private static final int TOUCH_TRIM_BYTES = 100;
    /**
     * Five million bytes; enforced only when the free-space query returns a positive value.
     */
    private static final long MIN_FREE_STORAGE_SPACE = 5000000; 
    
	/**
	 * Reset by start() and advanced by the writer thread; it counts only this session's bytes, not
	 * the original file.
	 */
	private int bytesRecorded = 0;
	
	private String recordToFileName = null;
	private String recordTempFileName = null;
	private Thread recordingThread = null;
	/**
	 * Volatile so the writer thread sees the clear made by stopRecording on the caller's thread.
	 */
	private volatile boolean isRecording = false;

	/**
	 * Each pass keeps 90% of the previous smoothed power and adds 10% of the new one.
	 */
	private static final double SMOOTH_ALPHA = 0.90;
	/**
	 * Scales the smoothed power before log10, setting where 0 dB falls.
	 */
	private static final double SMOOTH_GAIN = 0.0044;
	
	/**
	 * Read only by stopRecording, which picks the merge routine with it.
	 */
	private int recordMode = RECORD_NEW;// 0=new,1=append,2=overwrite,3=insert
	
	// Mode Record
	public static final int RECORD_NEW = 0;
	public static final int RECORD_APPEND = 1;
	public static final int RECORD_OVERWRITE = 2;
	public static final int RECORD_INSERT = 3;
	
	// Storage Area
	public static final int RECORD_STORAGE_LOCAL = 0;
	public static final int RECORD_STORAGE_SDCARD = 1;
	
	private int recordStorage = RECORD_STORAGE_LOCAL;
	
	public AudioRecord recorder = null;

	private String localStoragePath; 
    private String externalStoragePath;
	private static final String DEFAULT_LOCAL_STORAGE_PATH = "/data/data/com.dorvalio.phoenixtalk.app/files";

    /**
     * Converted at 16 bytes per ms and used as an absolute file position, header included: 1500 ms
     * gives byte 24000.
     */
    private int recordOffsetMS = 0;

	public String recordMainAudio;
	
	public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_NO_STORAGE = 1;
	public static final int ERROR_NO_RECORDER = 2;
	public static final int ERROR_NO_ORIGINAL_AUDIO = 3;
	public static final int ERROR_WRITE_WAV_HEADER = 4;
	public static final int ERROR_NO_FREE_SPACE = 5;
	public static final int ERROR_NEW_AUDIO_FAILED = 7;
	public static final int ERROR_INSERT_AUDIO_FAILED = 8;
	public static final int ERROR_OVERWRITE_AUDIO_FAILED = 9;
	public static final int ERROR_APPEND_AUDIO_FAILED = 10;
	public static final int ERROR_WRITE_AUDIO = 11;

	
	/**
	 * Holds the most recent failure from any step; start() does not reset it, so it can still
	 * carry an earlier error.
	 */
	private int errorCode = ERROR_NO_ERROR;
	private String errorString = "";
	
	private double AmplitudeRmsdB=0;
	
	/**
	 * The storage choice is set before the paths, and the paths before the file names, because
	 * both name builders read them. Building the names creates the folder and deletes any leftover
	 * temp file with index 0.
	 */
	Recorder(String incomingFilename,int Mode,int OffsetMS,int Storage)
	{
		recordMode = Mode;
		recordOffsetMS = OffsetMS;
		recordStorage = Storage;
		this.SetLocalStoragePath(DEFAULT_LOCAL_STORAGE_PATH);
		this.SetExternalStoragePath(Environment.getExternalStorageDirectory().getPath());
		recordToFileName = MakeFullAudioFilename(incomingFilename);
		recordTempFileName = MakeTempAudioFilename(0);
		recordMainAudio = recordToFileName;
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, 8000);
	}
	
	public void SetLocalStoragePath(String aPath) 
	
	{
	  this.localStoragePath= aPath;
	}
	public String GetLocalStoragePath() 
	{
	  return this.localStoragePath;
	}
	
	public void SetExternalStoragePath(String aPath) 
	
	{
	  this.externalStoragePath= aPath;
	}
	public String GetExternalStoragePath() 
	{
	  return this.externalStoragePath;
	}
	
	/**
	 * Unlike the name builders, this only builds the path and never creates the folder.
	 */
	public String GetFullAudioPathName()
	{
		String filepath;
		if (recordStorage == RECORD_STORAGE_SDCARD) filepath = this.externalStoragePath;
		else filepath = this.localStoragePath;
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);
		return file.getAbsolutePath();
	}
	
	public int GetErrorCode()
	{
		return errorCode;
	}
	
	public String GetErrorString()
	{
		return errorString;
	}
	
	public boolean GetStatus()
	{
		return isRecording;
	}
	
	/**
	 * Divides the session's byte count by 16, so 2048 bytes gives 128 ms.
	 */
	public int GetLengthMS()
	{
		return OffsetBytestoMS(bytesRecorded);
	}
	
	public double GetAmplitudeRMS()
	{
		return AmplitudeRmsdB;
	}
	
	public void stop() 
	{
		stopRecording();
	}
	
	/**
	 * Returns at the first failed check, in this order: recorder missing, recorder state,
	 * unmounted SD card, low space, missing original file. A result of -1 from the space query
	 * skips the space check.
	 */
	public int start() throws IllegalStateException, IOException 
	{
		if (recorder == null) 
		{
			errorCode = ERROR_NO_RECORDER;
			LogErrorMessage("Error create recorder object",0);
			return errorCode;
		}

		int rtn = recorder.getState();
		if (rtn != AudioRecord.STATE_INITIALIZED) 
		{
			errorCode = ERROR_NO_RECORDER;
			LogErrorMessage("Error recorder object state",0);
			return errorCode;
		}
		if ((recordStorage == RECORD_STORAGE_SDCARD) && !isExternalStorageWritable()) 
		{
			errorCode = ERROR_NO_STORAGE;
			LogErrorMessage("Error writing SDCARD",0);
			return errorCode;
		}

		long storage_bytes_avble = GetStorageAvailableBytes();
		if (storage_bytes_avble > 0)
		{
			if (storage_bytes_avble < MIN_FREE_STORAGE_SPACE)
			{
				errorCode = ERROR_NO_FREE_SPACE;
				LogErrorMessage("Error not enough free space",0);
				return errorCode;
			}
		}
		
		// Check original audio file exists
		if (!FileExists(recordToFileName) && (recordMode != RECORD_NEW) )
		{
			errorCode = ERROR_NO_ORIGINAL_AUDIO;
			LogErrorMessage("Can not Find File",0);
			return errorCode;
		}

		bytesRecorded = 0;
		
		// The recorder is started and the flag set before the thread starts, so the writer loop
		// does not exit on its first test and its first read finds a running recorder.
		recorder.startRecording();
		isRecording = true;
		recordingThread = new Thread(new Runnable() {
			public void run() 
			{
				WriteAudioDataToFile();
			}
		}, "AudioRecorder Thread");
		recordingThread.start();
		return errorCode;
	}
	
	// Private methods
	
	private boolean isRecording() 
	{
		// Reports the AudioRecord's own state rather than the isRecording flag.
		return (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
	}
	
	/**
	 * Formats the current errorCode, so callers assign errorCode first; rtn tells apart the call
	 * sites within a method.
	 */
	private void LogErrorMessage(String msg,int rtn)
	{
		errorString = msg + " - Code " + Integer.toString(errorCode) + " Rtn " + Integer.toString(rtn);
		System.out.println(errorString);
	}
	
	private void stopRecording() 
	{
		if (null != recorder) 
		{
			// Clearing the flag ends the writer thread's loop. The thread, when start() ran it, is
			// joined, so its last read and the closing of the temp file are done before the
			// recorder is released and the merge reads that file.
			isRecording = false;
			recorder.stop();
			try 
			{
				if (recordingThread != null) recordingThread.join();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
			recordingThread = null;
		}
		// The merge runs after the join, when the temp file is fully written and closed.
		switch( recordMode )
		{
			case RECORD_NEW: RecordNewAudioFile(recordToFileName,recordTempFileName); break;
			case RECORD_APPEND: AppendAudioToFile(recordToFileName,recordTempFileName); break;
			case RECORD_OVERWRITE: OverwriteAudioInFile(recordToFileName,recordTempFileName, recordOffsetMS); break;
			case RECORD_INSERT: InsertAudioInFile(recordToFileName,recordTempFileName, recordOffsetMS); break;
		}
		// After a successful insert the temp file was already removed, so this delete finds no
		// file.
		DeleteAudioTempFile();
	}
	
	/**
	 * Writes the header once to create the file with 44 leading bytes, appends the captured audio
	 * after them, then writes it again so the sizes match the final length.
	 */
	private void RecordNewAudioFile(String outFilename, String inFilename) 
	{
		FileInputStream in = null;
		FileOutputStream out = null;
		try 
		{
			WritePCMWaveFileHeader(outFilename);
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename, true);
			byte[] buffer = new byte[COPY_BUFFER_LEN];
			while (in.read(buffer) != -1) 
			{
				out.write(buffer);
			}
			in.close();
			out.close();
			// The first call saw a missing file of length 0; this one recomputes both sizes from
			// the finished file.
			WritePCMWaveFileHeader(outFilename);
		} 
		catch (FileNotFoundException e) 
		{
			errorCode = ERROR_NEW_AUDIO_FAILED;
			LogErrorMessage("Error new audio failed",1);
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			errorCode = ERROR_NEW_AUDIO_FAILED;
			LogErrorMessage("Error new audio failed",1);
			e.printStackTrace();
		}
	}

	
	// MainAudio - Originl Audio File
	// TempAudio - Updated Part
	// Read TempAudio and Append to End of MainAudio
	private void AppendAudioToFile(String orgFile, String tmpFile) 
	{
		FileInputStream in = null;
		FileOutputStream out = null;
		try 
		{
			in = new FileInputStream(tmpFile);
			// Append mode leaves the original header and data in place and adds the raw bytes at
			// the end, then fixes the sizes.
			out = new FileOutputStream(orgFile, true);
			byte[] buffer = new byte[COPY_BUFFER_LEN];
			while (in.read(buffer) != -1) 
			{
				out.write(buffer);
			}
			in.close();
			out.close();
			WritePCMWaveFileHeader(orgFile);
		} 
		catch (FileNotFoundException e)
		{
			errorCode = ERROR_APPEND_AUDIO_FAILED;
			LogErrorMessage("Error append audio failed",1);
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			errorCode = ERROR_APPEND_AUDIO_FAILED;
			LogErrorMessage("Error append audio failed",1);
			e.printStackTrace();
		}
	}
	
	
	
	// MainAudio - Originl Audio File
	// TempAudio - New Audio Part
	// Read TempAudio and Over Write Original Audio Started at posMS
	private void OverwriteAudioInFile(String orgFile, String tmpFile,int posMS) 
	{
		FileInputStream in = null;
		RandomAccessFile out = null;
		try 
		{
			in = new FileInputStream(tmpFile);
			// A RandomAccessFile in rw mode keeps the existing bytes, so only the range from
			// offset onward is replaced. Writing past the end lengthens the file, and the file
			// never shrinks.
			out = new RandomAccessFile(orgFile, "rw");
			int offset = OffsetMStoBytes(posMS);
			// 0 ms maps to byte 44, the first audio byte.
			if(offset < WAVE_PCM_HEADER_SIZE) offset = WAVE_PCM_HEADER_SIZE;
			out.seek(offset);
			byte[] buffer = new byte[COPY_BUFFER_LEN];
			while (in.read(buffer) != -1) 
			{
				out.write(buffer);
			}
			in.close();
			out.close();
			WritePCMWaveFileHeader(orgFile);
		} 
		catch (FileNotFoundException e) 
		{
			errorCode = ERROR_OVERWRITE_AUDIO_FAILED;
			LogErrorMessage("Error over write audio failed",1);
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			errorCode = ERROR_OVERWRITE_AUDIO_FAILED;
			LogErrorMessage("Error over write audio failed",1);
			e.printStackTrace();
		}
	}

	// MainAudio - Originl Audio File
	// TempAudio - New Audio Part
	// Read TempAudio and Insert between posMS
	// This is a complicated task
	// So we read the main audio file and apply a smiple rule as follow:
	// 		* We read main audio part before posMS
	//		* We read new audio part from temp
	//		* We read end of main audio and write into a new temp audio
	// Now we have a new big audio which is insert between posMS
	// Finally rename original audio with new temp audio file
	private void InsertAudioInFile(String orgFile, String tmpFile,int posMS) 
	{
		
		// Works on the file from byte 0, so the original header is copied into the merged file and
		// rewritten at the end.
		int insertPos = OffsetMStoBytes(posMS);
		if(insertPos < WAVE_PCM_HEADER_SIZE) insertPos = WAVE_PCM_HEADER_SIZE;
		// Index 1 keeps the merged output apart from the live capture file at index 0 and deletes
		// any stale copy.
		String mergedFile = MakeTempAudioFilename(1);
		try 
		{
			RandomAccessFile orgAudio = new RandomAccessFile(orgFile, "r");
			RandomAccessFile mergedAudio = new RandomAccessFile(mergedFile, "rw");	
			RandomAccessFile tmpAudio = new RandomAccessFile(tmpFile, "r");
			
			long orgAudioSize = orgAudio.length();
			// An offset beyond the original's end falls back to appending, after all three files
			// are closed.
			if (insertPos > orgAudioSize)
			{
				orgAudio.close();
				mergedAudio.close();
				tmpAudio.close();
				this.AppendAudioToFile(orgFile, tmpFile);
				return;
			}
			// The merged file must reach at least this many bytes before it replaces the original.
			long total_file_size = orgAudioSize + tmpAudio.length();
		
			int readLen;
			int readCount = 0;
			int writeCount = 0;
			byte[] buffer = new byte[COPY_BUFFER_LEN];
			
			// Read main audio file until posMS and write mergedAudio, never past it
			while(readCount + COPY_BUFFER_LEN <= insertPos && (readLen = orgAudio.read(buffer)) >= COPY_BUFFER_LEN)
			{
				readCount += readLen;
				mergedAudio.write(buffer);
				writeCount += readLen;
				if (readCount > (insertPos -  COPY_BUFFER_LEN) || readLen < COPY_BUFFER_LEN) break;
			}
			int remain_bytes = insertPos-readCount;
			// Sized to the exact gap, so the merged file holds exactly insertPos bytes of the
			// original before the new audio.
			byte[] orgHeadRest = new byte[remain_bytes];
			readLen = orgAudio.read(orgHeadRest);
			mergedAudio.write(orgHeadRest);
			writeCount += readLen;
			
			// Read inserted new audio and write mergedAudio
			readCount = 0;
			// The temp file's length is cast to int and copied by the same scheme of whole chunks
			// plus an exactly sized rest.
			int partLen = (int) (tmpAudio.length());
			while(readCount + COPY_BUFFER_LEN <= partLen && (readLen = tmpAudio.read(buffer)) >= COPY_BUFFER_LEN)
			{
				readCount += readLen;
				mergedAudio.write(buffer);
				writeCount += readLen;
				if (readCount > (partLen - COPY_BUFFER_LEN) || readLen < COPY_BUFFER_LEN) break;
			}
			partLen = partLen-readCount;
			byte[] tmpRest = new byte[partLen];
			readLen = tmpAudio.read(tmpRest);
			mergedAudio.write(tmpRest);
			writeCount += readLen;
			// Read end of main audio and write mergedAudio
			readCount = 0;
			// Read main audio file after the insert position
			orgAudio.seek(insertPos);
			partLen = (int) (orgAudio.length()-insertPos);
			if(partLen < 0) partLen = (int) orgAudio.length();
			while(readCount + COPY_BUFFER_LEN <= partLen && (readLen = orgAudio.read(buffer)) >= COPY_BUFFER_LEN)
			{
				readCount += readLen;
				mergedAudio.write(buffer);
				if (readLen > 0) writeCount += readLen;
				if ((insertPos+readCount) > (partLen-COPY_BUFFER_LEN) || readLen < COPY_BUFFER_LEN) break;
			}
			partLen = partLen-readCount;
			// The tail rest is sized to what the chunk loop left, so the original's remaining
			// bytes follow the new audio.
			byte[] orgTailRest = new byte[partLen];
			readLen = orgAudio.read(orgTailRest);
			mergedAudio.write(orgTailRest);
			writeCount += readLen;
			
			// Free Resources
			tmpAudio.close();
			orgAudio.close();
			mergedAudio.close();
			// Write Wav Header
			
			WritePCMWaveFileHeader(mergedFile);
			
			// Check new temporary file OK and replace with original file
			if (writeCount >= total_file_size)
			{
				File file = new File(tmpFile);
				file.delete();
				File origFile = new File(orgFile);
				origFile.delete();
				File tempFile = new File(mergedFile);
				tempFile.renameTo(origFile);
			}
			else
			{
				errorCode = ERROR_INSERT_AUDIO_FAILED;
				LogErrorMessage("Error insert audio failed",1);
			}
			
		} 
		catch (FileNotFoundException e) 
		{
			errorCode = ERROR_INSERT_AUDIO_FAILED;
			LogErrorMessage("Error insert audio failed",2);
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			errorCode = ERROR_INSERT_AUDIO_FAILED;
			LogErrorMessage("Error insert audio failed",3);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs on the recording thread until stopRecording clears the flag. It appends raw
	 * little-endian samples to the temp file and updates the level and the byte count on every
	 * pass.
	 */
	private void WriteAudioDataToFile() 
	{
		short[] buffer = new short[AUDIO_BUFFER_SIZE];
		FileOutputStream os = null;
		
		try 
		{
			os = new FileOutputStream(recordTempFileName);
		} 
		catch (FileNotFoundException e) 
		{
			errorCode = ERROR_WRITE_AUDIO;
			LogErrorMessage("Error write audio failed",0);
			e.printStackTrace();
			return;
		}
		
		double mRmsSmoothed = 0.0;
		while (isRecording) 
		{
			double sum = 0;
			double rms = 0;
			// AudioRecord.read returns the number of shorts read or a negative error code. A
			// negative value skips the summing loop and writes nothing.
			int readSize = recorder.read(buffer,0,buffer.length);
			for (int lx=0; lx<readSize;lx++)
			{
				// The product is taken in int; the largest square, 32768 squared = 1073741824,
				// still fits.
				sum = sum + buffer[lx]*buffer[lx];
			}
			if (readSize>0)
			{
				// No square root is taken, so rms holds the mean squared sample value.
				rms = sum/readSize;			
			}
			mRmsSmoothed = (mRmsSmoothed * SMOOTH_ALPHA) + (1 - SMOOTH_ALPHA) * rms;
			// For a smoothed value of 10000 this gives 20·log10(44) ≈ 32.9 dB. A value of 0, as on
			// the first silent passes, gives negative infinity.
			AmplitudeRmsdB = 20.0 * Math.log10(SMOOTH_GAIN * mRmsSmoothed);
			try 
			{
				byte bData[] = new byte[buffer.length * 2];
				// WAV sample data is little-endian, so the shorts are packed low byte first
				// whatever the platform order.
				ByteBuffer.wrap(bData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer);
				// Only the samples read are written: a full pass adds 2048 bytes (1024 shorts),
				// which is 128 ms at 16 bytes per ms, and an error code adds nothing.
				int readBytes = Math.max(readSize, 0) * 2;
				os.write(bData, 0, readBytes);
				bytesRecorded = bytesRecorded + readBytes;			
			} 
			catch (IOException e) 
			{
				errorCode = ERROR_WRITE_AUDIO;
				LogErrorMessage("Error write audio failed",1);
				e.printStackTrace();
			}
		}
		try
		{
			if (bytesRecorded > WAVE_PCM_HEADER_SIZE+TOUCH_TRIM_BYTES)
			{
            }
			os.close();
		} 
		catch (IOException e) 
		{
			errorCode = ERROR_WRITE_AUDIO;
			LogErrorMessage("Error write audio failed",2);
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the 44-byte PCM header over the start of the file, opened in rw mode so the audio
	 * after it is kept. For a 32044-byte file the RIFF size is 32036 and the data size 32000. Byte
	 * rate is 8000·1·16/8 = 16000 and block align is 2.
	 */
	private void WritePCMWaveFileHeader(String filepath) throws IOException 
	{
		 // Both size fields are derived from the file's current length, so this must run after all
		 // audio bytes are on disk.
		 // The RIFF size counts all but its first 8 bytes, the data size all but the 44-byte header.
		 long totalDataLen = GetFileLength(filepath)-8;
		 long totalAudioLen = totalDataLen-36;
		 // Files shorter than 44 bytes would give a negative size, so the value is clamped to 0.
		 if(totalAudioLen < 0) totalAudioLen = 0;

		 byte[] header = {0x52, 0x49, 0x46, 0x46,
									(byte)(totalDataLen & 0xff), (byte)((totalDataLen >> 8) & 0xff), 
									(byte)((totalDataLen >> 16) & 0xff),(byte) ((totalDataLen >> 24) & 0xff),
									0x57, 0x41, 0x56, 0x45, // WAVE
									0x66, 0x6d, 0x74, 0x20, // fmt
									0x10, 0, 0, 0, // header size 
									0x01, 0x00, 0x01, 0x00, // format = 1, channels
									(byte)(RECORDER_SAMPLERATE & 0xff), (byte) ((RECORDER_SAMPLERATE >> 8) & 0xff),(byte) ((RECORDER_SAMPLERATE >> 16) & 0xff),
									(byte) ((RECORDER_SAMPLERATE >> 24) & 0xff), (byte)((RECORDER_SAMPLERATE * RECORDER_CHANNELS_INT*RECORDER_BPP / 8) & 0xff), 
									(byte)(((RECORDER_SAMPLERATE * RECORDER_CHANNELS_INT*RECORDER_BPP / 8) >> 8) & 0xff), (byte)(((RECORDER_SAMPLERATE * RECORDER_CHANNELS_INT*RECORDER_BPP / 8) >> 16) & 0xff),
									(byte)(((RECORDER_SAMPLERATE * RECORDER_CHANNELS_INT*RECORDER_BPP / 8) >> 24) & 0xff),
									0x2, 0, RECORDER_BPP, 0, // bits per sample
									0x64,0x61, 0x74, 0x61,
									(byte)(totalAudioLen & 0xff), (byte)((totalAudioLen >> 8) & 0xff), 
									(byte)((totalAudioLen >> 16) & 0xff),(byte) ((totalAudioLen >> 24) & 0xff)};
		
		try 
		{
			// A header failure is recorded in errorCode and not rethrown, so callers go on as if
			// it succeeded.
			RandomAccessFile out = new RandomAccessFile(filepath,"rw");
			out.seek(0);
			out.write(header);
			out.close();
		}
		catch (IOException e)
		{
			errorCode = ERROR_WRITE_WAV_HEADER;
			LogErrorMessage("Can not Write Wav PCM Header",0);
		}
	}
	
	// Bytes per millisecond: samples per ms * bytes per sample * channels
	private int OffsetMStoBytes(int posMS)
	{
		// 8000/1000 = 8 samples per ms, times 2 bytes, times 1 channel gives 16 bytes per ms; 1500
		// ms becomes 24000.
		return posMS*((RECORDER_SAMPLERATE/1000)*(RECORDER_BPP/8)*RECORDER_CHANNELS_INT);
	}
	
	private int OffsetBytestoMS(int posBytes)
	{
		// Integer division truncates: 2050 bytes gives 128 ms.
		return posBytes/((RECORDER_SAMPLERATE/1000)*(RECORDER_BPP/8)*RECORDER_CHANNELS_INT);
	}
	
	private boolean FileExists(String filepath)
	{
		File file = new File(filepath);
		return file.exists();
	}
	
	private long GetFileLength(String filepath)
	{
		File file = new File(filepath);
		// File.length returns 0 for a missing file, which the header code clamps for the data
		// size.
		return file.length();
	}
	
	/**
	 * Returns -1 below API 18 or when StatFs throws, and start() then skips the free-space limit.
	 */
	private long GetStorageAvailableBytes()
	{
        long bytesAvailable = -1;
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{
			if (recordStorage == RECORD_STORAGE_SDCARD)
			{
				try
				{
					StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
					bytesAvailable = stat.getAvailableBytes();
				}
				catch(Exception e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
					bytesAvailable = stat.getAvailableBytes();
				}
				catch(Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		return bytesAvailable;	
	}
	
	/* Checks if external storage is available for read and write */
	private boolean isExternalStorageWritable() 
	{
	    String state = Environment.getExternalStorageState();
	    // Only the fully mounted state counts; a read-only mount returns false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	private String MakeFullAudioFilename(String fname)
	{
		String filepath;
		File file;
		if (recordStorage == RECORD_STORAGE_SDCARD) filepath = this.externalStoragePath;
		else filepath = this.localStoragePath;
		
		// create audio folder
		file = new File(filepath, AUDIO_RECORDER_FOLDER);
		if (!file.exists()) 
		{
			file.mkdirs();
		}
		// The folder is created if absent; the caller's name is joined with "/" and not checked.
		return file.getAbsolutePath() + "/" + fname;
	}

	private String MakeTempAudioFilename(int ndx)
	{
		String filepath;
		File file;
		String tempname;
		File tmp;
		
		if (recordStorage == RECORD_STORAGE_SDCARD) filepath = this.externalStoragePath;
		else filepath = this.localStoragePath;
		
		file = new File(filepath, AUDIO_RECORDER_FOLDER);
		if (!file.exists())
		{
			file.mkdirs();
		}
		tempname = AUDIO_RECORDER_TEMP_FILE+"."+Integer.toString(ndx);
		tmp = new File(file,tempname);
		// Deleting an existing file with the same index makes each capture or merge start empty
		// instead of reusing old bytes.
		if (tmp.exists()) tmp.delete();
		return (file.getAbsolutePath() + "/" +  tempname);
	}

	private void DeleteAudioTempFile()
	{
		// Removes only the index-0 capture file; the insert merge's index-1 file is renamed on
		// success.
		File file = new File(recordTempFileName);
		file.delete();
	}
}
