import java.util.ArrayList;
import java.util.Calendar;

/**
 * Messages of the store (issue 5).
 */
public class MessagesDict {

	public static class Message {
		public String device;
	}

	public static class SearchResult {
		public Message m;
	}

	public static ArrayList<SearchResult> getPhotoSearch(String device, Calendar start) {
		throw new UnsupportedOperationException("issue 5: text messages");
	}
}
