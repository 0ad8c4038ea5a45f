/*
 * Provides a hand-written Base64 codec, an MD5 hex digest, and AES string encryption and
 * decryption built on both. encryptAes hashes the key string with MD5, uses the 32 lowercase hex
 * characters as the AES key bytes, encrypts in ECB mode with PKCS5 padding, and returns the
 * ciphertext through encode. decryptAes repeats the same key derivation, turns its input back into
 * bytes with decode and deciphers them. Both AES methods return null on any failure. All methods
 * are static and share no state.
 */
package garriRel.Utils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility Class for cryptographic locking purpose
 */
final public class Encryptor {

    /**
     * BASE64 decoding
     *
     * @param encoded the encoded string
     * @return byte[] the input string represented as byte array
     */
    final public static byte[] decode(String encoded) {
        // 4 characters decode into a chunk of 3 bytes.
        byte[] decoded = new byte[3];
        // Completed 3-byte groups are collected here, while the group being built sits in decoded.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(encoded.length());
        // Tracks which character of the current four-character group comes next.
        int phase = 1;
        // 1: nothing read
        // 2: 6 bits of first byte read
        // 3: 4 bits of second byte read
        // 4: 2 bits of third byte read
        int i;
        for (i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            byte actual = 0;
            // Whitespace, such as the line breaks encode inserts, is skipped without advancing
            // phase.
            if (Character.isWhitespace(c)) {
                continue;
            } else if (c >= 'A' && c <= 'Z') {
                actual = (byte) (c - 'A');
            } else if (c >= 'a' && c <= 'z') {
                actual = (byte) (c - 'a' + 26);
            } else if (c >= '0' && c <= '9') {
                actual = (byte) (c - '0' + 52);
            } else if (c == '+') {
                actual = 62;
            } else if (c == '/') {
                actual = 63;
            } else if (c == '=') {
                // Leaves the loop with i on the first '=', so the tail check below can inspect the
                // padding.
                break;
            } else {
                // Any character outside the alphabet, whitespace and '=' rejects the whole input.
                throw new IllegalArgumentException("");
            }
            switch (phase) {
                case 1:
                    // Each character carries 6 bits, and the first one fills the top 6 bits of
                    // byte 0.
                    decoded[0] = (byte) (actual << 2);
                    break;
                case 2:
                    decoded[0] |= (byte) (actual >>> 4);
                    // The low 4 bits of the second character become the high nibble of byte 1.
                    decoded[1] = (byte) ((actual & 0xF) << 4);
                    break;
                case 3:
                    decoded[1] |= (byte) (actual >>> 2);
                    decoded[2] = (byte) ((actual & 0x3) << 6);
                    break;
                case 4:
                    decoded[2] |= (byte) (actual);
                    // Bytes reach the output only after the fourth character completes a group.
                    bo.write(decoded, 0, decoded.length);
                    break;
                default:
                    break;
            }

            if (phase < 4) {
                phase++;
            } else {
                phase = 1;
            }

        }
        byte[] bs = null;
        // If i is short of the length, the loop stopped at '='.
        if (i < encoded.length()) {
            // = reached here
            switch (phase) {
                // Phase 3 means two characters were read, giving one byte. For "TQ==", T=19 and
                // Q=16 give 19<<2 | 16>>>4 = 77, and two '=' must follow.
                case 3:
                    bo.write(decoded, 0, 1);
                    if (!(encoded.charAt(i) == '=' && encoded.charAt(i + 1) == '=')) {
                        throw new IllegalArgumentException("");
                    }
                    bs = bo.toByteArray();
                    break;
                // Phase 4 means three characters were read, giving two bytes, and one '=' must
                // follow.
                case 4:
                    bo.write(decoded, 0, 2);
                    if (!(encoded.charAt(i) == '=')) {
                        throw new IllegalArgumentException("");
                    }
                    bs = bo.toByteArray();
                    break;
                // Padding after zero or one character of a group cannot end valid input.
                default:
                    throw new IllegalArgumentException("");
            }
        } else {
            // If = was not read, phase must be 1.
            if (!(phase == 1)) {
                throw new IllegalArgumentException("");
            }
            bs = bo.toByteArray();
        }
        return (bs);
    }

