import java.io.File;
import java.io.IOException;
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

	@Override
	protected void processBackup(File backupFolder, ArrayList<MBDB.Record> records) {
		throw new UnsupportedOperationException("issue 5: text messages");
	}

	public ArrayList<MessagesDict.SearchResult> Search(String text) {
		throw new UnsupportedOperationException("issue 5: text messages");
	}

	public void nastyDBCleanup40() {
		throw new UnsupportedOperationException("issue 5: text messages");
	}
}
