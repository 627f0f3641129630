/*
 * Builds each test backup step by step: records and idents build up through MBDB.addRealRecord,
 * file bytes go into the folder at once, and finish writes Manifest.mbdb and Manifest.plist. Call
 * encrypt before any addFile whose file should be encrypted, because addFile checks the keybag
 * that encrypt sets.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Makes small old-format backups for the tests, under the APPDATA folder that the build sets.
 */
class TestBackups {

	final File folder;
	/**
	 * Records and idents are shared across calls, so each added record gets an ident not used
	 * before.
	 */
	final ArrayList<MBDB.Record> records = new ArrayList<>();
	final HashSet<Long> idents = new HashSet<>();
	final NSDictionary manifestPlist = new NSDictionary();
	Keybag keybag;

	/**
	 * Removes every backup and the program's data folder's contents.
	 */
	static void clear() throws IOException {
		// The folder is made first, because cleanDirectory fails on a folder that does not exist;
		// decipherAppDir is then made again inside it.
		FileUtils.forceMkdir(new File(System.getenv("APPDATA")));
		FileUtils.cleanDirectory(new File(System.getenv("APPDATA")));
		new File(PDB.decipherAppDir).mkdirs();
	}

	TestBackups(String udid, String deviceName) throws IOException {
		folder = new File(BackupLoader.getBackupRoot(), udid);
		folder.mkdirs();
		NSDictionary info = new NSDictionary();
		info.put("Device Name", deviceName);
		// Info.plist holds the device name that the program shows and the UDID in upper case.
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
		// The plain bytes are written first; with a keybag, the file returned by
		// createKeyAndEncrypt replaces them at the same place.
		FileUtils.writeByteArrayToFile(new File(folder, r.backupLocation()), data);
		if (keybag != null) {
			FileUtils.copyFile(r.createKeyAndEncrypt(folder, keybag), new File(folder, r.backupLocation()));
		}
		return r;
	}

	MBDB.Record addFile(String domain, String path, File data) throws IOException {
		return addFile(domain, path, FileUtils.readFileToByteArray(data));
	}

	MBDB.Record addFolder(String domain, String path) {
		// false makes this a folder record.
		MBDB.Record r = new MBDB.Record(domain, path, false);
		MBDB.addRealRecord(records, r, idents);
		return r;
	}

	/**
	 * Makes the backup encrypted with password, every class key being classKey; files added after
	 * this are encrypted. Returns the unlocked keybag.
	 */
	Keybag encrypt(String password, byte[] classKey) throws Exception {
		byte[] salt = new byte[20];
		Cipher wrap = Cipher.getInstance("AESWrap");
		wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 100, 256)).getEncoded(), "AES"));
		// The one wrapped key is stored in every class entry.
		byte[] wpky = wrap.wrap(new SecretKeySpec(classKey, "AES"));
		ByteArrayOutputStream bag = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bag);
		// Each entry is a 4-letter tag, a 4-byte big-endian length and the value; numbers are
		// written as 4 bytes with the value in the last byte, so only 0 to 255 fit.
		Object[] items = {"VERS", 3, "TYPE", 1, "UUID", new byte[16], "HMCK", new byte[40], "WRAP", 0, "SALT", salt, "ITER", 100};
		// The first pass writes the header entries, and each later pass writes the class entry
		// built at the end of the pass before. Classes 1 to 11 are therefore written; the entry
		// for class 12 is built but never written.
		for (int c = 0; c <= 11; c++) {
			for (int i = 0; i < items.length; i += 2) {
				byte[] v = items[i + 1] instanceof byte[] ? (byte[]) items[i + 1] : new byte[] {0, 0, 0, (byte) (int) items[i + 1]};
				out.writeBytes((String) items[i]);
				out.writeInt(v.length);
				out.write(v);
			}
			items = new Object[] {"UUID", new byte[16], "CLAS", c + 1, "WRAP", 2, "KTYP", 0, "WPKY", wpky};
		}
		manifestPlist.put("BackupKeyBag", new NSData(bag.toByteArray()));
		manifestPlist.put("IsEncrypted", true);
		// The Keybag is made from the same bytes and password, so it comes back unlocked.
		return keybag = new Keybag(bag.toByteArray(), password);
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
		// Reuses the current thread's Display when there is one, instead of making a second one on
		// the same thread.
		Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		// Icons are loaded once into the static Main.icons and kept for later tests.
		if (Main.icons == null) {
			Main.icons = Main.getIcons(display);
		}
		return display;
	}
}
