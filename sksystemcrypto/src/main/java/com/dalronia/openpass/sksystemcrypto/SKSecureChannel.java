/*
 * Runs the client side of a protected channel over a certificate profile, in three stages. keyInit
 * builds a handshake message that carries 48 random secret bytes encrypted to the profile, and
 * keeps the message body. keyFinal parses the peer's reply, takes the session id from it and
 * derives HMAC-SHA1 keys, IVs and SKSeed CBC keys from the kept secret and the reply. It then
 * checks the reply's MAC over a SHA-1 of both messages. Only after that can encrypt/encryptEx and
 * decrypt/decryptEx frame, MAC and sequence-number records with the derived state. The static
 * flags are shared by every instance and choose the padding layout and the 2- or 4-byte length
 * framing. Public operations call reset() first and then report failures through mLastErrorCode
 * and mLastErrorString.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * SecureChannel
 *
 */
public class SKSecureChannel extends SKDefine{
	/** padding형식 1:확장형식, 4:TLS형식 */
	public static boolean extendedPadding = false;
	/** 확장(큰용량)데이터 형식 */
	public static boolean useExtendedFormat = false;
	/** Protocol version */
	public static int  protocolVersion = 2;
	
	String profilePath = null;
	
	/**
	 * Certificate bytes. When null, keyInit sends a zero hash and no encrypted secret; a reply of
	 * content type 0x0a in keyFinal replaces it.
	 */
	private byte profileData[];
	/**
	 * SHA-1 of profileData (20 bytes), copied into every init message.
	 */
	private byte profileHash[];
	/**
	 * 48 random bytes made by keyInit only when a profile exists; keyFinal uses them as the HMAC
	 * key for the master secret.
	 */
	private byte sessionSecret[];
	
	/**
	 * Body of the last init message without its 5-byte header; keyFinal hashes it ahead of the
	 * reply to check the handshake MAC.
	 */
	private byte handshakeMessage[];
	
	// keys
	private byte sendMacKey[];
	/**
	 * 20-byte HMAC-SHA1 keys: the send key MACs outgoing records, and the receive key checks
	 * incoming records and the handshake reply.
	 */
	private byte recvMacKey[];
	
	/**
	 * 16-byte IVs passed to every CBC call in their direction; nothing after keyFinal changes
	 * them.
	 */
	private byte sendIv[];
	private byte recvIv[];
	
	private byte sendKey[];
	private byte recvKey[];
	
	/**
	 * Incremented before each record is built, so the first record after keyFinal carries 1.
	 */
	private int sendSequence;
	/**
	 * Last accepted incoming sequence number; acceptSequence demands exactly one more than it.
	 */
	private int recvSequence;
	
	/**
	 * Set by keyFinal from the reply; every record carries it, and decrypt requires an exact
	 * match, so records need a completed keyFinal.
	 */
	private byte sessionId[];
	private SKSystemRandom random = null;
	
	/**
	 * SKSecureChannel 생성자 입니다.
	 */
	public SKSecureChannel() {
		// No profile, so keyInit will send an all-zero hash and no encrypted secret.
		random = new SKSystemRandom();
	}

	/**
	 * SKSecureChannel 생성자 입니다.
	 *
	 * @param cert 인증서 정보
	 */
	public SKSecureChannel(byte cert[]) {
		// Copies the certificate so later changes to the caller's array do not reach the channel;
		// a null array throws NullPointerException.
		profileData = new byte[cert.length];
		System.arraycopy(cert, 0, profileData, 0, cert.length);
		
		random = new SKSystemRandom();
	}
	
	/**
	 * SKSecureChannel 생성자 입니다.
	 *
	 * @param certFile 인증서 파일경로
	 */
	public SKSecureChannel(String certFile) {
		byte data[] = null;
		
		profilePath = certFile;
		// Made first: without a readable profile the channel starts as one without a profile.
		random = new SKSystemRandom();
		
		// A missing file, an empty path or a read error leaves profileData null without any error
		// code, so the channel then behaves like the no-argument one.
		try {
			data = readFile(certFile);
		} catch (Exception e) {
			return;
		}
		// readFile returns null for a zero-length file.
		if (data == null)
			return;
		
		profileData = new byte[data.length];
		System.arraycopy(data, 0, profileData, 0, data.length);
	}
	
