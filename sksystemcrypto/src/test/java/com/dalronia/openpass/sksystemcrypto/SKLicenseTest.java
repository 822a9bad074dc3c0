/*
 * Signs a license with a fresh 2048-bit RSA key and checks that SKLicense accepts it with the
 * matching base64 public key, exposing the app and company IDs afterwards. It then changes one
 * byte inside the base64 licenseInfo field, and separately tries an unrelated public key. Both
 * cases must be rejected.
 */
package com.dalronia.openpass.sksystemcrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SKLicenseTest {

    @Test
    public void licenseVerifiesWithItsKeyAndNotOnceOneByteChanges() throws Exception {
        SKSystemRSA rsa = new SKSystemRSA(SKSystemRSA.RSA2048);
        SKLicense maker = new SKLicense();
        maker.setAppID("com.example.app");
        maker.setAppName("Example");
        maker.setCompanyID("C001");
        maker.setCompanyName("Example Company");
        String license = maker.makeLicense(rsa);
        assertNotNull(license);
        String publicKey = SKUtil.bin2b64(rsa.getBinPublicKey());

        SKLicense reader = new SKLicense();
        assertTrue(reader.isValidLicense(license, publicKey));
        assertEquals("com.example.app", reader.getAppID());
        assertEquals("C001", reader.getCompanyID());

        JSONObject json = new JSONObject(license);
        byte[] info = SKUtil.b642bin(json.getString("licenseInfo"));
        String text = new String(info, "UTF-8");
        // indexOf gives the start of "C001", and +3 lands on its last character, which becomes '2'
        // ("C002"). This relies on the text before it being single-byte, so that character and
        // byte positions agree.
        int at = text.indexOf("C001") + 3;
        info[at] = (byte) '2';
        json.put("licenseInfo", SKUtil.bin2b64(info));
        assertFalse(new SKLicense().isValidLicense(json.toString(), publicKey));

        String otherKey = SKUtil.bin2b64(new SKSystemRSA(SKSystemRSA.RSA2048).getBinPublicKey());
        // The untouched license fails against another key pair's public key, so verification
        // depends on the key and not only on the JSON layout.
        assertFalse(new SKLicense().isValidLicense(license, otherKey));
    }
}
