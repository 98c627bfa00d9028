/*
 * Callback that reports, per channel ID, a response code and an authentication-error flag passed
 * as an int.
 */
package com.veltazo.interfaces;

public interface IResponseHandler {
	
	public abstract void setResponseCode(int responseCode, int channelID);
	
	public abstract void authError(int channelID, int isAuthError);

}