	/**
	 * 파일 읽기
	 *
	 * @param fileName 파일경로
	 */
	private byte[] readFile(String fileName) throws IOException {
		File file = null;
		FileInputStream fis = null;
		int length = 0;
		
		byte[] ret = null;
		
		// Both this and the missing-file case throw IOException, which the path constructor
		// swallows.
		if (fileName == null || fileName.length() == 0)
			throw new IOException("invalid path");
		
		file = new File(fileName);
		
		if (!file.exists()) {
			throw new IOException("no exist file");
		}
		
		// The file length is cast to int and used as the exact buffer size.
		length = (int)file.length();
		if (length == 0)
			return null;
		
		
		ret = new byte[length];
		
		fis = new FileInputStream(fileName);
		fis.read(ret);
		if (fis != null) fis.close();
		
		return ret;
	}
	
	/**
	 * HmacSha1 값 얻기
	 *
	 * @param hmacKey hmac Key
	 * @param data 입력 데이터
	 */	
	public byte[] getMac(byte[] hmacKey, byte[] data) {
		// The HMAC-SHA1 result is always 20 bytes long; prfExpand, keyFinal and the record code
		// all copy fixed 20-byte MACs on that basis.
		SKSystemHashMac hash = new SKSystemHashMac("HmacSHA1");
		return hash.getHashMac(hmacKey, data);
	}
	
	/**
	 * Session id 값 얻기
	 */
	public byte[] getSid() {
		// Null until keyFinal parses a version-2 reply.
		return sessionId;
	}
	
	/**
	 * Session key 암호화
	 */
	private byte[] encryptSessionKey() {
		// Encrypts the 48-byte session secret with the public key of the certificate in
		// profileData.
		return new SKSystemRSA().encryptWithCertificate(sessionSecret, profileData);
	}
	
	/**
	 * SHA1 Hash
	 *
	 * @param 	input 원본 입력 데이터
	 *
	 * @return 	SHA1 Hash 값 (20Byte)
	 */
	private byte[] sha1(byte input[]) {
		SKSystemHash systemHash;
		systemHash = new SKSystemHash("SHA1");
		
		return systemHash.doHash(input);
	}
	
	/**
	 * PRF 계산
	 *
	 * @param 	length 		Key 길이
	 * @param 	sessionkey 	MAC 생성을 위한 Session key
	 * @param 	input 		Seed 값
	 *
	 * @return 				PRF 값
	 */
	private byte[] prfExpand(int length, byte[] sessionkey, byte[] input) {
		byte aIn[] = null;
		byte key[] = null;
		byte output[] = null;
		byte prf[] = null;
		
		int size = 0;
		int totalLength = 0, index = 0;
		
		key = getMac(sessionkey, input);
		// Rounds the output up to whole 20-byte HMAC blocks. For length 104, 104 % 20 = 4, so size
		// = 16 and totalLength = 120, which takes six rounds. For length 100, size would be 20 and
		// is reset to 0.
		size = 20 - (length % 20);
		if (size == 20) {
			size = 0;
		}
		
		totalLength = size + length;
		output = new byte[totalLength];

		// Holds A(i) followed by the seed. Round i writes HMAC(sessionkey, A(i) || input), where
		// A(1) = HMAC(sessionkey, input) and A(i+1) = HMAC(sessionkey, A(i)).
		aIn = new byte[20 + input.length];
		
		do {
			System.arraycopy(key, 0, aIn, 0, 20);
			System.arraycopy(input, 0, aIn, 20, input.length);
		
			prf = getMac(sessionkey, aIn);
			
			System.arraycopy(prf, 0, output, index, 20);
			index += 20;
			
			// Stops once totalLength bytes are written; callers take only the prefix they asked
			// for.
			if (totalLength <= index)
				break;
			
			key = getMac(sessionkey, key);
		} while(true);
		
		return output;
	}
	
