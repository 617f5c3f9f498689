/*
 * Exercises the StrongBiometric plugin through the bridge, with Robolectric's biometric shadows
 * and a keystore provider stub installed before each launch. getBinding is expected to report
 * whether strong biometrics are available and, when they are, a stable installation id and an EC
 * P-256 public key. signChallenge is sent without waiting for its reply. The test then waits for
 * the plugin's biometric prompt, performs the user's action on it, and awaits the reply.
 * Signatures are checked outside the plugin against the public key that getBinding returned.
 */
package com.selnorex.strongbiometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.util.Base64;

import com.cylaza.keystore.AndroidKeyStoreStub;
import com.getcapacitor.BridgeActivity;
import com.selnorex.attendance.BridgeTestSupport;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class StrongBiometricPluginTest {
    /**
     * The UTF-8 bytes of this string are what assertSignedBy expects the returned signature to
     * cover.
     */
    private static final String CHALLENGE = "attendance:2026-12-16T08:30:00Z:nonce-4f1c";

    private BridgeActivity activity;
    private ShadowBiometricManager biometrics;

    @Before
    public void setUp() throws Exception {
        // The device's keystore, after Conscrypt and the JDK's providers.
        Security.addProvider(new AndroidKeyStoreStub());
        biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        // The shadow reports strong biometrics as available in every test unless a test changes it
        // before its first call.
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        activity = BridgeTestSupport.launch();
    }

    @After
    public void removeKeystore() {
        // Security.addProvider does nothing while a provider of the same name is installed.
        // Without this removal, the next test's new stub would not be registered.
        Security.removeProvider("AndroidKeyStore");
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return BridgeTestSupport.call(activity, "StrongBiometric", method, options);
    }

    /** Sends signChallenge, waits (bounded) for the prompt the plugin posts, lets the user act. */
    private JSONObject signWithPrompt(Runnable user) throws Exception {
        // send is used because the plugin answers only after the prompt has been dealt with.
        String callbackId = BridgeTestSupport.send(activity, "StrongBiometric", "signChallenge",
                new JSONObject().put("challenge", CHALLENGE));
        long deadline = System.currentTimeMillis() + 10_000;
        while (ShadowBiometricPrompt.getCurrentPrompt() == null) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no biometric prompt");
            // idleFor moves the main looper's clock ahead by 300 ms and runs whatever falls due,
            // so both posted and delayed work can bring up the prompt. The loop fails after 10
            // seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(5);
        }
        user.run();
        return BridgeTestSupport.awaitReply(activity, callbackId);
    }

    /** Checks the reply's signature over CHALLENGE against a public key from getBinding. */
    private static void assertSignedBy(String publicKeyBase64, JSONObject reply) throws Exception {
        // The stub refuses verification and sits after the platform providers, so this verifier
        // comes from another provider and uses the plain public key.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.NO_WRAP))));
        verifier.update(CHALLENGE.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(reply.getJSONObject("data").getString("signatureBase64"), Base64.NO_WRAP)));
    }

    @Test
    public void getBindingGivesAStableInstallationAndAP256PublicKey() throws Exception {
        JSONObject first = call("getBinding", new JSONObject()).getJSONObject("data");
        JSONObject second = call("getBinding", new JSONObject()).getJSONObject("data");

        assertTrue(first.getBoolean("strongAvailable"));
        assertFalse(first.getString("installationId").isBlank());
        // Two getBinding calls are expected to return the same installation id and public key, so
        // the stored key must be reused rather than replaced.
        assertEquals(first.getString("installationId"), second.getString("installationId"));
        assertEquals(first.getString("publicKeyBase64"), second.getString("publicKeyBase64"));
        assertEquals("EC_P256_SHA256withECDSA", first.getString("keyAlgorithm"));
        ECPublicKey publicKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(first.getString("publicKeyBase64"), Base64.NO_WRAP)));
        // The P-256 group order is a 256-bit number, so this checks the curve and not only the key
        // type.
        assertEquals(256, publicKey.getParams().getOrder().bitLength());
    }

    @Test
    public void getBindingExplainsWhyStrongBiometricsAreUnavailable() throws Exception {
        // A phone without a biometric sensor.
        biometrics.setCanAuthenticate(false);
        biometrics.setAuthenticatorType(0);

        JSONObject data = call("getBinding", new JSONObject()).getJSONObject("data");

        assertFalse(data.getBoolean("strongAvailable"));
        assertEquals("This phone does not provide strong biometric hardware.", data.getString("reason"));
        // When strong biometrics are unavailable, getBinding gives the reason text and no public
        // key.
        assertFalse(data.has("publicKeyBase64"));
    }

    @Test
    public void signChallengeSignsWithTheBoundKeyAfterTheBiometricPrompt() throws Exception {
        String publicKeyBase64 = call("getBinding", new JSONObject()).getJSONObject("data").getString("publicKeyBase64");

        JSONObject reply = signWithPrompt(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);

        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertSignedBy(publicKeyBase64, reply);
    }

    @Test
    public void aBiometricEnrolledAfterBindingReplacesTheInvalidatedKey() throws Exception {
        String oldKey = call("getBinding", new JSONObject()).getJSONObject("data").getString("publicKeyBase64");
        // The stub swaps each key made with invalidation on enrollment for one with no key inside,
        // so the next signing attempt fails at initSign.
        AndroidKeyStoreStub.enrollBiometric();

        JSONObject reply = signWithPrompt(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        String newKey = call("getBinding", new JSONObject()).getJSONObject("data").getString("publicKeyBase64");

        assertTrue(reply.toString(), reply.getBoolean("success"));
        // The sign call is still expected to succeed, using a newly generated key that getBinding
        // then reports and that verifies the signature.
        assertNotEquals(oldKey, newKey);
        assertSignedBy(newKey, reply);
    }

    @Test
    public void signChallengeRejectsABlankChallengeAPromptErrorAndACancel() throws Exception {
        // A challenge of only spaces is refused before any prompt appears, so call can wait for
        // the reply directly.
        assertEquals("A valid biometric challenge is required.",
                call("signChallenge", new JSONObject().put("challenge", "   ")).getJSONObject("error").getString("message"));

        JSONObject error = signWithPrompt(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts. Try again later."));
        // The prompt's error text is passed through unchanged as the error message.
        assertEquals("Too many attempts. Try again later.", error.getJSONObject("error").getString("message"));

        JSONObject cancelled = signWithPrompt(ShadowBiometricPrompt::cancelCurrentSession);
        assertEquals("Authentication canceled", cancelled.getJSONObject("error").getString("message"));
    }
}
