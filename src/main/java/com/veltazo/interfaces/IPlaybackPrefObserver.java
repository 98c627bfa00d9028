/*
 * Callback contract that is notified of playback status and playback speed changes, both passed as
 * int codes.
 */
package com.veltazo.interfaces;

public interface IPlaybackPrefObserver {
	public abstract void playbackStatusUpdated(int status);
	public abstract void playbackSpeedUpdated(int speed);
}
