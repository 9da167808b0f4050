package in.dortarix.godel.util;

import in.dortarix.godel.core.ConfigService;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Holds the session's AES key for the logs posts. The key is made at first use and travels
 * RSA-wrapped with the logs server's public key (settings: logs_server.public_key); reset() drops
 * it, so the next post starts a new session key.
 */
public class EncryptionHelper {

    private static EncryptionHelper instance;
    private final SecureRandom random = new SecureRandom();
    private SecretKey sessionKey;
    private String wrappedKey;

    public static synchronized EncryptionHelper getInstance() {
        if (instance == null) {
            instance = new EncryptionHelper();
        }
        return instance;
    }

    /** Returns a 12-byte IV followed by the AES-GCM ciphertext of data. */
    public synchronized byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getSessionKey(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(data);
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }

    /** The session key, wrapped with the logs server's RSA public key, in Base64. */
    public synchronized String getWrappedKey() throws GeneralSecurityException {
        if (wrappedKey == null) {
            String publicKey = ConfigService.getInstance().getJSONObject("logs_server").optString("public_key");
            PublicKey serverKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.WRAP_MODE, serverKey);
            wrappedKey = Base64.getEncoder().encodeToString(cipher.wrap(getSessionKey()));
        }
        return wrappedKey;
    }

    private SecretKey getSessionKey() throws GeneralSecurityException {
        if (sessionKey == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            sessionKey = generator.generateKey();
        }
        return sessionKey;
    }

    public synchronized void reset() {
        sessionKey = null;
        wrappedKey = null;
    }
}
