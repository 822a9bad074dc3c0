package com.dalronia.openpass.stubs;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CBCModeCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the server that SKSecureChannel handshakes with: the server half of its handshake
 * and record protocol, on loopback, over SKNetwork's framing (a type byte, a 2-byte big-endian
 * length, the message). It holds the RSA key and certificate (the "profile") that the client is
 * built with. A client whose profile hash differs gets the new-profile answer (content type 0x0a);
 * otherwise the session secret is decrypted with the key, the key message is answered, both sides
 * derive the same keys, and each record from the client is answered with a record holding what
 * the responder makes of its text.
 */
public class SecureChannelServer implements AutoCloseable {
    private static final int VERSION = 2;
    private final PrivateKey privateKey;
    private final byte[] certificate;
    private final UnaryOperator<byte[]> responder;
    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();

    private volatile byte[] lastReceived;

    // Session state of the current connection; "send" is this server's direction.
    private byte[] handshakeMessage;
    private byte[] sessionId;
    private byte[] sendMacKey, recvMacKey, sendIv, recvIv, sendKey, recvKey;
    private int sendSequence;

    public SecureChannelServer(PrivateKey privateKey, byte[] certificate, UnaryOperator<byte[]> responder) throws IOException {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.responder = responder;
        this.serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "secure-channel-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The text of the last record this server decrypted. */
    public byte[] getLastReceived() {
        return lastReceived;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept();
                 DataInputStream in = new DataInputStream(socket.getInputStream());
                 DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
                while (true) {
                    int type = in.read();
                    if (type < 0) {
                        break;
                    }
                    byte[] message = new byte[in.readUnsignedShort()];
                    in.readFully(message);
                    byte[] answer = message[0] == 1 ? answerKeyInit(message) : answerRecord(message);
                    if (answer == null) {
                        break;
                    }
                    out.writeByte(answer[0]);
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            } catch (Exception e) {
                // the connection ends; the next client is served
            }
        }
    }

    private byte[] answerKeyInit(byte[] init) throws Exception {
        // body: 2, padding type, 20, nonce[20], 1, 1, 33, 0, profile hash[20], secret length, secret
        byte[] body = Arrays.copyOfRange(init, 5, init.length);
        byte[] profileHash = Arrays.copyOfRange(body, 27, 47);
        if (!Arrays.equals(profileHash, digest("SHA-1", certificate))) {
            ByteArrayOutputStream profile = new ByteArrayOutputStream();
            profile.write(0);                       // no extensions
            profile.write(1);                       // profile type: certificate
            profile.write(certificate.length >> 8);
            profile.write(certificate.length);
            profile.write(certificate);
            return withHeader(0x0a, body[1], profile.toByteArray());
        }
        int secretLength = body[47] & 0xff;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] sessionSecret = rsa.doFinal(body, 48, secretLength);
        handshakeMessage = body;

        sessionId = randomBytes(16);
        byte[] serverRandom = randomBytes(20);
        ByteArrayOutputStream keyed = new ByteArrayOutputStream();   // nonce and session id, as the client keys them
        keyed.write(20);
        keyed.write(randomBytes(20));
        keyed.write(sessionId.length);
        keyed.write(sessionId);
        byte[] keyedPart = keyed.toByteArray();

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(VERSION);
        reply.write(body[1]);
        reply.write(keyedPart);
        reply.write(new byte[]{1, 33, 0});
        reply.write(serverRandom);

        byte[] keyInput = concat(keyedPart, serverRandom);
        byte[] keyMaterial = prfExpand(104, hmac(sessionSecret, keyInput), keyInput);
        recvMacKey = Arrays.copyOfRange(keyMaterial, 0, 20);
        sendMacKey = Arrays.copyOfRange(keyMaterial, 20, 40);
        recvIv = Arrays.copyOfRange(keyMaterial, 40, 56);
        sendIv = Arrays.copyOfRange(keyMaterial, 56, 72);
        recvKey = Arrays.copyOfRange(keyMaterial, 72, 88);
        sendKey = Arrays.copyOfRange(keyMaterial, 88, 104);
        sendSequence = 0;

        byte[] replyBody = reply.toByteArray();
        byte[] handshakeHash = digest("SHA-1", concat(handshakeMessage, replyBody));
        return withHeader(0x02, body[1], concat(replyBody, hmac(sendMacKey, handshakeHash)));
    }

    private byte[] answerRecord(byte[] record) throws Exception {
        if (sessionId == null || record[0] != 3) {
            return null;
        }
        int idx = 5;
        int sidLength = record[idx++] & 0xff;
        if (!Arrays.equals(sessionId, Arrays.copyOfRange(record, idx, idx + sidLength))) {
            return null;
        }
        idx += sidLength;
        byte[] macInput = Arrays.copyOfRange(record, 5, record.length - 20);
        if (!MessageDigest.isEqual(hmac(recvMacKey, macInput), Arrays.copyOfRange(record, record.length - 20, record.length))) {
            return null;
        }
        int cipherLength = ((record[idx] & 0xff) << 8) | (record[idx + 1] & 0xff);
        idx += 2;
        byte[] plain = seed(false, recvKey, recvIv, Arrays.copyOfRange(record, idx, idx + cipherLength));
        int length = ((plain[4] & 0xff) << 8) | (plain[5] & 0xff);
        lastReceived = Arrays.copyOfRange(plain, 6, 6 + length);
        return encryptRecord(responder.apply(lastReceived), record[2]);
    }

    private byte[] encryptRecord(byte[] msg, byte paddingType) throws Exception {
        int padLength = 16 - ((6 + msg.length) % 16);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        sendSequence++;
        plain.write(new byte[]{(byte) (sendSequence >> 24), (byte) (sendSequence >> 16), (byte) (sendSequence >> 8), (byte) sendSequence});
        plain.write(msg.length >> 8);
        plain.write(msg.length);
        plain.write(msg);
        for (int i = 0; i < padLength; i++) {
            plain.write(padLength);
        }
        byte[] cipher = seed(true, sendKey, sendIv, plain.toByteArray());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(sessionId.length);
        body.write(sessionId);
        body.write(cipher.length >> 8);
        body.write(cipher.length);
        body.write(cipher);
        byte[] macInput = body.toByteArray();
        return withHeader(3, paddingType, concat(macInput, hmac(sendMacKey, macInput)));
    }

    private static byte[] withHeader(int contentType, byte paddingType, byte[] body) {
        byte[] message = new byte[5 + body.length];
        message[0] = (byte) contentType;
        message[1] = VERSION;
        message[2] = paddingType;
        message[3] = (byte) (body.length >> 8);
        message[4] = (byte) body.length;
        System.arraycopy(body, 0, message, 5, body.length);
        return message;
    }

    /** TLS 1.0's P_SHA1, as SKSecureChannel expands its master secret. */
    private static byte[] prfExpand(int length, byte[] secret, byte[] seed) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] a = hmac(secret, seed);
        while (out.size() < length) {
            out.write(hmac(secret, concat(a, seed)));
            a = hmac(secret, a);
        }
        return out.toByteArray();
    }

    private static byte[] seed(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        CBCModeCipher cipher = CBCBlockCipher.newInstance(new SEEDEngine());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += cipher.getBlockSize()) {
            cipher.processBlock(data, i, out, i);
        }
        return out;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }

    private static byte[] digest(String algorithm, byte[] data) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
