package garriRel.Utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of short texts (the user id headers), Base64 encoded.
 */
public class DesEncryptor {
	private final String key;

	public DesEncryptor(String key) {
		this.key = key;
	}

	/** DES of the text with the key's first 8 bytes, encoded with Encryptor.encode. */
	public String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DESKeySpec uses the key's first 8 UTF-8 bytes. A shorter key throws, and encrypt
			// returns null.
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
			// ECB uses no IV, so the same text and key always give the same output.
			return Encryptor.encode(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
