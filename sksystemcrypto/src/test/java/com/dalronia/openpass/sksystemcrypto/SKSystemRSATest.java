package com.dalronia.openpass.sksystemcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dalronia.openpass.stubs.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SKSystemRSATest {
    private static final byte[] DATA = "sign me".getBytes(StandardCharsets.UTF_8);

    @Test
    public void signsVerifiesAndEncryptsWithItsKeyPair() {
        SKSystemRSA rsa = new SKSystemRSA(SKSystemRSA.RSA2048);
        byte[] signature = rsa.sign(DATA);
        assertEquals(0, rsa.verify(DATA, signature));
        assertEquals(-1, rsa.verify("sign you".getBytes(StandardCharsets.UTF_8), signature));
        assertEquals(0, new SKSystemRSA().verifyWithPublicKeyInfo(DATA, signature, rsa.getBinPublicKeyInfo()));
        assertEquals(-1, new SKSystemRSA().verifyWithPublicKeyInfo(DATA, signature,
                new SKSystemRSA(SKSystemRSA.RSA2048).getBinPublicKeyInfo()));

        assertArrayEquals(DATA, rsa.decrypt(rsa.encrypt(DATA)));
        assertArrayEquals(rsa.getBinPublicKey(), rsa.PublicKeyInfo2PublicKey(rsa.getBinPublicKeyInfo()));
        assertEquals(-10010, new SKSystemRSA().makeKeyPair("RSA512"));
    }

    @Test
    public void plainPublicKeyOfEverySizeBecomesAReadableKeyInfo() {
        for (String size : new String[]{SKSystemRSA.RSA1024, SKSystemRSA.RSA2048}) {
            SKSystemRSA rsa = new SKSystemRSA(size);
            byte[] publicKey = rsa.getBinPublicKey();
            assertArrayEquals(rsa.getBinPublicKeyInfo(), rsa.PublicKey2PublicKeyInfo(publicKey));
            assertEquals(0, new SKSystemRSA().verifyWithPublicKey(DATA, rsa.sign(DATA), publicKey));
            assertArrayEquals(DATA, rsa.decrypt(new SKSystemRSA().encryptWithPublicKey(DATA, publicKey)));
        }
    }

    @Test
    public void keyStoreKeyPairSignsUntilDeleted() {
        AndroidKeyStoreProvider.register();
        Context context = RuntimeEnvironment.getApplication();
        SKSystemRSA rsa = new SKSystemRSA(SKSystemRSA.RSA2048, true, context);
        byte[] publicKeyInfo = rsa.getBinPublicKeyInfo();
        assertNotNull(publicKeyInfo);

        byte[] signature = new SKSystemRSA().sign(context, DATA);
        assertEquals(0, new SKSystemRSA().verifyWithPublicKeyInfo(DATA, signature, publicKeyInfo));

        rsa.deleteKeyPairOnKeyStore();
        assertNull(new SKSystemRSA().sign(context, DATA));

        new SKSystemRSA(SKSystemRSA.RSA1024, true, context);
        assertEquals(128, new SKSystemRSA().sign(context, DATA).length);
    }
}
