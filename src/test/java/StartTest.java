/*
 * Starts the whole program through Main for each product kind on real backups, then closes its
 * window from a helper thread once the expected content appears. closeWindowOnceFound polls the UI
 * thread's Display and runs its checks there through syncExec. Meanwhile the test thread stays
 * inside Main's event loop until that window closes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void eachKindStartsOnTheBackupsAndSkipsADamagedOne() throws Exception {
		TestBackups.clear();
		TestBackups phone = new TestBackups("1".repeat(40), "Phone One");
		phone.addFile("HomeDomain", "Library/Preferences/a.plist", new byte[] { 1 });
		File manifest = new File(phone.finish(), "Manifest.mbdb");
		// This backup's Manifest.mbdb is cut to its first 60 bytes, so it cannot be read and must
		// be skipped.
		File damaged = new TestBackups("2".repeat(40), "Broken Phone").finish();
		FileUtils.writeByteArrayToFile(new File(damaged, "Manifest.mbdb"),
				Arrays.copyOf(FileUtils.readFileToByteArray(manifest), 60));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Console output is teed into a buffer, so the load and skip messages can be checked after
		// all kinds have run.
		System.setOut(new PrintStream(new TeeOutputStream(System.out, out), true));

		for (Kind kind : new Kind[] { Kind.TEXTMESSAGE, Kind.VOICEMAIL, Kind.SCAVENGER, Kind.WHATSAPP }) {
			// softwareKind is static, so each pass sets the product before constructing Main.
			Kind.softwareKind = kind;
			List<String> shown = new ArrayList<>();
			Thread ui = Thread.currentThread();
			Thread closer = new Thread(() -> closeWindowOnceFound(ui, shell -> mainWindowFilled(shell, shown)));
			closer.start();
			// Main's constructor runs the UI loop on this thread and returns only after the closer
			// has closed the main window.
			new Main();
			closer.join();
			assertEquals(List.of("Phone One"), shown, kind.name());
		}
		assertTrue(out.toString().contains("Loading backup of Phone One"));
		assertTrue(out.toString().contains("Skipped Broken Phone"));
	}

	@Test
	void webkitCheckOpensABrowserWindowAndReturnsWhenItIsClosed() throws Exception {
		List<String> shown = new ArrayList<>();
		Thread ui = Thread.currentThread();
		Thread closer = new Thread(() -> closeWindowOnceFound(ui,
				shell -> shell.getText().equals("WebKit") && shell.getChildren()[0] instanceof Browser && shown.add("WebKit")));
		closer.start();
		// With no arguments, main2 opens a "WebKit" window that holds a Browser, and returns once
		// that window is closed.
		Main.main2(new String[0]);
		closer.join();
		assertEquals(List.of("WebKit"), shown);
	}

	/**
	 * Notes the names that the main window lists, once it is shown and filled.
	 */
	static boolean mainWindowFilled(Shell shell, List<String> shown) {
		if (!shell.getText().equals(Util.getProductName()) || !shell.isVisible()) {
			return false;
		}
		// The list is the first child of the shell's first child composite.
		Table list = (Table) ((Composite) shell.getChildren()[0]).getChildren()[0];
		for (TableItem item : list.getItems()) {
			shown.add(item.getText());
		}
		// Returning false while the list is empty keeps the closer polling.
		return !shown.isEmpty();
	}

	/**
	 * Waits for a window that found accepts, then closes it; after 30 seconds it disposes every
	 * window, so that the UI thread's loop returns.
	 */
	static void closeWindowOnceFound(Thread ui, Predicate<Shell> found) {
		// A one-element array, so the syncExec lambda can set it.
		boolean[] closed = { false };
		// Polls 100 ms apart, 301 in all, give about 30 seconds.
		for (int i = 0; i <= 300 && !closed[0]; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			// findDisplay gives null until the UI thread has made its Display, so early polls only
			// wait.
			Display display = Display.findDisplay(ui);
			if (display == null || display.isDisposed()) {
				continue;
			}
			boolean last = i == 300;
			try {
				display.syncExec(() -> {
					for (Shell shell : display.getShells()) {
						if (found.test(shell)) {
							closed[0] = true;
							shell.close();
						} else if (last) {
							shell.dispose();
						}
					}
				});
			} catch (RuntimeException stillStarting) {
				// the display was found before it was ready
			}
		}
	}
}
