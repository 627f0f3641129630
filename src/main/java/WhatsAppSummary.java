/*
 * Renders one WhatsApp chat session as a temporary HTML page. getHTMLForSummary reads the
 * session's messages from chatConn in date order, names each sender and converts each date. For a
 * message with media, it finds the picture among waFiles in the backup folder, decrypting it to a
 * temp file when it is encrypted. The inherited header and footer helpers wrap the page. In trial
 * mode only the first five messages are written, but all of them are counted for the footer.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One WhatsApp chat: its page lists the chat's messages in date order, with their pictures.
 */
public class WhatsAppSummary extends ScavengerHTMLSummary {

	// seconds from 1970-01-01 to 2001-01-01, where the message dates count from
	static final long APPLE_EPOCH = 978307200L;

	private Connection chatConn;
	private ArrayList<MBDB.Record> waFiles;
	private String name;
	private String cid;
	/**
	 * Matched against ZWAMESSAGE.ZCHATSESSION, so it selects which chat's messages the page shows.
	 */
	private long sid;
	private String thumb;

	public WhatsAppSummary(ArrayList<MBDB.Record> mbdb, File backupFolder, Connection chatConn, MBDB.Record contacts,
			ArrayList<MBDB.Record> waFiles, String name, String cid, long sid, String thumb) {
		this.chatConn = chatConn;
		this.waFiles = waFiles;
		this.name = name;
		this.cid = cid;
		this.sid = sid;
		this.thumb = thumb;
		isEnabled = true;
	}

	public String getTitle() {
		return name;
	}

	public String getImageName() {
		return thumb != null ? thumb : "chat_48.png";
	}

	public String getLoadingTitle() {
		return "Formatting";
	}

	public String getLoadingMessage() {
		return "Formatting WhatsApp Chat...";
	}

	public String getDefaultSaveName() {
		return "whatsapp_chat.html";
	}

	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		try {
			File htmlTempFile = File.createTempFile("whatsapp_chat", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "WhatsApp Chat: " + Util.escapeHtml(name));
			htmlWriter.write("<br/><h3>" + Util.escapeHtml(name) + "</h3><br/>");
			// A chat id ending in g.us marks a group, and only then does the push name name the
			// sender; in a one-to-one chat the other party is the chat name.
			boolean group = cid != null && cid.endsWith("g.us");
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			// total counts every message, so the trial footer can report the full count
			int total = 0;
			int limit = 5;
			// The LEFT JOIN keeps messages that have no media item; for them ZMEDIALOCALPATH is
			// null and no picture is added.
			PreparedStatement stmt = chatConn.prepareStatement("SELECT m.ZMESSAGEDATE, m.ZISFROMME, m.ZPUSHNAME, m.ZTEXT, i.ZMEDIALOCALPATH FROM ZWAMESSAGE m LEFT JOIN ZWAMEDIAITEM i ON i.Z_PK = m.ZMEDIAITEM WHERE m.ZCHATSESSION = ? ORDER BY m.ZMESSAGEDATE");
			stmt.setLong(1, sid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				total++;
				// With 8 messages in trial mode, total reaches 8 but rows 6 to 8 are skipped, so
				// the footer is given 5 shown of 8.
				if (trial && total > limit) continue;
				String push = SqliteJDBC.getEmojiSafeString(rs, 3);
				// A non-zero ZISFROMME means the user sent it; otherwise the group's push name is
				// used, or the chat name when there is none.
				String who = rs.getInt(2) != 0 ? "Me" : (group && push != null ? push : name);
				// Dates are seconds since 2001-01-01 held as a double. For example, 86400.5 gives
				// (86400.5 + 978307200) * 1000 = 978393600500 ms, one day and half a second later;
				// the cast drops fractions of a millisecond.
				Date when = new Date((long) ((rs.getDouble(1) + APPLE_EPOCH) * 1000));
				htmlWriter.write("<div class=\"panel panel-default\"><div class=\"panel-heading\"><h4 class=\"panel-title\">");
				htmlWriter.write(Util.escapeHtml(who) + " <small>" + Util.escapeHtml(df.format(when)) + "</small></h4></div>");
				htmlWriter.write("<div class=\"panel-body\">" + Util.escapeHtml(SqliteJDBC.getEmojiSafeString(rs, 4)));
				String media = SqliteJDBC.getEmojiSafeString(rs, 5);
				if (media != null) {
					// the picture sits under Library/ of the app's domain, or at the root of the shared one
					MBDB.Record r = MBDB.findRecord(WhatsAppFileFilter.WA_DOMAIN, "Library/" + media, waFiles);
					if (r == null)
						r = MBDB.findRecord(WhatsAppFileFilter.WA_SHARED_DOMAIN, media, waFiles);
					File f = r == null ? null : new File(backupFolder, r.backupLocation());
					// A media path with no record, or whose backup file is absent, adds no
					// picture, and the message text still renders.
					if (f != null && f.exists()) {
						// The page points at the decrypted copy, since the browser cannot show the
						// encrypted bytes; the copy gets a .jpg suffix whatever the media type.
						if (EncryptionReader.isThisFileEncrypted(r, keybag)) {
							File tmp = File.createTempFile("wamedia", ".jpg");
							tmp.deleteOnExit();
							EncryptionReader.decryptFile(f, r, keybag, tmp);
							f = tmp;
						}
						htmlWriter.write("<br/><img style=\"max-width:320px\" src=\"" + Util.imgSrcUrl(f.getAbsolutePath()) + "\"/>");
					}
				}
				htmlWriter.write("</div></div>");
			}
			rs.close();
			stmt.close();
			writeTrialFooter(htmlWriter, limit, "messages", total, actualUDID, trial);
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		} catch (Exception e) {
			// Every failure, IOException included, leaves as an unchecked RuntimeException
			// wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
		return false;
	}
}