	/**
	 * Init key 생성
	 *
	 * @return 	handshake용 Key Message
	 */
	public byte[] keyInit() {
		byte init[];
		byte encryptedSessionKey[] = null;
		byte nonce[];
		
		int idx = 0;
		int initMessageLen = 0;
		int extensionsLen = 0;
		
		// A fresh secret and a new encryption are made on each call with a profile, so only the
		// latest keyInit matches the next keyFinal.
		if (profileData != null)
		{
			profileHash = sha1(profileData);
			sessionSecret = random.nextBytes(48);
			encryptedSessionKey = encryptSessionKey();
		}
		else {
			// Without a profile, the hash field is zero-filled and sessionSecret keeps whatever an
			// earlier call left.
			if (profileHash == null)
				profileHash = new byte[20];
			for (int i = 0; i <  20; i++)
				profileHash[i] = 0;
		}
		
		if (encryptedSessionKey != null)
			extensionsLen = encryptedSessionKey.length;
		
		// Fixed body part: 3 version bytes, 20 nonce bytes, 4 fixed bytes, 20 hash bytes and 1
		// length byte, which gives 48, plus the encrypted secret.
		initMessageLen = 48 + extensionsLen;
		
		init = new byte[initMessageLen + 5];
		// The body is written from offset 5, and the header is filled in last once the length is
		// known.
		idx = 5;
		init[idx++] = 2;
		init[idx++] = (extendedPadding ? (byte)1 : (byte)4);
		init[idx++] = 20;
		
		nonce = random.nextBytes(20);
		System.arraycopy(nonce, 0, init, idx, 20);
		idx += 20;
		
		// Fixed bytes that precede the profile hash.
		init[idx++] = 1;
		init[idx++] = 1;
		init[idx++] = 33;
		init[idx++] = 0;
		
		System.arraycopy(profileHash, 0, init, idx, 20);
		idx += 20;

		if (encryptedSessionKey != null) {
			// A single length byte precedes the encrypted secret.
			init[idx++] = (byte)encryptedSessionKey.length;
			System.arraycopy(encryptedSessionKey, 0, init, idx, encryptedSessionKey.length);
			idx += encryptedSessionKey.length;
		} else
			init[idx++] = 0;
		
		// Keeps the body exactly as sent, nonce included, because keyFinal hashes these bytes.
		handshakeMessage = new byte[initMessageLen];
		System.arraycopy(init, 5, handshakeMessage, 0, handshakeMessage.length);
		
		// header
		init[0] = 1;
		init[1] = 2;
		init[2] = (extendedPadding ? (byte)1 : 4);
		init[3] = (byte)((idx - 5) >>> 8 & 0xff);
		init[4] = (byte)((idx - 5) & 0xff);
		
		return init;
	}
	
