import java.io.File;

import org.apache.commons.lang3.Pair;

/**
 * The backup's keybag (issue 6).
 */
public class Keybag {

	public static class InvalidPasswordException extends Exception {
		public InvalidPasswordException(String message) {
			super(message);
		}
	}

	public byte[] unwrapKeyForClass(short protectionClass, byte[] wrappedKey) throws InvalidPasswordException {
		throw new UnsupportedOperationException("issue 6: encrypted backups");
	}

	public Pair<byte[], byte[]> AESWrap(short protectionClass) {
		throw new UnsupportedOperationException("issue 6: encrypted backups");
	}

	public static void AESEncrypt(byte[] key, File in, File out) {
		throw new UnsupportedOperationException("issue 6: encrypted backups");
	}
}
