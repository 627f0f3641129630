import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Messages of the store, as the search results pages show them.
 */
public class MessagesDict {

	public static class Message {
		public String device;
		/** Milliseconds since the epoch. */
		public long date;
		public String contact;
		public boolean fromMe;
		public String text;
		/** The attachment's file, or null. */
		public String attachment;
		public String mimeType;
	}

	public static class SearchResult {
		public Message m;
	}

	/**
	 * The messages of the store that match where (with its parameters), newest first.
	 */
	static ArrayList<SearchResult> query(String where, Object... params) {
		ArrayList<SearchResult> results = new ArrayList<>();
		try (Connection store = PDB.connect(); PreparedStatement ps = store.prepareStatement(
				"SELECT device, date, contact, is_from_me, text, attachment, mime_type FROM messages WHERE " + where + " ORDER BY date DESC")) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Message m = new Message();
				m.device = rs.getString(1);
				m.date = rs.getLong(2);
				m.contact = rs.getString(3);
				m.fromMe = rs.getInt(4) != 0;
				m.text = SqliteJDBC.getEmojiSafeString(rs, 5);
				m.attachment = rs.getString(6);
				m.mimeType = rs.getString(7);
				SearchResult r = new SearchResult();
				r.m = m;
				results.add(r);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return results;
	}

	/**
	 * The device's messages with an image attachment, from the start of start's day on.
	 */
	public static ArrayList<SearchResult> getPhotoSearch(String device, Calendar start) {
		Calendar day = (Calendar) start.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return query("device = ? AND mime_type LIKE 'image/%' AND date >= ?", device, day.getTimeInMillis());
	}
}
