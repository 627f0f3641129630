import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Finds the device backups and hands each readable one to a BackupFileFilter.
 */
public class BackupLoader {

	final LoadingDialog loadingDialog;

	public BackupLoader(LoadingDialog loadingDialog) {
		this.loadingDialog = loadingDialog;
	}

	/**
	 * The file's bytes, or null when it can't be read.
	 */
	public static byte[] getBytes(String path) {
		try {
			return FileUtils.readFileToByteArray(new File(path));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Where the backups are: on a Mac ~/Library/Application Support/MobileSync/Backup, elsewhere
	 * under the APPDATA folder.
	 */
	public static File getBackupRoot() {
		if (Util.isMac()) {
			return new File(System.getProperty("user.home"), "Library/Application Support/MobileSync/Backup");
		}
		return new File(System.getenv("APPDATA"), "Apple Computer" + File.separator + "MobileSync" + File.separator + "Backup");
	}

	public void loadBackups(BackupFileFilter filter) {
		File root = getBackupRoot();
		File[] folders = root.listFiles();
		if (folders == null) {
			loadingDialog.appendText("No backups found in " + root);
			return;
		}
		Arrays.sort(folders);
		for (File folder : folders) {
			if (!folder.isDirectory()) {
				continue;
			}
			String deviceName = folder.getName();
			try {
				NSDictionary info = (NSDictionary) PropertyListParser.parse(new File(folder, "Info.plist"));
				deviceName = info.objectForKey("Device Name").toString();
				String actualUDID = info.objectForKey("Unique Identifier").toString();
				ArrayList<MBDB.Record> records = MBDB.parseMBDB(folder);
				// parseMBDB keeps what it can of a damaged manifest; such a backup is skipped too.
				if (records == null || MBDB.parseMBDBStrict(folder) == null) {
					loadingDialog.appendText("Skipped " + deviceName + ": its manifest is damaged or can't be read.");
					continue;
				}
				loadingDialog.appendText("Loading backup of " + deviceName + " (" + records.size() + " files)");
				filter.currentUDID = folder.getName();
				filter.acceptBackup(folder, deviceName, actualUDID, records);
			} catch (Exception e) {
				e.printStackTrace();
				loadingDialog.appendText("Skipped " + deviceName + ": " + e.getMessage());
			}
		}
	}
}
