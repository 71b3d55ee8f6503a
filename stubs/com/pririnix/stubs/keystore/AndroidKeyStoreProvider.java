// Stand-in for the device's keystore (the "AndroidKeyStore" JCA provider that Android devices ship): keeps keys in memory.
package com.pririnix.stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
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
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Serves the KeyStore, KeyGenerator (AES, HmacSHA256) and KeyPairGenerator (RSA) calls the app
 * makes against "AndroidKeyStore". Whoever plays the device (the host example, a test) calls
 * {@link #install()}. Keys live as long as the process, like a device's keys outlive the app's
 * objects.
 */
public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  /**
   * Keys live only in this process's memory, unlike the device keystore, which keeps them across
   * app restarts.
   */
  static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
  static final Map<String, Certificate> CERTIFICATES = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory stand-in of the device keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
    put("KeyGenerator.HmacSHA256", HmacSha256Generator.class.getName());
    put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
  }

  /** Adds the provider once; later calls keep the one installed. */
  public static void install() {
    if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
  }

  /** The keystore: aliases of generated keys. */
  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = CERTIFICATES.get(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override public Certificate engineGetCertificate(String alias) { return CERTIFICATES.get(alias); }

    /**
     * This always gives null, whereas the device keystore gives each entry's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }

    /**
     * Importing a key is refused here, whereas the device keystore accepts imported keys given
     * with a KeyProtection.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("keys are generated inside the keystore");
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("keys are generated inside the keystore");
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException {
      throw new KeyStoreException("certificates are generated inside the keystore");
    }

    @Override public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
      CERTIFICATES.remove(alias);
    }

    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }

    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

    @Override public int engineSize() { return KEYS.size(); }

    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public String engineGetCertificateAlias(Certificate cert) {
      for (Map.Entry<String, Certificate> entry : CERTIFICATES.entrySet()) {
        if (entry.getValue().equals(cert)) return entry.getKey();
      }
      return null;
    }

    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the device keystore is not exported");
    }

    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  /** A secret key generated under the alias that a KeyGenParameterSpec names. */
  abstract static class SecretGenerator extends KeyGeneratorSpi {
    private final String algorithm;
    private final int defaultSize;
    private KeyGenParameterSpec spec;

    SecretGenerator(String algorithm, int defaultSize) {
      this.algorithm = algorithm;
      this.defaultSize = defaultSize;
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("a KeyGenParameterSpec is required");
    }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override protected void engineInit(int keySize, SecureRandom random) {
      throw new IllegalStateException("a KeyGenParameterSpec is required");
    }

    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("not initialized");
      try {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, "SunJCE");
        generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : defaultSize);
        SecretKey key = generator.generateKey();
        // The stored key is a plain SunJCE software key, so its encoded bytes can be read and the
        // spec's purposes, block modes and paddings are not enforced. A device keystore key gives
        // no encoded bytes and enforces them.
        KEYS.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class AesGenerator extends SecretGenerator {
    public AesGenerator() { super("AES", 256); }
  }

  public static final class HmacSha256Generator extends SecretGenerator {
    public HmacSha256Generator() { super("HmacSHA256", 256); }
  }

  /** An RSA key pair generated under the alias that a KeyPairGeneratorSpec names. */
  public static final class RsaGenerator extends KeyPairGeneratorSpi {
    private KeyPairGeneratorSpec spec;

    @Override public void initialize(int keysize, SecureRandom random) {
      throw new IllegalStateException("a KeyPairGeneratorSpec is required");
    }

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyPairGeneratorSpec)) {
        throw new InvalidAlgorithmParameterException("a KeyPairGeneratorSpec is required");
      }
      spec = (KeyPairGeneratorSpec) params;
    }

    @Override public KeyPair generateKeyPair() {
      if (spec == null) throw new IllegalStateException("not initialized");
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
        KeyPair pair = generator.generateKeyPair();
        KEYS.put(spec.getKeystoreAlias(), pair.getPrivate());
        // The device keystore stores a self-signed X.509 certificate built from the spec's
        // subject, serial and validity dates. This one only wraps the public key: getEncoded gives
        // the key's encoding, and verify accepts any key.
        CERTIFICATES.put(spec.getKeystoreAlias(), new PublicKeyCertificate(pair.getPublic()));
        return pair;
      } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** The certificate the keystore keeps beside a private key: it carries the public key. */
  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey publicKey;

    PublicKeyCertificate(PublicKey publicKey) {
      super("X.509");
      this.publicKey = publicKey;
    }

    @Override public byte[] getEncoded() { return publicKey.getEncoded(); }

    @Override public void verify(PublicKey key) {}

    @Override public void verify(PublicKey key, String sigProvider) {}

    @Override public String toString() { return "certificate of " + publicKey.getAlgorithm() + " key"; }

    @Override public PublicKey getPublicKey() { return publicKey; }
  }
}