	/**
	 * Message Key 생성
	 *
	 * @param 	keyMessage Handshake용 Key Message
	 *
	 * @return 	에러 발생 시 음수, 정상 처리 시 양수
	 */
	public int keyFinal(byte[] keyMessage) {
		byte bufHandshakeMessage[] = null;
		byte masterSecret[];
		int idx = 0;
		int sidLen = 0;
		
		reset();
		
		int idxstart = 0;
		
		// Header: content type, version (must be 2), one skipped byte, then the 16-bit big-endian
		// body length.
		byte contentType = keyMessage[idx++];
		
		int messageLen = 0;
		if (keyMessage[idx++] != 2) {
			mLastErrorCode = -212;
			mLastErrorString = "Invalid version";
			return mLastErrorCode;
		}
		idx++;

		messageLen = 0xff & keyMessage[idx++];
		messageLen = messageLen << 8;
		messageLen |= 0xff & keyMessage[idx++];
		
		// Rejects a body that runs past the array; longer arrays are allowed here.
		if (idx + messageLen > keyMessage.length) {
			mLastErrorCode = -212;
			mLastErrorString = "Invalid input length";
			return mLastErrorCode;
		}
		switch(contentType) {
			case 0x0a:  {
				idx++; // extensionlen
				// Skips a length-prefixed extension; the next byte must be type 1, followed by a
				// 16-bit profile length.
				idx += keyMessage[idx-1];
				
				int cType = keyMessage[idx++];
				if (cType != 1) {
					mLastErrorCode = -212;
					mLastErrorString = "Invalid new profile type";
					return mLastErrorCode;
				}
				
				int valueLen = 0xff & keyMessage[idx++];
				valueLen = valueLen << 8;
				valueLen |= 0xff & keyMessage[idx++];
				profileData = new byte[valueLen];
				System.arraycopy(keyMessage, idx, profileData, 0, valueLen);
				profileHash = sha1(profileData);
			}
			// Returns -100 without deriving any keys and without setting mLastErrorCode; the new
			// profileData and profileHash take effect on the next keyInit.
			return -100;
			case 0x02:
				// version check
				if (keyMessage[idx++] != 2) {
					mLastErrorCode = -212;
					mLastErrorString = "Invalid version : " + (keyMessage[idx-1]);
					return mLastErrorCode; 
				}
				idx++;
			break;
			default:
				mLastErrorCode = -212;
				mLastErrorString = "Invalid content type (" + contentType + ")";
				return mLastErrorCode;
		}
		// The key-derivation seed starts here.
		idxstart = idx;
		
		// The first field is one length byte plus its value. sidLen counts both, since the whole
		// field goes into the seed.
		sidLen = 0xff & keyMessage[idx];
		sidLen += 1;
		idx += sidLen;
		
		sessionId = new byte[0xff & keyMessage[idx++]];
		System.arraycopy(keyMessage, idx, sessionId, 0, (0xff & keyMessage[idx-1]));
		
		// The session id field also goes into the seed. With a 20-byte first field and a 16-byte
		// id, sidLen = 21 + 1 + 16 = 38, and the seed is 38 + 20 = 58 bytes.
		sidLen += 1;
		sidLen += sessionId.length;
		idx += sessionId.length;
		
		// Three fixed bytes must follow the session id; the 20 bytes after them complete the seed.
		if (!(keyMessage[idx] == 1 
			&& keyMessage[idx+1] == 33
			&& keyMessage[idx+2] == 0)) {
			mLastErrorCode = -212;
			mLastErrorString = "Invalid profile";
			return mLastErrorCode;
		
		}
		idx += 3;
		
		bufHandshakeMessage = new byte[sidLen + 20];
		
		System.arraycopy(keyMessage, idxstart, bufHandshakeMessage, 0, sidLen);
		System.arraycopy(keyMessage, idx, bufHandshakeMessage, sidLen, 20);
		idx += 20;
		
		// Hashes the init body followed by the reply body minus its trailing 20-byte MAC. The
		// array size, built from idx, matches the copy length only when the reply ends right after
		// that MAC; any other length makes System.arraycopy throw.
		byte[] total = new byte[handshakeMessage.length + idx - 5];
		System.arraycopy(handshakeMessage, 0, total, 0, handshakeMessage.length);
		System.arraycopy(keyMessage, 5, total, handshakeMessage.length, keyMessage.length - 20 - 5);
		byte handShake[] = sha1(total);
		
		byte serverHash[] = new byte[20];
		System.arraycopy(keyMessage, idx, serverHash, 0, 20);
		idx += serverHash.length;
		
		// Master secret = HMAC-SHA1(sessionSecret, seed), 20 bytes, keyed by the secret from the
		// last keyInit that had a profile.
		masterSecret = getMac(sessionSecret, bufHandshakeMessage);
		
		// 104 = 2 MAC keys × 20 + 2 IVs × 16 + 2 keys × 16. prfExpand returns 120 bytes, and the
		// last 16 are not used.
		byte[] keyMaterial = prfExpand(104, masterSecret, bufHandshakeMessage);
		
		int keyidx = 0;
		recvMacKey = new byte[20];
		sendMacKey = new byte[20];
		
		sendIv = new byte[16];
		recvIv = new byte[16];
		
		sendKey = new byte[16];
		recvKey = new byte[16];
		
		// Slices in a fixed order at offsets 0, 20, 40, 56, 72 and 88: send MAC, receive MAC, send
		// IV, receive IV, send key, receive key.
		System.arraycopy(keyMaterial, keyidx, sendMacKey, 0, 20);
		keyidx += 20;
		
		System.arraycopy(keyMaterial, keyidx, recvMacKey, 0, 20);
		keyidx += 20;
		System.arraycopy(keyMaterial, keyidx, sendIv, 0, 16);
		keyidx += 16;
		System.arraycopy(keyMaterial, keyidx, recvIv, 0, 16);
		keyidx += 16;
		System.arraycopy(keyMaterial, keyidx, sendKey, 0, 16);
		keyidx += 16;
		System.arraycopy(keyMaterial, keyidx, recvKey, 0, 16);
		keyidx += 16;
		
		// Both counters restart, so the first record each way must carry 1.
		sendSequence = 0;
		recvSequence = 0;
		
		// The expected MAC is HMAC(recvMacKey, SHA1(total)), compared byte by byte. Keys, counters
		// and sessionId are already replaced even when this check fails, so callers must test the
		// return value.
		byte[] serverHash2 = getMac(recvMacKey, handShake);
		
		for (int i = 0; i < serverHash.length; i++) {
			if(serverHash[i] != serverHash2[i]) {
				mLastErrorCode = -212;
				mLastErrorString = "Invalid handshake MAC";
				return mLastErrorCode;
			}
		}
		
		return 1;
	}
	
	/**
	 * Message Key 생성
	 *
	 * @param 	b64keyMessage Base64로 인코딩된 Handshake용 Key Message
	 *
	 * @return 	에러 발생 시 음수, 정상 처리 시 양수
	 */
	public int keyFinal(String b64keyMessage) {
		return keyFinal(SKUtil.b642bin(b64keyMessage));
	}
	
