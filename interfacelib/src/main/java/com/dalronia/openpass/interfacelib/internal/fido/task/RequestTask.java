/*
 * Runs one FIDO request round trip off the UI thread. It posts the request message to the server
 * URL, parses the JSON reply and delivers a Bundle through the ResultListener. execute must
 * receive the request message first and the server URL second. Within the try block, each outcome
 * ends with resultCode (0 for success, -1 for failure) and resultMessage. Once the reply parses,
 * the Bundle also holds AUTHTYPE, and SESSION and REQMSG when they are present.
 */
package com.dalronia.openpass.interfacelib.internal.fido.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dalronia.openpass.interfacelib.internal.fido.FIDOActivity;
import com.dalronia.openpass.interfacelib.internal.fido.FidoConstants;
import com.dalronia.openpass.interfacelib.internal.fido.model.FidoMessageKeys;
import com.dalronia.openpass.interfacelib.internal.fido.request.HttpConnector;
import com.dalronia.openpass.interfacelib.internal.fido.request.JsonEncoder;

import java.util.Map;

public class RequestTask extends AsyncTask<String,Void,Bundle> {
	
	private final String TAG="FIDOReq";
	/**
	 * An activity code from FidoConstants. It selects which reply field holds the request message
	 * and is echoed back under AUTHTYPE.
	 */
	private int operationCode;
	private FIDOActivity.ResultListener callback;
	
	public RequestTask(int operationCode, FIDOActivity.ResultListener callback) {
		this.operationCode = operationCode;
		this.callback = callback;
	}

	protected void onPreExecute() {
		// UI Thread
		super.onPreExecute();
	}

	@Override
	protected Bundle doInBackground(String... requestParams) {
		
		// Expects at least two params: index 0 is the request body and index 1 is the server URL,
		// which is read inside the try.
		String requestMessage = requestParams[0];
		String webServerUrl;
		Bundle result = null;
		
		Log.d(TAG, "FIDO request : " + requestMessage);
		
		result = new Bundle(4);
		try {
			webServerUrl = requestParams[1];
			Log.d(TAG, "FIDO request to : " + webServerUrl);
			HttpConnector connector = new HttpConnector();
			String resStr = null;
			// Any URL containing "https" anywhere, not only as its scheme, goes through sendHttps
			// with a null third argument; all others go through sendHttp.
			if (webServerUrl.contains("https"))
				resStr = connector.sendHttps(webServerUrl, requestMessage, null);
			else
				resStr = connector.sendHttp(webServerUrl, requestMessage);
			
			// if return value is null
			if (resStr == null) {
				String resultMessage = "Server returned null";
				result.putInt("resultCode", -1);
				result.putString("resultMessage", resultMessage);
				Log.e(TAG, resultMessage);
				return result;
			}
			
			Log.d(TAG, "FIDO request returned : " + resStr);
			Map<String, Object> map = JsonEncoder.toMap(resStr);
			// If JSON parsing failed
			if (map == null) {
				String resultMessage = "JSON response parsing failed";
				result.putInt("resultCode", -1);
				result.putString("resultMessage", resultMessage);
				Log.e(TAG, resultMessage);
				return result;
			}
			
			// The session ID is read for every operation. Only reg reads regRequestMsgKey; auth,
			// tc and ssign read authRequestMsgKey, and dereg reads neither, leaving requestMsg
			// null. A non-String value under either key makes the cast throw, which the catch
			// below turns into resultCode -1.
			String sessionId = (String)map.get(FidoMessageKeys.sessionIdKey);
			String requestMsg = null;
			switch (operationCode) {
				case FidoConstants.REG_ACTIVITY_RES:
					requestMsg = (String)map.get(FidoMessageKeys.regRequestMsgKey);
					break;
				case FidoConstants.AUTH_ACTIVITY_RES:
				case FidoConstants.TC_ACTIVITY_RES:
				case FidoConstants.SSIGN_ACTIVITY_RES:
					requestMsg = (String)map.get(FidoMessageKeys.authRequestMsgKey);
					break;
			}
			
			// Result Bundle for whole request
			result.putInt(FidoConstants.AUTHTYPE, operationCode);
			// If DeReg operation (no session or request message required)
			if (operationCode == FidoConstants.DEREG_ACTIVITY_RES) {
				// Dereg counts as success whenever the reply parsed, whatever session or message
				// it holds; the success text is the same one ResponseTask sends.
				result.putInt("resultCode", 0);
				result.putString("resultMessage", "성공");
				
				if (sessionId != null)
					result.putString(FidoConstants.SESSION, sessionId);
				
				if (requestMsg != null)
					result.putString(FidoConstants.REQMSG, requestMsg);
			// If other than DeReg operation (Other services needs session)
			} else {
				// If session or result message (can be request message) from server is not available
				if (sessionId == null || requestMsg == null) {
					// Notify failure
					result.putInt("resultCode", -1);
					// A non-dereg reply missing either value fails. For example, an auth reply
					// with a session but no authRequestMsgKey value gives resultCode -1 while
					// still carrying AUTHTYPE 2.
					result.putString("resultMessage", "Request message returned null from RP server.");
				} else {
					// For successful result
					result.putInt("resultCode", 0);
					result.putString("resultMessage", "성공");
					
					if (sessionId != null)
						result.putString(FidoConstants.SESSION, sessionId);
					
					if (requestMsg != null)
						result.putString(FidoConstants.REQMSG, requestMsg);
				}
			}
		} catch (Exception e) {
			// Exceptions from the connector, JSON parsing or casts all end here. The listener
			// still gets resultCode -1, with the exception text appended to the message.
			result.putInt("resultCode", -1);
			result.putString("resultMessage", "Exception occurred.\n" + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Bundle result) {
		// Runs on the UI thread after doInBackground. callback is called directly, so the
		// constructor must receive a non-null listener.
		callback.deliver(result);
	}
}
