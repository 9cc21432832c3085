/*
 * Stand-in for the device keystore, which Robolectric does not have: a JCA provider named
 * AndroidKeyStore with a KeyStore of AES keys held in memory by alias, and an AES KeyGenerator that
 * stores a real random key under the alias of the KeyGenParameterSpec it is given.
 */
package com.zalrerix.android.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceKeystore extends Provider {
	/**
	 * Keys live only in this in-memory map and vanish when the JVM ends, unlike the device
	 * keystore, which keeps them across app restarts.
	 */
	private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	private DeviceKeystore() {
		super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/** Registers the provider once for the whole JVM. */
	public static void install() {
		if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeystore());
	}

	public static final class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public void engineLoad(InputStream stream, char[] password) { }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException("keys are made by the KeyGenerator");
		}
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("keys are made by the KeyGenerator");
		}
		@Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
			throw new UnsupportedOperationException("no certificates");
		}
		@Override public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("the keys never leave the device");
		}
	}

	public static final class Generator extends KeyGeneratorSpi {
		private String alias;
		private SecureRandom random = new SecureRandom();

		/** Reads the alias by name, since the spec's class belongs to whichever sandbox calls. */
		@Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
			try {
				alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("a KeyGenParameterSpec is needed", e);
			}
			if (random != null) this.random = random;
		}

		@Override protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("a KeyGenParameterSpec is needed");
		}

		@Override protected void engineInit(int size, SecureRandom random) {
			throw new IllegalStateException("a KeyGenParameterSpec is needed");
		}

		@Override protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[32];
			random.nextBytes(bytes);
			// This is a plain SecretKeySpec whose getEncoded returns the raw bytes, whereas device
			// keystore keys give null there; it is also always 256 bits, whatever key size the
			// spec asks for.
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}
}
