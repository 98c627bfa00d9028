/*
 * Single-method callback that is notified when playback speed changes, passed as an int.
 */
package com.veltazo.interfaces;

public interface IPlaybackSpeedObserver {
	public abstract void playbackSpeedUpdated(int speed);
}
