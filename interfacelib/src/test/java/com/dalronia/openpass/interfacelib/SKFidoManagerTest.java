/*
 * Tests SKFidoManager's register, authenticate, transaction-confirm and deregister calls end to
 * end against a local FidoServer, with MyPassHost driving the FIDO screen, the authenticator and
 * the main looper. Each test starts from a host with an open session and sets the manager's static
 * URL, app ID and screen class again, because those settings outlive a test. Results land on a
 * Reply, and runUntil keeps pumping until its resultCode is set. The failure tests check that
 * input errors, a missing MyPass package, server errors and authenticator errors each arrive with
 * their own code and message, and that none of them leaves a registration on the server.
 */
package com.dalronia.openpass.interfacelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalronia.openpass.interfacelib.internal.MyPassHost;
import com.dalronia.openpass.interfacelib.internal.MyPassHost.Reply;
import com.dalronia.openpass.interfacelib.internal.fido.FIDOActivity;
import com.dalronia.openpass.stubs.FidoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SKFidoManagerTest {
    private static final String APP_ID = "com.example.fido";
    private static final String USER = "user01";
    private MyPassHost host;
    private FidoServer server;

    /** The app's own FIDO screen, set with setFidoViewActivity(Class). */
    public static class OwnFidoScreen extends FIDOActivity {
    }

    @Before
    public void openSession() throws Exception {
        // withSession hands back a host whose library has already opened its session with
        // MyPassApp. A new FidoServer is started for each test, and stopServer closes it.
        host = MyPassHost.withSession();
        server = new FidoServer();
        SKFidoManager.setUrl(server.getUrl());
        SKFidoManager.setAppID(APP_ID);
        // Sets the screen class back to null so that a test which set OwnFidoScreen does not pass
        // its screen on to later tests.
        SKFidoManager.setFidoViewActivity((Class) null);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Used by most tests: it registers USER and pumps the host until any result arrives, success
     * or failure, so the caller makes its own assertions on the returned Reply.
     */
    private Reply register() throws Exception {
        Reply reply = new Reply();
        SKFidoManager.register(host.activity, USER, reply);
        host.runUntil(() -> reply.resultCode != null);
        return reply;
    }

    private static void assertSuccess(Reply reply) {
        assertEquals(SKConstant.REQUEST_CODE_FIDO, reply.requestCode);
        // The message that came back is used as the assertion text, so a failure shows why the
        // result code was not 0.
        assertEquals(reply.message, Integer.valueOf(0), reply.resultCode);
    }

    @Test
    public void registerAddsARegistration() throws Exception {
        assertSuccess(register());
        assertTrue(server.isRegistered(APP_ID, USER));
        // After the result is delivered, the FIDO screen the library opened must be finishing.
        assertTrue(host.fidoScreen.get().isFinishing());
    }

    @Test
    public void authenticate() throws Exception {
        register();
        Reply reply = new Reply();
        SKFidoManager.authenticate(host.activity, USER, false, reply);
        host.runUntil(() -> reply.resultCode != null);
        assertSuccess(reply);
    }

    @Test
    public void authenticateWithCompactSign() throws Exception {
        register();
        Reply reply = new Reply();
        SKFidoManager.authenticate(host.activity, USER, true, reply);
        host.runUntil(() -> reply.resultCode != null);
        assertSuccess(reply);
        // Compact sign leaves a public key on SKFidoManager, and it must match the key the server
        // last received.
        assertNotNull(SKFidoManager.getCompactSignPubKey());
        assertEquals(SKFidoManager.getCompactSignPubKey(), server.getLastCompactSignKey());
    }

    @Test
    public void transactionConfirm() throws Exception {
        register();
        Reply reply = new Reply();
        SKFidoManager.transactionConfirm(host.activity, USER, "pay 100 to account 42", reply);
        host.runUntil(() -> reply.resultCode != null);
        assertSuccess(reply);
        assertEquals("pay 100 to account 42", server.getConfirmedTransactions().get(0));
    }

    @Test
    public void deregister() throws Exception {
        register();
        Reply reply = new Reply();
        SKFidoManager.deregister(host.activity, USER, reply);
        host.runUntil(() -> reply.resultCode != null);
        assertSuccess(reply);
        assertFalse(server.isRegistered(APP_ID, USER));
    }

    @Test
    public void setFidoViewActivityStartsTheAppsOwnScreen() throws Exception {
        SKFidoManager.setFidoViewActivity(OwnFidoScreen.class);
        assertSuccess(register());
        Activity screen = host.fidoScreen.get();
        assertTrue(screen instanceof OwnFidoScreen);
    }

    @Test
    public void missingUserUrlOrMyPassStopBeforeTheServer() throws Exception {
        // An empty user answers 1100 and a null URL answers -1 at once, before any pumping. With
        // the MyPass package removed, no callback comes at all.
        Reply noUser = new Reply();
        SKFidoManager.register(host.activity, "", noUser);
        assertEquals(Integer.valueOf(1100), noUser.resultCode);

        SKFidoManager.setUrl(null);
        Reply noUrl = new Reply();
        SKFidoManager.register(host.activity, USER, noUrl);
        assertEquals(Integer.valueOf(-1), noUrl.resultCode);

        SKFidoManager.setUrl(server.getUrl());
        host.removeMyPass();
        Reply noMyPass = new Reply();
        SKFidoManager.register(host.activity, USER, noMyPass);
        // Pumps so that any deferred work runs. resultCode must still be null, because the only
        // report of this case is the toast checked below.
        host.run();
        assertNull(noMyPass.resultCode);
        assertEquals("MyPass가 설치되지 않았습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(server.isRegistered(APP_ID, USER));
    }

    @Test
    public void serverErrorCodeBringsItsMessage() throws Exception {
        register();
        // The second FidoServer has no registration for USER, so authenticate fails there with -1
        // and carries that server's own message. try-with-resources closes the server afterwards.
        try (FidoServer otherServer = new FidoServer()) {
            SKFidoManager.setUrl(otherServer.getUrl());
            Reply reply = new Reply();
            SKFidoManager.authenticate(host.activity, USER, false, reply);
            host.runUntil(() -> reply.resultCode != null);
            assertEquals(Integer.valueOf(-1), reply.resultCode);
            assertEquals("The authenticator is not registered for " + USER, reply.message);
        }
    }

    @Test
    public void authenticatorErrorsAndCancelGiveTheirMessages() throws Exception {
        // Each row pairs an authenticator error code with the message the library builds, which
        // ends with that code in parentheses. The null row stands for a cancel.
        String[][] cases = {
                {"0x0000002", "FIDO 등록을 취소하였습니다. (오류코드 : 0x0000002)"},
                {"0x0000003", "네트워크 오류가 발생하였습니다. (오류코드 : 0x0000003)"},
                {"0x0000004", "FIDO 등록에 실패하였습니다. (오류코드 : 0x0000004)"},
                {"0x0000005", "사용자 인증에 실패하였습니다. (오류코드 : 0x0000005)"},
                {"0x0000006", "FIDO 인증이 등록되어 있지 않습니다. (오류코드 : 0x0000006)"},
                {null, "FIDO 등록에 실패하였습니다."}};
        for (String[] failure : cases) {
            // failNext makes the next authenticator answer fail: with RESULT_CANCELED for the null
            // row, and otherwise with result 11 carrying the code.
            host.authenticator.failNext(failure[0] == null ? Activity.RESULT_CANCELED : 11, failure[0]);
            Reply reply = register();
            assertEquals(Integer.valueOf(-1), reply.resultCode);
            assertEquals(failure[1], reply.message);
        }
        // None of the failed attempts may leave a registration behind.
        assertFalse(server.isRegistered(APP_ID, USER));
    }
}
