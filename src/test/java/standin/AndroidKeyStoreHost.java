/*
 * Registers a JCA provider named AndroidKeyStore with two services: an AES KeyGenerator and a
 * KeyStore. AesKeys makes each key with the JVM's SunJCE AES generator and files it in the static
 * keys map under the alias from the KeyGenParameterSpec it was initialised with. Store answers
 * lookups, aliases and deletes from that same map. install has to run before the app asks for
 * either service by this provider's name.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * The phone's Android keystore in the tests (the host's, which the JVM lacks): a provider named
 * "AndroidKeyStore" that keeps the AES keys the app has the keystore make, in memory.
 */
public final class AndroidKeyStoreHost extends Provider {

    /**
     * Static, so every Store and AesKeys instance the JCA creates shares one map; a key made by
     * one generator is found by any KeyStore instance. All access locks on the map.
     */
    private static final Map<String, SecretKey> keys = new HashMap<>();

    private AndroidKeyStoreHost() {
        // The provider name is what Security.getProvider and getInstance calls with a provider
        // argument look up.
        super("AndroidKeyStore", "1.0", "Android keystore of the test host");
        // Services are named by class name; the JCA creates them by reflection, so the nested
        // classes are public and static with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesKeys.class.getName());
    }

    /**
     * Synchronized with the check, so repeated or concurrent calls add the provider only once.
     */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreHost());
        }
    }

    /** Makes an AES key of the spec's size under the spec's alias. */
    public static class AesKeys extends KeyGeneratorSpi {
        /**
         * engineInit with a parameter spec is the path that supplies the alias and key size used
         * by engineGenerateKey.
         */
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // SunJCE is named outright so the request cannot resolve to this provider's own
                // KeyGenerator.AES.
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                // A spec with no positive key size gets 256 bits; a spec of 128 gives a 128-bit
                // key.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                synchronized (keys) {
                    // A second key under the same alias replaces the first.
                    keys.put(spec.getKeystoreAlias(), key);
                }
                return key;
            } catch (java.security.GeneralSecurityException e) {
                // Checked security exceptions are wrapped, since engineGenerateKey declares none.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The keys made so far, by alias. */
    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            synchronized (keys) {
                // The password is ignored; an unknown alias gives null.
                return keys.get(alias);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (keys) {
                return keys.containsKey(alias);
            }
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (keys) {
                keys.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (keys) {
                return Collections.enumeration(keys.keySet());
            }
        }

        @Override
        public int engineSize() {
            synchronized (keys) {
                return keys.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every entry in the map is a secret key, so any known alias is a key entry.
            return engineContainsAlias(alias);
        }

        /**
         * Loading does nothing, so KeyStore.load(null), which the JCA requires before use, keeps
         * every key made so far.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Only secret keys are held, so there are never certificates, chains or creation dates
            // to return.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Entries come in only through AesKeys; setting a key or certificate directly throws.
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
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Storing writes nothing; the keys live only in memory for the life of the JVM.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }
    }
}
