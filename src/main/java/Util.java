import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Static helpers shared by the windows, the dialogs and the backup readers.
 */
public class Util {

	public static final String VERSION = "1.0.0";

	/**
	 * Where doUpdateCheck reads the newest version number, unless the preference "updateURL" says
	 * otherwise.
	 */
	public static final String DEFAULT_UPDATE_URL = "http://tools.example/version.txt";

	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	public static String getVersionString() {
		return getProductName() + " version " + VERSION;
	}

	public static String getProductName() {
		switch (Kind.softwareKind) {
		case VOICEMAIL:
			return "Acme VoiceMail";
		case SCAVENGER:
			return "Acme BackupBrowser";
		case ADDRESSBOOK:
			return "Acme Contact Browser";
		case WHATSAPP:
			return "Acme WhatsApp";
		case TEXTMESSAGE:
		case TMATTACH:
			return "Acme TextMessage";
		default:
			return "Acme";
		}
	}

	/**
	 * A rectangle of the given size centred on the parent, or on the primary monitor when there is
	 * no parent.
	 */
	public static Rectangle calculateWindowLocation(Shell parent, Display display, int width, int height) {
		Rectangle area = (parent != null) ? parent.getBounds() : display.getPrimaryMonitor().getBounds();
		int x = area.x + (area.width - width) / 2;
		int y = area.y + (area.height - height) / 2;
		return new Rectangle(x, y, width, height);
	}

	public static Image loadImage(Display display, String resourcePath) {
		try (InputStream is = Util.class.getClassLoader().getResourceAsStream(resourcePath)) {
			if (is == null) {
				throw new RuntimeException("Missing image: " + resourcePath);
			}
			return new Image(display, is);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Text made safe to write into a page; "" for null.
	 */
	public static String escapeHtml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * A URL for an img src that shows a local file in the SWT Browser.
	 */
	public static String imgSrcUrl(String absolutePath) {
		return new File(absolutePath).toURI().toString();
	}

	/**
	 * Reads the newest version number from the update URL and tells the user when it is newer than
	 * this one. The check runs off the UI thread with a short time-out. A failure is shown only
	 * when reportFailure is set, and "up to date" only when reportUpToDate is set.
	 */
	public static void doUpdateCheck(final boolean reportFailure, final boolean reportUpToDate, final Shell shell) {
		final Display display = shell.getDisplay();
		final String updateURL = Preferences.get("updateURL", DEFAULT_UPDATE_URL);
		Thread check = new Thread(new Runnable() {
			public void run() {
				String message;
				try {
					URLConnection conn = new URL(updateURL).openConnection();
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(3000);
					String newest;
					try (InputStream is = conn.getInputStream()) {
						newest = IOUtils.toString(is, StandardCharsets.UTF_8).trim();
					}
					if (compareVersions(newest, VERSION) > 0) {
						message = "A new version (" + newest + ") of " + getProductName() + " is available at http://tools.example";
					} else if (reportUpToDate) {
						message = getProductName() + " is up to date.";
					} else {
						return;
					}
				} catch (Exception e) {
					if (!reportFailure) {
						return;
					}
					message = "Could not check for updates: " + e.getMessage();
				}
				final String text = message;
				display.asyncExec(new Runnable() {
					public void run() {
						if (!shell.isDisposed()) {
							Main.dialogIt(text, "Update", display, shell);
						}
					}
				});
			}
		});
		check.setDaemon(true);
		check.start();
	}

	/**
	 * Compares dotted version numbers part by part, as numbers.
	 */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
			int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	/**
	 * Once, remembered in the preferences, invites the user to recommend the product.
	 */
	public static void doLikeSuggest() {
		if (Boolean.parseBoolean(Preferences.get("likeSuggested", "false"))) {
			return;
		}
		Preferences.set("likeSuggested", "true");
		Main.dialogIt("Do you like " + getProductName() + "? Please recommend it to your friends!",
				"Recommend", Display.getCurrent(), null);
	}
}
