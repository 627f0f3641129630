import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Opens the SQLite databases of a backup.
 */
public class SqliteJDBC {

	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	/**
	 * A connection to the record's file in the backup. An encrypted record is first decrypted into
	 * decryptedCopy, or into a temp file when that is null.
	 */
	public static Connection connectToDB(MBDB.Record record, File decryptedCopy, File backupFolder, Keybag keybag) throws IOException, SQLException {
		File db = new File(backupFolder, record.backupLocation());
		if (EncryptionReader.isThisFileEncrypted(record, keybag)) {
			if (decryptedCopy == null) {
				decryptedCopy = File.createTempFile("backup", ".sqlite");
				decryptedCopy.deleteOnExit();
			}
			EncryptionReader.decryptFile(db, record, keybag, decryptedCopy);
			db = decryptedCopy;
		}
		return DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
	}

	/**
	 * The column's bytes decoded as UTF-8, so that emoji survive; null for NULL.
	 */
	public static String getEmojiSafeString(ResultSet rs, int column) throws SQLException {
		byte[] bytes = rs.getBytes(column);
		return bytes == null ? null : new String(bytes, UTF8_CHARSET);
	}
}
