/*
 * Keeps a per-package symmetric channel built from an ECDH exchange, with every stored secret
 * wrapped by one RSA key pair held in AndroidKeyStore. prepareCipherEnv must run first: it records
 * packageName, loads or creates the RSA key pair, and then either makes a fresh ECDH key pair
 * (private half RSA-encrypted) or restores the saved one from a private SharedPreferences file.
 * makeCipherEnv then takes the peer's public key, a salt and a nonce, computes the shared secret
 * and stores two RSA-wrapped key/IV blocks, one for encrypt and one for decrypt. In a later
 * session, restoreCipherEnv reloads the RSA keys for a package that already has both blocks, and
 * encrypt and decrypt unwrap their block on every call. Failures are reported as negative codes in
 * mLastErrorCode with a message.
 */
package com.dalronia.openpass.sksystemcrypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class SKECDHWithKeyStore extends SKSystemECDH
{
	/**
	 * AES-CBC with PKCS#5 padding, keyed with the 16-byte key and 16-byte IV cut from each stored
	 * 32-byte block.
	 */
	private String cipherTransformation = "AES/CBC/PKCS5Padding";
	
	/**
	 * One alias for the whole app: all packages share a single RSA key pair, and only the
	 * SharedPreferences entries are per package.
	 */
	private static final String keystoreAlias = "OPENPASS_KEYSTORE_RSA_KEY";
	private static final String sessionPrefsName = "OPENPASS_SESSION_ECDH";
	/**
	 * Each prefix is joined with packageName to form a SharedPreferences key, so entries for
	 * different packages never collide; clearCipherEnv removes exactly these four.
	 */
	private static final String publicKeyPrefix = "OPENPASS_SESSION_PUBLICKEY_";
	private static final String privateKeyPrefix = "OPENPASS_SESSION_PRIVATEKEY_";
	private static final String decKeyIvPrefix = "OPENPASS_DEC_KEYIV_";
	private static final String encKeyIvPrefix = "OPENPASS_ENC_KEYIV_";
	
	/**
	 * Number of random bytes in a nonce from createB64Nonce, before base64 encoding.
	 */
	public static final int nonceLength = 20;
	
	private Context context = null;
	private String sessionSalt = null;
	private String packageName = null;
	private String curveType = null;
	private PrivateKey rsaPrivateKey = null;
	private PublicKey rsaPublicKey = null;
	
	public String getPackageName(){ return packageName; }
	
	/**
	 * Only stores the context and curve; no keys exist until prepareCipherEnv or restoreCipherEnv
	 * runs. curveType is handed to generateKeyPair whenever a new ECDH key pair is made.
	 */
	public SKECDHWithKeyStore(Context context, String curveType)
	{
		super();
		this.context = context;
		this.curveType = curveType;
	}
	
	/**
	 * 키교환을 위한 암복호화 환경을 준비한다.
	 * 키스토어의 RSA 키쌍을 불러오거나 생성하고, 세션키를 새로 생성하거나 저장된 세션키를 복원한다.
	 * 
	 * @param packageName : 세션키 저장 시 구분하기위한 키값으로 사용된다.
	 * @param needSeeding : true이면 저장된 세션키가 있어도 새로 생성함
	 * @return 성공 시 0, 실패 시 오류코드
	 */
	public int prepareCipherEnv(String packageName, boolean needSeeding)
	{
		int rtn = 0;
		
		if (null == context)
		{
			mLastErrorCode = -11303;
			mLastErrorString = "Context\uac00 null \uc785\ub2c8\ub2e4.";
			return getLastErrorCode();
		}
		
		// packageName
		this.packageName = packageName;
		
		// environment check
		if (0 > checkEnvironment())
			return getLastErrorCode();
		
		// keystore and rsa keypairs
		rtn = initRsaKeyPair(needSeeding);
		// initRsaKeyPair returns only 0 or -10000, so rtn is 0 whenever this method gets past this
		// check.
		if (0 > rtn)
			return getLastErrorCode();
		
		return rtn;
	}
	
	/**
	 * Requires prepareCipherEnv on this instance: checkEnvironment needs packageName, and
	 * encryptKeyIvs wraps with the rsaPublicKey loaded there. Returns 0 on success, otherwise the
	 * last error code.
	 */
	public int makeCipherEnv(String b64PublicKey, String sessionSalt, String nonce)
	{
		int rtn = 0;
		
		// environment check
		if (0 > checkEnvironment())
			return getLastErrorCode();
		
		if (b64PublicKey == null || sessionSalt == null || nonce == null)
		{
			mLastErrorCode = -11303;
			mLastErrorString = "\ud30c\ub77c\uba54\ud130 \uc911 null \uac12\uc774 \ud3ec\ud568\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.";
			return getLastErrorCode();
		}
		
		// sessionSalt 셋팅
		this.sessionSalt = sessionSalt;
		
		// b64publickey 넣어서 ecdh, secretAgreed 
		rtn = makeECDHWithB64PublicKeyInfo(b64PublicKey);
		// A nonzero result from the ECDH step returns before anything is stored, so the earlier
		// key/IV blocks for this package stay as they were.
		if (0 != rtn)
			return getLastErrorCode();
		
		// key, iv 생성 후 RSA로 암호화하여 저장
		rtn = encryptKeyIvs(this.rsaPublicKey, this.packageName, nonce);
		if (0 != rtn)
			return getLastErrorCode();
		
		return rtn;
	}
	
	/**
	 * For a later session: refuses with -10000 unless both key/IV blocks exist for packageName,
	 * then reloads the RSA keys with needSeeding false so the saved ECDH key pair is restored
	 * rather than replaced.
	 */
	public int restoreCipherEnv(String packageName)
	{
		int rtn = 0;
		
		// packageName 셋팅
		this.packageName = packageName;
		
		// environment check (existence of context and packagename)
		rtn = checkEnvironment();
		if (0 > rtn)
			return getLastErrorCode();
		
		// check exist of key and iv
		if (!hasKeyIv(this.packageName))
		{
			mLastErrorCode = -10000;
			mLastErrorString = "\uc9c0\uc815\ub41c \uc774\ub984\uc758 \ud0a4\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. makeCipherEnv()\ub85c \uc554\ubcf5\ud638\ud654 \ud658\uacbd\uc774 \uba3c\uc800 \uc0dd\uc131\ub418\uc5b4\uc57c \ud569\ub2c8\ub2e4.";
			return getLastErrorCode();
		}
		
		// RSA 키쌍과 세션키 복원
		rtn = initRsaKeyPair(false);
		if (0 > rtn)
			return getLastErrorCode();
		
		return rtn;
	}
	
	/**
	 * Static so it works without an instance; removes this package's four entries in one commit
	 * and returns the commit result, or false for a null context. The RSA key in AndroidKeyStore
	 * is left in place.
	 */
	public static boolean clearCipherEnv(Context context, String packageName)
	{
		boolean rtn = false;
		SharedPreferences.Editor editor;
		
		if (null != context)
		{
			editor = context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE).edit();
			editor.remove(publicKeyPrefix+packageName);
			editor.remove(privateKeyPrefix+packageName);
			editor.remove(decKeyIvPrefix+packageName);
			editor.remove(encKeyIvPrefix+packageName);
			rtn = editor.commit();
		}
		
		return rtn;
	}
	
	/**
	 * Wipes the whole preferences file, including every package's entries; the keystore RSA key is
	 * kept.
	 */
	public static boolean clearAllCipherEnv(Context context)
	{
		boolean rtn = false;
		if (null != context)
		{
			rtn = context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE).edit().clear().commit();
		}
		
		return rtn;
	}
	
	public boolean haveKEYIV()
	{
		if (0 > checkEnvironment())
			return false;
		
		return hasKeyIv(this.packageName);
	}
	
	private boolean hasKeyIv(String packageName)
	{
		if (0 > checkEnvironment())
			return false;
		
		SharedPreferences prefs = context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE);
		// Both blocks are required; one without the other counts as absent.
		if (prefs.contains(decKeyIvPrefix+packageName) && prefs.contains(encKeyIvPrefix+packageName))
		{
			return true;
		}
	
		return false;
	}
	
	/**
	 * Draws nonceLength (20) random bytes and returns them base64-encoded, ready to pass as the
	 * nonce to makeCipherEnv.
	 */
	public String createB64Nonce()
	{
		return SKUtil.bin2b64(new SKSystemRandom().nextBytes(nonceLength));
	}
	
	/**
	 * Needs rsaPrivateKey from prepareCipherEnv or restoreCipherEnv. Unwraps the block stored
	 * under the decrypt prefix and uses bytes 0-15 as the AES key and bytes 16-31 as the IV; any
	 * failure, including a missing private key, is caught and gives null.
	 */
	public byte[] decrypt(byte[] encrypted)
	{
		if (0 > checkEnvironment())
			return null;
		
		byte[] iv_key_encrypted = SKUtil.b642bin(context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE).getString(decKeyIvPrefix+packageName, ""));
		Cipher rsa = null;
		byte[] decrypted = null;

		try
		{
			rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, this.rsaPrivateKey);
			byte[] iv_key = rsa.doFinal(iv_key_encrypted);
			byte[] key = Arrays.copyOfRange(iv_key, 0, 16);
			byte[] iv = Arrays.copyOfRange(iv_key, 16, 32);
			SKSystemCipher cipher = new SKSystemCipher(cipherTransformation);
			cipher.setKey(key);
			cipher.setIV(iv);
			decrypted = cipher.decrypt(encrypted);
			
			// iv_key포함하여 암호해제하기위한 iv_key값을 0으로 채워버림
			Arrays.fill(iv_key, (byte)0x00);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return decrypted;
	}
	
	/**
	 * Same steps as decrypt but with the block under the encrypt prefix; the block is only
	 * RSA-wrapped, so the private key is used in DECRYPT_MODE here too.
	 */
	public byte[] encrypt(byte[] decrypted)
	{
		if (0 > checkEnvironment())
			return null;
		
		byte[] iv_key_encrypted = SKUtil.b642bin(context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE).getString(encKeyIvPrefix+packageName, ""));
		Cipher rsa = null;
		byte[] encrypted = null;

		try
		{
			rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, this.rsaPrivateKey);
			byte[] iv_key = rsa.doFinal(iv_key_encrypted);
			byte[] key = Arrays.copyOfRange(iv_key, 0, 16);
			byte[] iv = Arrays.copyOfRange(iv_key, 16, 32);
			SKSystemCipher cipher = new SKSystemCipher(cipherTransformation);
			cipher.setKey(key);
			cipher.setIV(iv);
			encrypted = cipher.encrypt(decrypted);
			
			// iv_key포함하여 암호해제하기위한 iv_key값을 0으로 채워버림
			Arrays.fill(iv_key, (byte)0x00);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return encrypted;
	}
	
	/**
	 * Returns -1 if either saved entry is missing or empty; otherwise passes the RSA private key
	 * together with the base64 encrypted ECDH private key and public key to setEncrytptedKeyPair
	 * to rebuild the pair.
	 */
	private int restoreSessionKeys()
	{
		if (0 > checkEnvironment())
			return getLastErrorCode();
		
		SharedPreferences prefs = context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE);
		String encPvtKey = prefs.getString(privateKeyPrefix+packageName, "");
		String pubKey = prefs.getString(publicKeyPrefix+packageName, "");
		
		// 저장된 개인키와 공개키가 모두 있어야 키쌍을 셋팅함
		if (encPvtKey.length() == 0 || pubKey.length() == 0)
			return -1;
		
		return setEncrytptedKeyPair(this.rsaPrivateKey, encPvtKey, pubKey);
	}
	
	/**
	 * Resets mLastErrorCode to 0 first, so a passing check also clears any earlier error code;
	 * context is tested before packageName.
	 */
	private int checkEnvironment()
	{
		mLastErrorCode = 0;
		if (null == context)
		{
			mLastErrorCode = -11303;
			mLastErrorString = "Context\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. SKECDHWithKeyStore\ub97c \uc7ac\uc0dd\uc131\ud558\uc5ec \uc8fc\uc2ed\uc2dc\uc624.";
		}
		else if (null == packageName)
		{
			mLastErrorCode = -10000;
			mLastErrorString = "prepareCipherEnv()\ub97c \ud1b5\ud55c \uc554\ubcf5\ud638\ud654 \ud658\uacbd \uc900\ube44\uac00 \uc120\ud589\ub418\uc5b4\uc57c \ud569\ub2c8\ub2e4.";
		}
		
		return mLastErrorCode;
	}
	
	/**
	 * A new ECDH key pair is generated and saved when needSeeding is set, when the RSA key was
	 * just created (any saved ECDH private key was wrapped with a key that no longer exists), or
	 * when this package has no saved pair; otherwise the saved pair is restored. Returns 0, or
	 * -10000 if any keystore, generation or storage step throws.
	 */
	private int initRsaKeyPair(boolean needSeeding)
	{
		KeyPairGenerator keyGen;
		KeyPair keyPair;
		
		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			// AndroidKeyStore is opened with load(null); it takes no stream or password.
			ks.load(null);
			boolean containsAlias = ks.containsAlias(keystoreAlias);
			if (containsAlias)
			{
				this.rsaPrivateKey = (PrivateKey)ks.getKey(keystoreAlias, null);
				// The keystore returns the public key through the self-signed certificate stored
				// under the alias.
				this.rsaPublicKey = ks.getCertificate(keystoreAlias).getPublicKey();
			}
			else
			{
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				
				// The certificate is valid for ten years from now; serial number 1 is fixed
				// because only one key ever lives under this alias.
				end.add(Calendar.YEAR, 10);
				
				KeyPairGeneratorSpec keySpec = new KeyPairGeneratorSpec.Builder(context)
						.setAlias(keystoreAlias)
						.setSubject(new X500Principal("CN="+keystoreAlias))
						.setSerialNumber(BigInteger.ONE)
						.setStartDate(start.getTime())
						.setEndDate(end.getTime())
						.build();
			
				keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
				keyGen.initialize(keySpec);
			
				keyPair = keyGen.generateKeyPair();
				this.rsaPublicKey = keyPair.getPublic();
				this.rsaPrivateKey = keyPair.getPrivate();
			}
			
			// prefs에 키가 없을경우 새로 생성함
			if (needSeeding || !containsAlias || !hasSessionKeys(this.packageName))
			{
				// 세션키 생성
				generateKeyPair(this.curveType);
				
				// 생성된 세션 개인키를 RSA 공개키로 암호화함
				String encryptedPvtKey = encryptPrivateKeyWith(this.rsaPublicKey);
				
				// 암호화된 pvt키, pub키를 sharedPrefs에 저장 : 매번 초기화할 필요가 없게됨
				saveSessionKeys(encryptedPvtKey, getB64MyPublicKeyInfo());
			}
			else
			{
				// 저장된 세션키 복원
				restoreSessionKeys();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mLastErrorCode = -10000;
			mLastErrorString = "\ud0a4 \uc0dd\uc131/\ubcf5\uc6d0 \uc911 \uc608\uc678\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
			return mLastErrorCode;
		}
		
		return 0;
	}
	
	// 암호화된 개인키와 공개키를 저장
	private int saveSessionKeys(String b64EncryptedPvtKey, String b64PubKey)
	{
		// Writes the same two entries that hasSessionKeys checks and restoreSessionKeys reads
		// back; always returns 0.
		SharedPreferences prefs = context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(publicKeyPrefix+packageName, b64PubKey);
		editor.apply();
		editor.putString(privateKeyPrefix+packageName, b64EncryptedPvtKey);
		editor.commit();
		
		return 0;
	}
	
	private int encryptKeyIvs(PublicKey rsaPublicKey, String packageName, String nonce)
	{
		// mBinECDH holds the shared secret from makeECDHWithB64PublicKeyInfo; without it nothing
		// is derived or stored.
		if (mBinECDH == null)
			return -1;
		
		String b64Secret = SKUtil.bin2b64(mBinECDH);
		
		// sha256(base64secret + sessionSalt)
		// sha256(base64secret + nonce)
		SKSystemHash hash = new SKSystemHash(SKSystemHash.ALGORITHM_SHA256);
		// Each SHA-256 digest is 32 bytes and is later split into a 16-byte AES key and a 16-byte
		// IV. The encrypt block depends on the secret plus sessionSalt and the decrypt block on
		// the secret plus nonce, so the two directions use different keys.
		byte[] enc_key_iv = hash.doHash((b64Secret+this.sessionSalt).getBytes());
		byte[] dec_key_iv = hash.doHash((b64Secret+nonce).getBytes());
		
		// rsa_encrypt(sha256hash)
		// rsa_encrypt(sha256hash)
		SKSystemRSA rsa = new SKSystemRSA();
		// Wrapped with the keystore RSA public key so that only rsaPrivateKey can recover them in
		// encrypt and decrypt.
		byte[] rsa_enc_key_iv = rsa.encryptWithPublicKeyInfo(enc_key_iv, rsaPublicKey.getEncoded());
		byte[] rsa_dec_key_iv = rsa.encryptWithPublicKeyInfo(dec_key_iv, rsaPublicKey.getEncoded());
		
		// 보안처리를 위해 사용한 먼저 메모리에서 지운다
		Arrays.fill(enc_key_iv, (byte)0x00);
		Arrays.fill(dec_key_iv, (byte)0x00);
		
		// store
		SharedPreferences prefs = context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Both entries go out in one commit, so hasKeyIv sees either both new blocks or the
		// previous state.
		editor.putString(decKeyIvPrefix+packageName, SKUtil.bin2b64(rsa_dec_key_iv));
		editor.putString(encKeyIvPrefix+packageName, SKUtil.bin2b64(rsa_enc_key_iv));
		editor.commit();
		
		return 0;
	}
	
	/**
	 * Used by initRsaKeyPair to decide whether a new ECDH key pair is needed; both entries must be
	 * present.
	 */
	private boolean hasSessionKeys(String packageName)
	{
		SharedPreferences prefs = context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE);
		if (prefs.contains(publicKeyPrefix+packageName) 
			&& prefs.contains(privateKeyPrefix+packageName))
		{
			return true;
		}
	
		return false;
	}
}
