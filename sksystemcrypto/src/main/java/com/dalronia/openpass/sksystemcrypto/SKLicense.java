/*
 * Builds and checks signed licenses: an outer JSON whose licenseInfo field is base64 of an inner
 * JSON with version, company and app fields, and whose licenseSign field is base64 of an RSA
 * signature over those inner bytes. makeLicense goes from the fields set through the setters to
 * the outer JSON, signing with a given SKSystemRSA. parseLicense goes the other way and fills the
 * fields, and isValidLicense parses and then verifies the signature against a base64 public key.
 * The fields are shared state, so the getters reflect the last parse or set.
 */
package com.dalronia.openpass.sksystemcrypto;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SKLicense extends SKDefine{
	private static final String licenseInfoKey = "licenseInfo";
	private static final String licenseSignKey = "licenseSign";
	private static final String licenseVersionKey = "LicenseVersion";
	private static final String companyIdKey = "CompanyID";
	private static final String companyNameKey = "CompanyName";
	private static final String appIdKey = "AppID";
	private static final String appNameKey = "AppName";
	
	private String licenseSign = null;
	private String licenseInfoJson = null;
	private String licenseVersion = null;
	private String companyId = null;
	private String companyName = null;
	private String appId = null;
	private String appName = null;

	/**
	 * Returns 0, or -1 on any JSON error. Both outer keys are required; inner fields are optional,
	 * and a field absent from the inner JSON keeps whatever value it already had.
	 */
	public int parseLicense(String licenseJson) {
		int rtn = 0;
		JSONArray names;
		
		try { 
			
			JSONObject obj = new JSONObject(licenseJson);
			this.licenseSign = obj.getString(licenseSignKey);
			// The decoded inner JSON is kept as a string because isValidLicense re-encodes it as
			// UTF-8 to check the signature.
			this.licenseInfoJson = new String(SKUtil.b642bin(obj.getString(licenseInfoKey)));

			JSONObject obj1 = new JSONObject(this.licenseInfoJson);
			Iterator keys = obj1.keys();
			// Only logs the inner keys; no field is set in this loop.
			while (keys.hasNext()) {
				String str = (String) keys.next();
				Log.v("KSD", "keys : " + str);
			}
			names = obj1.names();
			Log.v("KSD", "names : " + names.length());

			if (obj1.has(licenseVersionKey)) {
				this.licenseVersion = obj1.getString(licenseVersionKey);
			}
			if (obj1.has(companyIdKey)) {
				this.companyId = obj1.getString(companyIdKey);
			}
			if (obj1.has(companyNameKey)) {
				this.companyName = obj1.getString(companyNameKey);
			}
			if (obj1.has(appIdKey)) {
				this.appId = obj1.getString(appIdKey);
			}
			if (obj1.has(appNameKey)) {
				this.appName = obj1.getString(appNameKey);
			}


		} catch (JSONException e) {
			e.printStackTrace();
			rtn = -1;
		}
		
		return rtn;
	}
	
	/**
	 * False for empty JSON, a null key, a parse failure or a nonzero result from
	 * verifyWithPublicKey; true only once the signature over the inner JSON checks out against the
	 * base64 public key.
	 */
	public boolean isValidLicense(String licenseJson, String b64PublicKey)
	{
		boolean valid = false;
		
		// check empty
        if(TextUtils.isEmpty(licenseJson)){
            return false;
        }

        if (b64PublicKey == null)
        	return false;
        
        // parsing
        try
        {
        	int rtn = parseLicense(licenseJson);
        	
        	if (rtn != 0)
        		return false;
        	
        	// verify
        	rtn = new SKSystemRSA().verifyWithPublicKey(this.licenseInfoJson.getBytes("UTF-8"), SKUtil.b642bin(this.licenseSign), SKUtil.b642bin(b64PublicKey));
        	
        	if (rtn != 0)
        		return false;

        	// success
        	valid = true;
        	
        }
        catch (UnsupportedEncodingException e)
        {
        	e.printStackTrace();
        	
        	return false;
        }
        
        return valid;
	}
	
	public String getLicenseVersion() {
		return licenseVersion;
	}

	public void setLicenseVersion(String licenseVersion) {
		this.licenseVersion = licenseVersion;
	}

	public String getAppID() {
		return this.appId;
	}

	public void setAppID(String appID) {
		this.appId = appID;
	}

	public String getAppName() {
		return this.appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getCompanyID() {
		return this.companyId;
	}

	public void setCompanyID(String companyID) {
		this.companyId = companyID;
	}

	public String getCompanyName() {
		return this.companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	
	/**
	 * Only non-null, non-empty fields go into the inner JSON. The signature uses SHA256WithRSA
	 * over the exact UTF-8 bytes that are base64-encoded into licenseInfo, which is what
	 * isValidLicense verifies. Returns null if signing gives null or on an error; a JSON error
	 * also sets -11304.
	 */
	public String makeLicense(SKSystemRSA r)
	{
		String licenseInfoB64 = null;
		byte[] licenseInfoPlain = null;
		String licenseSignB64 = null;
		byte[] licenseSignValue = null;
		JSONObject jsonObject = null;
		
		reset();

		try
		{
			jsonObject = new JSONObject();
			if (licenseVersion != null && licenseVersion.length() != 0){
				jsonObject.put(licenseVersionKey, licenseVersion);
			}
			if (appId != null && appId.length() != 0){
				jsonObject.put(appIdKey, appId);
			}
			if (appName != null && appName.length() != 0){
				jsonObject.put(appNameKey, appName);
			}
			if (companyId != null && companyId.length() != 0){
				jsonObject.put(companyIdKey, companyId);
			}
			if (companyName != null && companyName.length() != 0){
				jsonObject.put(companyNameKey, companyName);
			}

			licenseInfoPlain = jsonObject.toString().getBytes("UTF-8") ;

			licenseInfoB64 = SKUtil.bin2b64(licenseInfoPlain);

			licenseSignValue = r.sign("SHA256WithRSA", licenseInfoPlain);

			if (licenseSignValue == null)
			{
				return null;
			}

			licenseSignB64 = SKUtil.bin2b64(licenseSignValue);

			// A fresh object, so the outer JSON holds only licenseInfo and licenseSign.
			jsonObject = new JSONObject();

			jsonObject.put(licenseInfoKey, licenseInfoB64);
			jsonObject.put(licenseSignKey, licenseSignB64);
			
			return jsonObject.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			mLastErrorCode = -11304;
			mLastErrorString = "ERROR_WhilePutNewValueToJsonObject";
			return null;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
