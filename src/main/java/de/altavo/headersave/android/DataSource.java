/*
 * Turns a binary file into a mono 16-bit PCM audio signal and plays it on an AudioTrack from a
 * worker thread. The first 32 bytes are parsed as a program header and sent as a block at address
 * 224. The rest is sent in 32-byte blocks starting at the header's aadr, each framed by lead-in
 * tone, sync half periods, an address word, sixteen data words and a checksum. writePeriod makes
 * every tone and fills the shared buffer that flush hands to the track, and phase carries the
 * polarity from one call to the next. play and stop control one shared instance through the
 * volatile isRunning flag.
 */
package de.altavo.headersave.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DataSource {
	
	private static final int LOG_COUNTER_SIZE = 8;
	/**
	 * Counted in half periods: at 625 Hz this gives 44100*1024/625/2 = 36126 samples, about 0.82 s
	 * of lead-in.
	 */
	private static final int PRE_SIGNAL_LENGTH = 1024;
	private static final int BIT_1_FREQUENCY = 1250;
	private static final int PRE_SIGNAL_FREQUENCY = 625;
	private static final int BIT_0_FREQUENCY = 2500;
	private static final int END_OF_BLOCK_FREQUENCY = 225;
	private int sampleRate = 44100;
	AudioTrack track;
	/**
	 * Samples collect here and reach the track only through flush; bufferPtr is the next free
	 * slot.
	 */
	short[] buffer;
	int bufferPtr = 0;
	/**
	 * Either 0 or 1: the polarity the next tone starts with, flipped by every odd count of half
	 * periods.
	 */
	private int phase = 0;
	volatile boolean isRunning;
	boolean smooth = true;
	private int logCounter=0;
	private String logString ="";
	
	static DataSource instance = null;
	
	private DataSource() {
		int minSize = AudioTrack.getMinBufferSize(sampleRate,
										AudioFormat.CHANNEL_OUT_MONO,
							            AudioFormat.ENCODING_PCM_16BIT );
		// The track's buffer of minSize*2 bytes holds exactly one full flush of minSize 16-bit
		// samples.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 
				sampleRate, 
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 
				minSize*2, AudioTrack.MODE_STREAM);
		buffer = new short[minSize];
	}
	
	public void doPlay(final Context ctx, final String path) {
		track.play();
        isRunning = true;
        Thread playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final File inFile = new File(path);
				FileInputStream in = null;
				try {
					in = new FileInputStream(inFile);
					byte[] dataBlock = new byte[32];
					in.read(dataBlock, 0, dataBlock.length);
					Z1013ProgramHeader header = new Z1013ProgramHeader(dataBlock);
					Log.i("Header", String.format("%04x %04x %04x (%s) %c%s%s", 
							header.aadr, header.eadr, header.sadr, 
							header.author, header.type, header.tag, header.filename));
					writePeriod(PRE_SIGNAL_FREQUENCY, PRE_SIGNAL_LENGTH);
					writePeriod(BIT_1_FREQUENCY, 2);
					// Chosen so the increment in headerSaveWriteBlock reaches a multiple of 8 and
					// the header address is logged at once.
					logCounter =LOG_COUNTER_SIZE-1;
					// The header block is sent at address 224 (0xE0), whatever the header
					// contains.
					headerSaveWriteBlock(224, dataBlock);
					int nextAddr = header.aadr;
					//End of block
					writePeriod(END_OF_BLOCK_FREQUENCY, 1);
					writePeriod(PRE_SIGNAL_FREQUENCY, PRE_SIGNAL_LENGTH);
					writePeriod(BIT_1_FREQUENCY, 2);
					int readBytes = in.read(dataBlock, 0, dataBlock.length);
					if (readBytes>0)
						headerSaveWriteBlock(nextAddr, dataBlock);
					// Between the first and second data block only the short lead-in and sync are
					// written, without the end-of-block tone used between later blocks.
					writePeriod(PRE_SIGNAL_FREQUENCY, 14);
					writePeriod(BIT_1_FREQUENCY, 2);
					nextAddr+=32;

					// Further blocks follow only after a full first block; a shorter read ends the
					// data there.
					if (readBytes==32) {
						readBytes=in.read(dataBlock, 0, dataBlock.length);
						while (readBytes>0 && isRunning)
						{
							headerSaveWriteBlock(nextAddr, dataBlock);
							readBytes=in.read(dataBlock, 0, dataBlock.length);
							if (readBytes>0) {
								//End of block
								writePeriod(END_OF_BLOCK_FREQUENCY, 1);
								writePeriod(PRE_SIGNAL_FREQUENCY, 14);
								writePeriod(BIT_1_FREQUENCY, 2);
								nextAddr+=32;
							}
						}
					}
					Log.i("WriteBlock", String.format("%sfinished.", logString));
					logString ="";
					// Pads the partly filled buffer with silence and writes it before stopping;
					// this also runs after stop() ends the loop early, which is the state change
					// play() waits for.
					flush();
					track.stop();
					in.close();
				} catch (FileNotFoundException e) {
					track.stop();
					// The Toast is shown from the UI thread's Looper, so this worker thread ends.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ctx, "File \""+inFile.getAbsolutePath()+"\" not found.", Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
				} catch (IOException e) {
					track.stop();
					try {
						in.close();
					} catch (IOException closeError) {
					}
					e.printStackTrace();
				}					
			}
		});
        playThread.start();
	}
	
	private void flush() {
		for (int i=bufferPtr; i<buffer.length; ++i)
			buffer[i] = 0;
		track.write(buffer, 0, buffer.length);
		bufferPtr = 0;
	}
	
	/**
	 * Two integer divisions truncate the result: bit 0 (2500 Hz, 2 half periods) and bit 1 (1250
	 * Hz, 1 half period) both give 35/2 = 17 samples.
	 */
	int writePeriodLength(int frequency, int halfPeriods) {
		return  (sampleRate*halfPeriods/frequency)/2;
	}
	
	// Writes a square wave whose edges are rounded with a sine of smoothFreq when smooth is set
	private void writePeriod(int frequency, int halfPeriods) {
		double dbgLastValue = 0;
		int periodLength = writePeriodLength(frequency, halfPeriods);
		for (int i=0; i<periodLength; ++i) {
			if (!isRunning)
				return;
			int smoothFreq = 4800;
			double angle = i * frequency * Math.PI * 2 / sampleRate;
			double currentAngle = angle%Math.PI;
			// currentAngle is the position inside the current half wave, and halfPeriod is the
			// angle span of each rounded edge, sized so that smoothFreq*halfPeriod/frequency = π/2
			// and the ramp just reaches full level. At 1250 Hz this is about 0.41 rad, roughly 2.3
			// samples.
			double halfPeriod = frequency*Math.PI/smoothFreq/2;
			double currentAngleOffset = (phase>0)?Math.PI:0;
			double sinus = Math.sin(angle + currentAngleOffset);
			double func =0;
			if (smooth) {
				if (currentAngle<=halfPeriod) {
					if (sinus>0) func = Math.sin(smoothFreq*currentAngle/frequency);
					if (sinus<0) func = -Math.sin(smoothFreq*currentAngle/frequency);
				} else if (Math.PI - currentAngle<=halfPeriod) {
					if (sinus>0) func = Math.sin(smoothFreq*(Math.PI - currentAngle)/frequency);
					if (sinus<0) func = -Math.sin(smoothFreq*(Math.PI - currentAngle)/frequency);
				} else {
					if (sinus>0) func = 1;
					if (sinus<0) func = -1;
				}
			} else {
				if (sinus<=0) func = -1;
				if (sinus>0) func = 1;					
			}
			double currentValue = func*0.5*Short.MAX_VALUE;
			if (i!=0) dbgLastValue = sinus;
			buffer[bufferPtr++]  = (short) currentValue;
			if (bufferPtr == buffer.length)
				flush();
		}
		// With an odd count the polarity flips, so a 1-bit inverts it and a 0-bit keeps it; the
		// checks below only log a mismatch.
		phase = (phase+halfPeriods)%2;
		if (phase == 1 && dbgLastValue<=0)
			Log.e("HeaderSave", "assert: last value must be positive dbgLastValue");
		if (phase == 0 && dbgLastValue>=0)
			Log.e("HeaderSave", "assert: last value must be negative dbgLastValue");
	}
	
	void writeData16(int value)
	{
		// Sends the low 16 bits, least significant first, so 5 gives 1,0,1 followed by thirteen
		// 0s; any higher bits, as in a large checksum, are dropped.
		for (int i=0; i<16; ++i) {
			
			if ((value%2)==0) {
				writePeriod(BIT_0_FREQUENCY ,2);
			} else {
				writePeriod(BIT_1_FREQUENCY, 1);
			}
			value = value/2; 
		}
	}
	
	private void headerSaveWriteBlock(int adress, byte[] dataBlock) {
		++logCounter;
		// Addresses build up in logString and go out as one log line every LOG_COUNTER_SIZE
		// blocks.
		if ((logCounter)%(LOG_COUNTER_SIZE)!=0) {
			logString +=String.format("%04x ", adress);
		} else {
			Log.i("WriteBlock", String.format("%s%04x", logString, adress));
			logString ="";
		}
		writeData16(adress);
		int chksum = adress;
		for (int i=0; i<16; ++i)
		{
			// Little-endian word: byte 2i is the low byte and byte 2i+1 the high byte.
			int value = ((dataBlock[i*2+1]&0xff)<<8)|(dataBlock[i*2]&0xff);
			writeData16(value);
			chksum+=value;
		}
		writeData16(chksum);
	}

	public static void play(Context ctx, String path) {
		if (instance == null)
			instance = new DataSource();
		// While a transfer is running, this clears the flag and polls every 10 ms until its worker
		// calls track.stop(), blocking the caller meanwhile.
		if (instance.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			instance.isRunning = false;
			while (instance.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		instance.doPlay(ctx, path);
	}

	public static void stop() {
		if (instance != null)
			instance.isRunning = false;
	}
	
}
