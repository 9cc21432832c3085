/*
 * Encrypts strings with an AES/GCM key kept in the Android Keystore under the given alias,
 * creating the key on first use. The output is the Base64 IV, a colon, then the Base64 ciphertext
 * with its tag. decrypt splits that format back apart and needs the key of the same alias.
 */
package com.zalrerix.android.data;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypts the server session with a non-exportable Android Keystore AES/GCM key. */
public final class CredentialCipher {
	private final String alias;

	public CredentialCipher(String alias) {
		this.alias = alias;
	}

	/**
	 * Synchronized so that two first callers cannot both generate a key for this alias.
	 */
	private synchronized SecretKey key() throws Exception {
		KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
		keystore.load(null);
		if (keystore.containsAlias(alias)) return (SecretKey) keystore.getKey(alias, null);
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(alias,
			KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.build());
		return generator.generateKey();
	}

	public String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is supplied, so the provider picks a fresh one on each call; it is read back and
		// stored with the result.
		cipher.init(Cipher.ENCRYPT_MODE, key());
		return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
			+ Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public String decrypt(String encoded) throws Exception {
		String[] parts = encoded.split(":", 2);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The split limit of 2 keeps everything after the first colon as ciphertext. 128 is the
		// tag length in bits, and doFinal throws if the data or IV was altered.
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
		return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}
}
