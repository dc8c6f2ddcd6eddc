/*
 * Encrypts and decrypts setting values with AES in GCM mode, reading the key from the settings on
 * every call. encrypt puts a random 12-byte IV in front of the ciphertext and Base64-encodes both;
 * decrypt splits them apart in the same layout, so only text made by encrypt with the same key
 * decrypts.
 */
package renretia.crypto;

import com.google.inject.Inject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import renretia.fig.Config;
import renretia.fig.Fig;

/**
 * Encrypts values kept in the settings, such as passwords, with AES. The key is the setting
 * <code>key</code> (Base64) of <code>conf/security/encryption.conf</code>.
 */
public class ConfigurationEncryptor {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM takes a 12-byte IV directly.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends the 128-bit tag to the ciphertext, so n UTF-8 bytes encrypt to n + 16 bytes
     * and the stored value is 28 + n bytes; a 4-byte value gives 32 bytes, or 44 Base64
     * characters.
     */
    private static final int TAG_BITS = 128;

    private final Fig fig;
    private final SecureRandom random = new SecureRandom();

    @Inject
    public ConfigurationEncryptor(Fig fig) {
        this.fig = fig;
    }

    /**
     * @return the Base64 text of a random IV followed by the encrypted value
     */
    public String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call means the same value encrypts differently each time, and GCM
            // must not reuse an IV under one key.
            random.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Unable to encrypt value", ex);
        }
    }

    public String decrypt(String value) {
        try {
            // Text that is not valid Base64 makes decode throw IllegalArgumentException, which is
            // not wrapped.
            ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(value));
            byte[] iv = new byte[IV_LENGTH];
            // The first 12 bytes are the IV; input shorter than that makes get throw
            // BufferUnderflowException. The rest, tag included, goes to doFinal, which fails with
            // AEADBadTagException when the data or the key does not match.
            data.get(iv);
            byte[] encrypted = new byte[data.remaining()];
            data.get(encrypted);
            return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Unable to decrypt value", ex);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // Read on every call, and Config rereads its file each time, so a changed key takes effect
        // without a restart.
        Config config = fig.get("security", "encryption");
        if (config == null || !config.has("key")) {
            throw new GeneralSecurityException("No encryption key in conf/security/encryption.conf");
        }
        // The decoded key length selects AES-128, 192 or 256 (16, 24 or 32 bytes); any other
        // length fails in init and is wrapped as IllegalStateException.
        byte[] key = Base64.getDecoder().decode(config.value("key").as_string().trim());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

}
