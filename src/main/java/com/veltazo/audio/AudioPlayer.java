/*
 * Plays live audio from the native library through one 8 kHz, mono, 16-bit AudioTrack in stream
 * mode, built once in the constructor and reused across opens. open starts the native audio and
 * the track, then starts a play thread that pulls byte arrays from NativeCalls.playSound and
 * writes each one whole to the track. The loop ends when close or delete raises the volatile stop
 * flag, or when a later open replaces playThread.
 */
package com.veltazo.audio;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {
	public static final String TAG = "VS/AudioPlayer";
	Context context;
	private volatile Thread playThread;
	private AudioTrack audioTrack = null;
	
	// Each player has its own stop flag, seen at once by its play thread.
	private volatile boolean isStop = false;
	private int minBufferSize;
	private int sampleRate = 8000; 
	
	public AudioPlayer(Context context) {
		super();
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
				// In stream mode, write blocks until the bytes are queued, so the writes pace the
				// loop. A null result means no data yet, and the loop sleeps 10 ms instead of
				// spinning.
				byte[] buffer = NativeCalls.playSound();
				if(buffer != null) {
					Log.e(TAG, "In Java: byteArray length = " + buffer.length);
					audioTrack.write(buffer, 0, buffer.length);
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
		}
	};
	public void open(int position)
	{
		NativeCalls.openAudio(position, sampleRate);
		isStop = false;
		audioTrack.flush();
		audioTrack.play();
		playThread = new Thread(playRunnable);
		playThread.start();
	}
	public void setID(int position)
	{
		NativeCalls.setID(position);
		audioTrack.flush();
	}
	/**
	 * Returns without waiting for the play thread, which exits at its next loop check, possibly
	 * after a blocking write finishes.
	 */
	public void close()
	{
		NativeCalls.closeAudio();
		isStop = true;
	}
	public void delete()
	{
		NativeCalls.closeAudio();
		isStop = true;
		NativeCalls.deleteAudio();
	}
}
