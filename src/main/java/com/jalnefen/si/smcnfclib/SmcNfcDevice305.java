/*
 * Drives an accessory through the phone's headset audio path. A command is packed into a byte
 * frame, FSK-modulated into 44.1 kHz stereo PCM and played through an AudioTrack, while an
 * AudioRecord captures the reply, which receiveFrame demodulates back into bytes. Each public
 * start method sets the shared running flag and runs a CommandThread. That thread copies its
 * arguments into instance fields, builds a frame with buildTxFrame or buildUltralightFrame, and
 * alternates transmit and receiveFrame until a reply ends in 0x03 or running is cleared. It then
 * releases both audio objects through stopAudio and posts a result object to the Handler given to
 * setHandler. Frames, the last reply, the cached PCM buffer and the running flag are single fields
 * of the one shared instance, so every command thread reads and writes the same state.
 */
package com.jalnefen.si.smcnfclib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class SmcNfcDevice305 {

	/**
	 * Selected through setWaveType and read only by modulate: TYPE_FSK42 sends each tone as a
	 * square wave built from the sign of the sine, any other value sends the plain sine.
	 */
	public static final int TYPE_FSK63 = 0;
	public static final int TYPE_FSK42 = 1;
	/**
	 * Reported as status when the retry loop ends without a valid reply, because running was
	 * cleared.
	 */
	public static final byte STATUS_FAIL = (byte)0xFF;
	
	/**
	 * Each code is written as the command byte of the outgoing frame (index 22 or 62) and reused
	 * as Message.what of the posted result, so device and app share one numbering.
	 */
	public static final int MESSAGE_TAG_GET_UID = 1;
	public static final int MESSAGE_TAG_SET_AB_KEY = 2;
	public static final int MESSAGE_TAG_CHECK_AB_KEY = 3;
	public static final int MESSAGE_TAG_WRITE_DATA = 4;
	public static final int MESSAGE_TAG_READ_DATA = 5;
	public static final int MESSAGE_TAG_WRITE_SECTOR_DATA = 6;
	public static final int MESSAGE_TAG_READ_SECTOR_DATA = 7;
	public static final int MESSAGE_TAG_READ_ALL_DATA = 8;
	public static final int MESSAGE_READER_GET_TAG_UID = 10;
	public static final int MESSAGE_READER_WRITE_TAG_DATA = 11;
	public static final int MESSAGE_READER_READ_TAG_DATA = 12;
	public static final int MESSAGE_READER_SET_TAG_AB_KEY = 13;
	public static final int MESSAGE_READER_CHECK_TAG_AB_KEY = 14;
	public static final int MESSAGE_READER_READ_TAG_SECTOR_DATA = 17;
	public static final int MESSAGE_READER_WRITE_TAG_SECTOR_DATA = 16;
	public static final int MESSAGE_READER_READ_TAG_ALL_DATA = 18;
	/**
	 * Value 0 matches none of the cases in buildTxFrame, so the battery request carries only the
	 * fixed header, trailer and command byte around random filler.
	 */
	public static final int MESSAGE_GET_BATTERY_VALUE = 0;
	public static final int MESSAGE_RUN_IR_DEVICE = 69;
	
	/**
	 * These codes, and the sector writes, go out in the 64-byte frame built by
	 * buildUltralightFrame instead of the 28-byte txFrame.
	 */
	public static final int MESSAGE_READER_WRITE_ULTRALIGHT = 64;
	public static final int MESSAGE_READER_READ_ULTRALIGHT = 65;
	public static final int MESSAGE_READER_WRITE_ULTRALIGHT_1K = 54;
	public static final int MESSAGE_READER_READ_ULTRALIGHT_1K = 55;
	
	/**
	 * Holds the modulated PCM of the current command. The frame builders null it so transmit
	 * modulates once per command and then replays the same samples on every retry; buildIrBuffer
	 * fills it directly.
	 */
	private static short[] pcmBuffer;
	private static SmcNfcDevice305 instance;
    /**
     * Source of CommandThread ids; each thread takes the current value in its constructor and
     * increments it, so ids start at 1.
     */
    protected static int max_thread_id;
    /**
     * Maps thread id to running command thread; an entry is added before the thread starts and
     * removed by the thread after it posts its result.
     */
    protected Map<Integer, CommandThread> m_threads = new ConcurrentHashMap<Integer, CommandThread>();

	static {
		// file name of a raw recording dump; built but never used
		new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath()))
				.append("/recordDataSMC305").append(Build.BRAND).append("_").append(Build.DEVICE).append("_")
				.append(Build.MODEL).append(".pcm");
		// The single instance is created eagerly when the class loads; callers reach it only
		// through getInstance.
		instance = new SmcNfcDevice305();
		max_thread_id = 1;
	}
	
	public static SmcNfcDevice305 getInstance() {
        return instance;
    }
	
	private AudioTrack audioTrack = null;
	private AudioRecord audioRecord = null;
	/**
	 * Command frame layout: 0 is 0x02, 1 the key checksum, 2 to 17 key or data, 18 the block
	 * number, 22 the command, 23 to 26 fixedBytes, 27 the closing 0x03; unfilled bytes keep random
	 * values.
	 */
	private byte[] txFrame = new byte[28];
	/**
	 * Long frame layout: 0 is 0x02, 1 to 7 UID, 8 onward data with checksum at 60, 56, 57 and 61
	 * from fixedBytes, 58 position or block, 59 length, 62 command, 63 the closing 0x03.
	 */
	private byte[] ultralightFrame = new byte[64];
	/**
	 * Receives 24-byte replies: 0 to 15 data or UID, 16 sign, 17 and 18 version, 19 status, 22
	 * battery, 23 the closing 0x03. receiveFrame writes it only on a decoded frame, so otherwise
	 * it keeps the previous reply.
	 */
	private byte[] rxBuffer = new byte[24];
	/**
	 * Shared stop flag polled by every retry loop and by receiveFrame's read loop; volatile so a
	 * clear from another thread is seen by the worker.
	 */
	private volatile boolean running = false;
	/**
	 * Written by each command thread before building its frame and read by the frame builders; a
	 * later command overwrites it.
	 */
	private int command = 0;
	/**
	 * Key or payload bytes summed into the frame checksum; for txFrame up to 16 bytes fit
	 * positions 2 to 17, for the long frame up to 48 bytes fit positions 8 to 55.
	 */
	private byte[] keyData = new byte[16];
	private byte[] uid = new byte[7];
	private byte pos;
	private byte length;
	/**
	 * Copied into every txFrame at 23 to 26; the long frame uses only the first three.
	 */
	private byte[] fixedBytes = new byte[] {(byte)0x68, (byte)0x66, (byte)0x66, (byte)0x66};
	private int waveType = 0;
	private Random random = new Random();
	/**
	 * Receives every result message; it must be set before a command finishes, since each thread
	 * posts through it without a null check.
	 */
	private Handler handler;

    /**
     * Parameters of the IR command, copied in by startRunIrDevice and consumed by buildIrBuffer.
     */
    boolean signalInverse;
	private byte freqHigh;
	private byte freqLow;
	private byte repeatTime;
	/**
	 * Run lengths in frames at 44.1 kHz, each entry a stretch of constant level, the level
	 * alternating between entries.
	 */
	private short[] waveformData;
	private byte blockNo;
	
	public void setHandler(Handler h) {
		this.handler = h;
	}
	
	/**
	 * Only clears running; a retry loop in progress exits after its current receive block, and
	 * that thread then releases the audio itself.
	 */
	public void relesetDevice() {
		running = false;
	}
	
	public void setWaveType(int type) {
		this.waveType = type;
	}
	
	/**
	 * Opens the microphone at 44.1 kHz mono 16-bit with twice the platform's minimum buffer.
	 * Returns false only when startRecording throws; the recorder object is kept in audioRecord
	 * either way, for stopAudio to release.
	 */
	private boolean startAudioRecord() {
		int minRecBufSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		minRecBufSize = minRecBufSize << 1;
		//Make an AudioRecord
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecBufSize);

		boolean success = false;
		try {
			audioRecord.startRecording();
			success = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Probes for the device synchronously on the caller's thread, taking roughly half a second. It
	 * plays a short square burst, records 12000 samples, and returns true if the recording holds a
	 * positive pulse followed by a run of strongly negative samples.
	 */
	public boolean CheckNfcDevice() {

		boolean success = false;
		short[] readBuffer = new short[36000];
		short[] writeBuffer = new short[320];
		Arrays.fill(writeBuffer, (short)0);
		boolean bReturn = startAudioRecord();
		int k, p = 0;
		if(bReturn) {
			// One pass writes 80 shorts, which ends the loop. Even (left) indices get 10 frames
			// high, 10 low, 10 high, 10 low, about two cycles at 44100/20 = 2205 Hz. Odd indices
			// and the rest of the 320 stay 0.
			while(p < 80) {
				for(int i = 0; i < 10; i++) {
					writeBuffer[p] = 0x7FFF;
					p++;
					writeBuffer[p] = 0x0000;
					p++;
				}
				for(int i = 0; i < 10; i++) {
					writeBuffer[p] = (short)0x8000;
					p++;
					writeBuffer[p] = 0x0000;
					p++;
				}
				for(int i = 0; i < 10; i++) {
					writeBuffer[p] = 0x7FFF;
					p++;
					writeBuffer[p] = 0x0000;
					p++;
				}
				for(int i = 0; i < 10; i++) {
					writeBuffer[p] = (short)0x8000;
					p++;
					writeBuffer[p] = 0x0000;
					p++;
				}
			}
			// At least 640 bytes, which is the 320-short probe buffer, so the whole burst fits the
			// static track.
			int bufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			if (bufSize < 640) {
				bufSize = 640;
			}
			//Make an AudioTrack.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STATIC);
			if(audioTrack != null) {
				audioTrack.setStereoVolume(1.0f, 1.0f);
				// In static mode the data must be written before play, so the order of these two
				// calls matters.
				audioTrack.write(writeBuffer, 0, 320);
				try {
					audioTrack.play();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				// 12000 mono samples are about 0.27 s at 44.1 kHz; the loop repeats until that
				// many have been read.
				int noOfRead = 12000;
				int idx = 0;
				while(idx < noOfRead) {
					int ret = audioRecord.read(readBuffer, idx, noOfRead - idx);
					idx += ret;
				}
				
				// Both audio objects are released before analysis. stopAudio also clears running,
				// which ends any command loop that is active at the same time.
				stopAudio();

				// the device answers with a positive peak followed by a run of negative samples
				for(k = 0; k < 12000; k++) {
					// A hit needs a sample above 500, none of the next five samples below -500,
					// and then five samples in a row at or below -500 starting one past p. For a
					// peak at k=100, the signal staying at or above -500 through 105, first
					// dropping below at 106 and staying at or below -500 from 107 through 111
					// succeeds.
					if(readBuffer[k] > 500) {
						p = k + 1;
						while(p < k + 10 && readBuffer[p] >= -500) {
							p++;
						}

						if(p > k + 5) {
							int end = p + 1;
							while(end < p + 10 && readBuffer[end] <= -500) {
								end++;
							}

							if(end > p + 5) {
								success = true;
								break;
							}
						}
					}
				}
				
				// The quarter-second pause is taken whether or not the pulse was found.
				SystemClock.sleep(250);
			}
		} else {
			// The recorder that could not start is released all the same.
			stopAudio();
		}
		
		return success;
	}
	
	/**
	 * Fills txFrame for the current command, field and blockNo; callers set those fields first.
	 * Random bytes fill every position the command does not use, so two builds of the same command
	 * differ outside the fixed fields.
	 */
	private void buildTxFrame() {
		pcmBuffer = null;
		random.nextBytes(txFrame);
		txFrame[0] = 0x02;
		int k;
		byte chk = 0;
		txFrame[22] = (byte)command;
		for(k = 0; k < fixedBytes.length; k++) {
			txFrame[23 + k] = fixedBytes[k];
		}
		txFrame[27] = 0x03;
		boolean haveKey = false;
		boolean haveBlockNo = false;
		// Three groups: UID and read-all carry neither key nor block, key commands and writes
		// carry both, plain reads carry only the block. Any other code, such as the battery
		// request, carries neither.
		if(command == MESSAGE_TAG_GET_UID || command == MESSAGE_READER_GET_TAG_UID || command == MESSAGE_TAG_READ_ALL_DATA || command == MESSAGE_READER_READ_TAG_ALL_DATA) {
			haveKey = false;
			haveBlockNo = false;
		} else if(command == MESSAGE_TAG_SET_AB_KEY || command == MESSAGE_TAG_CHECK_AB_KEY ||
				command == MESSAGE_TAG_WRITE_DATA || command == MESSAGE_READER_WRITE_TAG_DATA ||
				command == MESSAGE_READER_SET_TAG_AB_KEY || command == MESSAGE_READER_CHECK_TAG_AB_KEY) {
			haveKey = true;
			haveBlockNo = true;
		} else if(command == MESSAGE_TAG_READ_DATA || command == MESSAGE_READER_READ_TAG_DATA ||
				command == MESSAGE_TAG_READ_SECTOR_DATA || command == MESSAGE_READER_READ_TAG_SECTOR_DATA) {
			haveKey = false;
			haveBlockNo = true;
		}

		// The checksum is the byte sum of keyData with overflow wrapping; keys 01 to 10 hex sum to
		// 136, stored as 0x88. A null keyData leaves the random bytes and random checksum in
		// place.
		if(haveKey) {
			if(keyData != null) {
				for(k = 0; k < keyData.length; k++) {
					chk += keyData[k];
					txFrame[2 + k] = keyData[k];
				}
				txFrame[1] = chk;
			}
		}

		if(haveBlockNo) {
			txFrame[18] = blockNo;
		}
	}
	
	/**
	 * Fills the 64-byte frame used by the Ultralight commands and the sector writes. The same uid,
	 * pos, length, blockNo and keyData fields feed it, and whichever of them the command uses is
	 * written over the random fill.
	 */
	private void buildUltralightFrame() {
		pcmBuffer = null;
		random.nextBytes(ultralightFrame);
		ultralightFrame[0] = 0x02;
		int k;
		byte chk = 0;
		ultralightFrame[62] = (byte)command;
		ultralightFrame[63] = 0x03;
		boolean haveKey = false;
		boolean haveUID = false;
		boolean havePosLength = false;
		boolean haveBlockNo = false;
		if(command == MESSAGE_READER_WRITE_ULTRALIGHT || command == MESSAGE_READER_WRITE_ULTRALIGHT_1K) {
			haveKey = true;
			haveUID = true;
			havePosLength = true;
			haveBlockNo = false;
		} else if(command == MESSAGE_READER_READ_ULTRALIGHT || command == MESSAGE_READER_READ_ULTRALIGHT_1K) {
			haveKey = false;
			haveUID = false;
			havePosLength = true;
			haveBlockNo = false;
		} else if(command == MESSAGE_TAG_WRITE_SECTOR_DATA || command == MESSAGE_READER_WRITE_TAG_SECTOR_DATA) {
			haveKey = true;
			haveUID = false;
			havePosLength = false;
			haveBlockNo = true;
		}

		// A non-null uid must have at least seven bytes, because exactly seven are copied.
		if(haveUID) {
			if(uid != null) {
				for(k = 0; k < 7; k++) {
					ultralightFrame[1 + k] = uid[k];
				}
			}
		}
		// Written before the payload, so a keyData longer than 48 bytes would overwrite these
		// trailer bytes.
		ultralightFrame[56] = fixedBytes[0];
		ultralightFrame[57] = fixedBytes[1];
		ultralightFrame[61] = fixedBytes[2];

		if(havePosLength) {
			ultralightFrame[58] = pos;
			ultralightFrame[59] = length;
		}

		// Sector writes put the block number at 58, the slot that position uses in Ultralight
		// frames; no command sets both flags.
		if(haveBlockNo) {
			ultralightFrame[58] = blockNo;
		}

		if(haveKey) {
			if(keyData != null) {
				for(k = 0; k < keyData.length; k++) {
					chk += keyData[k];
					ultralightFrame[8 + k] = keyData[k];
				}
				ultralightFrame[60] = chk;
			}
		}
	}
	
	/**
	 * Wraps a frame in eleven 0xFF bytes, the 0x3F sync byte and two trailing 0xFF bytes, so a
	 * 28-byte frame becomes 42 bytes and a 64-byte one 78, then plays it.
	 */
	private void transmit(byte[] data, int repeat) {
		// preamble of 0xFF bytes and a 0x3F sync byte in front of the frame
		byte[] fullData = new byte[data.length + 12 + 2];
		Arrays.fill(fullData, (byte)0xFF);
		fullData[11] = 0x3F;
		for(int i = 0; i < data.length; i++) {
			fullData[12 + i] = data[i];
		}
		//Make the data to be transmitted
		if(pcmBuffer == null) {
			pcmBuffer = modulate(fullData, 1);
		}
		// The track is created once per command in streaming mode, sized to at least the whole
		// buffer in bytes, and is reused by every retry until stopAudio releases it.
		if(audioTrack == null) {
			
			//Make an AudioTrack.
			int bufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
				if (bufSize < (pcmBuffer.length << 1)) {
					bufSize = pcmBuffer.length << 1;
				}
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
				// Unlike the static tracks elsewhere, a streaming track is started first and fed
				// afterwards.
				audioTrack.play();
				audioTrack.setStereoVolume(1.0f, 1.0f);
		}
		int ret = audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
		Log.i("SmcNfcDevice304A", "track.write size = " + ret);
	}
	
	/**
	 * Builds one stereo buffer holding an FSK command header followed, after a gap, by the IR
	 * waveform. It returns the number of shorts up to the last IR sample. It expects repeatTime of
	 * at least 1 and a non-empty waveformData.
	 */
	private int buildIrBuffer() {
		random.nextBytes(txFrame);
		txFrame[0] = 0x02;
		txFrame[2] = this.freqHigh;
		txFrame[3] = this.freqLow;
		txFrame[4] = this.freqHigh;
		txFrame[5] = this.freqLow;
		txFrame[22] = (byte)command;
		txFrame[23] = 0x03;
		// Here the preamble is a single 0xFF before the 0x3F sync byte, giving 32 bytes to
		// modulate.
		byte[] fullData = new byte[txFrame.length + 2 + 2];
		Arrays.fill(fullData, (byte)0xFF);
		fullData[1] = 0x3F;
		for(int i = 0; i < txFrame.length; i++) {
			fullData[2 + i] = txFrame[i];
		}

		//Make the data to be transmitted
		short[] pcmData = modulate(fullData, 1);

		// Length in frames: the sum of all runs times repeatTime, plus twice the last run, plus a
		// 2400-frame gap. The final repeat omits the last run, which becomes a fade of three times
		// its length, so sum·repeat − last + 3·last is covered. For runs {10, 20, 30} and repeat 2
		// that is 120 + 60 + 2400 = 2580 frames.
		int tmpLength = 0;
		for(int i = 0; i < this.waveformData.length; i++) {
			tmpLength += this.waveformData[i];
		}
		tmpLength *= this.repeatTime;
		tmpLength += ((this.waveformData[this.waveformData.length - 1] << 1) + 200*12);

		// Doubled because the buffer is interleaved stereo; zero fill gives silence in the gap and
		// on the unused channel.
		pcmBuffer = new short[pcmData.length + (tmpLength << 1)];
		Arrays.fill(pcmBuffer, (short)0);
		int k;
		for(k = 0; k < pcmData.length; k++) {
			pcmBuffer[k] = pcmData[k];
		}
		// Starting level is full positive, or full negative when signalInverse is set.
		int iCarrierValue = this.signalInverse ? (short)0x8000 : 0x7FFF;
		// the IR waveform starts after a gap of silence, on the second channel
		int p = pcmData.length + 4800 + 1;
		for(int x = 0; x < this.repeatTime; x++) {
			int n = this.waveformData.length;
			// The last repeat stops one run early so the final level can be faded instead of held.
			if(x == this.repeatTime - 1) {
				n -= 1;
			}
			for(k = 0; k < n; k++) {
				for(int i = 0; i < this.waveformData[k]; i++) {
					pcmBuffer[p] = (short)(iCarrierValue);
					p += 2;
				}
				// Each run flips the level, so the waveform alternates between the two extremes.
				iCarrierValue = iCarrierValue == 0x7FFF ? (short)0x8000 : 0x7FFF;
			}
		}

		// fade the last level out linearly
		short carrierValue = (short)iCarrierValue;
		// Here k is the index of the run left out above, so the fade lasts three times that run.
		int rampLength = this.waveformData[k] * 3;
		for (int i = 0; i < rampLength; i++) {
			// Linear ramp from the held level toward zero: with level 32767 and rampLength 30,
			// step i gives 32767 − i·32767/30, about 1092 less per frame. The loop ends early if a
			// step would flip the sign.
			int multiplier = -i * iCarrierValue / rampLength;
			multiplier += iCarrierValue;
			if (carrierValue * multiplier < 0)
				break;
			pcmBuffer[p] = (short) multiplier;
			p += 2;
			carrierValue = (short) multiplier;
		}

		// p has moved one stereo frame past the last written sample, so p − 1 counts the shorts
		// through it.
		return p - 1;
	}
	
	/**
	 * Replaces any existing track with a static one holding the whole IR buffer, written before
	 * play, as static mode requires.
	 */
	private void playIrBuffer() {
		if(audioTrack != null) {
			audioTrack.stop();
			audioTrack.flush();
			audioTrack.release();
			audioTrack = null;
		}
		
		//Make an AudioTrack.
		int bufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		if (bufSize < (pcmBuffer.length << 1)) {
			bufSize = pcmBuffer.length << 1;
		}
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STATIC);

		if(audioTrack != null) {
			audioTrack.setStereoVolume(1.0f, 1.0f);
			audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
            try {
                audioTrack.play();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
		}
	}
	
	/**
	 * FSK-encodes message bytes LSB first into interleaved stereo, filling odd indices only. Every
	 * bit lasts 74 frames: three cycles at 1800 Hz for 0, six at 3600 Hz for 1. That is about 600
	 * bits per second.
	 */
	private short[] modulate(byte[] message, int repeat) {
		// Sized from 73.5 frames per bit plus 982 spare frames, which cover the 441-frame lead-in
		// and the extra half frame each bit really takes. For 42 bytes: 24696 + 982 = 25678
		// frames, 51356 shorts, while writing ends at index 50609.
		int noOfSamples = (((44100 * message.length) << 3) / 600 + 882 + 100) << 1;
		
		short[] elements = new short[noOfSamples];
		Arrays.fill(elements, (short)0);
		// Index 883 leaves 441 silent frames before the first bit and, being odd, puts the signal
		// on the second channel.
		int k = 883;

		for(int j = 0; j < repeat; j++) {
			for(int i = 0; i < message.length; i++) {
				byte bit = message[i];
				for(int idx = 0; idx < 8; idx++) {
					double n = 0.0;
					double step;
					double msPeriod;
					if((bit & 0x01) == 0) {
						// 1800 Hz, three cycles
						step = 0.2564565431501872;
						msPeriod = 18.84955592153876;
					} else {
						// 3600 Hz, six cycles
						step = 0.5129130863003744;
						msPeriod = 37.69911184307752;
					}
					bit >>= 1;
					
					// n runs in radians from 0 until the bit's period; both steps give the same 74
					// samples.
					while(n < msPeriod) {
						if(waveType == TYPE_FSK42) {
							short amp = (short)(Short.MAX_VALUE * Math.sin(n));
							if(amp > 0x00) {
								elements[k] = Short.MAX_VALUE;
							} else {
								elements[k] = Short.MIN_VALUE;
							}
						} else {
							elements[k] = (short)(Short.MAX_VALUE * Math.sin(n));
						}

						n += step;
						// Stepping by 2 skips the other channel's sample of each stereo frame.
						k += 2;
					}
				}
			}
			// Adds 441 frames of silence after each repetition.
			k += 882;
		}
		return elements;
	}

	/**
	 * Releases the track and the recorder if present, then clears running. It is called at the end
	 * of every command and by CheckNfcDevice.
	 */
	private void stopAudio() {
		if(audioTrack != null) {
			try {
				audioTrack.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			audioTrack.release();
			audioTrack = null;
		}

		if(audioRecord != null) {
			int ret = audioRecord.getRecordingState();
			// stop is retried until the recorder reports stopped, so release never runs on a
			// recording instance.
			while(ret != AudioRecord.RECORDSTATE_STOPPED) {
				try {
					audioRecord.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				ret = audioRecord.getRecordingState();
			}
			audioRecord.release();
			audioRecord = null;
		}
		running = false;
	}
	
	/**
	 * Reads one block of mono samples, smooths it, and searches it for a reply frame. It returns
	 * true and fills the first frameSize bytes of frameBytes only when a frame opening with 0x3C
	 * and ending in 0x03 is decoded; otherwise frameBytes is untouched.
	 */
	private boolean receiveFrame(int frameSize, byte[] frameBytes, int noOfRead) {
		// Each read block is at least 61740 samples for every value the callers pass (0, 88200,
		// 110250), so the budget is spent after one block. Each call therefore decodes exactly one
		// block.
		int timeout = 61740;
		
	    if(noOfRead <= 0) {
	    	// 1.4 s of samples at 44.1 kHz
	    	noOfRead = 61740;
	    }
	    
	    // The sample buffer is allocated per call; receivedData holds the 0x3C start byte plus
	    // frameSize bytes.
	    short[] upperData = new short[noOfRead];
	    byte[] receivedData = new byte[frameSize + 1];
	    int byteIdx = 0;
	    int bitCount = 0;
	    int cycleCount = 0;
	    int count = 0;
	    byte currentByte = 0;
	    byte validBitCounter = 0;
	    boolean headerReceived = false;
	    boolean dataStarted = false;
	    boolean waitRising = false;
	    boolean shortCycles = false;
	    while(timeout > 0 && running) {
	    	 int readSamples = 0;
	    	 while (readSamples < noOfRead && running) {
		    	 // Loops until the block is full or running is cleared; in the latter case only
		    	 // the samples read so far are decoded.
		    	 int samplesRead = audioRecord.read(upperData, readSamples, noOfRead - readSamples);
                 readSamples += samplesRead;
		     }
             timeout -= readSamples;

             // simple low-pass filter, in place
	         for(int n = 1; n < upperData.length; n++) {
                 // Each output averages the raw sample with the already smoothed previous one, a
                 // first-order recursive low-pass that damps spikes before edge counting.
                 upperData[n] = (short)((upperData[n] + upperData[n - 1]) / 2);
	         }

	         // one pass synchronising on rising edges, one on falling edges
			 for(int times = 0; times < 2; times++) {
				 // The same samples are searched twice, once synchronising on rising edges and
				 // once on falling ones, so a frame is found whichever polarity the audio path
				 // delivers.
				 boolean isPositive = (times % 2) == 0;
				 short last = upperData[0];
				 boolean startReceive = false;
				 for(int i = 0; i < readSamples; i++) {
					 short currentValue = upperData[i];
					 if(!startReceive) {
						 boolean edge = false;
						 if(isPositive) {
							 // A sync edge must cross zero with a jump of more than 500, which
							 // rejects slow drift and small noise.
							 if(currentValue >= 0 && last < 0 && currentValue - last > 500) {
								 waitRising = false;
								 edge = true;
							 }
						 } else if(currentValue <= 0 && last > 0 && last - currentValue > 500) {
							 waitRising = true;
							 edge = true;
						 }
						 // Every sync edge restarts the whole frame decoder, including bytes
						 // already collected.
						 if(edge) {
							 dataStarted = false;
							 shortCycles = false;
							 byteIdx = 0;
							 bitCount = 0;
							 cycleCount = 0;
							 count = 0;
							 validBitCounter = 0;
							 startReceive = true;
							 headerReceived = false;
						 }
					 } else {
						 // count holds samples since the last measured edge; a nominal short cycle
						 // is 44100/3600 = 12.25 samples and a long one 24.5.
						 count++;
						 if(!headerReceived) {
							 // header: at least four short cycles
							 boolean edge = false;
							 if(waitRising) {
								 if(currentValue >= 0 && last < 0) {
									 edge = true;
								 }
							 } else if(currentValue <= 0 && last > 0) {
								 edge = true;
							 }
							 if(edge) {
								 // count is checked only at every second crossing, the one in the
								 // sync direction, so it spans one full cycle; it is zeroed there.
								 if(waitRising == isPositive) {
									 // 7 to 16 samples is a short cycle; four of them complete the
									 // header, and any other length drops back to sync search.
									 if(count < 17 && count > 6) {
										 validBitCounter++;
										 if(validBitCounter >= 4) {
											 headerReceived = true;
											 currentByte = (byte)0xFF;
										 }
									 } else {
										 startReceive = false;
									 }
									 count = 0;
								 }
								 waitRising = !waitRising;
							 }
						 } else if(!dataStarted) {
							 // a long cycle starts the data
							 boolean edge = false;
							 if(waitRising) {
								 if(currentValue >= 0 && last < 0) {
									 edge = true;
								 }
							 } else if(currentValue < 0 && last >= 0) {
								 edge = true;
							 }
							 if(edge) {
								 if(waitRising == isPositive) {
									 // Short cycles keep waiting, a cycle of 18 to 38 samples
									 // starts the data, and anything longer abandons the frame.
									 if(count > 38) {
										 startReceive = false;
									 } else if(count > 17) {
										 bitCount = 0;
										 cycleCount = 1;
										 currentByte = 0;
										 byteIdx = 0;
										 // That long cycle is counted as the first of the three
										 // cycles of the leading 0 bit of the start byte, hence
										 // cycleCount 1.
										 dataStarted = true;
										 shortCycles = false;
									 }
									 count = 0;
								 }
								 waitRising = !waitRising;
							 }
						 } else {
							 // data: three long cycles are a 0 bit, six short cycles a 1 bit, LSB first
							 boolean edge = false;
							 if(waitRising) {
								 if(currentValue >= 0 && last < 0) {
									 edge = true;
								 }
							 } else if(currentValue < 0 && last >= 0) {
								 edge = true;
							 }
							 if(edge) {
								 waitRising = !waitRising;
								 // Measured in the sync direction, as above, with the toggle done
								 // first: more than 38 samples aborts, 18 to 38 is a long cycle
								 // and up to 17 a short one. cycleCount counts cycles of the
								 // current bit and shortCycles says which kind; three long make a
								 // 0 bit, six short a 1 bit.
								 if(waitRising != isPositive) {
									 if(count > 38) {
										 startReceive = false;
									 } else if(count > 17) {
										 count = 0;
										 // Inside a 0 bit a long cycle counts toward three. After
										 // short cycles, five or more are taken as a 1 bit and
										 // this long cycle starts the next bit; fewer are dropped
										 // as noise and a fresh 0 bit begins.
										 if(!shortCycles) {
											 if(++cycleCount < 3) {
												 // continue skips the last = currentValue at the end
												 // of the loop, so every early exit sets it itself;
												 // otherwise the next edge test would compare against
												 // a stale sample.
												 last = currentValue;
												 continue;
											 }
											 currentByte = (byte)((currentByte >> 1) & 0x7F);
											 cycleCount = 0;
										 } else {
											 shortCycles = false;
											 if(cycleCount < 5) {
												 count = 0;
												 cycleCount = 1;
												 last = currentValue;
												 continue;
											 }
											 currentByte = (byte)((currentByte >> 1) | 0x80);
											 cycleCount = 1;
										 }
									 } else {
										 count = 0;
										 // Inside a 1 bit a short cycle counts toward six. After
										 // long cycles, two or more are taken as a 0 bit and this
										 // short cycle starts the next bit; a single one is
										 // dropped and a fresh 1 bit begins.
										 if(shortCycles) {
											 if(++cycleCount < 6) {
												 last = currentValue;
												 continue;
											 }
											 currentByte = (byte)((currentByte >> 1) | 0x80);
											 cycleCount = 0;
										 } else {
											 shortCycles = true;
											 if(cycleCount < 2) {
												 count = 0;
												 cycleCount = 1;
												 last = currentValue;
												 continue;
											 }
											 currentByte = (byte)((currentByte >> 1) & 0x7F);
											 cycleCount = 1;
										 }
									 }
									 // Each new bit enters at bit 7 while the byte shifts right,
									 // so after eight bits the first received sits in bit 0: bits
									 // 0,0,1,1,1,1,0,0 build 0x3C. A first byte other than 0x3C is
									 // still stored, but sends the decoder back to sync search.
									 if(++bitCount >= 8) {
										 if(byteIdx == 0 && currentByte != 0x3C) {
											 startReceive = false;
										 }
										 receivedData[byteIdx++] = currentByte;
										 if(byteIdx >= frameSize + 1) {
											 // A complete frame is frameSize + 1 bytes: 0x3C, then
											 // frameSize bytes whose last is 0x03. Only then are
											 // the bytes after 0x3C copied out; a bad frame
											 // restarts the search within the same block.
											 if(receivedData[0] == 0x3C && receivedData[byteIdx - 1] == 0x03) {
												 for(int k = 0; k < frameSize; k++) {
													 frameBytes[k] = receivedData[1 + k];
												 }
												 return true;
											 }
											 startReceive = false;
										 }
										 bitCount = 0;
										 count = 0;
										 currentByte = 0;
									 } else {
										 count = 0;
									 }
								 }
							 }
						 }
					 }
					 last = currentValue;
				 }
			 }
	    }
	    
	    // Reached when neither pass found a frame in the block, or when running was cleared.
	    return false;
	}

	/**
	 * Returns the new thread's id at once; the result arrives later as a MsgTagUID message. The
	 * other start methods follow the same pattern: set running, create and register a
	 * CommandThread, start it.
	 */
	public int startTagGetUID() {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				Log.d("SmcNfcDevice304A", "startTagGetUID start, thread id=" + threadId.toString());
				command = MESSAGE_TAG_GET_UID;
				buildTxFrame();
				// Recording starts before the first transmission and stays open for all retries;
				// stopAudio closes it.
				startAudioRecord();
				boolean ok = false;
				// The loop has no attempt limit: each pass replays the same PCM and decodes one
				// receive block. It ends on a valid reply or when running is cleared by
				// stopMessage, relesetDevice or stopAudio.
				while(running) {
					transmit(txFrame, 1);
					// Reply layout used here: 0 to 6 UID, 17 and 18 version, 19 status, 22
					// battery, and 23 the 0x03 receiveFrame already required.
					if(receiveFrame(24, rxBuffer, 0) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgTagUID msg = new MsgTagUID();
				msg.msgId = threadId;
				msg.uid = new byte[7];
				for(int k = 0; k < msg.uid.length; k++) {
					msg.uid[k] = rxBuffer[k];
				}
				// Only status marks failure; the UID, version and battery are copied from rxBuffer
				// either way, and after a failure it still holds whatever reply was last decoded.
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				// The two bytes are formatted as unsigned hex and then parsed as decimal: 0x01 and
				// 0x05 give "00105", which is 105. A byte with a hex letter, such as 0x0A, makes
				// parsing throw, and version keeps its default.
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = rxBuffer[22];
				Log.d("SmcNfcDevice304A", "startTagGetUID uid=" + CommonUtil.BytesToHexString(msg.uid));
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_TAG_GET_UID;
				// sendMessage queues the result for the handler's looper, so the app receives it
				// there, not on this worker thread.
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		// Registering before start means the thread's own remove at the end of execute cannot run
		// before this put.
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * The key and block number reach buildTxFrame through keyData and blockNo; the reply carries
	 * only status, version and battery.
	 */
	public int startTagSetABKey(byte blockNo, byte[] abKey) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_TAG_SET_AB_KEY;
				// The parameter shadows the field, so the field is named through the outer
				// instance.
				SmcNfcDevice305.this.blockNo = blockNo;
				keyData = abKey;
				buildTxFrame();
				startAudioRecord();
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(24, rxBuffer, 0) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgTagSetABKey msg = new MsgTagSetABKey();
				msg.msgId = threadId;
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = rxBuffer[22];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_TAG_SET_AB_KEY;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Same frame as the key-setting command, apart from the command byte.
	 */
	public int startTagCheckABKey(byte blockNo, byte[] abKey) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_TAG_CHECK_AB_KEY;
				SmcNfcDevice305.this.blockNo = blockNo;
				keyData = abKey;
				buildTxFrame();
				startAudioRecord();
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(24, rxBuffer, 0) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgTagCheckABKey msg = new MsgTagCheckABKey();
				msg.msgId = threadId;
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = rxBuffer[22];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_TAG_CHECK_AB_KEY;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * The 16 data bytes travel in the key slot, positions 2 to 17, with their byte sum at 1.
	 */
	public int startTagWriteData(byte blockNo, byte[] data) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_TAG_WRITE_DATA;
				SmcNfcDevice305.this.blockNo = blockNo;
				keyData = data;
				buildTxFrame();
				startAudioRecord();
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(24, rxBuffer, 0) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgTagWriteData msg = new MsgTagWriteData();
				msg.msgId = threadId;
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = rxBuffer[22];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_TAG_WRITE_DATA;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * The block read returns 16 data bytes at 0 to 15 and a sign byte at 16.
	 */
	public int startTagReadData(byte blockNo) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_TAG_READ_DATA;
				SmcNfcDevice305.this.blockNo = blockNo;
				buildTxFrame();
				startAudioRecord();
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(24, rxBuffer, 0) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgTagReadData msg = new MsgTagReadData();
				msg.msgId = threadId;
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = rxBuffer[22];
				msg.data = new byte[16];
				for(int k = 0; k < msg.data.length; k++) {
					msg.data[k] = rxBuffer[k];
				}
				msg.sign = rxBuffer[16];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_TAG_READ_DATA;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Like startTagGetUID, but no log output; the UID is copied after version and battery.
	 */
	public int startReaderGetTagUID() {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_GET_TAG_UID;
				buildTxFrame();
				startAudioRecord();
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(24, rxBuffer, 0) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderGetTagUID msg = new MsgReaderGetTagUID();
				msg.msgId = threadId;
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = rxBuffer[22];
				msg.uid = new byte[7];
				for(int k = 0; k < msg.uid.length; k++) {
					msg.uid[k] = rxBuffer[k];
				}
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_READER_GET_TAG_UID;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Listens for 88200 samples, two seconds, per attempt instead of the default 1.4 s.
	 */
	public int startReaderWriteTagData(byte blockNo, byte[] data) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_WRITE_TAG_DATA;
				SmcNfcDevice305.this.blockNo = blockNo;
				keyData = data;
				buildTxFrame();
				startAudioRecord();
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(24, rxBuffer, 88200) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderWriteTagData msg = new MsgReaderWriteTagData();
				msg.msgId = threadId;
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = rxBuffer[22];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_READER_WRITE_TAG_DATA;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Same reply layout as the tag block read: 16 data bytes, sign at 16.
	 */
	public int startReaderReadTagData(byte blockNo) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_READ_TAG_DATA;
				SmcNfcDevice305.this.blockNo = blockNo;
				buildTxFrame();
				startAudioRecord();
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(24, rxBuffer, 0) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderReadTagData msg = new MsgReaderReadTagData();
				msg.msgId = threadId;
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = rxBuffer[22];
				msg.data = new byte[16];
				for(int k = 0; k < msg.data.length; k++) {
					msg.data[k] = rxBuffer[k];
				}
				msg.sign = rxBuffer[16];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_READER_READ_TAG_DATA;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * The key travels in txFrame bytes 2 to 17, with the block number at 18.
	 */
	public int startReaderSetTagABKey(byte blockNo, byte[] abKey) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_SET_TAG_AB_KEY;
				SmcNfcDevice305.this.blockNo = blockNo;
				keyData = abKey;
				buildTxFrame();
				startAudioRecord();
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(24, rxBuffer, 0) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderSetTagABKey msg = new MsgReaderSetTagABKey();
				msg.msgId = threadId;
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = rxBuffer[22];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_READER_SET_TAG_AB_KEY;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Identical to the reader key-setting command except for the command code.
	 */
	public int startReaderCheckTagABKey(byte blockNo, byte[] abKey) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_CHECK_TAG_AB_KEY;
				SmcNfcDevice305.this.blockNo = blockNo;
				keyData = abKey;
				buildTxFrame();
				startAudioRecord();
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(24, rxBuffer, 0) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderCheckTagABKey msg = new MsgReaderCheckTagABKey();
				msg.msgId = threadId;
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = rxBuffer[22];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_READER_CHECK_TAG_AB_KEY;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Sends the seven-byte UID, position, length and up to 48 data bytes in the 64-byte frame. It
	 * listens 110250 samples, 2.5 s, per attempt for a 51-byte reply whose status is at 49.
	 */
	public int startReaderWriteUltralight(byte[] uid, byte pos, byte length, byte[] data, byte option) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_WRITE_ULTRALIGHT;
				SmcNfcDevice305.this.uid = uid;
				SmcNfcDevice305.this.pos = pos;
				SmcNfcDevice305.this.length = length;
				keyData = data;
				buildUltralightFrame();
				startAudioRecord();
				// A fresh local reply buffer, so after a failure its bytes are all zero, not an
				// earlier reply.
				byte[] frame = new byte[51];
				boolean ok = false;
				while(running) {
					transmit(ultralightFrame, 1);
					if(receiveFrame(51, frame, 110250) && frame[50] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderWriteUltralight msg = new MsgReaderWriteUltralight();
				msg.msgId = threadId;
				msg.status = ok ? frame[49] : STATUS_FAIL;
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_READER_WRITE_ULTRALIGHT;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * The 51-byte reply holds 48 data bytes at 0 to 47, sign at 48, status at 49, and 0x03 at 50.
	 */
	public int startReaderReadUltralight(byte pos, byte length) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_READ_ULTRALIGHT;
				SmcNfcDevice305.this.pos = pos;
				SmcNfcDevice305.this.length = length;
				buildUltralightFrame();
				startAudioRecord();
				byte[] frame = new byte[51];
				boolean ok = false;
				while(running) {
					transmit(ultralightFrame, 1);
					if(receiveFrame(51, frame, 110250) && frame[50] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderReadUltralight msg = new MsgReaderReadUltralight();
				msg.msgId = threadId;
				msg.status = ok ? frame[49] : STATUS_FAIL;
				msg.data = new byte[48];
				for(int k = 0; k < msg.data.length; k++) {
					msg.data[k] = frame[k];
				}
				msg.sign = frame[48];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_READER_READ_ULTRALIGHT;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Sends the long frame but expects the short 24-byte reply layout, with status at 19, version
	 * at 17 and 18, and battery at 22.
	 */
	public int startReaderWriteUltralight1K(byte[] uid, byte pos, byte length, byte[] data, byte option) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_WRITE_ULTRALIGHT_1K;
				SmcNfcDevice305.this.uid = uid;
				SmcNfcDevice305.this.pos = pos;
				SmcNfcDevice305.this.length = length;
				keyData = data;
				buildUltralightFrame();
				startAudioRecord();
				byte[] frame = new byte[24];
				boolean ok = false;
				while(running) {
					transmit(ultralightFrame, 1);
					if(receiveFrame(24, frame, 0) && frame[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderWriteUltralight1K msg = new MsgReaderWriteUltralight1K();
				msg.msgId = threadId;
				msg.status = ok ? frame[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", frame[17], frame[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = frame[22];
				Message message = new Message();
				message.obj = msg;
				// what is read from the shared command field at posting time, not from a constant
				// like the other commands.
				message.what = command;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Uses the default 1.4 s listening block, unlike the 2.5 s of the plain Ultralight read.
	 */
	public int startReaderReadUltralight1K(byte pos, byte length) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_READ_ULTRALIGHT_1K;
				SmcNfcDevice305.this.pos = pos;
				SmcNfcDevice305.this.length = length;
				buildUltralightFrame();
				startAudioRecord();
				byte[] frame = new byte[51];
				boolean ok = false;
				while(running) {
					transmit(ultralightFrame, 1);
					if(receiveFrame(51, frame, 0) && frame[50] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderReadUltralight1K msg = new MsgReaderReadUltralight1K();
				msg.msgId = threadId;
				msg.status = ok ? frame[49] : STATUS_FAIL;
				msg.data = new byte[48];
				for(int k = 0; k < msg.data.length; k++) {
					msg.data[k] = frame[k];
				}
				msg.sign = frame[48];
				Message message = new Message();
				message.obj = msg;
				message.what = command;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * The frame carries no key or block, so only the status, version and battery of the reply are
	 * used.
	 */
	public int startGetBatteryValue() {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				Log.d("SmcNfcDevice304A", "startGetBatteryValue start, thread id=" + threadId.toString());
				command = MESSAGE_GET_BATTERY_VALUE;
				buildTxFrame();
				startAudioRecord();
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(24, rxBuffer, 0) && rxBuffer[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgGetBatteryValue msg = new MsgGetBatteryValue();
				msg.msgId = threadId;
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.status = ok ? rxBuffer[19] : STATUS_FAIL;
				msg.batteryValue = rxBuffer[22];
				Log.d("SmcNfcDevice304A", "startGetBatteryValue");
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_GET_BATTERY_VALUE;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Plays the command header and IR waveform once, with no reply expected, and reports status 0
	 * after the buffer has had time to play.
	 */
	public int startRunIrDevice(short[] waveformData, boolean signalInverse, byte freqHigh, byte freqLow,
			byte repeatTime) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_RUN_IR_DEVICE;
				SmcNfcDevice305.this.waveformData = waveformData;
				SmcNfcDevice305.this.signalInverse = signalInverse;
				SmcNfcDevice305.this.freqHigh = freqHigh;
				SmcNfcDevice305.this.freqLow = freqLow;
				SmcNfcDevice305.this.repeatTime = repeatTime;
				// playing time in ms of the stereo buffer
				int duration = buildIrBuffer() / 2 * 1000 / 44100 + 1;
				playIrBuffer();
				try {
					Thread.sleep(duration);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				stopAudio();
				MsgRunIrDevice msg = new MsgRunIrDevice();
				msg.msgId = threadId;
				// No reply is received here, so the version comes from whatever rxBuffer last
				// held.
				String version = String.format("0%02X%02X", rxBuffer[17], rxBuffer[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.status = 0;
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_RUN_IR_DEVICE;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * The sector number goes in the block slot at 18 of the short frame, and the reply is the
	 * 51-byte layout, read for 88200 samples per attempt.
	 */
	public int startTagReadSectorData(byte sectorNo) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_TAG_READ_SECTOR_DATA;
				// The parameter has a different name here, so this assigns the field directly.
				blockNo = sectorNo;
				buildTxFrame();
				startAudioRecord();
				byte[] frame = new byte[51];
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(51, frame, 88200) && frame[50] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgTagReadSectorData msg = new MsgTagReadSectorData();
				msg.msgId = threadId;
				msg.status = ok ? frame[49] : STATUS_FAIL;
				msg.data = new byte[48];
				for(int k = 0; k < msg.data.length; k++) {
					msg.data[k] = frame[k];
				}
				msg.sign = frame[48];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_TAG_READ_SECTOR_DATA;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Uses the long frame: the sector number at 58 and up to 48 data bytes from 8, with their sum
	 * at 60. UID and length bytes stay random, and the reply is the 24-byte layout.
	 */
	public int startTagWriteSectorData(byte sectorNo, byte[] data) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_TAG_WRITE_SECTOR_DATA;
				blockNo = sectorNo;
				keyData = data;
				buildUltralightFrame();
				startAudioRecord();
				byte[] frame = new byte[24];
				boolean ok = false;
				while(running) {
					transmit(ultralightFrame, 1);
					if(receiveFrame(24, frame, 88200) && frame[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgTagWriteSectorData msg = new MsgTagWriteSectorData();
				msg.msgId = threadId;
				msg.status = ok ? frame[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", frame[17], frame[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = frame[22];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_TAG_WRITE_SECTOR_DATA;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * The reader-side twin of startTagReadSectorData, differing only in the command code and the
	 * posted message type.
	 */
	public int startReaderReadTagSectorData(byte sectorNo) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_READ_TAG_SECTOR_DATA;
				blockNo = sectorNo;
				buildTxFrame();
				startAudioRecord();
				byte[] frame = new byte[51];
				boolean ok = false;
				while(running) {
					transmit(txFrame, 1);
					if(receiveFrame(51, frame, 88200) && frame[50] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderReadTagSectorData msg = new MsgReaderReadTagSectorData();
				msg.msgId = threadId;
				msg.status = ok ? frame[49] : STATUS_FAIL;
				msg.data = new byte[48];
				for(int k = 0; k < msg.data.length; k++) {
					msg.data[k] = frame[k];
				}
				msg.sign = frame[48];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_READER_READ_TAG_SECTOR_DATA;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * The reader-side twin of startTagWriteSectorData, differing only in the command code and the
	 * posted message type.
	 */
	public int startReaderWriteTagSectorData(byte sectorNo, byte[] data) {
		running = true;
		CommandThread thread = new CommandThread() {
			@Override
			public void execute() {
				command = MESSAGE_READER_WRITE_TAG_SECTOR_DATA;
				blockNo = sectorNo;
				keyData = data;
				buildUltralightFrame();
				startAudioRecord();
				byte[] frame = new byte[24];
				boolean ok = false;
				while(running) {
					transmit(ultralightFrame, 1);
					if(receiveFrame(24, frame, 88200) && frame[23] == 0x03) {
						running = false;
						ok = true;
						break;
					}
				}
				stopAudio();
				MsgReaderWriteTagSectorData msg = new MsgReaderWriteTagSectorData();
				msg.msgId = threadId;
				msg.status = ok ? frame[19] : STATUS_FAIL;
				String version = String.format("0%02X%02X", frame[17], frame[18]);
				try {
					msg.version = Integer.parseInt(version);
				} catch (Exception e) {
				}
				msg.batteryValue = frame[22];
				Message message = new Message();
				message.obj = msg;
				message.what = MESSAGE_READER_WRITE_TAG_SECTOR_DATA;
				handler.sendMessage(message);
				m_threads.remove(threadId);
			}
		};
		m_threads.put(thread.threadId, thread);
		thread.start();
		return thread.threadId;
	}

	/**
	 * Clears the single shared flag. The active retry loop exits once its current receive block
	 * returns, then posts a result with STATUS_FAIL.
	 */
	public void stopMessage(int msgId) {
		running = false;
	}

	/**
	 * Worker thread for one command; subclasses put the whole command sequence in execute.
	 */
	abstract class CommandThread extends Thread {
		public volatile Integer threadId = null;

		CommandThread() {
			// The id is fixed at construction, before the thread is registered or started.
			threadId = SmcNfcDevice305.max_thread_id;
			SmcNfcDevice305.max_thread_id++;
		}

		@Override
		public void run() {
			try {
				// Waits 10 ms before running the command; an interrupt during the wait is ignored
				// and the command still runs.
				Thread.sleep(10L);
			} catch (Exception e) {
			}
			execute();
		}

		public abstract void execute();
	}
}
