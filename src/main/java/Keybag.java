import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * The backup's keybag (Manifest.plist BackupKeyBag), unlocked with the backup password: the
 * class keys by protection class.
 */
public class Keybag {

	public static class InvalidPasswordException extends Exception {
		public InvalidPasswordException(String message) {
			super(message);
		}
	}

	private final HashMap<Integer, byte[]> classKeys = new HashMap<>();

	/**
	 * Reads the tag, length, value items: the header's SALT and ITER give the passcode key, and
	 * each class's WPKY (after its CLAS and WRAP) is unwrapped with it when WRAP has bit 2 set.
	 */
	public Keybag(byte[] data, String password) throws InvalidPasswordException, GeneralSecurityException {
		ByteBuffer buf = ByteBuffer.wrap(data);
		byte[] salt = null;
		int iterations = 0, protectionClass = 0, wrap = 0;
		byte[] passcodeKey = null;
		while (buf.remaining() >= 8) {
			byte[] tag = new byte[4];
			buf.get(tag);
			byte[] value = new byte[buf.getInt()];
			buf.get(value);
			int number = value.length == 4 ? ByteBuffer.wrap(value).getInt() : 0;
			switch (new String(tag, StandardCharsets.US_ASCII)) {
			case "SALT":
				salt = value;
				break;
			case "ITER":
				iterations = number;
				break;
			case "CLAS":
				protectionClass = number;
				break;
			case "WRAP":
				wrap = number;
				break;
			case "WPKY":
				if ((wrap & 2) == 0) {
					classKeys.put(protectionClass, value);
					break;
				}
				if (passcodeKey == null) {
					passcodeKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
							.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
				}
				classKeys.put(protectionClass, unwrap(passcodeKey, value));
				break;
			default:
				break;
			}
		}
	}

	private static byte[] unwrap(byte[] kek, byte[] wrappedKey) throws InvalidPasswordException {
		try {
			Cipher cipher = Cipher.getInstance("AESWrap");
			cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
			return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new InvalidPasswordException("the key can't be unwrapped: " + e.getMessage());
		}
	}

	public byte[] unwrapKeyForClass(short protectionClass, byte[] wrappedKey) throws InvalidPasswordException {
		byte[] classKey = classKeys.get((int) protectionClass);
		if (classKey == null) {
			throw new InvalidPasswordException("no key for protection class " + protectionClass);
		}
		return unwrap(classKey, wrappedKey);
	}

	/**
	 * A new random file key: left is it wrapped under the class key, right the key itself; null
	 * when the class has no key.
	 */
	public ImmutablePair<byte[], byte[]> AESWrap(short protectionClass) throws GeneralSecurityException {
		byte[] classKey = classKeys.get((int) protectionClass);
		if (classKey == null) {
			return null;
		}
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		Cipher cipher = Cipher.getInstance("AESWrap");
		cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(classKey, "AES"));
		return new ImmutablePair<>(cipher.wrap(new SecretKeySpec(key, "AES")), key);
	}

	/**
	 * Writes in to out with AES-256-CBC, a zero IV and PKCS#7 padding.
	 */
	public static void AESEncrypt(byte[] key, File in, File out) throws IOException, GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		try (InputStream is = new FileInputStream(in); OutputStream os = new CipherOutputStream(new FileOutputStream(out), cipher)) {
			IOUtils.copy(is, os);
		}
	}
}
