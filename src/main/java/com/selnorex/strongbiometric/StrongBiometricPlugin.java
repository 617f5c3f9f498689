/*
 * Exposes a Capacitor plugin that binds this installation to an EC P-256 key in the Android
 * keystore and signs caller-supplied challenges only after a strong biometric check. getBinding
 * checks for Android 11 and a strong biometric, creates the key and a stored installation ID if
 * needed, and returns the Base64 public key. signChallenge repeats those checks, then posts a
 * biometric prompt to the main thread, retrying while the fragment state is saved. The key signs
 * only within five seconds of a strong biometric success, so signing runs in the success callback.
 * Both methods share one key alias.
 */
package com.selnorex.strongbiometric;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;
import java.util.concurrent.Executor;

@CapacitorPlugin(name = "StrongBiometric")
public class StrongBiometricPlugin extends Plugin {
    /**
     * Both plugin methods read and write this one keystore entry. Changing the alias makes the
     * next call generate a new key pair with a different public key.
     */
    private static final String KEY_ALIAS = "cylaza_attendance_biometric_key_v2";
    /**
     * Private preferences file that holds only the installation ID under the key below.
     */
    private static final String PREFS_NAME = "cylaza_trusted_device";
    private static final String INSTALLATION_ID_KEY = "installation_id";
    /**
     * After a strong biometric success the key stays usable for this many seconds. The signature
     * in onAuthenticationSucceeded must be made inside that window.
     */
    private static final int AUTH_VALIDITY_SECONDS = 5;

    /**
     * Always resolves when strong biometrics are missing, returning strongAvailable false and a
     * reason. It rejects only when key or ID setup throws.
     */
    @PluginMethod
    public void getBinding(PluginCall call) {
        try {
            JSObject result = new JSObject();
            // Build.VERSION_CODES.R is API 30 (Android 11), the level that added
            // setUserAuthenticationParameters, which the key spec needs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                result.put("strongAvailable", false);
                result.put("reason", "Android 11 or newer is required for cryptographically bound strong biometric attendance.");
                call.resolve(result);
                return;
            }

            // Accepts only BIOMETRIC_STRONG, so a device with only weak biometrics or only a PIN
            // reports unavailable.
            int availability = BiometricManager.from(getContext()).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
            );
            if (availability != BiometricManager.BIOMETRIC_SUCCESS) {
                result.put("strongAvailable", false);
                result.put("reason", biometricUnavailableReason(availability));
                call.resolve(result);
                return;
            }

