/*
 * Builds one backup with WhatsApp chat and contact databases in both the main and the shared
 * domain, and loads it once through WhatsAppFileFilter. The tests check the summaries it makes:
 * the chat list with titles and pictures, each chat page's HTML, and the recovery page that finds
 * deleted messages in a database file's free space. The fixture is made in @BeforeAll and shared
 * by all tests, which read the summaries by index.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WhatsAppTest {

	static final String WA = WhatsAppFileFilter.WA_DOMAIN, SH = WhatsAppFileFilter.WA_SHARED_DOMAIN;
	static final String A = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", B = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";
	/**
	 * A small schema of the chat, message, media item and group info tables.
	 */
	static final String CHATS = "CREATE TABLE ZWACHATSESSION(Z_PK INTEGER PRIMARY KEY, ZCONTACTJID, ZPARTNERNAME, ZLASTMESSAGE, ZGROUPINFO);"
			+ "CREATE TABLE ZWAMESSAGE(Z_PK INTEGER PRIMARY KEY, ZCHATSESSION, ZISFROMME, ZMESSAGEDATE, ZFROMJID, ZSTANZAID, ZTEXT, ZPUSHNAME, ZMEDIAITEM);"
			+ "CREATE TABLE ZWAMEDIAITEM(Z_PK INTEGER PRIMARY KEY, ZMEDIALOCALPATH);CREATE TABLE ZWAGROUPINFO(Z_PK INTEGER PRIMARY KEY, ZPICTUREPATH);";
	/**
	 * GONE starts inserts of rows for chat 7, and DEL deletes them again, so their bytes are left
	 * only in the file's free space.
	 */
	static final String GONE = "INSERT INTO ZWAMESSAGE(Z_PK, ZCHATSESSION, ZFROMJID, ZSTANZAID, ZTEXT) ", DEL = "DELETE FROM ZWAMESSAGE WHERE ZCHATSESSION=7;";
	static File folder;
	static ArrayList<ScavengerSummary> summaries;

	static File db(String sql) throws Exception {
		File f = File.createTempFile("wadb", ".sqlite");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); Statement s = c.createStatement()) {
			// Statements are split on ";", so no SQL literal given to db may contain one.
			for (String q : sql.split(";"))
				s.execute(q);
		}
		return f;
	}

	static ArrayList<ScavengerSummary> load(File folder) {
		WhatsAppFileFilter filter = new WhatsAppFileFilter();
		// summaries are keyed by the folder name, which is the backup's UDID.
		filter.currentUDID = folder.getName();
		filter.acceptBackup(folder, "Phone", folder.getName(), MBDB.parseMBDB(folder));
		return filter.summaries.get(folder.getName());
	}

	static String page(ScavengerSummary s, boolean trial, File f) throws Exception {
		return Files.readString(s.getHTMLForSummary(null, trial, f, "UDID").toPath());
	}

	@BeforeAll
	static void backup() throws Exception {
		TestBackups.clear();
		TestBackups b = new TestBackups(A, "Phone");
		// deleted rows: big ones (freelist pages; the first ones stay in the root's gap, so they are 'pad'),
		// then one among live rows (freeblock) and the last one (gap)
		b.addFile(WA, WhatsAppFileFilter.WA_CHAT_STORAGE, db(CHATS + "PRAGMA secure_delete=OFF;"
				+ GONE + "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<30) "
				+ "SELECT 100+i, 7, iif(i<30,'333@s.whatsapp.net'), '3EB0-'||i, iif(i>9,'gone bulk'||i||iif(i=30,' mail a@b.c',''),'pad')||hex(zeroblob(300)) FROM n;DELETE FROM ZWAMESSAGE;"
				+ "INSERT INTO ZWACHATSESSION VALUES (1,'111@s.whatsapp.net','Alice',3,NULL),(2,'222-9@g.us','Fam',9,1);"
				+ "INSERT INTO ZWAMESSAGE(ZCHATSESSION,ZISFROMME,ZMESSAGEDATE,ZTEXT,ZPUSHNAME,ZMEDIAITEM) VALUES "
				+ "(1,1,1e7+6,'six',NULL,NULL),(1,0,1e7+1,'one <b>',NULL,NULL),(1,1,1e7+2,'two',NULL,NULL),(1,0,1e7+3,'three',NULL,1);"
				+ GONE + "VALUES (50,7,'333@s.whatsapp.net','3EB0-1','gone middle');"
				+ "INSERT INTO ZWAMESSAGE(ZCHATSESSION,ZISFROMME,ZMESSAGEDATE,ZTEXT,ZPUSHNAME) VALUES "
				+ "(1,0,1e7+4,'four',NULL),(1,0,1e7+5,'five',NULL),(2,0,1e7,'hey','Carol'),(2,1,1e7+1,'yo',NULL);"
				+ GONE + "VALUES (60,7,'333@s.whatsapp.net','3EB0-2','gone last');" + DEL
				+ "INSERT INTO ZWAMEDIAITEM VALUES (1,'Media/x.jpg');INSERT INTO ZWAGROUPINFO VALUES (1,'Media/P/g.jpg')"));
		// Alice's picture comes from the contacts database's status row for her number.
		b.addFile(WA, WhatsAppFileFilter.WA_CONTACTS, db("CREATE TABLE ZWASTATUS(ZWHATSAPPID, ZPICTUREPATH);INSERT INTO ZWASTATUS VALUES ('111','Media/P/a.jpg')"));
		for (String p : new String[] { "Media/x.jpg", "Media/P/g.jpg.thumb", "Media/P/a.jpg.thumb" })
			b.addFile(WA, "Library/" + p, TestBackups.png(4, 4));
		// The shared domain has its own chat database with one chat, Dave, and its own picture
		// thumbnail.
		b.addFile(SH, "ChatStorage.sqlite", db(CHATS + "INSERT INTO ZWACHATSESSION VALUES (1,'444@s.whatsapp.net','Dave',1,NULL)"));
		b.addFile(SH, "Contacts.sqlite", db("CREATE TABLE ZWASTATUS(ZWHATSAPPID, ZPICTUREPATH);INSERT INTO ZWASTATUS VALUES ('444','Media/d.jpg')"));
		b.addFile(SH, "Media/d.jpg.thumb", TestBackups.png(4, 4));
		folder = b.finish();
		summaries = load(folder);
	}

	static String file(String domain, String path) {
		return new File(folder, MBDB.Record.getBackupLocation(domain, path)).getAbsolutePath();
	}

	@Test
	void listsChatsNewestFirstPerDomain() throws Exception {
		ArrayList<String> titles = new ArrayList<>(), images = new ArrayList<>();
		for (ScavengerSummary s : summaries) {
			titles.add(s.getTitle());
			images.add(s.getImageName());
		}
		// Each domain gives its recovery summary first, then its chats.
		assertEquals("[Deleted Message Data, Fam, Alice, Deleted Message Data, Dave]", titles.toString());
		// A picture is its stored path plus ".thumb", under Library in the main domain and at the
		// top level in the shared one.
		assertEquals(file(WA, "Library/Media/P/g.jpg.thumb"), images.get(1));
		assertEquals(file(WA, "Library/Media/P/a.jpg.thumb"), images.get(2));
		assertEquals(file(SH, "Media/d.jpg.thumb"), images.get(4));

		TestBackups other = new TestBackups(B, "Other");
		other.addFile("HomeDomain", "Library/SMS/sms.db", new byte[10]);
		// A backup without WhatsApp files gives no summaries.
		assertEquals(0, load(other.finish()).size());
	}

	@Test
	void chatPageListsMessagesInDateOrder() throws Exception {
		String html = page(summaries.get(2), false, folder);
		// Messages must appear in date order, not insertion order; "<b>" must come out escaped,
		// and the image of "three" follows its text.
		String[] texts = { "one &lt;b&gt;", "two", "three", Util.imgSrcUrl(file(WA, "Library/Media/x.jpg")), "four", "five", "six" };
		for (int i = 1; i < texts.length; i++)
			assertTrue(html.indexOf(texts[i - 1]) >= 0 && html.indexOf(texts[i - 1]) < html.indexOf(texts[i]), texts[i]);
		assertTrue(html.contains("Alice <small>") && html.contains("Me <small>") && html.contains("2001"));
		String group = page(summaries.get(1), false, folder);
		// In a group, the sender is shown by push name, not by the group's name.
		assertTrue(group.contains("Carol <small>") && group.contains("Me <small>") && !group.contains("Fam <small>"));

		String trial = page(summaries.get(2), true, folder);
		// The trial page stops after five of the six messages and says so.
		assertTrue(trial.contains("five") && !trial.contains("six") && trial.contains("5 of 6"));
	}

	@Test
	void recoveryFindsDeletedRowsInFreeSpace() throws Exception {
		String html = page(summaries.get(0), false, folder);
		assertTrue(html.contains("gone bulk") && html.contains("gone middle") && html.contains("gone last"));
		// an '@' of no JID, such as a mail address in a message, does not end the scan of its page
		assertTrue(html.contains("gone bulk29"));

		// a file that is no SQLite database gives nothing
		TestBackups junk = new TestBackups(B, "Other");
		// 27 characters repeated 400 times make 10800 bytes shaped like sender JIDs and stanza
		// ids.
		MBDB.Record r = junk.addFile(WA, "x", "1@s.whatsapp.net-3EB0 lost ".repeat(400).getBytes());
		// The recovery summary is built straight from the junk backup's records, folder and this
		// record.
		assertFalse(page(new WhatsAppRecoverySummary(junk.records, junk.folder, r), false, junk.finish()).contains("lost"));
	}
}
