/*
 * Wraps a TCP socket for framed messages: each token is one type byte, then a big-endian length of
 * lengthFieldSize bytes (2 by default), then the payload. netOpen connects and creates the data
 * streams that readToken and writeToken use, and netClose closes them. Failures set mLastErrorCode
 * and a message string.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class SKNetwork extends SKDefine{

	public Socket socket = null;
	public DataOutputStream outputStream = null;
	public DataInputStream inputStream = null;
	public byte messageType;
	/**
	 * Sets the header size for both reading and writing; both ends must use the same value.
	 */
	public int lengthFieldSize = 2;
	
	/**
	 * Returns mLastErrorCode, which is -210 if resolving or connecting fails.
	 */
	public int netOpen(String ip, int port)
	{
		reset();

		try
		{
			InetAddress serverAddr = InetAddress.getByName(ip);

			socket = new Socket(serverAddr, port);

			outputStream = new DataOutputStream(socket.getOutputStream());
			inputStream = new DataInputStream(socket.getInputStream());

		}
		catch (IOException e)
		{
			e.printStackTrace();
			mLastErrorCode = -210;
			mLastErrorString = "ERROR_FAIL_TO_CONNECT";
		}

		return mLastErrorCode;
	}

	public int netClose()
	{
		try
		{
			if (this.inputStream != null)
				this.inputStream.close();

			if (this.outputStream != null)
				this.outputStream.close();

			if (this.socket != null)
				this.socket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mLastErrorCode = -211;
			mLastErrorString = "ERROR_FAIL_TO_NET_CLOSE";
		}

		return mLastErrorCode;
	}

	/**
	 * Needs netOpen first. Returns null on a stream error or a zero length, and leaves the type
	 * byte in messageType.
	 */
	public byte[] readToken()
	{
		byte[] message = null;
		byte[] header = new byte[lengthFieldSize+1];
		long m = 1;
		int length = 0;
		int i;

		try
		{
			//read header (message type + big-endian length)
			this.inputStream.readFully(header);    

			this.messageType = header[0];
			for (i=1; i<=lengthFieldSize; i++)
			{
				// Walks the length bytes from last to first with weights 1, then 256: header bytes
				// {t, 0x01, 0x02} give 2*1 + 1*256 = 258.
				length += ((header[lengthFieldSize-i+1] & 0xff) * m);
				m *= 256;
			}

			if (length <= 0 || length > m)
			{
				mLastErrorCode = -214;
				mLastErrorString = "ERROR_FAIL_TO_READ_MSG";

				return message;
			}

			message = new byte[length];
			this.inputStream.readFully(message);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mLastErrorCode = -211;
			mLastErrorString = "ERROR_FAIL_TO_NET_CLOSE";
			return null;
		}

		return message;
	}

	/**
	 * Returns the total bytes written (3 plus the message length with the default size), or -215
	 * if the write fails.
	 */
	public int writeToken(byte[] message, byte msgType)
	{
		int i;
		try
		{
			byte[] payload = new byte[1+message.length + lengthFieldSize];

			payload[0] = msgType;

			for (i=1; i<=lengthFieldSize; i++)
			{
				// High byte first: a 258-byte message gives 0x01 then 0x02, matching readToken.
				// Only the low lengthFieldSize bytes of the length are sent.
				payload[i] = (byte) ((message.length >> (8*(lengthFieldSize-i))) & 0xff);
			}

			System.arraycopy(message, 0, payload, lengthFieldSize+1, message.length);

			this.outputStream.write(payload);

			return payload.length;
		}
		catch (IOException e)
		{
			e.printStackTrace();

			mLastErrorCode = -215;
			mLastErrorString = "ERROR_FAIL_TO_WRITE_MSG";

		}

		return mLastErrorCode;
	}
}
