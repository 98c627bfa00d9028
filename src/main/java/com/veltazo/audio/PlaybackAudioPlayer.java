/*
 * Plays audio from the native playback path through an 8 kHz, mono, 16-bit stream AudioTrack. The
 * constructor prepares the native side with initPlaybackAudio before it builds the track. open
 * starts a maximum-priority play thread that pulls arrays from playPlaybackSound and writes each
 * one whole until close or delete raises the volatile stop flag, or a later open replaces
 * playThread. When the current thread ends, it resets the flag and stops the track, so each open
 * has to call play on the track again, and it does.
 */
package com.veltazo.audio;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class PlaybackAudioPlayer {
	public static final String TAG = "VS/PlaybackAudioPlayer";
	Context context;
	private volatile Thread playThread;
	private AudioTrack audioTrack = null;
	
	// Each player has its own stop flag, seen at once by its play thread.
	private volatile boolean isStop = false;
	private int minBufferSize;
	private int sampleRate = 8000; 
	
	public PlaybackAudioPlayer(Context context, int cameraNum, int Selection) {
		super();
		NativeCalls.initPlaybackAudio(cameraNum, Selection);
		isStop = false;
		this.context = context;
		minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);	
	}
	Runnable playRunnable = new Runnable() {
		@Override
		public void run() {
			// A thread that a later open replaced ends as well.
			while (!isStop && playThread == Thread.currentThread()) {
				byte[] buffer = NativeCalls.playPlaybackSound();
				
				// Checking the flag again after the native call means a buffer that arrives after
				// close is dropped, not written.
				if(isStop)
					break;
				
				if(buffer != null) {
					audioTrack.write(buffer, 0, buffer.length);
					// Asks for a garbage collection after every buffer written.
					System.gc();
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Log.e(TAG, "end play sound runnable");
			// The track and the flag now belong to the thread that replaced this one.
			if (playThread != Thread.currentThread())
				return;
			isStop = false;
			audioTrack.flush();
			audioTrack.stop();
		}
	};
	public void open(int position)
	{
		NativeCalls.openPlaybackAudio(position, sampleRate);
		isStop = false;
		audioTrack.flush();
		audioTrack.play();
		playThread = new Thread(playRunnable);
		playThread.setPriority(Thread.MAX_PRIORITY);
		playThread.start();
	}
	public void setID(int position)
	{
		NativeCalls.setPlaybackID(position);
		audioTrack.flush();
		Log.e(TAG, "setID end");
	}
	public void close()
	{
		NativeCalls.closePlaybackAudio();
		isStop = true;
	}
	public void delete()
	{
		NativeCalls.closePlaybackAudio();
		isStop = true;
		NativeCalls.deletePlaybackAudio();
	}
}