	/**
	 * 지정한 Key로 암호화
	 *
	 * @param 	msg Message
	 *
	 * @return 	에러 발생 시 null, 정상 처리 시 암호화된 메시지
	 */
	public byte[] encrypt(byte[] msg) {
		int padLen = 0;
		int recordLen, finalLen, idx = 0;
		
		byte plain[] = null;
		byte cipher[] = null;
		byte ret[] = null;
		byte mac[] = null;
		byte macInput[] = null;
		
		reset();
		
		if (msg == null || msg.length == 0) {
			mLastErrorCode = -216;
			mLastErrorString = "Invalid Input";
			return null;
		}
		
		// The plaintext length goes into a 16-bit field, so 65535 is the largest message accepted
		// here.
		if (msg.length >= 0x10000) {
			mLastErrorCode = -216;
			mLastErrorString = "Input is too large (more than 64K)";
			return null;
		}
		
		// Extended form: (16 − (7 + n) % 16) % 16 gives 0..15 and is written padLen + 1 times. For
		// n = 10, padLen = 15, so plain = 32. TLS form: padLen is 1..16 and is written padLen
		// times. For n = 10, (16 % 16) = 0, so padLen = 16 and plain = 32.
		if(extendedPadding)
			padLen = (16 - (2 + msg.length + 4 + 1) % 16) % 16;
		else
		 	padLen = 16 - ((2 + msg.length + 4) % 16);

		plain = new byte[4 + 2 + msg.length + padLen + (extendedPadding ? 1 : 0)];
		// Pre-increment, so the counter in the record is the new value, starting at 1.
		sendSequence++;
		
		plain[idx++] = (byte)((sendSequence >> 24) & 0xff);
		plain[idx++] = (byte)((sendSequence >> 16) & 0xff);
		plain[idx++] = (byte)((sendSequence >> 8) & 0xff);
		plain[idx++] = (byte)(sendSequence & 0xff);
		plain[idx++] = (byte)((msg.length >> 8) & 0xff);
		plain[idx++] = (byte)(msg.length & 0xff);
		System.arraycopy(msg, 0, plain, idx, msg.length);
		idx +=  msg.length;
		
		if (extendedPadding) {
			for(int j = 0; j < padLen + 1; j++) {
				plain[idx++] = (byte)padLen;
			}
		} else {
			for(int j = 0; j < padLen; j++) {
				plain[idx++] = (byte)padLen;
			}
		}
		
		cipher = new SKSeed().CBCEncrypt(plain, sendKey, sendIv);
		
		// Body: session id length byte, session id, 16-bit cipher length, cipher, 20-byte MAC.
		// With a 16-byte id and a 32-byte cipher, recordLen = 71 and the array is 76 bytes.
		recordLen = 1 + sessionId.length + 2 + cipher.length + 20;
		finalLen = 5 + recordLen;
		ret = new byte[finalLen];
		idx = 5;
		ret[idx++] = (byte)sessionId.length;
		
		System.arraycopy(sessionId, 0, ret, idx, sessionId.length);
		idx += sessionId.length;
	
		ret[idx++] = (byte)((cipher.length >> 8) & 0xff);
		ret[idx++] = (byte)(cipher.length & 0xff);
		System.arraycopy(cipher, 0, ret, idx, cipher.length);
		idx += cipher.length;
		// The MAC covers the body up to the ciphertext end, so it authenticates the session id,
		// length and ciphertext, not the header.
		macInput = new byte[1 + sessionId.length + 2 + cipher.length];
		System.arraycopy(ret, 5, macInput, 0, macInput.length);
		mac = getMac(sendMacKey, macInput);
		System.arraycopy(mac, 0, ret, idx, 20);
		idx += 20;
		
		ret[0] = 3;
		ret[1] = 2;
		ret[2] = (extendedPadding ? (byte)1 : 4);
		ret[3] = (byte)(((idx - 5) >> 8) & 0xff);
		ret[4] = (byte)((idx - 5) & 0xff);
		
		// Overwrites the plaintext copy with random bytes; the caller's msg is untouched.
		clearBuffer(plain);
		return ret;
	}	
	
