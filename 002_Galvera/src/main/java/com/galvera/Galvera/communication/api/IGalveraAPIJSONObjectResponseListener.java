/*
 * Callback contract for one API request: a parsed JSON object on success, progress as a long, or
 * the exception that ended it.
 */
package com.galvera.Galvera.communication.api;

import org.json.JSONObject;

/**
 * Answers of a GalveraAPI request, called on the main thread.
 */
public interface IGalveraAPIJSONObjectResponseListener {
	public void onAPIRequestSuccess(JSONObject input);

	public void onAPIRequestProgressed(long progress);

	public void onAPIRequestFailure(Exception exception);
}
