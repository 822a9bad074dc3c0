package com.dalronia.openpass.interfacelib.development;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalronia.openpass.sksystemcrypto.SKSystemECDH;
import com.dalronia.openpass.sksystemcrypto.SKSystemHash;
import com.dalronia.openpass.sksystemcrypto.SKSystemRandom;
import com.dalronia.openpass.sksystemcrypto.SKUtil;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SKOTPServerEmulator extends SKSystemECDH{
	private Context context = null;
	
	private final String logTag = SKOTPServerEmulator.class.getSimpleName();
	
public SKOTPServerEmulator(Context context){
	// Clients must derive their shared secret on the same curve.
	super(CURVE_SECP256R1);
	this.context = context;
}

public String    getPublicKeyB64(){
	return SKUtil.bin2b64( this.getBinMyPublickKey() );
}

private String randomB64 = null;

public String	getRandomB64(){
	this.randomB64 = SKUtil.bin2b64(new SKSystemRandom().nextBytes(32));
	return this.randomB64;
}

public boolean	registerOTP(String identify, String b64value, String b64pubkey){
	// The public key is stored only after the response verifies against it.
	if(!this.verifyOTPResponse(identify, b64value, b64pubkey))
		return false;
	
	this.storeClientValue(identify, b64pubkey);
	
	return true;
}

private String loadClientValue(String identify){
	String decIdentify = new String( SKUtil.b642bin(identify) );
    SharedPreferences prefs = context.getSharedPreferences("otp_clients.xml", 0);        
    return prefs.getString(decIdentify, "");
}

private void storeClientValue(String identify, String b64value){
	
	if(this.context == null){
		Log.e(logTag, "Context is not set"); 
		return;
	}
	
	// The preference key is the decoded identify, so loadClientValue must decode it the same way
	// to find this entry.
	String decIdentify = new String( SKUtil.b642bin(identify) );
	
    SharedPreferences prefs = context.getSharedPreferences("otp_clients.xml", 0);        
    SharedPreferences.Editor edit = prefs.edit();
    edit.putString(decIdentify, b64value);
    edit.commit();

}

public boolean	verifyOTPValue(String identify, String b64value){
	String b64pubkey = this.loadClientValue(identify);
	return this.verifyOTPResponse(identify, b64value, b64pubkey);
}

private boolean	verifyOTPResponse(String identify, String b64value, String b64pubkey){
	String decIdentify = new String( SKUtil.b642bin(identify) );
	byte[] binValue  = SKUtil.b642bin(b64value);
	byte[] binPubkey = SKUtil.b642bin(b64pubkey);

	if(binPubkey == null || binPubkey.length == 0){
		this.mLastErrorCode = -3505;
		this.mLastErrorString = "서버에 선택한 OTP 정보가 조회되지 않습니다.\n삭제 후 재발급 받아주세요.\n(" +  decIdentify + ")";
		return false;
	}
	
	// A challenge must have been issued by getRandomB64 first. Each call to getRandomB64 replaces
	// it, so only the latest challenge verifies, and a response that verifies uses it up.
	if(this.randomB64 == null){
		this.mLastErrorCode = -11303;
		this.mLastErrorString = "랜덤값이 생성되지 않았습니다.";
		return false;
	}
	
	int result = this.makeECDHWithBinPublicKey(binPubkey);

	if(result != 0)
		return false;
	
	// The client must send HMAC-SHA256 over the decoded challenge, keyed with SHA-256 of the ECDH
	// shared secret. The result is 32 bytes.
	byte[] makeValue = this.makeOTPValueHMAC(SKUtil.b642bin(this.randomB64));
	// Arrays.equals gives false when makeValue is null, so a failed HMAC counts as a mismatch.
	boolean isSame = Arrays.equals(binValue, makeValue);
	if(isSame)
		this.randomB64 = null;
	
	Log.i("SKOTPServer", decIdentify + " | verify result : " + isSame);
	return isSame;
	
}


/**
 * OTP 메시지를 공유키로부터 유추파생된 키를 이용하여 해쉬를 적용한다.\n
 * 해쉬 알고리즘을 설정할 수 있다.
 * @param otpValue 사용자가입력한 OTP, 해쉬할 메시지
 * @param hashAlgorithm 해쉬 알고리즘
 * @return	해쉬된 바이너리 값
 */
public byte[] makeHashWithECDH(byte[] otpValue, String hashAlgorithm){
	if(this.mBinECDH	 == null) return null;
	SKSystemHash hash = new SKSystemHash( hashAlgorithm );
	
	// The buffer is otpValue followed by the shared secret; a 6-byte OTP with a 32-byte secret
	// gives 38 bytes.
	byte[] binData = new byte [ otpValue.length + this.mBinECDH.length ];
	System.arraycopy( otpValue, 0, binData, 0, otpValue.length );
	System.arraycopy( this.mBinECDH, 0, binData, otpValue.length, this.mBinECDH.length );
	
	byte[] result = hash.doHash( binData );
	
	// The buffer holds a copy of the shared secret, so it is zeroed after hashing.
	Arrays.fill(binData, (byte) 0 );

	return result;
}

/**
 * OTP 메시지를 공유키로부터 유추파생된 키를 이용하여 해쉬를 적용한다.\n
 * 해쉬 알고리즘은 SHA256을 사용하기 때문에 반환되는 결과값은 32byte이다. 
 * @param otpValue 사용자가입력한 OTP, 해쉬할 메시지
 * @return	해쉬된 바이너리 값
 */
public byte[] makeHashWithECDH(byte[] otpValue){
	return this.makeHashWithECDH(otpValue, SKSystemHash.ALGORITHM_SHA256);
}

public byte[] makeOTPValue(byte[] authID, byte[] authCode){
	return this.makeOTPValue(authID, authCode, SKSystemHash.ALGORITHM_SHA256);
}

/**
 * OTP 메시지를 공유키로부터 유추파생되는 키를 이용해서 HMAC을 적용한다. 해쉬 알고리즘을 설정할 수 있다.
 */
public byte[] makeOTPValue(byte[] authID, byte[] authCode, String authCodeHashAlg){
	if(this.mBinECDH	 == null) return null;
	SKSystemHash kdf = new SKSystemHash( authCodeHashAlg );
	
	// The SHA-256 digest of the secret is 32 bytes, so the HMAC key and the AES key in
	// makeOTPValueAES are 32 bytes. The value covers authID followed by authCode.
	byte[] keystream = kdf.doHash( this.mBinECDH );
	return this.hmacSha256(keystream, concat(authID, authCode));
}

public byte[] makeOTPValueHMAC(byte[] otpValue){
	if(this.mBinECDH	 == null) return null;
	SKSystemHash kdf = new SKSystemHash( SKSystemHash.ALGORITHM_SHA256 );
	
	byte[] keystream = kdf.doHash( this.mBinECDH );
	return this.hmacSha256(keystream, otpValue);
}

private byte[] hmacSha256(byte[] key, byte[] data){
	 try {
		 	SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
	        Mac mac = Mac.getInstance("HmacSHA256");
	        mac.init(signingKey);
	        return mac.doFinal(data);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }	
	 
	 return null;
}

public byte[] makeOTPValueAES(byte[] authID, byte[] authCode){
	if(this.mBinECDH	 == null) return null;
	SKSystemHash kdf = new SKSystemHash(SKSystemHash.ALGORITHM_SHA256);
	
	byte[] keystream = kdf.doHash( this.mBinECDH );
	return this.aesEncryptEcb(keystream, concat(authID, authCode));
}

private static byte[] concat(byte[] first, byte[] second){
	byte[] joined = Arrays.copyOf(first, first.length + second.length);
	System.arraycopy(second, 0, joined, first.length, second.length);
	return joined;
}

private byte[] aesEncryptEcb(byte[] key, byte[] data){
	 try {
		 	SecretKeySpec spec = new SecretKeySpec(key, "AES");
		 	// With NoPadding, authID and authCode together must be a multiple of 16 bytes, or
		 	// doFinal throws and null is returned.
		 	Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		 	cipher.init(Cipher.ENCRYPT_MODE, spec);
			return cipher.doFinal(data);	        
	     } catch (Exception e) {
	        e.printStackTrace();
	    }	
	 
	 return null;
}

}
