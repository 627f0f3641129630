import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * The filter of the backup browser: keeps each backup's records, keybag and summaries.
 */
public class ScavengerFileFilter extends BackupFileFilter {

	public final HashMap<String, ArrayList<MBDB.Record>> records = new HashMap<>();
	public final HashMap<String, Keybag> keybags = new HashMap<>();
	public final HashMap<String, ArrayList<ScavengerSummary>> summaries = new HashMap<>();

	@Override
	protected void processBackup(File backupFolder, ArrayList<MBDB.Record> mbdb) {
		records.put(currentUDID, mbdb);
		ImmutablePair<Keybag, Boolean> keyPair = parseKeybag(currentUDID, true);
		keybags.put(currentUDID, keyPair.left);
		if (keyPair.right && keyPair.left == null) {
			// Encrypted, and no password was given: nothing of it can be shown.
			System.out.println("encrypted backup but no decrypt key for " + backupFolder);
			return;
		}
		summaries.put(currentUDID, generateSummaries(mbdb, backupFolder));
	}

	public ArrayList<ScavengerSummary> generateSummaries(ArrayList<MBDB.Record> mbdb, File backupFolder) {
		ArrayList<ScavengerSummary> list = new ArrayList<>();
		list.add(new CameraRollGallery(mbdb, backupFolder));
		return list;
	}
}