	/**
	 * 지정한 Key로 확장 암호화
	 *
	 * @param 	msg Message
	 *
	 * @return 	에러 발생시 null, 정상 처리 시 msg
	 */
	public byte[] encryptEx(byte[] msg) {
		int padLen = 0;
		int recordLen, finalLen, idx = 0;
		byte plain[] = null;
		byte cipher[] = null;
		byte ret[] = null;
		byte mac[] = null;
		byte macInput[] = null;
		
		reset();
		
		if (msg == null || msg.length == 0) {
			mLastErrorCode = -216;
			mLastErrorString = "Invalid input";
			return null;
		}
		
		// Same padding rules as encrypt, but the header inside the plaintext is 8 bytes because
		// the length field is 32 bits. For n = 10 in extended form, (16 − 23 % 16) % 16 = 9, so
		// plain is 32 bytes.
		if(extendedPadding)
			padLen = (16 - (4 + msg.length + 4 + 1) % 16) % 16;
		else
		 	padLen = 16 - ((4 + msg.length + 4) % 16); 

		plain = new byte[4 + 4 + msg.length + padLen + (extendedPadding ? 1 : 0)];
		sendSequence++;
		plain[idx++] = (byte)((sendSequence >> 24) & 0xff);
		plain[idx++] = (byte)((sendSequence >> 16) & 0xff);
		plain[idx++] = (byte)((sendSequence >> 8) & 0xff);
		plain[idx++] = (byte)(sendSequence & 0xff);
		plain[idx++] = (byte)((msg.length >> 24) & 0xff);
		plain[idx++] = (byte)((msg.length >> 16) & 0xff);
		plain[idx++] = (byte)((msg.length >> 8) & 0xff);
		plain[idx++] = (byte)(msg.length & 0xff);
		
		System.arraycopy(msg, 0, plain, idx, msg.length);
		idx += msg.length;
		
		if (extendedPadding) {
			for(int j = 0; j < padLen + 1; j++) {
				plain[idx++] = (byte)padLen;
			}
		} else {
			for(int j = 0; j < padLen; j++) {
				plain[idx++] = (byte)padLen;
			}
		}	
		
		cipher = new SKSeed().CBCEncrypt(plain, sendKey, sendIv);
		recordLen = 1 + sessionId.length + 4 + cipher.length + 20;
		// Outer header is 7 bytes: type 3, version 2, the padding code, and a 32-bit body length.
		// encrypt never consults useExtendedFormat, so the caller picks this method.
		finalLen = 7 + recordLen;
		ret = new byte[finalLen];
		idx = 7;
		ret[idx++] = (byte)sessionId.length;
		System.arraycopy(sessionId, 0, ret, idx, sessionId.length);
		idx += sessionId.length;
		ret[idx++] = (byte)((cipher.length >> 24) & 0xff);
		ret[idx++] = (byte)((cipher.length >> 16) & 0xff);
		ret[idx++] = (byte)((cipher.length >> 8) & 0xff);
		ret[idx++] = (byte)(cipher.length & 0xff);
		System.arraycopy(cipher, 0, ret, idx, cipher.length);
		idx += cipher.length;
		
		macInput = new byte[1 + sessionId.length + 4 + cipher.length];
		System.arraycopy(ret, 7, macInput, 0, macInput.length);
		mac = getMac(sendMacKey, macInput);
		System.arraycopy(mac, 0, ret, idx, 20);
		idx += 20;
		
		ret[0] = 3;
		ret[1] = 2;
		ret[2] = (extendedPadding ? (byte)1 : 4);
		ret[3] = (byte)(((idx - 7) >> 24) & 0xff);
		ret[4] = (byte)(((idx - 7) >> 16) & 0xff);
		ret[5] = (byte)(((idx - 7) >> 8) & 0xff);
		ret[6] = (byte)((idx - 7) & 0xff);
		
		clearBuffer(plain);
		
		return ret;
	}
	
	/**
	 * 지정한 Key로 암호화
	 *
	 * @param 	msg Message
	 *
	 * @return 	Base64로 인코딩된 암호화 메시지
	 */	
	public String encryptB64(byte[] msg) {
		// Always uses the 16-bit framing of encrypt.
		byte cipher[] = encrypt(msg);
		return SKUtil.bin2b64(cipher);
	}	
	
	/**
	 * 지정한 Key로 복호화<br>
	 *
	 * @param 	encryptedMessage Message
	 *
	 * @return 	에러 발생 시 null, 정상 처리 시 복호화된 메시지
	 */
	public byte[] decrypt(byte[] encryptedMessage) {
		byte sidLen = 0;
		byte[] macInput = null;
		byte plain[] = null;
		byte cipher[] = null;
		byte temp[] = null;
		int macInputLen = 0, recordLen = 0;
		int idx = 0;
		int cipherLen = 0;
		
		reset();
		
		// The static flag alone selects the 7-byte framing for every instance.
		if (useExtendedFormat) {
			return decryptEx(encryptedMessage);
		}
		
		if(encryptedMessage == null || encryptedMessage.length < 5) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid Input";
			return null;
		}
		
