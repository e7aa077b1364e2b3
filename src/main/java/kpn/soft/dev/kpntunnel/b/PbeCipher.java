/*
 * Encrypts strings to Base64 text and decrypts them back with password-based DES
 * ("PBEWithMD5AndDES"), using a fixed salt and 20 iterations. Ciphertext from one instance
 * decrypts with any instance built from the same password. Plaintext is encoded and decoded as
 * UTF-8.
 */
package kpn.soft.dev.kpntunnel.b;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCipher {

	private final String charset = "utf-8";
	private char[] password = null;
	/**
	 * Both methods use this same salt, so encrypt and decrypt agree only while it stays unchanged;
	 * it is encoded with the platform default charset, not the charset field.
	 */
	private final byte[] salt = "POWER VPN".getBytes();

	/**
	 * A null password throws here from toCharArray; the char array is kept and reused to derive
	 * the key on each call.
	 */
	public PbeCipher(String _password) {
		password = _password.toCharArray();		
	}
	
	public String encrypt(String encText) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// Null input is encrypted as an empty array, which still yields one padded 8-byte DES
		// block, that is 12 Base64 characters.
		byte[] plaintext = (encText != null) ? encText.getBytes(charset)
				: new byte[0];
		// The iteration count must equal the one in decrypt, or the derived key differs.
		int count = 20;
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey key = factory.generateSecret(new PBEKeySpec(password));
		Cipher ciEnc = Cipher.getInstance("PBEWithMD5AndDES");
		PBEParameterSpec ps = new PBEParameterSpec(salt, count);
		ciEnc.init(Cipher.ENCRYPT_MODE, key, ps);
		// NO_WRAP keeps the Base64 on one line; decrypt reads it with DEFAULT, which also accepts
		// wrapped input.
		return new String(
				Base64.encode(ciEnc.doFinal(plaintext), Base64.NO_WRAP),
				charset);
	}

	public String decrypt(String decText)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// Null input becomes an empty array here instead of throwing from Base64.decode.
		byte[] encText = (decText != null) ? Base64.decode(decText,
				Base64.DEFAULT) : new byte[0];
		int count = 20;
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey key = factory.generateSecret(new PBEKeySpec(password));
		Cipher ciDec = Cipher.getInstance("PBEWithMD5AndDES");
		PBEParameterSpec ps = new PBEParameterSpec(salt, count);
		ciDec.init(Cipher.DECRYPT_MODE, key, ps);
		// A wrong password or altered ciphertext normally fails in doFinal with
		// BadPaddingException rather than returning text.
		return new String(ciDec.doFinal(encText), charset);
	}

}