    /**
     * BASE64 encoding
     *
     */
    final public static String encode(byte[] data) {
        // Holds the four output characters of the current group and is reused for every group.
        char[] res = new char[4];
        // Carries the unused low bits of the previous byte into the next character.
        int temp = 0;
        int i = 0;
        int cnt = 0;
        StringBuffer code = new StringBuffer();
        // Base64 alphabet
        String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + "0123456789+/";

        // Phases:
        // 1: nothing read
        // 2: 6 bits of first byte read
        // 3: 4 bits of second byte read
        int phase = 1;
        // Go through the bytes
        int value;
        for (byte dataByte : data) {

            // check if negative and convert
            if (dataByte >= 0) value = dataByte;
            else value = (dataByte & 0x7F) + 128;
            // At this point value is the unsigned byte in the range 0..255. For example, byte -1
            // gives 127 + 128 = 255, so the shifts below see no sign bits.
            switch (phase) {
                case 1:
                    res[i++] = base64.charAt(value >>> 2);
                    // keep the 2 low bits for the next character
                    temp = value & 3;
                    break;
                case 2:
                    // append the bits left from the previous byte to the next 4 bits and
                    // encode it
                    res[i++] = base64.charAt(temp << 4 | value >>> 4);
                    temp = value & 0xF;
                    break;
                case 3:
                    // The third byte completes the group: its top 2 bits join the 4 leftover bits,
                    // and its low 6 bits form the last character.
                    res[i++] = base64.charAt(temp << 2 | value >>> 6);
                    res[i++] = base64.charAt(value & 0x3F);
                    // reset index for new chunk in resulting char[]
                    i = 0;
                    code.append(res);
                    // add to amount of codes
                    cnt++;
                    // A CRLF follows every 19th full group, which is every 76 characters.
                    if (cnt % 19 == 0) code.append("\r\n");
                    break;
                default:
                    break;
            }
            // increase phase or reset it
            if (phase < 3) {
                phase++;
            } else {
                phase = 1;
            }
        }

        // The final phase shows how many bytes of a partial last group remain: phase 2 means one
        // byte, phase 3 means two.
        switch (phase) {
            case 2:
                // res[0] was set in case 1, so the two leftover bits fill res[1] and two '=' fill
                // res[2] and res[3].
                res[i++] = base64.charAt(temp << 4);
                res[i++] = '=';
                res[i++] = '=';
                code.append(res);
                break;
            case 3:
                // res[0] and res[1] are already set, so the last 4 bits fill res[2] and one '='
                // fills res[3].
                res[i++] = base64.charAt(temp << 2);
                res[i++] = '=';
                code.append(res);
                break;
            default:
                break;
        }
        return code.toString();
    }

    /**
     * AES encryption
     *
     */
    final public static String encryptAes(String plainText, String myKey) {
        try {
            SecretKeySpec sks = new SecretKeySpec(myKey.getBytes(), "AES");
            // CREATE KEY
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(myKey.getBytes());
            // BigInteger drops leading zero digits, so the loop restores them to keep exactly 32
            // characters.
            String key = new BigInteger(1, m.digest()).toString(16);
            while (key.length() < 32) key = "0" + key;
            // The 32 ASCII hex characters become 32 key bytes, so AES runs with a 256-bit key.
            byte[] bkey = key.getBytes();
            SecretKey secretKey = new SecretKeySpec(bkey, "AES");

            // Instantiate the cipher
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] encrypted = cipher.doFinal((plainText).getBytes());
            return encode(encrypted);
        } catch (Exception e) {
            // Any exception, including one from a null argument, becomes a null result.
            return null;
        }

    }

    /**
     * Returns the 32-character lowercase hex MD5 of input, or "" if MD5 is unavailable.
     */
    final public static String MD5(String input) {
        String key = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(input.getBytes());
            key = new BigInteger(1, m.digest()).toString(16);
            while (key.length() < 32) key = "0" + key;
            return key;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return key;
    }

    final public static String decryptAes(String base64Input, String myKey) {
        try {
            // trim removes outer whitespace, and decode skips whitespace inside the text.
            byte[] encrypted = decode(base64Input.trim());

            SecretKeySpec sks = new SecretKeySpec(myKey.getBytes(), "AES");

            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(myKey.getBytes());
            // This derivation must match encryptAes exactly, or the text cannot be recovered.
            String key = new BigInteger(1, m.digest()).toString(16);
            while (key.length() < 32) key = "0" + key;
            byte[] bkey = key.getBytes();
            SecretKey secretKey = new SecretKeySpec(bkey, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] original = cipher.doFinal(encrypted);

            // The plaintext bytes are read as UTF-8.
            return new String(original, "UTF8");
        } catch (Exception e) {
            // Bad Base64, a wrong key or a padding error all return null.
            return null;
        }
    }


}
