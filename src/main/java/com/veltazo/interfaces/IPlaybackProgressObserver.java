/*
 * Callback that receives playback progress as a whole percentage along with the current playback
 * speed as a float.
 */
package com.veltazo.interfaces;

public interface IPlaybackProgressObserver {
	public abstract void updateProgress(int percentProgress, float playbackSpeed);
}
