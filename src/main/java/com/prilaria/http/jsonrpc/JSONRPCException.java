/*
 * Carries a JSON-RPC failure whose getMessage gives only the error object's "message" text, while
 * the whole error text is the detail message.
 */
package com.prilaria.http.jsonrpc;

import org.json.JSONObject;

public class JSONRPCException extends Exception
{
	private static final long serialVersionUID = -5732128515046907778L;

	private String mMessage = "";

	public JSONRPCException(Object error)
	{
		super(error.toString());
		if (error instanceof JSONObject) {
			if (((JSONObject) error).has("message")) {
				mMessage = ((JSONObject) error).optString("message", "");
			}
		}
	}

	public JSONRPCException(String detailedMessage, Throwable throwable)
	{
		super(detailedMessage, throwable);
		mMessage = detailedMessage;
	}

	@Override
	public String getMessage()
	{
		// Falls back to the superclass message only when the two-argument constructor received a
		// null message.
		return mMessage == null ? super.getMessage() : mMessage;
	}
}
