import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.Pair;

/**
 * What BackupLoader hands each backup to. It keeps, per backup (by its folder name, the UDID),
 * the device name and the actual UDID that the windows show, and the backup's folder.
 */
public abstract class BackupFileFilter {

	public String currentUDID;

	public final LinkedHashMap<String, String> deviceNames = new LinkedHashMap<>();
	public final HashMap<String, String> actualUDIDs = new HashMap<>();
	public final HashMap<String, File> backupFolders = new HashMap<>();

	public void acceptBackup(File backupFolder, String deviceName, String actualUDID, ArrayList<MBDB.Record> records) {
		deviceNames.put(currentUDID, deviceName);
		actualUDIDs.put(currentUDID, actualUDID);
		backupFolders.put(currentUDID, backupFolder);
		try {
			processBackup(backupFolder, records);
		} catch (RuntimeException e) {
			deviceNames.remove(currentUDID);
			throw e;
		}
	}

	/**
	 * Takes the backup of currentUDID in.
	 */
	protected abstract void processBackup(File backupFolder, ArrayList<MBDB.Record> records);

	public Pair<Keybag, Boolean> parseKeybag(String udid, boolean askForPassword) {
		throw new UnsupportedOperationException("issue 6: encrypted backups");
	}
}
