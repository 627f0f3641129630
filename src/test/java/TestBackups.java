import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Makes small old-format backups for the tests, under the APPDATA folder that the build sets.
 */
class TestBackups {

	final File folder;
	final ArrayList<MBDB.Record> records = new ArrayList<>();
	final HashSet<Long> idents = new HashSet<>();
	final NSDictionary manifestPlist = new NSDictionary();

	/**
	 * Removes every backup and the program's data folder's contents.
	 */
	static void clear() throws IOException {
		FileUtils.forceMkdir(new File(System.getenv("APPDATA")));
		FileUtils.cleanDirectory(new File(System.getenv("APPDATA")));
		new File(PDB.decipherAppDir).mkdirs();
	}

	TestBackups(String udid, String deviceName) throws IOException {
		folder = new File(BackupLoader.getBackupRoot(), udid);
		folder.mkdirs();
		NSDictionary info = new NSDictionary();
		info.put("Device Name", deviceName);
		info.put("Unique Identifier", udid.toUpperCase());
		PropertyListParser.saveAsXML(info, new File(folder, "Info.plist"));
		manifestPlist.put("IsEncrypted", false);
	}

	/**
	 * Adds a plain file, with its domain and parent folder records.
	 */
	MBDB.Record addFile(String domain, String path, byte[] data) throws IOException {
		MBDB.Record r = new MBDB.Record(domain, path);
		r.unknown1 = null;
		r.length = BigInteger.valueOf(data.length);
		MBDB.addRealRecord(records, r, idents);
		FileUtils.writeByteArrayToFile(new File(folder, r.backupLocation()), data);
		return r;
	}

	MBDB.Record addFile(String domain, String path, File data) throws IOException {
		return addFile(domain, path, FileUtils.readFileToByteArray(data));
	}

	MBDB.Record addFolder(String domain, String path) {
		MBDB.Record r = new MBDB.Record(domain, path, false);
		MBDB.addRealRecord(records, r, idents);
		return r;
	}

	File finish() throws IOException {
		MBDB.writeDB(records, new File(folder, "Manifest.mbdb"));
		PropertyListParser.saveAsXML(manifestPlist, new File(folder, "Manifest.plist"));
		return folder;
	}

	static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * The tests' display, with the icons that the program's windows use.
	 */
	static Display display() {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		if (Main.icons == null) {
			Main.icons = Main.getIcons(display);
		}
		return display;
	}
}
