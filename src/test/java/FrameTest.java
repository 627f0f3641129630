import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Rectangle;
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
		Control[] parts = reporter.getShell().getChildren();
		String text = ((Text) parts[1]).getText();
		assertTrue(text.contains("outer failure") && text.contains("inner cause"));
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
	void windowsAreCentredOnTheParentOrElseOnThePrimaryMonitor() {
		Display display = TestBackups.display();
		Shell parent = new Shell(display);
		parent.setBounds(100, 50, 400, 300);
		assertEquals(new Rectangle(150, 100, 300, 200), Util.calculateWindowLocation(parent, display, 300, 200));
		Rectangle screen = display.getPrimaryMonitor().getBounds();
		assertEquals(new Rectangle(screen.x + (screen.width - 300) / 2, screen.y + (screen.height - 200) / 2, 300, 200),
				Util.calculateWindowLocation(null, display, 300, 200));
		parent.dispose();
	}

	@Test
	void getBytesReadsAFileAndGivesNullWhenItCannot(@TempDir File dir) throws Exception {
		File file = new File(dir, "data");
		FileUtils.writeByteArrayToFile(file, new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, BackupLoader.getBytes(file.getPath()));
		assertNull(BackupLoader.getBytes(new File(dir, "missing").getPath()));
		assertNull(BackupLoader.getBytes(dir.getPath()));
	}
}
