/*
 * Integer codes for playback states: stop, play, pause, single-step forward and back, fast forward
 * at 2x to 16x, fast rewind at 1x to 16x, and seekbar. The codes run consecutively from 0 to 14.
 */
package com.veltazo.model;

public class PlaybackStatus {
	public static final int PLAYBACK_STATUS_STOP = 0;
	public static final int PLAYBACK_STATUS_PLAY = 1;
	public static final int PLAYBACK_STATUS_PAUSE = 2;
	public static final int PLAYBACK_STATUS_STEP_FORWARD = 3;
	public static final int PLAYBACK_STATUS_STEP_REWIND = 4;
	public static final int PLAYBACK_STATUS_FAST_FORWARD2X = 5;
	public static final int PLAYBACK_STATUS_FAST_FORWARD4X = 6;
	public static final int PLAYBACK_STATUS_FAST_FORWARD8X = 7;
	public static final int PLAYBACK_STATUS_FAST_FORWARD16X = 8;
	/**
	 * Rewind rates start at 1x, while fast-forward rates start at 2x.
	 */
	public static final int PLAYBACK_STATUS_FAST_REWIND1X = 9;
	public static final int PLAYBACK_STATUS_FAST_REWIND2X = 10;
	public static final int PLAYBACK_STATUS_FAST_REWIND4X = 11;
	public static final int PLAYBACK_STATUS_FAST_REWIND8X = 12;
	public static final int PLAYBACK_STATUS_FAST_REWIND16X = 13;
	public static final int PLAYBACK_STATUS_SEEKBAR = 14;
}
