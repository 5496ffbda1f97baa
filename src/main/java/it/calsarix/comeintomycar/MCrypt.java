/*
 * Encrypts text with AES in CBC mode, using a fresh random 16-byte IV each time and returning the
 * IV followed by the ciphertext as raw bytes. decrypt expects that same layout, but as a hex
 * string, so a caller must pass the encrypt output through bytesToHex first. Example: a 5-byte
 * text pads to one 16-byte block, giving 32 bytes and 64 hex characters.
 */
package it.calsarix.comeintomycar;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifratura AES dei messaggi con una chiave di 16 caratteri. Il testo cifrato porta in testa il
 * vettore di inizializzazione (16 byte) e viaggia come testo esadecimale.
 */
public class MCrypt {
    private final String CIPHER = "AES/CBC/PKCS5Padding";
    private final int IV_LEN = 16;

    private SecretKeySpec m_keyspec;

    public MCrypt(String cKey) {
        // The key bytes must number 16, 24 or 32, or Cipher.init throws; a 16-character ASCII key
        // gives AES-128.
        m_keyspec = new SecretKeySpec(cKey.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public byte[] encrypt(String cText) throws Exception {
        byte[] iv = new byte[IV_LEN];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, m_keyspec, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(cText.getBytes(StandardCharsets.UTF_8));
        byte[] result = Arrays.copyOf(iv, IV_LEN + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LEN, encrypted.length);
        return result;
    }

    public byte[] decrypt(String cHex) throws Exception {
        byte[] data = hexToBytes(cHex);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, m_keyspec, new IvParameterSpec(data, 0, IV_LEN));
        // The first 16 bytes are the IV and the rest is the ciphertext; input shorter than 16
        // bytes makes IvParameterSpec throw.
        return cipher.doFinal(data, IV_LEN, data.length - IV_LEN);
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static byte[] hexToBytes(String cHex) {
        // Each pair of hex digits becomes one byte, so "0aff" gives {0x0a, (byte) 0xff}; with an
        // odd length the last digit is dropped.
        byte[] data = new byte[cHex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(cHex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
