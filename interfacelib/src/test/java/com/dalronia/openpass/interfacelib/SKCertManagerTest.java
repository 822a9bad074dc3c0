package com.dalronia.openpass.interfacelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalronia.openpass.interfacelib.development.SKOTPServerEmulator;
import com.dalronia.openpass.interfacelib.internal.MyPassHost;
import com.dalronia.openpass.interfacelib.internal.OpenPassClient;
import com.dalronia.openpass.interfacelib.internal.MyPassHost.Reply;
import com.dalronia.openpass.sksystemcrypto.SKAppE2E;
import com.dalronia.openpass.sksystemcrypto.SKSystemRSA;
import com.dalronia.openpass.sksystemcrypto.SKUtil;
import com.dalronia.openpass.stubs.MyPassApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SKCertManagerTest {
    private static final byte[] DATA = "transfer 100".getBytes(StandardCharsets.UTF_8);

    /** A useTrustZone sign, which also makes the one-time key pair. */
    static Reply trustZoneSign(MyPassHost host, int requestCode) throws Exception {
        Reply reply = new Reply();
        SKCertManager.sign(requestCode, null, DATA, SKConstant.AUTH_TYPE_PASSWORD, true, SKConstant.POLICY_MODE_ALL, "nonce", reply);
        host.runUntil(() -> reply.resultCode != null);
        return reply;
    }

    @Test
    public void initMyPassRefusesUntilTheLicenceAndOpensTheSession() throws Exception {
        MyPassHost host = new MyPassHost();
        Reply reply = new Reply();
        assertEquals(1100, SKCertManager.initMyPass(null, host.licence, SKCertManager.LAUNCH_MODE_REAL, reply));
        host.removeMyPass();
        assertEquals(1103, SKCertManager.initMyPass(host.activity, host.licence, SKCertManager.LAUNCH_MODE_REAL, reply));
        host.installMyPass(false);
        assertEquals(1111, SKCertManager.initOpenPass(host.activity, host.licence, SKCertManager.LAUNCH_MODE_REAL, reply));
        host.installMyPass(true);
        assertEquals(1100, SKCertManager.initMyPass(host.activity, host.licence, 3, reply));
        assertEquals(1201, SKCertManager.initMyPass(host.activity, host.licence, SKCertManager.LAUNCH_MODE_REAL, reply));
        assertEquals(1201, SKCertManager.initMyPass(host.activity, host.licence, SKCertManager.LAUNCH_MODE_TEST, reply));
        assertFalse(SKCertManager.isInitialized());

        Reply session = new Reply();
        host.initBehindLicence(session);
        assertEquals(101, session.requestCode);
        assertEquals(Integer.valueOf(0), session.resultCode);
        assertTrue(SKCertManager.isInitialized());
        assertTrue(SKAppE2E.getInstance().isCipherEnvActive());
    }

    @Test
    public void getMyPassVersion() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        Reply reply = new Reply();
        SKCertManager.getMyPassVersion(host.activity, reply);
        host.run();
        assertEquals(SKConstant.REQUEST_CODE_GET_MYPASS_VERSION, reply.requestCode);
        assertEquals(Integer.valueOf(0), reply.resultCode);
        assertTrue(new JSONObject(reply.message).has("deviceId"));
    }

    @Test
    public void restoreInstanceStateChecksContextModeAndLicence() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        assertEquals(1100, SKCertManager.restoreInstanceState(null, host.licence, SKCertManager.LAUNCH_MODE_REAL));
        assertEquals(1100, SKCertManager.restoreInstanceState(host.activity, host.licence, 0));
        assertEquals(1201, SKCertManager.restoreInstanceState(host.activity, host.licence, SKCertManager.LAUNCH_MODE_REAL));
    }

    @Test
    public void installMyPassOpensTheStorePage() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        SKCertManager.installMyPass();
        host.run();
        Intent market = host.otherActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + MyPassApp.PACKAGE, market.getDataString());
    }

    @Test
    public void callMyPassPageGoesThroughTheTransparentScreen() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        for (int page : new int[]{SKConstant.REQUEST_CODE_REGISTER_PASSWORD_CERT, SKConstant.REQUEST_CODE_REMOVE_APP_PASSWORD}) {
            Reply reply = new Reply();
            SKCertManager.callMyPassPage(page, SKConstant.POLICY_MODE_ALL, "policy-a", reply);
            host.run();
            assertEquals(page, reply.requestCode);
            assertEquals(Integer.valueOf(0), reply.resultCode);
            assertEquals(page, new JSONObject(reply.message).getInt("page"));
        }
        Reply unknown = new Reply();
        SKCertManager.callMyPassPage(199, 0, null, unknown);
        assertEquals(Integer.valueOf(-1), unknown.resultCode);
    }

    @Test
    public void signEverySignCode() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        int[] codes = {104, 106, 107, 109, 134, 139, 135, 136, 137, 138, 150, 151};
        for (int code : codes) {
            Reply reply = new Reply();
            SKCertManager.sign(code, "cn=Hong Gildong", DATA, SKConstant.AUTH_TYPE_PIN, false, SKConstant.POLICY_MODE_ALL, "nonce", reply);
            host.run();
            assertEquals(code, reply.requestCode);
            assertEquals(Integer.valueOf(0), reply.resultCode);
            SignedResult.check(code, DATA, reply);
        }
    }

    @Test
    public void compactSignUsesTheOneTimeKeyPair() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        assertNull(SKCertManager.compactSign(DATA));
        Reply signed = trustZoneSign(host, SKConstant.REQUEST_CODE_KOSCOM_FULL_SIGN);
        byte[] publicKey = SKUtil.b642bin(SignedResult.publicKeyOf(signed));

        byte[] compact = SKCertManager.compactSign(DATA);
        assertEquals(0, new SKSystemRSA().verifyWithPublicKey(DATA, compact, publicKey));
    }

    @Test
    public void issueMakesACertificate() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        Reply reply = new Reply();
        SKCertManager.issue(host.licence, "Hong Gildong", 1, reply);
        host.run();
        assertEquals(SKConstant.REQUEST_CODE_ISSUE_CERT_WITH_INFO, reply.requestCode);
        assertEquals(Integer.valueOf(0), reply.resultCode);
        assertTrue(new JSONObject(reply.message).getString("subjectDn").contains("CN=Hong Gildong"));

        Reply wrongValidity = new Reply();
        SKCertManager.issue(host.licence, "Hong Gildong", 3, wrongValidity);
        assertEquals(Integer.valueOf(1100), wrongValidity.resultCode);
    }

    @Test
    public void getTokenReadsTheTaggedValue() throws Exception {
        MyPassHost.withSession();
        assertEquals("xyz", SKCertManager.getToken("$data=abc$pubkey=xyz", "pubkey"));
        assertNull(SKCertManager.getToken("$data=abc", "pubkey"));
    }

    @Test
    public void requestOTPIdJoinsPolicyAppAndCompany() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        String appId = host.application.getPackageName();
        assertEquals("MTS01@" + appId + "@C001", SKCertManager.requestOTPId("MTS01", true));
        assertEquals("MTS01@0@C001", SKCertManager.requestOTPId("MTS01", false));
    }

    @Test
    public void registerOTPAndMakeOTPValueVerifyAtTheOtpServer() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        SKOTPServerEmulator server = new SKOTPServerEmulator(host.application);
        Reply registered = new Reply();
        SKCertManager.registerOTP("otp-0001", server.getPublicKeyB64(), server.getRandomB64(), registered);
        host.run();
        assertEquals(SKConstant.REQUEST_CODE_ISSUE_OTP, registered.requestCode);
        assertEquals(Integer.valueOf(0), registered.resultCode);
        assertTrue(server.registerOTP(registered.otpId, registered.otpValue, registered.otpClientKey));

        Reply value = new Reply();
        SKCertManager.makeOTPValue("otp-0001", server.getPublicKeyB64(), server.getRandomB64(), value);
        host.run();
        assertEquals(SKConstant.REQUEST_CODE_MAKE_OTP_VALUE, value.requestCode);
        assertEquals(Integer.valueOf(0), value.resultCode);
        assertTrue(server.verifyOTPValue(value.otpId, value.otpValue));
    }

    @Test
    public void setUIResourceFileInstallsTheZip() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        File zip = File.createTempFile("ui-resource", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ui.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        Reply reply = new Reply();
        SKCertManager.setUIResourceFile(zip.getPath(), 7, reply);
        host.run();
        assertEquals(SKConstant.REQUEST_CODE_SET_UI_RESOURCE_FILE, reply.requestCode);
        assertEquals(Integer.valueOf(0), reply.resultCode);
        assertTrue(reply.message.startsWith(zip.getName()));
    }

    @Test
    public void setUIResourceFileZipsTheAppsAssets() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        Reply reply = new Reply();
        SKCertManager.setUIResourceFile(8, reply);
        host.runUntil(() -> reply.resultCode != null);
        assertEquals("ExampleApp.zip installed (1 entries)", reply.message);
        assertEquals(Integer.valueOf(0), reply.resultCode);

        // An app whose UI resource is one asset file, under a company folder not made yet.
        MyPassHost.set(OpenPassClient.getInstance(), "companyId", "C002");
        MyPassHost.set(OpenPassClient.getInstance(), "appName", "SingleFileApp");
        Reply single = new Reply();
        SKCertManager.setUIResourceFile(9, single);
        host.runUntil(() -> single.resultCode != null);
        assertEquals("SingleFileApp.zip installed (1 entries)", single.message);
    }

    @Test
    public void showErrorPopupOffersTheStore() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        SKCertManager.showErrorPopup(SKConstant.RESULT_CODE_FAIL);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SKCertManager.showErrorPopup(SKConstant.RESULT_CODE_ERROR_NOT_INSTALL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("설치"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals("market://details?id=" + MyPassApp.PACKAGE, host.otherActivities.get(0).getDataString());
    }

    @Test
    public void isInitializedAndClearOnBothManagers() throws Exception {
        MyPassHost host = MyPassHost.withSession();
        assertTrue(SKCertManager.isInitialized());
        assertTrue(SKFidoManager.isInitialized());

        SKCertManager.clear();
        assertFalse(SKCertManager.isInitialized());
        assertTrue(SKFidoManager.isInitialized());
        assertTrue(SKAppE2E.getInstance().isCipherEnvActive());
        SKFidoManager.clear();
        assertFalse(SKFidoManager.isInitialized());
        assertFalse(SKAppE2E.getInstance().isCipherEnvActive());
    }
}
