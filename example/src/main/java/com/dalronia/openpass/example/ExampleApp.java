package com.dalronia.openpass.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dalronia.openpass.interfacelib.SKCertManager;
import com.dalronia.openpass.sksystemcrypto.SKLicense;
import com.dalronia.openpass.sksystemcrypto.SKSystemECC;
import com.dalronia.openpass.sksystemcrypto.SKSystemRSA;
import com.dalronia.openpass.sksystemcrypto.SKUtil;
import com.dalronia.openpass.stubs.AndroidKeyStoreProvider;
import com.dalronia.openpass.stubs.MyPassApp;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * An app calling the libraries, with Robolectric as its Android host (JUnit only starts it). The
 * host's part registers the keystore stand-in, installs the MyPass stand-in and hands it the
 * intents the library starts; the rest is what an app does.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.register();
        MyPassApp myPass = new MyPassApp();
        PackageInfo info = new PackageInfo();
        info.packageName = MyPassApp.PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MyPassApp.PACKAGE;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);

        SKLicense licence = new SKLicense();
        licence.setAppID(app.getPackageName());
        licence.setAppName("ExampleApp");
        licence.setCompanyID("C001");
        licence.setCompanyName("Example Company");
        String licenceData = licence.makeLicense(new SKSystemRSA(SKSystemRSA.RSA2048));
        int init = SKCertManager.initMyPass(app, licenceData, SKCertManager.LAUNCH_MODE_REAL,
                (requestCode, resultCode, message) -> System.out.println("initMyPass answered " + resultCode + ": " + message));
        System.out.println("initMyPass: " + init + (init == 1201
                ? " - the licence does not verify: signing, OTP and FIDO need a licence from the vendor" : ""));

        SKCertManager.getMyPassVersion(app, (requestCode, resultCode, message) ->
                System.out.println("getMyPassVersion: " + resultCode + " " + message));
        Intent request;
        while ((request = shadowOf(app).getNextStartedService()) != null) {
            myPass.handle(request);
        }
        shadowOf(Looper.getMainLooper()).idle();

        SKSystemECC alice = new SKSystemECC(SKSystemECC.CURVE_SECP256R1);
        SKSystemECC bob = new SKSystemECC(SKSystemECC.CURVE_SECP256R1);
        alice.makeECDHWithPublicKeyInfo(bob.getPublicKeyInfo());
        bob.makeECDHWithPublicKey(alice.getPublicKey());
        System.out.println("ECDH: two P-256 keys agree on the same secret: " + Arrays.equals(alice.getECDH(), bob.getECDH())
                + " (" + SKUtil.bin2hex(alice.getECDH()).substring(0, 16) + "...)");
    }
}
