/*
 * Tests the small windows and helpers around the main one: the crash reporter's text and buttons,
 * and that saving unread preferences keeps the stored ones. It also covers the update check, the
 * one-time recommend dialog, and the About and Preferences dialogs. dialogShown drives the event
 * loop, finds a dialog by title, returns its message and disposes it, so each later check starts
 * with no such dialog open. Kind.softwareKind is static, so the WHATSAPP set here stays for later
 * tests in the run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameTest {

	@Test
	void crashReporterShowsTheFailureAndCopiesIt() {
		Display display = TestBackups.display();
		CrashReporter reporter = new CrashReporter(display,
				new RuntimeException("outer failure", new IllegalStateException("inner cause")));
		// Index 1 is the report text, 2 the Email button and 3 the copy button.
		Control[] parts = reporter.getShell().getChildren();
		String text = ((Text) parts[1]).getText();
		assertTrue(text.contains("outer failure") && text.contains("inner cause"));
		// The report carries the messages of both the exception and its cause, and the version
		// line.
		assertTrue(text.contains(Util.getVersionString() + " Trial version"));

		parts[3].notifyListeners(SWT.Selection, new Event());
		Clipboard clipboard = new Clipboard(display);
		assertEquals(text, clipboard.getContents(TextTransfer.getInstance()));
		clipboard.dispose();

		// There is no mail handler to start here: the Email button disables itself.
		parts[2].notifyListeners(SWT.Selection, new Event());
		assertFalse(((Button) parts[2]).getEnabled());
		reporter.getShell().dispose();
	}

	@Test
	void aSaveWithNothingReadFirstKeepsTheSavedPreferences() throws Exception {
		Field loaded = Preferences.class.getDeclaredField("prefs");
		loaded.setAccessible(true);
		// Clearing the private prefs field through reflection makes Preferences behave as if
		// nothing was read yet.
		loaded.set(null, null);
		File file = Preferences.prefsFile();
		// The properties format escapes the colon as \:, and loading reads it back as a plain
		// colon.
		FileUtils.writeStringToFile(file, "likeSuggested=true\nupdateURL=file\\:///tmp/v.txt\n", StandardCharsets.UTF_8);
		Preferences.savePreferencesInfo();
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			saved.load(in);
		}
		assertEquals("true", saved.getProperty("likeSuggested"));
		assertEquals("file:///tmp/v.txt", saved.getProperty("updateURL"));
	}

	@Test
	void updateCheckTellsOnlyOfANewerVersion(@TempDir File dir) throws Exception {
		Display display = TestBackups.display();
		Shell shell = new Shell(display);
		File newest = new File(dir, "version.txt");
		Preferences.set("updateURL", newest.toURI().toString());
		FileUtils.writeStringToFile(newest, Util.VERSION, StandardCharsets.UTF_8);
		// reportFailure and reportUpToDate are both false, so an equal version and a missing file
		// both show nothing within the 1 s wait.
		Util.doUpdateCheck(false, false, shell);
		assertNull(dialogShown(display, "Update", 1000));
		Preferences.set("updateURL", new File(dir, "missing").toURI().toString());
		Util.doUpdateCheck(false, false, shell);
		assertNull(dialogShown(display, "Update", 1000));

		// 9.1.0 is newer than VERSION part by part (9 > 1), so the dialog shows even with both
		// report flags off; up to 10 s is allowed for the thread and asyncExec.
		FileUtils.writeStringToFile(newest, "9.1.0", StandardCharsets.UTF_8);
		Preferences.set("updateURL", newest.toURI().toString());
		Util.doUpdateCheck(false, false, shell);
		assertTrue(dialogShown(display, "Update", 10000).contains("A new version (9.1.0) of " + Util.getProductName()));
		shell.dispose();
	}

	@Test
	void likeSuggestionIsShownOnce() {
		Display display = TestBackups.display();
		Preferences.set("likeSuggested", "false");
		Util.doLikeSuggest();
		// A wait of 0 still works, because the dialog opens inside doLikeSuggest and the loop runs
		// at least once.
		assertTrue(dialogShown(display, "Recommend", 0).contains("Do you like " + Util.getProductName()));
		assertEquals("true", Preferences.get("likeSuggested", null));
		// likeSuggested is now true, so the second call returns before any dialog.
		Util.doLikeSuggest();
		assertNull(dialogShown(display, "Recommend", 0));
	}

	@Test
	void applicationMenuShowsAboutAndPreferences() {
		Display display = TestBackups.display();
		// Setting the kind picks the product name that the About dialog shows.
		Kind.softwareKind = Kind.WHATSAPP;
		Main.about(display);
		String about = dialogShown(display, "About", 0);
		assertTrue(about.contains("Acme WhatsApp") && about.contains("Copyright 2015 Sample Works Co."));
		Main.preferences(display, null);
		assertEquals("There are currently no preferences!", dialogShown(display, "Preferences", 0));
	}

	/**
	 * Runs the event loop for up to millis, until a dialog with this title is open; gives its
	 * message and closes it, or null when none opened.
	 */
	static String dialogShown(Display display, String title, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			for (Shell shell : display.getShells()) {
				if (shell.getText().equals(title)) {
					String message = Main.fetchTextFromLoading(shell).getText();
					// Disposing the dialog keeps the next check from finding it again.
					shell.dispose();
					return message;
				}
			}
		} while (display.readAndDispatch() || System.currentTimeMillis() < end);
		return null;
	}
}
