/*
 * Carries one request's outcome from HTTPConnectionHelper's background work to its HttpProcessor.
 */
package com.velravo.fsmobileticket.common;

public class KaonHttpResult {

	public int requestID;
	
	public int resultCode;

	public int statusCode;
	
	public String errorMessage;
	
	public String contentType;

	public String resultData;
}
