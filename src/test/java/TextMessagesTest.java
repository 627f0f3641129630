/*
 * Builds two backups with small SMS databases, imports them into a PDB through BackupLoader, and
 * checks search, photo search, the Splitter search dialog and the duplicate cleanup. setUp clears
 * the data folder and loads again before each test. Every test therefore starts with the same four
 * messages: three on device A and one on device B.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TextMessagesTest {
	static final String A = "a".repeat(40), B = "b".repeat(40);
	Display display = TestBackups.display();
	PDB pdb = new PDB();

	static long at(int day, int hour) {
		// clear() zeroes every field first, so minutes, seconds and milliseconds are 0 and a given
		// day and hour always give the same value.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2020, 0, day, hour, 0);
		return c.getTimeInMillis();
	}

	// Each message: guid, text, date (ms), sms.db date unit (1 or 1e9), image attachment or not.
	static void backup(String udid, Object[][] msgs) throws Exception {
		TestBackups b = new TestBackups(udid, "Phone " + udid.charAt(0));
		File db = File.createTempFile("sms", ".db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE message(ROWID INTEGER PRIMARY KEY, guid TEXT, text TEXT, handle_id INTEGER, date INTEGER, is_from_me INTEGER)");
			st.executeUpdate("CREATE TABLE handle(ROWID INTEGER PRIMARY KEY, id TEXT)");
			st.executeUpdate("CREATE TABLE attachment(ROWID INTEGER PRIMARY KEY, filename TEXT, mime_type TEXT)");
			st.executeUpdate("CREATE TABLE message_attachment_join(message_id INTEGER, attachment_id INTEGER)");
			st.executeUpdate("INSERT INTO handle VALUES (1, '+1555')");
			for (int i = 0; i < msgs.length; i++) {
				Object[] m = msgs[i];
				st.executeUpdate("INSERT INTO message VALUES (" + i + ", '" + m[0] + "', '" + m[1] + "', 1, "
						+ ((long) m[2] / 1000 - 978307200L) * (long) m[3] + ", " + i % 2 + ")");
				if ((boolean) m[4]) {
					// Without its "~/" prefix, the attachment's filename is the MediaDomain path
					// of the PNG that is added next.
					st.executeUpdate("INSERT INTO attachment VALUES (" + i + ", '~/Library/SMS/Attachments/" + m[0] + ".png', 'image/png')");
					st.executeUpdate("INSERT INTO message_attachment_join VALUES (" + i + ", " + i + ")");
					b.addFile("MediaDomain", "Library/SMS/Attachments/" + m[0] + ".png", TestBackups.png(4, 4));
				}
			}
		}
		b.addFile("HomeDomain", "Library/SMS/sms.db", db);
		b.finish();
	}

	void load() {
		new BackupLoader(new LoadingDialog(display)).loadBackups(pdb);
	}

	@BeforeEach
	void setUp() throws Exception {
		TestBackups.clear();
		backup(A, new Object[][] { { "a1", "hello there", at(10, 8), 1L, false }, { "a2", "HELLO again", at(20, 8), 1L, true },
				{ "a3", "bye", at(30, 8), 1L, false } });
		// B's date uses the larger unit; devicesAndGuids marks the message "!" only if it reads
		// back as the same time as at(15, 8).
		backup(B, new Object[][] { { "b1", "Say hello", at(15, 8), 1000000000L, true } });
		load();
	}

	static String devicesAndGuids(ArrayList<MessagesDict.SearchResult> rs) {
		StringBuilder s = new StringBuilder();
		for (MessagesDict.SearchResult r : rs) {
			// Each result becomes the device's first letter, the text's first letter, and "!" for
			// the time at(15, 8), e.g. "bS!" for B's message.
			s.append(r.m.device.charAt(0)).append(r.m.text.charAt(0)).append(r.m.date == at(15, 8) ? "!" : "").append(' ');
		}
		return s.toString();
	}

	@Test
	void importsAndSearchesWithoutDuplicates() {
		// Matching ignores case and leaves out "bye"; results run newest first across both
		// devices.
		assertEquals("aH bS! ah ", devicesAndGuids(pdb.Search("Hello")));
		// Loading the same backups a second time adds no duplicate rows.
		load();
		assertEquals(4, pdb.Search("").size());
		// "HELLO again" is at index 1, so it is from me, and its attachment resolves to a file on
		// disk.
		MessagesDict.Message m = pdb.Search("again").get(0).m;
		assertTrue(m.fromMe);
		assertEquals("+1555", m.contact);
		assertTrue(new File(m.attachment).isFile());
	}

	@Test
	void photoSearchKeepsTheDeviceAndTheDaysFromStart() {
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(at(20, 20));
		// Only A's image message is found; its day counts even though start is later that day,
		// while a start on the next day finds nothing.
		assertEquals("aH ", devicesAndGuids(MessagesDict.getPhotoSearch(A, start)));
		start.setTimeInMillis(at(21, 0));
		assertEquals(0, MessagesDict.getPhotoSearch(A, start).size());
		start.setTimeInMillis(at(1, 0));
		// B's photo search finds only B's message, not A's.
		assertEquals("bS! ", devicesAndGuids(MessagesDict.getPhotoSearch(B, start)));
	}

	@Test
	void searchDialogShowsTheSelectedDevicesResults() throws Exception {
		Splitter s = new Splitter(display);
		s.updateWithPDB(pdb);
		s.updateWithDeviceInfo(pdb);
		s.refreshAllFromPDB();
		// Index 1 selects the second device in the list.
		s.myBackupsList.select(1);
		Composite contents = (Composite) ((Composite) s.getShell().getChildren()[0]).getChildren()[1];
		// The first control in the contents pane opens the search dialog, which becomes the last
		// shell.
		contents.getChildren()[0].notifyListeners(SWT.Selection, new Event());
		Shell dialog = display.getShells()[display.getShells().length - 1];
		Text text = null;
		Browser browser = null;
		for (Control c : dialog.getChildren()) {
			if (c instanceof Text) text = (Text) c;
			if (c instanceof Browser) browser = (Browser) c;
		}
		Text t = text;
		String page = await(browser, () -> enter(t, "hello"));
		assertTrue(page.contains("Phone b received from +1555<br>Say hello"), page);
		// Image attachments are shown through file URLs.
		assertTrue(page.contains("<img style=\"max-width:300px\" src=\"file:/"), page);
		assertFalse(page.contains("hello there"), page);
		page = await(browser, () -> enter(t, "<nothing>"));
		assertTrue(page.contains("No messages found."), page);
		// A refresh (which selects the first device) marks the search; activating its dialog reruns it.
		t.setText("hello");
		s.refreshAllFromPDB();
		page = await(browser, () -> dialog.notifyListeners(SWT.Activate, new Event()));
		assertTrue(page.contains("HELLO again"), page);
	}

	static void enter(Text text, String s) {
		text.setText(s);
		text.notifyListeners(SWT.DefaultSelection, new Event());
	}

	// Runs r and waits for the results page to load.
	String await(Browser browser, Runnable r) throws Exception {
		boolean[] done = { false };
		ProgressListener l = ProgressListener.completedAdapter(e -> done[0] = true);
		browser.addProgressListener(l);
		r.run();
		// Up to 500 passes, sleeping 20 ms whenever no event is waiting; the page text is returned
		// even if loading never completed.
		for (int i = 0; i < 500 && !done[0]; i++) {
			if (!display.readAndDispatch()) Thread.sleep(20);
		}
		browser.removeProgressListener(l);
		return browser.getText();
	}

	@Test
	void cleanupRunnerLeavesOneOfEachAndItsBackup() throws Exception {
		try (Connection c = PDB.connect(); Statement st = c.createStatement()) {
			// Copies every row of the messages table, so each message exists twice, 8 rows in all.
			st.executeUpdate("INSERT INTO messages SELECT * FROM messages");
		}
		assertEquals(8, pdb.Search("").size());
		// Creates a Main without running its constructor, which would start the program's window
		// and event loop.
		Main main = (Main) sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(Main.class, Object.class.getDeclaredConstructor()).newInstance();
		main.nastyDBCleanup40Runner(new LoadingDialog(display), pdb);
		// The cleanup removes the copies, leaving one of each message.
		assertEquals(4, pdb.Search("").size());
		assertTrue(new File(PDB.decipherAppDir, "db_backup.sqlite").isFile());
		assertTrue(new File(PDB.decipherAppDir, "cleanupdtm.dat").isFile());
	}
}
