/*
 * Plays the host app and the device for the library's tests. One MyPassApp and one licence-signing
 * key are kept for the whole JVM. Each new host resets OpenPassClient and the SKCallback statics,
 * installs the MyPass package and signs a licence for this application. initBehindLicence then
 * brings the client to an open session. run and runUntil are the loop that moves intents between
 * the library, MyPassApp, the FIDO screen and MyPassAuthenticator. A test builds a host, calls the
 * library with a Reply, then pumps before asserting.
 */
package com.dalronia.openpass.interfacelib.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.dalronia.openpass.interfacelib.CertInfo;
import com.dalronia.openpass.interfacelib.SKCallback;
import com.dalronia.openpass.sksystemcrypto.SKAppE2E;
import com.dalronia.openpass.sksystemcrypto.SKLicense;
import com.dalronia.openpass.sksystemcrypto.SKSystemRSA;
import com.dalronia.openpass.stubs.AndroidKeyStoreProvider;
import com.dalronia.openpass.stubs.MyPassApp;
import com.dalronia.openpass.stubs.MyPassAuthenticator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: registers the keystore stand-in, installs the MyPass package,
 * hands each intent the library starts for it to the MyPass stand-in and runs the main looper.
 * {@link #initBehindLicence} leaves OpenPassClient as a verified licence would and takes the
 * handshake steps that follow the check.
 */
public class MyPassHost {
    /**
     * Created by the first host and reused by all later ones, so every licence is signed with the
     * same key. Session state is cleared for each host instead.
     */
    private static MyPassApp sharedMyPass;
    private static SKSystemRSA licenceKey;

    public final MyPassApp myPass;
    public final Application application = RuntimeEnvironment.getApplication();
    public final Activity activity;
    public final String licence;
    /** Intents started for other packages or classes, left for the test. */
    public final List<Intent> otherActivities = new ArrayList<>();
    public final MyPassAuthenticator authenticator = new MyPassAuthenticator();
    /** The FIDO screen last opened from the intent FidoClient started. */
    public ActivityController<? extends Activity> fidoScreen;

    public MyPassHost() throws Exception {
        // Only the first host creates MyPassApp and the RSA key.
        if (sharedMyPass == null) {
            sharedMyPass = new MyPassApp();
            licenceKey = new SKSystemRSA(SKSystemRSA.RSA2048);
        }
        myPass = sharedMyPass;
        // Ends sessions left over from an earlier test, so each host starts without one.
        myPass.endSessions();
        AndroidKeyStoreProvider.register();
        // Clears the OpenPassClient singleton and the four static callbacks, so no client or Reply
        // from an earlier test is still reachable.
        setStatic(OpenPassClient.class, "instance", null);
        SKCallback.messageCallback = null;
        SKCallback.signCallback = null;
        SKCallback.certListCallback = null;
        SKCallback.otpCallback = null;
        installMyPass(true);
        // This activity is the caller context for every library call the tests make.
        activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();

        // The licence names this application's package as its app ID, and the shared key signs it.
        SKLicense maker = new SKLicense();
        maker.setLicenseVersion("1");
        maker.setAppID(application.getPackageName());
        maker.setAppName("ExampleApp");
        maker.setCompanyID("C001");
        maker.setCompanyName("Example Company");
        licence = maker.makeLicense(licenceKey);
    }

    /** A host whose library has opened its session with the MyPass stand-in behind the licence check. */
    public static MyPassHost withSession() throws Exception {
        MyPassHost host = new MyPassHost();
        Reply reply = new Reply();
        host.initBehindLicence(reply);
        // Fails at once unless the handshake answered 0, so tests built on withSession can count
        // on an open session.
        assertEquals(Integer.valueOf(0), reply.resultCode);
        return host;
    }

    /**
     * Adds the MyPass package to Robolectric's package manager. enabled sets the application's
     * enabled flag.
     */
    public void installMyPass(boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = MyPassApp.PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MyPassApp.PACKAGE;
        info.applicationInfo.enabled = enabled;
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    public void removeMyPass() {
        shadowOf(application.getPackageManager()).removePackage(MyPassApp.PACKAGE);
    }

    /** What the library's callbacks last handed back; the first two values are as the library passes them. */
    public static class Reply implements SKCallback.MessageCallback, SKCallback.SignCallback,
            SKCallback.CertListCallback, SKCallback.OtpCallback {
        /**
         * requestCode stays 0 until a callback comes. resultCode is boxed so that null means no
         * callback yet, which the runUntil conditions in the tests rely on.
         */
        public int requestCode;
        public Integer resultCode;
        public String message;
        public String signData;
        public String certificateData;
        public boolean cover;
        public Vector<CertInfo> certList;
        public String otpId;
        public String otpValue;
        public String otpClientKey;

        @Override
        public void onResult(int requestCode, int resultCode, String message) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.message = message;
        }

        @Override
        public void onResult(int requestCode, int resultCode, String message, String signData, String certificateData, boolean cover) {
            // Each richer overload stores the common three values through the basic one, so
            // resultCode is set whichever callback fires.
            onResult(requestCode, resultCode, message);
            this.signData = signData;
            this.certificateData = certificateData;
            this.cover = cover;
        }

        @Override
        public void onResult(int requestCode, int resultCode, String message, Vector<CertInfo> certList) {
            onResult(requestCode, resultCode, message);
            this.certList = certList;
        }

        @Override
        public void onResult(int requestCode, int resultCode, String message, String otpId, String otpValue, String otpClientKey) {
            onResult(requestCode, resultCode, message);
            this.otpId = otpId;
            this.otpValue = otpValue;
            this.otpClientKey = otpClientKey;
        }
    }

    /**
     * initialize answers 1201 for our licence, having set the mode, context and service package.
     * The app and company fields are then set from the parsed (never verified) licence, and the
     * steps initialize takes after the check follow: a new cipher environment, the nonce, the
     * callback that creates the clients on success, and the 101 request.
     */
    public void initBehindLicence(SKCallback.MessageCallback callback) throws Exception {
        OpenPassClient client = OpenPassClient.getInstance();
        // The private fields are written by reflection. Their names must match OpenPassClient's
        // fields, or getDeclaredField throws NoSuchFieldException.
        assertEquals(1201, client.initialize(activity, licence, OpenPassClient.MODE_UNBOUND, callback));
        SKLicense parsed = new SKLicense();
        parsed.parseLicense(licence);
        set(client, "appId", parsed.getAppID());
        set(client, "appName", parsed.getAppName());
        set(client, "companyId", parsed.getCompanyID());
        set(client, "companyName", parsed.getCompanyName());

        // Clears any environment for the MyPass package before preparing a new one. This follows
        // the order SKAppE2ETest uses for a new session.
        SKAppE2E.getInstance().clearCipherEnv(activity, MyPassApp.PACKAGE);
        SKAppE2E.getInstance().prepareCipherEnv(activity, "secp256r1", MyPassApp.PACKAGE, true);
        String clientPublicKey = SKAppE2E.getInstance().getB64MyPublicKeyInfo();
        String clientNonce = SKAppE2E.getInstance().createB64Nonce();
        set(client, "clientNonce", clientNonce);
        Method createClient = OpenPassClient.class.getDeclaredMethod("createClient", OpenPassClient.AuthType.class);
        createClient.setAccessible(true);
        // Wraps the caller's callback: on result 0 it first creates the CERT and FIDO clients
        // through the private createClient, so both exist by the time the caller sees 0.
        SKCallback.messageCallback = (requestCode, resultCode, resultMessage) -> {
            if (resultCode == 0) {
                try {
                    createClient.invoke(client, OpenPassClient.AuthType.CERT);
                    createClient.invoke(client, OpenPassClient.AuthType.FIDO);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            callback.onResult(requestCode, resultCode, resultMessage);
        };
        Bundle request = new Bundle();
        request.putString("clientPublicKey", clientPublicKey);
        request.putString("clientNonce", clientNonce);
        // The request goes out as a started service. run hands it to MyPassApp, whose answer comes
        // back through the wrapped callback.
        client.startIntentService(client.buildRequestIntent(request, 101));
        run();
    }

    /**
     * Hands started MyPass intents to the stand-in, opens the FIDO screen the library starts and
     * gives it the authenticator's result, and runs the main looper until all are quiet.
     */
    public void run() throws Exception {
        // Repeats until a pass handles no service and no known activity, since handling one intent
        // can start more.
        boolean busy = true;
        while (busy) {
            // Idles first, so posted work runs and can start intents that this same pass picks up.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent service;
            while ((service = shadowOf(application).getNextStartedService()) != null) {
                myPass.handle(service);
                busy = true;
            }
            Intent started;
            while ((started = shadowOf(application).getNextStartedActivity()) != null) {
                // An intent with no component gets an empty class name and so falls through to the
                // later branches.
                String screen = started.getComponent() == null ? "" : started.getComponent().getClassName();
                busy = true;
                // MyPass's transaction activity is handed to MyPassApp in the same way as a
                // service.
                if (MyPassApp.TRANS_ACTIVITY.equals(screen) && MyPassApp.PACKAGE.equals(started.getPackage())) {
                    myPass.handle(started);
                } else if (MyPassAuthenticator.SELECT_AUTHENTICATOR.equals(screen)) {
                    // The authenticator picker is never opened. Its answer goes straight back to
                    // the FIDO screen as an activity result, so fidoScreen must already have been
                    // built by an earlier AUTHTYPE intent.
                    MyPassAuthenticator.Answer answer = authenticator.answer(started);
                    shadowOf(fidoScreen.get()).receiveResult(started, answer.resultCode, answer.data);
                } else if (started.hasExtra("AUTHTYPE")) {
                    // Any other intent carrying AUTHTYPE counts as the FIDO screen and is built
                    // from its own class name. This is how OwnFidoScreen gets started.
                    fidoScreen = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), started).setup();
                } else {
                    otherActivities.add(started);
                    // An intent no branch handles does not by itself keep the loop running.
                    busy = false;
                }
            }
        }
    }

    /** Runs as {@link #run} until done holds, giving background threads time; at most 30 s. */
    public void runUntil(BooleanSupplier done) throws Exception {
        // When the 30 s run out, the wait ends without failing. Callers find out through their
        // assertions on the Reply.
        long end = System.currentTimeMillis() + 30_000;
        run();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeping between pumps gives work on other threads time to post its results.
            Thread.sleep(10);
            run();
        }
    }

    /**
     * Looks the field up only on the target's own class, so a field declared in a superclass is
     * not found.
     */
    public static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
