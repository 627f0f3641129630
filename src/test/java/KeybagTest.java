/*
 * Checks the backup keybag on backups built by TestBackups. It covers unwrapping a class key
 * against a known key-wrap vector, decrypting a stored file back to its record length, and
 * BackupFileFilter.parseKeybag asking for the password through an SWT dialog. Each test first
 * calls TestBackups.clear(), so backups from earlier tests are gone.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class KeybagTest {

	/**
	 * Backup folders are named by a 40-character UDID, and every encrypted backup here uses this
	 * one.
	 */
	static final String UDID = "e".repeat(40);

	@Test
	void classKeyUnwrapsRfc3394Vector() throws Exception {
		TestBackups.clear();
		HexFormat hex = HexFormat.of();
		// RFC 3394 4.6: 256 bits of key data wrapped with a 256-bit KEK, here the class key.
		Keybag keybag = new TestBackups(UDID, "E").encrypt("pw", hex.parseHex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"));
		byte[] wrapped = hex.parseHex("28c9f404c4b810f4cbccb35cfb87f8263f5786e2d80ed326cbc7f0e71a99f43bfb988b9b7a02dd21");
		// encrypt writes wrapped class entries for classes 1 to 11, so class 3 unwraps with the
		// class key that was passed to encrypt.
		assertEquals("00112233445566778899aabbccddeeff000102030405060708090a0b0c0d0e0f", hex.formatHex(keybag.unwrapKeyForClass((short) 3, wrapped)));
		// encrypt builds the entry for class 12 after its last write, so that entry is never
		// stored and asking for it fails with InvalidPasswordException.
		assertThrows(Keybag.InvalidPasswordException.class, () -> keybag.unwrapKeyForClass((short) 12, wrapped));
		// Flipping one bit of the wrapped bytes makes the key-wrap integrity check fail, and that
		// failure is reported as a wrong password.
		wrapped[9] ^= 1;
		assertThrows(Keybag.InvalidPasswordException.class, () -> keybag.unwrapKeyForClass((short) 3, wrapped));
	}

	@Test
	void encryptedFileDecryptsToRecordLength() throws Exception {
		TestBackups.clear();
		TestBackups b = new TestBackups(UDID, "E");
		Keybag keybag = b.encrypt("pw", new byte[32]);
		byte[] data = "twenty bytes of text".getBytes();
		b.addFile("HomeDomain", "Library/a.txt", data);
		File folder = b.finish();
		MBDB.Record r = MBDB.findRecord("HomeDomain", "Library/a.txt", MBDB.parseMBDB(folder));
		File in = new File(folder, r.backupLocation()), out = new File(folder, "out");
		// The 20 bytes of text are stored encrypted as 32 bytes, and decrypting must give back
		// exactly the 20 bytes.
		assertEquals(32, in.length());
		assertTrue(r.verifyNotCorrupt(folder, keybag));
		EncryptionReader.decryptFile(in, r, keybag, out);
		assertArrayEquals(data, FileUtils.readFileToByteArray(out));
	}

	@Test
	void parseKeybagAsksUntilRightPasswordOnce() throws Exception {
		TestBackups.clear();
		Display d = TestBackups.display();
		TestBackups b = new TestBackups(UDID, "Locked");
		b.encrypt("pw", new byte[32]);
		BackupFileFilter filter = new BackupFileFilter() {
			protected void processBackup(File f, ArrayList<MBDB.Record> r) {
			}
		};
		filter.backupFolders.put(UDID, b.finish());
		filter.backupFolders.put("plain", new TestBackups("a".repeat(40), "Plain").finish());
		ImmutablePair<Keybag, Boolean> plain = filter.parseKeybag("plain", false);
		// Manifest.plist marks this backup as not encrypted, so parseKeybag gives no keybag and
		// false.
		assertFalse(plain.right);
		assertNull(plain.left);
		// With asking off, a locked backup gives no keybag and opens no dialog.
		assertNull(filter.parseKeybag(UDID, false).left);

		ArrayList<String> prompts = new ArrayList<>();
		// Every 50 ms this answers each open dialog, typing "bad" the first time and "pw" after,
		// and notes the dialog's label. It reschedules itself, so it keeps answering.
		d.timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : d.getShells()) {
					Control[] c = s.getChildren();
					((Text) c[1]).setText(prompts.isEmpty() ? "bad" : "pw");
					prompts.add(((Label) c[0]).getText());
					s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
				d.timerExec(50, this);
			}
		});
		// parseKeybag runs off the UI thread, so its dialog can be shown and answered while this
		// thread dispatches events.
		CompletableFuture<ImmutablePair<Keybag, Boolean>> asked = CompletableFuture.supplyAsync(() -> filter.parseKeybag(UDID, true));
		while (!asked.isDone()) {
			d.readAndDispatch();
		}
		assertTrue(asked.get().right);
		assertNotNull(asked.get().left);
		// A second call returns the same Keybag without asking again, so prompts holds only the
		// wrong attempt and the right one.
		assertSame(asked.get().left, filter.parseKeybag(UDID, true).left);
		assertEquals(2, prompts.size());
		assertTrue(prompts.get(1).startsWith("Wrong password"));
	}
}
