/*
 * Checks SKCertManager's sign path and its session handling against MyPassApp through MyPassHost.
 * It covers trust-zone signatures for several request codes, argument and session checks that
 * answer without starting a service, dropping the session on a 1108 answer, an answer that does
 * not decrypt, the UI-resource shortcuts, and listing issued certificates. Most tests start from
 * withSession. One builds a bare host to see the state before initialization. SignedResult unpacks
 * and verifies the signatures.
 */
package com.dalronia.openpass.interfacelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.dalronia.openpass.interfacelib.internal.MyPassHost;
import com.dalronia.openpass.interfacelib.internal.MyPassHost.Reply;
import com.dalronia.openpass.interfacelib.internal.OpenPassClient;
import com.dalronia.openpass.sksystemcrypto.SKAppE2E;
import com.dalronia.openpass.stubs.MyPassApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SignAndSessionTest {
    /**
     * UTF-8 bytes of the signed text. The trust-zone check expects this text to follow $data=
     * directly.
     */
    private static final byte[] DATA = "transfer 100".getBytes(StandardCharsets.UTF_8);

    @Test
    public void trustZoneSignCarriesTheOneTimeKeyInEveryGroup() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        // For code 150 the content is not the plain text, so only its length is checked: it must
        // be more than DATA.length + 300 bytes. The other codes must begin with $data=transfer
        // 100$pubkey=MII, and their signature is verified.
        for (int code : new int[]{104, 135, 137, 150}) {
            Reply reply = SKCertManagerTest.trustZoneSign(host, code);
            assertEquals(Integer.valueOf(0), reply.resultCode);
            // Every trust-zone answer must set cover.
            assertTrue(reply.cover);
            byte[] content = SignedResult.content(code, reply);
            if (code == 150) {
                assertTrue(content.length > DATA.length + 300);
            } else {
                assertTrue(new String(content, StandardCharsets.UTF_8).startsWith("$data=transfer 100$pubkey=MII"));
                SignedResult.check(code, content, reply);
            }
        }
    }

    @Test
    public void badSignRequestsAndMissingSessionsAnswerWithoutSending() throws Exception {
        // A bare host without withSession: OpenPassClient has been reset but not initialized, so
        // the first sign answers 1108.
        MyPassHost host = new MyPassHost();
        Reply notInitialized = new Reply();
        SKCertManager.sign(104, null, DATA, 11, false, 0, null, notInitialized);
        assertEquals(Integer.valueOf(1108), notInitialized.resultCode);

        host.initBehindLicence(new Reply());
        // Each row is {request code, the int argument after the data, data length}. The first row
        // uses code 105, the second passes 9 instead of 11, and the third sends empty data. Each
        // must answer 1100.
        int[][] bad = {{105, 11, DATA.length}, {104, 9, DATA.length}, {104, 11, 0}};
        for (int[] request : bad) {
            Reply reply = new Reply();
            SKCertManager.sign(request[0], null, new byte[request[2]], request[1], false, 0, null, reply);
            assertEquals(Integer.valueOf(1100), reply.resultCode);
        }

        // Once the cipher environment for MyPass is cleared, sign answers 1108 again even though
        // the client is initialized. None of these calls may have started a service.
        SKAppE2E.getInstance().clearCipherEnv(host.activity, MyPassApp.PACKAGE);
        Reply noCipher = new Reply();
        SKCertManager.sign(104, null, DATA, 11, false, 0, null, noCipher);
        assertEquals(Integer.valueOf(1108), noCipher.resultCode);
        assertEquals(null, shadowOf(host.application).getNextStartedService());
    }

    @Test
    public void a1108AnswerDropsTheSession() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        // endSessions makes MyPassApp drop the session, so it answers the detail-page request with
        // 1108. The library must then deactivate its own cipher environment.
        host.myPass.endSessions();
        Reply reply = new Reply();
        SKCertManager.callMyPassPage(SKConstant.REQUEST_CODE_CERT_DETAIL, 0, null, reply);
        host.run();
        assertEquals(Integer.valueOf(1108), reply.resultCode);
        assertFalse(SKAppE2E.getInstance().isCipherEnvActive());
    }

    @Test
    public void anAnswerThatDoesNotDecryptFails() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        Reply reply = new Reply();
        SKCertManager.sign(104, null, DATA, 11, false, 0, null, reply);
        // Takes the request intent the library started and answers through its ResultReceiver
        // without going through MyPassApp. The answer uses 32 zero bytes as signData, which the
        // session cannot decrypt, so the library reports -1.
        Intent request = shadowOf(host.application).getNextStartedService();
        ResultReceiver receiver = request.getBundleExtra("resultReceiverBundle").getParcelable("resultReceiver");
        Bundle forged = new Bundle();
        forged.putInt("resultCode", 0);
        forged.putByteArray("signData", new byte[32]);
        receiver.send(104, forged);
        // Idles the main looper so the answer is handled before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(-1), reply.resultCode);
    }

    @Test
    public void uiResourceVersionAlreadyCurrentOrZipMissing() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        Reply current = new Reply();
        // Version 0 counts as already current: the answer is 0, with a message that contains (0).
        SKCertManager.setUIResourceFile(0, current);
        assertEquals(Integer.valueOf(0), current.resultCode);
        assertTrue(current.message.contains("(0)"));

        Reply missing = new Reply();
        // A zip path that does not exist fails with -1, and no service is started.
        SKCertManager.setUIResourceFile("/no/such/ui.zip", 9, missing);
        assertEquals(Integer.valueOf(-1), missing.resultCode);
        assertEquals(null, shadowOf(host.application).getNextStartedService());
    }

    @Test
    public void listCertificatesGivesTheIssuedOnes() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        Reply issued = new Reply();
        // Issues a certificate first so the list is not empty. The assertions read the last entry,
        // which is expected to be the one just issued.
        SKCertManager.issue(host.licence, "Kim Cheolsu", 5, issued);
        host.run();

        Reply list = new Reply();
        OpenPassClient.getInstance().listCertificates(SKConstant.AUTH_TYPE_ALL, list);
        host.run();
        assertEquals(SKConstant.REQUEST_CODE_GET_CERTIFICATE_LIST, list.requestCode);
        assertEquals(Integer.valueOf(0), list.resultCode);
        CertInfo last = list.certList.lastElement();
        assertTrue(last.getSubjectDn().contains("CN=Kim Cheolsu"));
        assertEquals("MyPass Signing", last.getIssuerCn());
        assertFalse(last.isExpired());
        assertTrue(last.isPasswordYn());
    }
}
