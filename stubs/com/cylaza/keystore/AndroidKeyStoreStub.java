/*
 * Stand-in for the device's hardware keystore, which Robolectric does not have: a JCA provider
 * named "AndroidKeyStore" with a KeyStore, an EC KeyPairGenerator and the SHA256withECDSA
 * Signature for its own private keys. The generator takes the plugin's KeyGenParameterSpec (alias
 * and curve from it) and keeps each key pair by alias; the KeyStore answers only what
 * StrongBiometricPlugin calls. It does not enforce the spec's biometric protection: its keys sign
 * whether or not a biometric check came first. enrollBiometric() does what a newly enrolled
 * biometric does to keys made with setInvalidatedByBiometricEnrollment(true): they can no longer
 * be used to sign.
 */
package com.cylaza.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStub extends Provider {
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    /** A new, empty keystore, as on a device that has not bound any key yet. */
    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's hardware keystore");
        // Every new provider clears the static map that all instances share, so keys bound earlier
        // are gone. Keys in the Android keystore stay until they are deleted or invalidated.
        KEYS.clear();
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("Signature.SHA256withECDSA", Signer.class.getName());
    }

    /** A new biometric is enrolled on the device. */
    public static void enrollBiometric() {
        KEYS.replaceAll((alias, keyPair) -> {
            KeystorePrivateKey key = (KeystorePrivateKey) keyPair.getPrivate();
            return !key.invalidatedByEnrollment ? keyPair
                    : new KeyPair(keyPair.getPublic(), new KeystorePrivateKey(null, true));
        });
    }

    /** A private key that stays in the keystore; null inside once it has been invalidated. */
    private static final class KeystorePrivateKey implements PrivateKey {
        final PrivateKey key;
        final boolean invalidatedByEnrollment;

        KeystorePrivateKey(PrivateKey key, boolean invalidatedByEnrollment) {
            this.key = key;
            this.invalidatedByEnrollment = invalidatedByEnrollment;
        }

        @Override
        public String getAlgorithm() {
            return "EC";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private KeyPairGenerator generator;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
            try {
                generator = KeyPairGenerator.getInstance("EC");
            } catch (Exception exception) {
                throw new InvalidAlgorithmParameterException(exception);
            }
            generator.initialize(spec.getAlgorithmParameterSpec(), random);
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            KeyPair generated = generator.generateKeyPair();
            KeyPair keyPair = new KeyPair(generated.getPublic(),
                    new KeystorePrivateKey(generated.getPrivate(), spec.isInvalidatedByBiometricEnrollment()));
            KEYS.put(spec.getKeystoreAlias(), keyPair);
            return keyPair;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {}

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair keyPair = KEYS.get(alias);
            if (keyPair == null) return null;
            return new KeyStore.PrivateKeyEntry(keyPair.getPrivate(),
                    new Certificate[] {new KeyCertificate(keyPair.getPublic())});
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The Android keystore returns the private key stored under the alias, but this stub
            // throws, so getEntry is the only way to reach keys here.
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // The Android keystore returns the alias's certificate chain and certificate. This
            // stub throws for both.
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Listing aliases, the size and the entry-type checks all throw in this stub, while
            // the Android keystore answers them from its stored entries.
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** Signs with a keystore private key; an invalidated key fails at initSign. */
    public static final class Signer extends SignatureSpi {
        private Signature signature;

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof KeystorePrivateKey)) throw new InvalidKeyException("not a keystore key");
            PrivateKey key = ((KeystorePrivateKey) privateKey).key;
            if (key == null) throw new KeyPermanentlyInvalidatedException();
            try {
                signature = Signature.getInstance("SHA256withECDSA");
            } catch (Exception exception) {
                throw new InvalidKeyException(exception);
            }
            signature.initSign(key);
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("verification uses the public key outside the keystore");
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] bytes, int offset, int length) throws SignatureException {
            signature.update(bytes, offset, length);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] signatureBytes) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }

    /** Carries the public key of an entry, as the keystore's self-signed certificate does. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            // The Android keystore's self-signed certificate gives its X.509 encoding and can be
            // verified. This stub throws for getEncoded and for both verify methods.
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "KeyCertificate[" + publicKey.getAlgorithm() + "]";
        }
    }
}
