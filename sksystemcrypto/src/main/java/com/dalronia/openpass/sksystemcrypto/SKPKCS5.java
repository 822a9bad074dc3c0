/*
 * Parses a DER envelope holding an algorithm identifier and an encrypted payload, pulling out the
 * salt, iteration count, key length and IV. It then decrypts with a password by deriving the key
 * with PBKDF2 over HMAC-SHA1 and running AES-CBC. parse must run before decrypt or PBKDF2, since
 * both read salt, iterationCount, keyLength and iv set there.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

public class SKPKCS5 extends SKDefine
{
	public static final int schemeV1 = 0x01;
	public static final int schemeV2 = 0x02;
	public static final int prfSha1 = 0x01;
	public static final int prfAlternate = 0x02;
	public static final int aes128KeyLength = 16;
	public static final int aes192KeyLength = 24;
	
	public static final byte[] pbes2Oid = new byte[]{0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x05, 0x0D};
	public static final byte[] pbkdf2Oid = new byte[]{0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x05, 0x0C};
	public static final byte[] aes192CbcOid = new byte[]{0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x01, 0x16};
	
	private byte[] payloadDer = null;
	private byte[] ivDer = null;
	private byte[] saltDer = null;
	private byte[] iterationDer = null;
	private byte[] encryptedData = null;
	private byte[] iv = null;
	private byte[] salt = null;
	private byte[] iterationBytes = null;
	private byte[] derivedKey = null;
	
	private int schemeType;
	private int prfType;
	private int iterationCount;
	private int spareInt;
	private int keyLength;

	/**
	 * Expects the full nested layout; a missing item makes a Vector lookup throw. schemeType and
	 * prfType are recorded but decrypt does not read them. Always returns 0.
	 */
	public int parse(byte[] envelopedData)
	{
		Vector<byte[]> seqItem = SKDERSequence.parse(envelopedData);
		
		byte[] algorithmIdentifier = seqItem.get(0);
		payloadDer = seqItem.get(1);
		
		encryptedData = SKDERBase.getValue(payloadDer);
		
		Vector<byte[]> algorithmIdentifierItems = SKDERSequence.parse(algorithmIdentifier);
		if (Arrays.equals(algorithmIdentifierItems.get(0), pbes2Oid))
			schemeType = schemeV2;
		else
			schemeType = schemeV1;
		
		Vector<byte[]> parameters = SKDERSequence.parse(algorithmIdentifierItems.get(1));
		
		Vector<byte[]> keyDerivationFunc = SKDERSequence.parse(parameters.get(0));
		if (Arrays.equals(keyDerivationFunc.get(0), pbkdf2Oid))
			prfType = prfAlternate;
		else
			prfType = prfSha1;
		
		Vector<byte[]> saltParams = SKDERSequence.parse(keyDerivationFunc.get(1));
		
		saltDer = saltParams.get(0);
		salt = SKDERBase.getValue(saltDer);
		iterationDer = saltParams.get(1);
		iterationBytes = SKDERBase.getValue(iterationDer);
		
		// big-endian iteration count
		iterationCount = 0;
		// Bytes 0x07, 0xD0 give (7 << 8) + 208 = 2000; the mask stops a byte above 0x7F from
		// adding a negative value.
		for (int i=0; i<iterationBytes.length; ++i)
		{
			iterationCount <<= 8;
			iterationCount += iterationBytes[i] & 0x000000ff;
		}
		
		Vector<byte[]> cipherParams = SKDERSequence.parse(parameters.get(1));
		// Only a match with aes192CbcOid gives a 24-byte key; anything else is treated as 16
		// bytes.
		if (Arrays.equals(cipherParams.get(0), aes192CbcOid))
		{
			keyLength = aes192KeyLength;
		}
		else
		{
			keyLength = aes128KeyLength;
		}
		
		ivDer = cipherParams.get(1);
		iv = SKDERBase.getValue(ivDer);
		
		return 0;
	}

	/**
	 * Re-derives the key on every call and keeps it in derivedKey.
	 */
	public byte[] decrypt(byte[] password)
	{
		derivedKey = this.PBKDF2(password, keyLength);
		
		String transformation = null;
		
		if (keyLength == aes128KeyLength || keyLength == aes192KeyLength)
		{
			transformation = "AES/CBC/PKCS5Padding";
		}
		SKSystemCipher cipher = new SKSystemCipher(transformation);
		cipher.setKey(derivedKey);
		cipher.setIV(this.iv);
		
		return cipher.decrypt(this.encryptedData);
	}
	
	/**
	 * Fills keyLength bytes from 20-byte blocks T1, T2, and so on, taking only the needed part of
	 * the last one: for 24 bytes, T1 fills bytes 0-19 and 4 bytes of T2 fill bytes 20-23; for 16,
	 * only 16 bytes of T1 are used.
	 */
	public byte[] PBKDF2(byte[] password, int keyLength)
	{
		byte[] Tn = null;
		byte[] allocatedBuffer = new byte[keyLength];
		
		int l = keyLength;
		int r;
		int i = 0;
		
		while(l > 0)
		{
			Tn = KDF2_F(password, this.salt, this.iterationCount, i+1);
			if (l < 20)
			{
				r = l;
				System.arraycopy(Tn, 0, allocatedBuffer, 20*i, r);
				
			}
			else
			{
				System.arraycopy(Tn, 0, allocatedBuffer, 20*i, Tn.length);
			}
			l = l - 20;
			i = i + 1;
		}
		
		return allocatedBuffer;
	}
	
	/**
	 * Computes one block. U1 is the HMAC over P and S followed by the 4-byte block index i, each
	 * later U is the HMAC over P and the previous U, and T is the XOR of all C values. A C of 1 or
	 * less leaves T equal to U1.
	 */
	public byte[] KDF2_F(byte[] P, byte[] S, int C, int i)
	{
		// 20 bytes matches the HmacSHA1 output length.
		byte[] T = new byte[20];
		byte[] M = new byte[S.length + 4];
		
		// ByteBuffer writes big-endian, so i = 1 becomes 00 00 00 01.
		byte[] temp = ByteBuffer.allocate(4).putInt(i).array();
		
		System.arraycopy(S, 0, M, 0, S.length);
		System.arraycopy(temp, 0, M, S.length, temp.length);
		
		SKSystemHashMac hasher = new SKSystemHashMac("HmacSHA1");
		byte[] Ui_1 = hasher.getHashMac(P, M);
		byte[] Ui = Ui_1;
		
		System.arraycopy(Ui_1, 0, T, 0, Ui_1.length);
		
		int j;
		for (int c=1; c<C; c++)
		{
			Ui = hasher.getHashMac(P, Ui_1);
			for (j=0; j<T.length; j++)
			{
				T[j] = (byte) (T[j] ^ Ui[j]);
			}
			Ui_1 = Ui;
		}
		
		return T;
	}
}
