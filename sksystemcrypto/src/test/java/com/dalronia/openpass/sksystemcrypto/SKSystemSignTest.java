package com.dalronia.openpass.sksystemcrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class SKSystemSignTest {

    @Test
    public void signsWithPrivateKeyInfoAndVerifiesWithPublicKeyInfo() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] data = "contract text".getBytes(StandardCharsets.UTF_8);

        SKSystemSign sign = new SKSystemSign();
        byte[] signature = sign.sign("SHA256withRSA", data, pair.getPrivate().getEncoded());
        assertEquals(0, sign.verify(data, signature, pair.getPublic().getEncoded()));
        assertEquals(-1, sign.verify("contract text!".getBytes(StandardCharsets.UTF_8), signature, pair.getPublic().getEncoded()));

        assertEquals(-10002, sign.verify(data, signature, new byte[]{0x30, 0x00}));
        assertNull(sign.sign("SHA256withRSA", data, new byte[]{0x30, 0x00}));
        assertEquals(-10002, sign.getLastErrorCode());
        assertNull(sign.sign("NO-SUCHwithRSA", data, pair.getPrivate().getEncoded()));
        assertEquals(-10001, sign.getLastErrorCode());
    }
}
