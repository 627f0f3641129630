import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * The program's message store, and the filter that imports the text messages of each backup.
 */
public class PDB extends BackupFileFilter {

	/**
	 * The program's own data folder, beside the backups' root.
	 */
	public static final String decipherAppDir = makeAppDir();

	private static String makeAppDir() {
		File base = Util.isMac() ? new File(System.getProperty("user.home"), "Library/Application Support")
				: new File(System.getenv("APPDATA"));
		File dir = new File(base, "decipherApp");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static File dbFile() {
		return new File(decipherAppDir, "messages.sqlite");
	}

	public static void copyFile(File from, File to) throws IOException {
		FileUtils.copyFile(from, to);
	}

	/**
	 * A connection to the store, with its table made when missing. Duplicates are kept out by
	 * checking before each insert, not by a unique index, so an older store with duplicates still
	 * opens and nastyDBCleanup40 can clean it.
	 */
	static Connection connect() throws SQLException {
		Connection store = DriverManager.getConnection("jdbc:sqlite:" + dbFile().getAbsolutePath());
		try (Statement st = store.createStatement()) {
			st.executeUpdate("CREATE TABLE IF NOT EXISTS messages (device TEXT, guid TEXT, date INTEGER, contact TEXT, "
					+ "is_from_me INTEGER, text TEXT, attachment TEXT, mime_type TEXT)");
			st.executeUpdate("CREATE INDEX IF NOT EXISTS messages_device_guid ON messages (device, guid)");
		}
		return store;
	}

	/**
	 * Imports the messages of the backup's sms.db, with currentUDID as their device. Dates are
	 * stored as milliseconds since the epoch.
	 */
	@Override
	protected void processBackup(File backupFolder, ArrayList<MBDB.Record> records) {
		MBDB.Record smsRecord = MBDB.findRecord("HomeDomain", "Library/SMS/sms.db", records);
		if (smsRecord == null) {
			System.out.println("No text messages in " + currentUDID);
			return;
		}
		Keybag keybag = parseKeybag(currentUDID, true).left;
		try (Connection sms = SqliteJDBC.connectToDB(smsRecord, null, backupFolder, keybag); Connection store = connect()) {
			ResultSet rs = sms.createStatement().executeQuery("SELECT m.guid, m.date, h.id, m.is_from_me, m.text, a.filename, a.mime_type "
					+ "FROM message m LEFT JOIN handle h ON h.ROWID = m.handle_id "
					+ "LEFT JOIN message_attachment_join j ON j.message_id = m.ROWID LEFT JOIN attachment a ON a.ROWID = j.attachment_id");
			PreparedStatement insert = store.prepareStatement("INSERT INTO messages (device, guid, date, contact, is_from_me, text, attachment, mime_type) "
					+ "SELECT ?, ?, ?, ?, ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM messages WHERE device = ? AND guid = ?)");
			store.setAutoCommit(false);
			while (rs.next()) {
				long date = rs.getLong(2);
				// Newer sms.db files count nanoseconds instead of seconds since 2001-01-01.
				if (date > 1000000000000L) {
					date /= 1000000000L;
				}
				insert.setString(1, currentUDID);
				insert.setString(2, rs.getString(1));
				insert.setLong(3, (date + WhatsAppSummary.APPLE_EPOCH) * 1000);
				insert.setString(4, rs.getString(3));
				insert.setInt(5, rs.getInt(4));
				insert.setString(6, SqliteJDBC.getEmojiSafeString(rs, 5));
				insert.setString(7, attachmentPath(rs.getString(6), backupFolder, records, keybag));
				insert.setString(8, rs.getString(7));
				insert.setString(9, currentUDID);
				insert.setString(10, rs.getString(1));
				insert.executeUpdate();
			}
			store.commit();
		} catch (IOException | SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The file of an attachment ("~/Library/SMS/Attachments/...") in the backup's MediaDomain, or
	 * its decrypted copy under decipherAppDir; null when the backup does not hold it.
	 */
	private String attachmentPath(String filename, File backupFolder, ArrayList<MBDB.Record> records, Keybag keybag) throws IOException {
		if (filename == null) {
			return null;
		}
		MBDB.Record rec = MBDB.findRecord("MediaDomain", filename.replaceFirst("^~/", ""), records);
		if (rec == null) {
			return null;
		}
		File file = new File(backupFolder, rec.backupLocation());
		if (EncryptionReader.isThisFileEncrypted(rec, keybag)) {
			File plain = new File(decipherAppDir, "attachments" + File.separator + currentUDID + File.separator
					+ rec.backupLocation() + "-" + new File(rec.path).getName());
			if (!plain.exists()) {
				plain.getParentFile().mkdirs();
				EncryptionReader.decryptFile(file, rec, keybag, plain);
			}
			file = plain;
		}
		return file.getAbsolutePath();
	}

	public ArrayList<MessagesDict.SearchResult> Search(String text) {
		return MessagesDict.query("instr(lower(text), lower(?)) > 0", text);
	}

	/**
	 * Removes duplicate messages (the same device and guid), keeping the first of each, and
	 * compacts the file.
	 */
	public void nastyDBCleanup40() {
		try (Connection store = connect(); Statement st = store.createStatement()) {
			int removed = st.executeUpdate("DELETE FROM messages WHERE rowid NOT IN (SELECT min(rowid) FROM messages GROUP BY device, guid)");
			System.out.println("Removed " + removed + " duplicate messages");
			st.executeUpdate("VACUUM");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
