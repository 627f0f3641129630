import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * Reads the files of an encrypted backup: AES-256-CBC with the record's own key and a zero IV.
 */
public class EncryptionReader {

	public static boolean isThisFileEncrypted(MBDB.Record record, Keybag keybag) {
		return keybag != null && record.unknown1 != null && record.unknown1.length > 4;
	}

	/**
	 * Writes the plain bytes of in to out: a plain copy when the record is not encrypted.
	 */
	public static void decryptFile(File in, MBDB.Record record, Keybag keybag, File out) throws IOException {
		if (!isThisFileEncrypted(record, keybag)) {
			FileUtils.copyFile(in, out);
			return;
		}
		InputStream is = openEncryptedFileForRead(in, record, keybag);
		if (is == null) {
			throw new IOException("no key for " + record);
		}
		try (InputStream plain = is; OutputStream os = new FileOutputStream(out)) {
			IOUtils.copy(plain, os);
		}
	}

	/**
	 * The plain bytes of an encrypted file, cut to the record's length; null without a key.
	 */
	public static InputStream openEncryptedFileForRead(File f, MBDB.Record record, Keybag keybag) throws IOException {
		byte[] key;
		try {
			key = record.getDecryptionKey(keybag);
		} catch (Keybag.InvalidPasswordException e) {
			throw new IOException(e);
		}
		if (key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			InputStream decrypted = new CipherInputStream(new FileInputStream(f), cipher);
			return BoundedInputStream.builder().setInputStream(decrypted).setMaxCount(record.length.longValue()).get();
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