            // Creating or loading the key needs no user authentication, so no prompt appears here.
            // An invalidated key is silently replaced, giving a new public key.
            KeyPair keyPair = getOrCreateKeyPair();
            result.put("strongAvailable", true);
            result.put("installationId", getOrCreateInstallationId());
            // NO_WRAP keeps the encoded public key on one line with no line breaks.
            result.put("publicKeyBase64", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
            result.put("keyAlgorithm", "EC_P256_SHA256withECDSA");
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("Unable to prepare strong biometric device binding.", exception);
        }
    }

    /**
     * Unlike getBinding, it rejects in every unavailable case. On success it resolves later, from
     * the biometric callback, not from this method.
     */
    @PluginMethod
    public void signChallenge(PluginCall call) {
        String challenge = call.getString("challenge");
        // A missing challenge gives null. A blank one or one of 2049+ characters is rejected.
        // Exactly 2048 characters is accepted.
        if (challenge == null || challenge.isBlank() || challenge.length() > 2048) {
            call.reject("A valid biometric challenge is required.");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            call.reject("Strong biometric signing requires Android 11 or newer.");
            return;
        }

        int availability = BiometricManager.from(getContext()).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
        );
        if (availability != BiometricManager.BIOMETRIC_SUCCESS) {
            call.reject(biometricUnavailableReason(availability));
            return;
        }

        try {
            // If enrollment changed since getBinding, a fresh key is made here. Its signature will
            // not match the public key reported earlier.
            KeyPair keyPair = getOrCreateKeyPair();
            PrivateKey privateKey = keyPair.getPrivate();
            FragmentActivity activity = getActivity();
            if (activity == null) {
                call.reject("Android activity is not available for biometric verification.");
                return;
            }
            // The call stays pending after this returns. Every later path resolves or rejects it
            // exactly once.
            showBiometricPromptWhenReady(activity, privateKey, challenge, call, 0);
        } catch (Exception exception) {
            call.reject(
                    "Unable to prepare strong biometric verification: "
                            + exception.getClass().getSimpleName()
                            + ": "
                            + (exception.getMessage() != null ? exception.getMessage() : "no additional details"),
                    exception
            );
        }
    }

    // Shows the prompt on the main thread, retrying while the fragment manager cannot host it yet.
    private void showBiometricPromptWhenReady(
            FragmentActivity activity,
            PrivateKey privateKey,
            String challenge,
            PluginCall call,
            int retryCount
    ) {
        // The first attempt waits 300 ms and each retry 250 ms. With retries 1 to 4, the fifth and
        // last attempt runs about 1300 ms after the first post.
        long delay = retryCount == 0 ? 300L : 250L;
        // BiometricPrompt must be built and shown on the main thread, so the work is posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    call.reject("Android activity closed before biometric verification could start.");
                    return;
                }
                // With state saved, adding the prompt's fragment would throw. At retryCount 4 the
                // call is rejected instead of retrying again.
                if (activity.getSupportFragmentManager().isStateSaved()) {
                    if (retryCount < 4) {
                        showBiometricPromptWhenReady(activity, privateKey, challenge, call, retryCount + 1);
                    } else {
                        call.reject("Biometric verification could not start because the Android screen is still changing.");
                    }
                    return;
                }

                // The callbacks run on the main thread, so call.resolve and call.reject are
                // invoked there.
                Executor executor = ContextCompat.getMainExecutor(getContext());
                BiometricPrompt biometricPrompt = new BiometricPrompt(
                        activity,
                        executor,
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                                // Cancellation, the Cancel button and lockout arrive here. The
                                // call is rejected with the platform's message when one is given.
                                call.reject(errString != null ? errString.toString() : "Biometric authentication was cancelled.");
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                // A rejected biometric leaves the prompt open and the call
                                // pending, so the user can try again.
                                super.onAuthenticationFailed();
                            }

                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
                                super.onAuthenticationSucceeded(authenticationResult);
                                try {
                                    // No CryptoObject is passed to the prompt. Signing works only
                                    // because the time-bound key was unlocked by this success. The
                                    // challenge's UTF-8 bytes are hashed with SHA-256 and signed
                                    // with ECDSA.
                                    Signature signature = Signature.getInstance("SHA256withECDSA");
                                    signature.initSign(privateKey);
                                    signature.update(challenge.getBytes(StandardCharsets.UTF_8));
                                    byte[] signed = signature.sign();
                                    JSObject response = new JSObject();
                                    // Java's SHA256withECDSA yields a DER-encoded signature, sent
                                    // as single-line Base64.
                                    response.put("signatureBase64", Base64.encodeToString(signed, Base64.NO_WRAP));
                                    call.resolve(response);
                                } catch (Exception exception) {
                                    call.reject(
                                            "Biometric succeeded but secure challenge signing failed: "
                                                    + exception.getClass().getSimpleName()
                                                    + ": "
                                                    + (exception.getMessage() != null ? exception.getMessage() : "no additional details"),
                                            exception
                                    );
                                }
                            }
                        }
                );

                // Without device credentials among the allowed authenticators, the builder
                // requires negative button text. Omitting setNegativeButtonText makes build throw.
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Verify attendance")
                        .setSubtitle("Use your enrolled strong biometric")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        .setNegativeButtonText("Cancel")
                        .build();
                biometricPrompt.authenticate(promptInfo);
            } catch (IllegalStateException exception) {
                // Only an IllegalStateException whose message mentions FragmentManager is retried,
                // within the same four-retry limit. Others are rejected at once.
                if (retryCount < 4 && exception.getMessage() != null && exception.getMessage().contains("FragmentManager")) {
                    showBiometricPromptWhenReady(activity, privateKey, challenge, call, retryCount + 1);
                    return;
                }
                call.reject(
                        "Unable to start strong biometric verification: "
                                + exception.getClass().getSimpleName()
                                + ": "
                                + (exception.getMessage() != null ? exception.getMessage() : "no additional details"),
                        exception
                );
            } catch (Exception exception) {
                call.reject(
                        "Unable to start strong biometric verification: "
                                + exception.getClass().getSimpleName()
                                + ": "
                                + (exception.getMessage() != null ? exception.getMessage() : "no additional details"),
                        exception
                );
            }
        }, delay);
    }

    /**
     * Returns the existing pair unless the key was permanently invalidated. In that case, or when
     * none exists, it generates a new one under the same alias.
     */
    private KeyPair getOrCreateKeyPair() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded before use. It takes a null parameter because it has no
        // file or password.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            try {
                // A biometric enrolled after the key was made invalidates it for good, which
                // initSign reports before any prompt; such a key is deleted and replaced below.
                // Without a recent biometric success initSign throws
                // UserNotAuthenticatedException, which leaves the key in use.
                Signature.getInstance("SHA256withECDSA").initSign(entry.getPrivateKey());
            } catch (KeyPermanentlyInvalidatedException invalidated) {
                keyStore.deleteEntry(KEY_ALIAS);
            } catch (UserNotAuthenticatedException notAuthenticatedYet) {}
            // This is false only after the delete above, which makes the method fall through to
            // generate a replacement.
            if (keyStore.containsAlias(KEY_ALIAS)) {
                // The keystore keeps the public key inside the entry's certificate, so it is read
                // from there.
                return new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
            }
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore"
        );
        // Sign/verify key on the secp256r1 curve with SHA-256 only. Every use needs a strong
        // biometric within the last AUTH_VALIDITY_SECONDS. Enrolling a new biometric invalidates
        // it permanently.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(
                        AUTH_VALIDITY_SECONDS,
                        KeyProperties.AUTH_BIOMETRIC_STRONG
                )
                .setInvalidatedByBiometricEnrollment(true)
                .build();
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    /**
     * The ID persists across launches until app data is cleared. Unlike the key, it is not
     * replaced when the key is regenerated.
     */
    private String getOrCreateInstallationId() {
        SharedPreferences preferences = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String existing = preferences.getString(INSTALLATION_ID_KEY, null);
        // A stored blank value is treated as absent and overwritten with a new UUID.
        if (existing != null && !existing.isBlank()) {
            return existing;
        }
        String generated = UUID.randomUUID().toString();
        // apply writes asynchronously. The generated value is returned at once, so this call does
        // not wait for the write.
        preferences.edit().putString(INSTALLATION_ID_KEY, generated).apply();
        return generated;
    }

    /**
     * Maps four canAuthenticate codes to user-facing messages. Each other non-success code gets
     * the final generic message.
     */
    private String biometricUnavailableReason(int availability) {
        if (availability == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            return "No strong biometric is enrolled on this phone.";
        }
        if (availability == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
            return "This phone does not provide strong biometric hardware.";
        }
        if (availability == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
            return "Strong biometric hardware is temporarily unavailable.";
        }
        if (availability == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED) {
            return "A device security update is required before strong biometric attendance can be used.";
        }
        return "Strong biometric authentication is not available on this phone.";
    }
}
