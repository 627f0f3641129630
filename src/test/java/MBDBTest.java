/*
 * Exercises MBDB, which reads and writes Manifest.mbdb, together with its Record type. It covers
 * parsing from a start offset and the fallbacks for a truncated or zero-padded file, and a
 * write-then-read round trip of edge-case fields. It also covers lookup, and insertion that adds
 * parent records and fresh idents. File verification and hashing, and the path and domain
 * classification rules, are checked too. Most tests start from the four-record list that sms()
 * builds, and write into a fresh JUnit temp folder.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MBDBTest {

	@TempDir
	File dir;

	/**
	 * addRealRecord adds the domain record and each parent folder before the file, giving
	 * HomeDomain:"", Library, Library/SMS and Library/SMS/sms.db at indexes 0 to 3.
	 */
	static ArrayList<MBDB.Record> sms() {
		ArrayList<MBDB.Record> l = new ArrayList<>();
		MBDB.addRealRecord(l, new MBDB.Record("HomeDomain", "Library/SMS/sms.db"), new HashSet<>());
		return l;
	}

	List<String> paths(ArrayList<MBDB.Record> l) {
		return l.stream().map(r -> r.domain + ":" + r.path).toList();
	}

	/**
	 * The returned bytes let tests write damaged copies of the same manifest.
	 */
	byte[] manifest(ArrayList<MBDB.Record> l) throws IOException {
		File f = new File(dir, "Manifest.mbdb");
		MBDB.writeDB(l, f);
		return FileUtils.readFileToByteArray(f);
	}

	@Test
	void readsWithOffsetAndFallbacks() throws IOException {
		// Without a Manifest.mbdb the parse gives null.
		assertNull(MBDB.parseMBDB(dir));
		byte[] b = manifest(sms());
		ArrayList<MBDB.Record> all = MBDB.parseMBDB(dir);
		assertEquals(paths(sms()), paths(all));
		// Records follow a 6-byte header, so adding the first record's stored size gives the
		// offset of the second record; parsing from there yields the other three.
		int second = 6 + all.get(0).originalOffsetSize;
		assertEquals(paths(sms()).subList(1, 4), paths(MBDB.parseMBDB(dir, false, second)));
		// cut inside the last record: strict gives null, parseMBDB the records before the cut
		FileUtils.writeByteArrayToFile(new File(dir, "Manifest.mbdb"), Arrays.copyOf(b, b.length - 9));
		assertNull(MBDB.parseMBDBStrict(dir));
		assertEquals(paths(sms()).subList(0, 3), paths(MBDB.parseMBDB(dir)));
		// a run of zero bytes between records is skipped by the null-scanning retry
		byte[] z = new byte[b.length + 130];
		// The header and first record are copied, then 130 zero bytes, then the rest, so the gap
		// sits exactly between the first and second record.
		System.arraycopy(b, 0, z, 0, second);
		System.arraycopy(b, second, z, second + 130, b.length - second);
		FileUtils.writeByteArrayToFile(new File(dir, "Manifest.mbdb"), z);
		assertEquals(paths(sms()), paths(MBDB.parseMBDB(dir)));
	}

	@Test
	void writeReadsBackTheSameRecords() throws IOException {
		// The null domain, empty path and empty link target check that null and empty values each
		// come back as written.
		MBDB.Record a = new MBDB.Record(null, "");
		a.linkTarget = new byte[0];
		a.dataHash = new byte[] {1, 2, 3};
		// 2^40 + 258 = 1099511628034 does not fit in 32 bits, so the length must be stored at full
		// width.
		a.length = BigInteger.ONE.shiftLeft(40).add(BigInteger.valueOf(258));
		// A property with a null value and one with an empty name must both survive the round
		// trip.
		a.props.add(new byte[][] {"k".getBytes(), null});
		a.props.add(new byte[][] {new byte[0], "v".getBytes()});
		MBDB.Record b = new MBDB.Record("D", null, true);
		b.unknown1 = null;
		// 0xFFFFFFFF is the largest unsigned 32-bit value and 255 the largest one-byte value; both
		// must read back unchanged.
		b.unknown2 = 0xFFFFFFFFL;
		b.flags = 255;
		ArrayList<MBDB.Record> in = new ArrayList<>(List.of(a, b));
		manifest(in);
		ArrayList<MBDB.Record> out = MBDB.parseMBDB(dir);
		assertEquals(2, out.size());
		for (int i = 0; i < 2; i++) {
			MBDB.Record x = in.get(i), y = out.get(i);
			assertEquals(x.domain, y.domain);
			assertEquals(x.path, y.path);
			assertArrayEquals(x.linkTarget, y.linkTarget);
			assertArrayEquals(x.dataHash, y.dataHash);
			assertArrayEquals(x.unknown1, y.unknown1);
			assertEquals(List.of(x.mode, x.unknown2, x.user, x.time3, x.length, x.flags),
					List.of(y.mode, y.unknown2, y.user, y.time3, y.length, y.flags));
			assertEquals(x.props.size(), y.props.size());
			for (int j = 0; j < x.props.size(); j++) {
				assertArrayEquals(x.props.get(j)[0], y.props.get(j)[0]);
				assertArrayEquals(x.props.get(j)[1], y.props.get(j)[1]);
			}
		}
	}

	@Test
	void findsRecords() {
		ArrayList<MBDB.Record> l = sms();
		// findRecord takes its arguments in either order, with the list last or first.
		assertSame(l.get(3), MBDB.findRecord("HomeDomain", "Library/SMS/sms.db", l));
		assertSame(l.get(2), MBDB.findRecord(l, "HomeDomain", "Library/SMS"));
		assertNull(MBDB.findRecord(l, "MediaDomain", "Library/SMS"));
		// A null list gives null.
		assertNull(MBDB.findRecord("HomeDomain", "x", null));
		assertEquals(1, MBDB.findRecordIndex(l, "HomeDomain", "Library"));
		// A null path matches no record here, giving -1.
		assertEquals(-1, MBDB.findRecordIndex(l, "HomeDomain", null));
		assertEquals(2, MBDB.findFirstRecordPrefix(l, "HomeDomain", "Library/S"));
		// No HomeDomain path starts with "Media", and the result is 4, the list's size.
		assertEquals(4, MBDB.findFirstRecordPrefix(l, "HomeDomain", "Media"));
		l.add(0, new MBDB.Record("HomeDomain", null));
		// After a null-path HomeDomain record is put at index 0, a null prefix gives 1, not 0.
		assertEquals(1, MBDB.findFirstRecordPrefix(l, "HomeDomain", null));
		// A null domain maps to "NullDomain", known media and app paths map to named groups, and
		// other domains come back unchanged.
		assertEquals("NullDomain", MBDB.getBreakoutDomain(null, "a"));
		assertEquals("Voice Recordings", MBDB.getBreakoutDomain("MediaDomain", "Media/Recordings/1.m4a"));
		assertEquals("Documents for x", MBDB.getBreakoutDomain("AppDomain-x", "Documents"));
		assertEquals("Photo Album Thumbnails", MBDB.getBreakoutDomain("CameraRollDomain", "Media/PhotoData/Thumbnails/a"));
		assertEquals("HomeDomain", MBDB.getBreakoutDomain("HomeDomain", "Library/SMS/sms.db"));
	}

	@Test
	void addsRecordsWithParentsAndFreshIdents() {
		ArrayList<MBDB.Record> l = sms();
		HashSet<Long> idents = MBDB.getUsedIdents(l);
		assertEquals(4, idents.size());
		MBDB.Record fake = new MBDB.Record("AppDomain-x", "Documents/a.txt");
		// The missing domain record and the parent folder are added too; the new AppDomain-x
		// domain record goes to index 0, while the folder and file go at the end.
		MBDB.addFakeRecord(l, fake, idents);
		assertEquals(List.of("AppDomain-x:", "HomeDomain:", "HomeDomain:Library", "HomeDomain:Library/SMS",
				"HomeDomain:Library/SMS/sms.db", "AppDomain-x:Documents", "AppDomain-x:Documents/a.txt"), paths(l));
		assertEquals(5, fake.dataHash.length);
		assertTrue(fake.hasAllParents(l));
		// hasAllParents fails when a parent folder (Library/Notes) or the domain record
		// (MediaDomain) is absent.
		assertFalse(new MBDB.Record("HomeDomain", "Library/Notes/n.db").hasAllParents(l));
		assertFalse(new MBDB.Record("MediaDomain", "x").hasAllParents(l));
		// A record whose domain and path are already listed is not added again, so the size stays
		// 7.
		MBDB.addRealRecord(l, new MBDB.Record("AppDomain-x", "Documents/a.txt"), idents);
		assertEquals(7, l.size());
		// Index 4 now holds sms.db, a real record, which carries no data hash.
		assertNull(l.get(4).dataHash);
		assertFalse(MBDB.hasDuplicateIdentifiers(l));
		// The three records added for the fake file took three fresh idents into the shared set.
		assertEquals(7, idents.size());
		assertFalse(idents.contains(MBDB.getUnusedIdent(MBDB.getUsedIdents(l))));
	}

	@Test
	void verifiesBackupFilesAndHashes() throws IOException {
		ArrayList<MBDB.Record> l = sms();
		MBDB.Record db = l.get(3);
		File f = new File(dir, db.backupLocation());
		// sms.db has no backup file yet, so verifyBackup is false and verifyNotCorrupt throws
		// rather than returning false.
		assertFalse(MBDB.verifyBackup(dir, l));
		assertThrows(IOException.class, () -> db.verifyNotCorrupt(dir, null));
		FileUtils.writeStringToFile(f, "abc", "UTF-8");
		assertTrue(MBDB.verifyBackup(dir, l));
		assertTrue(db.verifyNotCorrupt(dir, null));
		// l.get(1) is the Library folder, which needs no file to verify.
		assertTrue(l.get(1).verifyNotCorrupt(dir, null));
		// updateDataHash stores a 20-byte hash of the three bytes just written; the folder record
		// has no data, so the call returns false.
		assertTrue(db.updateDataHash(dir));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", MBDB.bytesToHex(db.dataHash));
		assertFalse(l.get(1).updateDataHash(dir));
		assertTrue(new MBDB.Record("HomeDomain", "Library/Calendar/Calendar.sqlitedb").requiresDataHash());
		assertFalse(MBDB.hasDuplicates(l));
		// A second HomeDomain:Library record duplicates an existing domain and path.
		l.add(new MBDB.Record("HomeDomain", "Library"));
		assertTrue(MBDB.hasDuplicates(l));
		// Copying sms.db's unknown3 into the new record makes two records share an identifier.
		l.get(4).unknown3 = db.unknown3;
		assertTrue(MBDB.hasDuplicateIdentifiers(l));
		assertEquals("3d0d7e5fb2ce288813306e4d4636395e047a3d28", MBDB.Record.getBackupLocation("HomeDomain", "Library/SMS/sms.db"));
	}

	static boolean deletable(String domain, String path) {
		return new MBDB.Record(domain, path).isDeletableSettingsFile();
	}

	@Test
	void classifiesRecords() {
		// The boolean false makes a folder record.
		assertFalse(new MBDB.Record("RootDomain", "Library", false).isDeletableSettingsFile());
		assertTrue(deletable("HomeDomain", "Library/Preferences/a.plist"));
		// Plists under SpringBoard count as deletable, except IconState.plist.
		assertFalse(deletable("HomeDomain", "Library/SpringBoard/IconState.plist"));
		assertTrue(deletable("HomeDomain", "Library/SpringBoard/b.plist"));
		assertFalse(deletable("DatabaseDomain", "x"));
		assertFalse(deletable("OtherDomain", "x"));
		MBDB.Record notes = new MBDB.Record("HomeDomain", "Library/Notes/notes.sqlite");
		assertTrue(notes.isStandardData());
		assertTrue(new MBDB.Record("MediaDomain", "Library/SMS/Attachments/a").isStandardData());
		assertFalse(new MBDB.Record("HomeDomain", "Library/Mail/x").isStandardData());
		// An app's Library/Caches is spurious only as a folder record, not as a file.
		assertTrue(new MBDB.Record("AppDomain-x", "Library/Caches", false).isKnownSpuriousSystemFile());
		assertFalse(new MBDB.Record("AppDomain-x", "Library/Caches").isKnownSpuriousSystemFile());
		assertTrue(new MBDB.Record("HomeDomain", "Library/CallLog/call_history.db").isKnownSpuriousSystemFile());
		MBDB.Record dir = new MBDB.Record("HomeDomain", "Library", false);
		assertTrue(dir.isDirectory() && dir.isFlaggedDirectory() && !dir.isBackedUpFile());
		// Once it has a length, the same record no longer counts as a directory and counts as a
		// backed-up file.
		dir.length = BigInteger.TEN;
		assertTrue(!dir.isDirectory() && dir.isBackedUpFile());
		String longName = "n".repeat(256);
		// A 256-character name is rejected whether it is a middle part of the path or the last
		// part.
		assertFalse(new MBDB.Record("HomeDomain", longName + "/a").hasValidFilename());
		assertFalse(new MBDB.Record("HomeDomain", longName).hasValidFilename());
		assertTrue(notes.hasValidFilename());
		assertFalse(new MBDB.Record("AppDomain-x", "/").hasValidFilename());
		assertFalse(notes.hasRelativePath());
		MBDB.Record rel = new MBDB.Record("HomeDomain", "Library/./a/../b");
		// "./" is dropped and "a/.." cancels out, so "Library/./a/../b" becomes "Library/b".
		assertTrue(rel.hasRelativePath() && rel.changePathToNonRelative());
		assertEquals("Library/b", rel.path);
		// A leading ".." cannot be resolved, so the path is left as it is and the change reports
		// false.
		rel.path = "../b";
		assertTrue(rel.hasRelativePath());
		assertFalse(rel.changePathToNonRelative());
		assertEquals("../b", rel.path);
		MBDB.Record g = new MBDB.Record("AppDomainGroup-g", "a");
		// For an AppDomainGroup- domain, the text after the prefix is both the group domain and
		// the app-or-group domain, while getAppDomain gives null.
		assertEquals(List.of("g", "g"), List.of(g.getGroupDomain(), g.getAppOrGroupDomain()));
		assertNull(g.getAppDomain());
		assertEquals("p", new MBDB.Record("AppDomainPlugin-p", "a").getAppOrGroupDomain());
		assertEquals("x", new MBDB.Record("AppDomain-x", "a").getAppOrGroupDomain());
	}

	@Test
	void computesKeyboardDirectories() {
		ArrayList<MBDB.Record> l = sms();
		// The list has only HomeDomain records, and the record computed for them is in HomeDomain.
		assertFalse(MBDB.hasNeededKeyboardDirectories(l));
		assertEquals("HomeDomain", MBDB.computeNeededKeyboardDirectories(l).domain);
		// With a HealthDomain record present, the needed record is
		// KeyboardDomain:Library/Keyboard; once it is listed, the result is null.
		l.add(new MBDB.Record("HealthDomain", "", true));
		MBDB.Record k = MBDB.computeNeededKeyboardDirectories(l);
		assertEquals("KeyboardDomain:Library/Keyboard", k.domain + ":" + k.path);
		l.add(k);
		assertTrue(MBDB.hasNeededKeyboardDirectories(l));
		assertNull(MBDB.computeNeededKeyboardDirectories(l));
	}

	@Test
	void listsTheFilesToKeep() throws IOException {
		File list = new File(dir, "list.txt");
		FileUtils.writeStringToFile(list, "Files\nDomain: HomeDomain\npath: Library/SMS/sms.db, sha: 1\n"
				+ "Domain: HomeDomain\npath: Library/Preferences/a.plist, sha: 2\n", "UTF-8");
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// parseDebugFileList prints to System.out, so its output is captured here and the old
		// stream is restored in finally even if parsing throws.
		System.setOut(new PrintStream(out));
		try {
			MBDB.parseDebugFileList(list);
		} finally {
			System.setOut(old);
		}
		assertEquals("Keep: HomeDomain  Library/SMS/sms.db\n", out.toString());
	}
}