		if(encryptedMessage[idx++] != 3) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid content type";
			return null;
		}
		if(encryptedMessage[idx++] != 2) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid version";
			return null;
		}
		
		idx++;
		recordLen = encryptedMessage[idx++] & 0xff;
	
		recordLen = recordLen << 8;
		recordLen |= encryptedMessage[idx++] & 0xff;
		// The 16-bit body length must cover the rest of the array exactly, and be at least large
		// enough for an empty ciphertext and the MAC.
		if (recordLen + idx != encryptedMessage.length
				|| recordLen < 1 + sessionId.length + 2 + 20) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid message length";
			return null;
		}
		sidLen = encryptedMessage[idx++];
		if (sessionId.length != sidLen) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid session id length";
			return null;
		}
	
		for (int i = 0; i < sidLen; i++) {
			if (encryptedMessage[idx + i] != sessionId[i]) {
				mLastErrorCode = -217;
				mLastErrorString = "Invalid session id not matched";
				return null;
			}
		}
		idx += sidLen;
		// The MAC is checked over the whole body before any decryption, so an altered record is
		// rejected without touching the cipher or the counters.
		macInputLen =  recordLen - 20;

		macInput = new byte[macInputLen];
		System.arraycopy(encryptedMessage, 5, macInput, 0, macInput.length);
		byte mac[] = getMac(recvMacKey, macInput);
		for (int i = 0; i < 20; i++) {
			if(mac[i] != encryptedMessage[5 + macInput.length + i]) {
				mLastErrorCode = -217;
				mLastErrorString = "Bad mac";
				return null;
			}
		}

		cipherLen= encryptedMessage[idx++] & 0xff;
		cipherLen = cipherLen << 8;
		cipherLen |= encryptedMessage[idx++] & 0xff;
		// The cipher length must match the space between the length field and the trailing MAC.
		if (cipherLen == 0 || idx + cipherLen != encryptedMessage.length - 20) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid message length";
			return null;
		}
		cipher = new byte[cipherLen];
		System.arraycopy(encryptedMessage, idx, cipher, 0, cipher.length);
		plain = new SKSeed().CBCDecrypt(cipher, recvKey, recvIv);
		// A plaintext needs at least 4 sequence bytes and 2 length bytes.
		if (plain == null || plain.length < 6) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid message length";
			return null;
		}
	
		// parsing
		if (extendedPadding) {
			if (plain[plain.length - 1] > 15) {
				mLastErrorCode = -217;
				mLastErrorString = "Invalid padding.padLen = " + plain[plain.length - 1];
				return null;
			}
		}
		else {
			if (plain[plain.length - 1] > 16) {
				mLastErrorCode = -217;
				mLastErrorString = "Invalid padding.padLen = " + plain[plain.length - 1];
				return null;
			}
		}	
		idx = 0;
		
		int sequence = 0;
		for (int j = 0; j < 4; j++)
			sequence = sequence << 8 | (plain[idx++] & 0xff);
		// A failed check leaves recvSequence unchanged, so a later record with the right number
		// still passes.
		if (!acceptSequence(sequence))
			return null;
		recordLen = 0;
		
		recordLen = recordLen << 8;
		recordLen |= plain[idx++] & 0xff;
		recordLen = recordLen << 8;
		recordLen |= plain[idx++] & 0xff;
		
		// The inner length may be shorter than the decrypted data; the bytes after it are padding
		// and dropped. With 32 bytes decrypted and length 10, 10 ≤ 26, so 10 bytes are returned.
		if (recordLen > plain.length - idx) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid message length";
			return null;
		}
		temp = new byte[recordLen];
		System.arraycopy(plain, idx, temp, 0, temp.length);
		clearBuffer(plain);
		return temp;
	}
	
	/**
	 * 지정한 Key로 확장 복호화<br>
	 *
	 * @param 	encryptedMessage Message
	 *
	 * @return 	에러 발생시 null, 정상 처리 시 msg
	 */
	public byte[] decryptEx(byte[] encryptedMessage) {
		 int idx = 0, recordLen = 0;
		 int macInputLen = 0;
		 byte plain[] = null;
		 byte cipher[] = null;
		 byte temp[] = null;
		 int finalLen = 0;

		 byte sidLen = 0;
		 
		 reset();

		 if(encryptedMessage == null || encryptedMessage.length < 7) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid input";
			return null;
		 }
		 
		 if(encryptedMessage[idx++] != 3) {
		 	mLastErrorCode = -217;
		 	mLastErrorString = "Invalid content type";
			return null;
		 }
		 if(encryptedMessage[idx++] != 2) {
		 	mLastErrorCode = -217;
		 	mLastErrorString = "Invalid version";
			return null;
		 }
		 
		 idx++;
		 recordLen = encryptedMessage[idx++] & 0xff;
		 recordLen = recordLen << 8;
		 recordLen |= encryptedMessage[idx++] & 0xff;
		 recordLen = recordLen << 8;
		 recordLen |= encryptedMessage[idx++] & 0xff;
		 recordLen = recordLen << 8;
		 recordLen |= encryptedMessage[idx++] & 0xff;
		
		 // The 32-bit body length must cover the rest of the array exactly and be at least 25
		 // bytes plus the session id.
		 if (recordLen + idx != encryptedMessage.length
				|| recordLen < 1 + sessionId.length + 4 + 20) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid message length";
			return null;
		 }
		
		 sidLen = encryptedMessage[idx++];
		 if (sessionId.length != sidLen) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid session id length";
			return null;
		 }
		
		 for (int i = 0; i < sidLen; i++) {
			if (encryptedMessage[idx + i] != sessionId[i]) {
				mLastErrorCode = -217;
				mLastErrorString = "Invalid session id not matched";
				return null;
			}
		 }
		 idx += sidLen;
		 
		 macInputLen =  recordLen - 20;
		
		 byte[] macInput = new byte[macInputLen];
		 System.arraycopy(encryptedMessage, 7, macInput, 0, macInput.length);
		 
		 byte mac[] = getMac(recvMacKey, macInput);
		 for (int i = 0; i < 20; i++) {
			if(mac[i] != encryptedMessage[7 + macInput.length + i]) {
				mLastErrorCode = -217;
				mLastErrorString = "Bad mac";
				return null;
			}
		 }
		 
		 int cipherLen = encryptedMessage[idx++] & 0xff;
		 cipherLen = cipherLen << 8;
		 cipherLen |= encryptedMessage[idx++] & 0xff;
		 
		 cipherLen = cipherLen << 8;
		 cipherLen |= encryptedMessage[idx++] & 0xff;
		 
		 cipherLen = cipherLen << 8;
		 cipherLen |= encryptedMessage[idx++] & 0xff;
		 
		 // A length with the top bit set reads as negative here and is rejected.
		 if (cipherLen <= 0 || cipherLen != encryptedMessage.length - 20 - idx) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid message length";
			return null;
		 }
		 cipher = new byte[cipherLen];
		 System.arraycopy(encryptedMessage, idx, cipher, 0, cipher.length);
		
		 plain = new SKSeed().CBCDecrypt(cipher, recvKey, recvIv);
		 // A plaintext needs at least 4 sequence bytes and 4 length bytes.
		 if (plain == null || plain.length < 8) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid message length";
			return null;
		 }
		 
		 if (extendedPadding) {
			if (plain[plain.length - 1] > 15) {
				mLastErrorCode = -217;
				mLastErrorString = "Invalid padding. padLen = " + plain[plain.length - 1];
				return null;
			}
		 }
		 else {
			if (plain[plain.length - 1] > 16) {
				mLastErrorCode = -217;
				mLastErrorString = "Invalid padding. padLen = " + plain[plain.length - 1];
				return null;
			}
		 }	
		 idx = 0;
		 
		 int sequence = 0;
		 for (int j = 0; j < 4; j++)
			sequence = sequence << 8 | (plain[idx++] & 0xff);
		 if (!acceptSequence(sequence))
			return null;
	
		 recordLen = 0;
		 recordLen = recordLen << 8;
		 recordLen |= plain[idx++] & 0xff;
		 recordLen = recordLen << 8;
		 recordLen |= plain[idx++] & 0xff;
		 recordLen = recordLen << 8;
		 recordLen |= plain[idx++] & 0xff;
		 recordLen = recordLen << 8;
		 recordLen |= plain[idx++] & 0xff;
		 
		 finalLen = recordLen;
		
		 // A negative value means the top bit was set in the 32-bit length.
		 if (finalLen < 0 || finalLen > plain.length - idx) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid message length";
			return null;
		 }
		 temp = new byte[finalLen];
		 System.arraycopy(plain, idx, temp, 0, temp.length);
		 
		 clearBuffer(plain);
		 return temp;
	}	
	
	/**
	 * Each record must carry the next sequence number, so a record sent again is refused.
	 */
	private boolean acceptSequence(int sequence) {
		// With recvSequence at 4, only 5 is accepted. Replays, gaps and reordering all fail with
		// -217.
		if (sequence != recvSequence + 1) {
			mLastErrorCode = -217;
			mLastErrorString = "Invalid sequence";
			return false;
		}
		recvSequence = sequence;
		return true;
	}
	
	/**
	 * 지정한 Key로 복호화<br>
	 *
	 * @param encryptedMessage Base64로 인코딩된 Message
	 *
	 * @return 에러 발생 시 null, 정상 처리 시 복호화된 메시지
	 */
	public byte[] decryptB64(String encryptedMessage) {
		// Goes through decrypt, so useExtendedFormat still chooses the framing.
		return decrypt(SKUtil.b642bin(encryptedMessage));
	}
	
	/**
	 * buffer Clear <br>
	 *
	 * @param 	buffer buffer
	 *
	 * @return 	None
	 */	
	private void clearBuffer(byte[] buffer)
	{
		// A null buffer is ignored; otherwise every byte is overwritten with random data.
		if (buffer != null )
		{
			if(random == null)
				random = new SKSystemRandom();
			random.fillBytes(buffer);
		}
	}
	
}
