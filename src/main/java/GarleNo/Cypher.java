package GarleNo;

import garriRel.Utils.Encryptor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifratura AES dello schema di Encryptor.encryptAes: chiave dall'MD5 della passphrase, testo
 * cifrato in Base64.
 */
public class Cypher {

	private final String key;

	public Cypher(String key) {
		this.key = key;
	}

	public String encrypt(String text) {
		try {
			// Any failure returns null instead of throwing; text.getBytes uses the platform
			// default charset.
			return Encryptor.encode(getCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes()));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return il testo in chiaro, o null se text non e' stato cifrato con questa chiave
	 */
	public String decrypt(String text) {
		try {
			// Whitespace around the Base64 text is trimmed before decoding.
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(Encryptor.decode(text.trim())), "UTF8");
		} catch (Exception e) {
			return null;
		}
	}

	private Cipher getCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The AES key is the bytes of the MD5 string, so its byte length must be 16, 24 or 32.
		cipher.init(mode, new SecretKeySpec(Encryptor.MD5(key).getBytes(), "AES"));
		return cipher;
	}
}
