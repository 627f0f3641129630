/*
 * Builds two small test backups once and loads them through BackupLoader into a shared
 * ScavengerFileFilter. It then checks the camera-roll gallery: when it is enabled, and what its
 * trial and full pages contain. It also checks how the ScavengerUI window lists the gallery, opens
 * it, saves it and switches between backups. Every test reads the same static filter, so no test
 * may change the backups.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupBrowserTest {

	/**
	 * A and B are 40-character UDIDs; DCIM is the photo path prefix, completed by a number and
	 * .PNG.
	 */
	static final String A = "a".repeat(40), B = "b".repeat(40), DCIM = "Media/DCIM/100APPLE/IMG_000";
	static ScavengerFileFilter filter;

	@BeforeAll
	static void makeBackups() throws Exception {
		TestBackups.clear();
		TestBackups a = new TestBackups(A, "Phone A");
		// Only backup A gets the thumbnails folder; B lacks it, which is what leaves B's gallery
		// disabled.
		a.addFolder("CameraRollDomain", "Media/PhotoData/Thumbnails/V2/DCIM");
		for (int i = 1; i <= 5; i++) {
			a.addFile("CameraRollDomain", DCIM + i + ".PNG", TestBackups.png(10 + i, 9));
			// Photo 2 gets no thumbnail, so the page has to fall back for it; photos are 11 to 15
			// pixels wide, and thumbnails are 4 by 4.
			if (i != 2) {
				a.addFile("CameraRollDomain", "Media/PhotoData/Thumbnails/V2/DCIM/100APPLE/IMG_000" + i + ".PNG/IMG_000" + i + ".PNG", TestBackups.png(4, 4));
			}
		}
		a.finish();
		TestBackups b = new TestBackups(B, "Phone B");
		b.addFile("CameraRollDomain", DCIM + "1.PNG", TestBackups.png(4, 4));
		b.finish();
		filter = new ScavengerFileFilter();
		new BackupLoader(new LoadingDialog(TestBackups.display())).loadBackups(filter);
	}

	static File folder() {
		return filter.backupFolders.get(A);
	}

	@Test
	void galleryOnlyWithThumbnailsFolder() {
		assertTrue(filter.summaries.get(A).get(0).isEnabled);
		assertFalse(filter.summaries.get(B).get(0).isEnabled);
	}

	@Test
	void galleryPageTrialAndFull() throws Exception {
		ScavengerSummary gallery = filter.summaries.get(A).get(0);
		String trial = FileUtils.readFileToString(gallery.getHTMLForSummary(null, true, folder(), "DEVICE42"), UTF_8);
		String full = FileUtils.readFileToString(gallery.getHTMLForSummary(null, false, folder(), "DEVICE42"), UTF_8);
		// The trial page shows 3 of the 5 photo links, and its footer names the device id passed
		// in.
		assertEquals(3, count(trial, "galry://"));
		assertTrue(trial.contains("3 of 5 camera roll photos. Register this device (DEVICE42)"));
		assertEquals(5, count(full, "galry://"));
		assertFalse(full.contains("DEVICE42"));
		assertTrue(full.contains("Bootstrap v3.4.1"));
		// Exactly one image is inline base64: photo 2, which has no thumbnail file. Link paths are
		// URL-encoded, with slashes written as %2F.
		assertEquals(1, count(full, "data:image;base64,"));
		assertTrue(full.contains("galry://CameraRollDomain/Media%2FDCIM%2F100APPLE%2FIMG_0002.PNG\" class=\"thumbnail\"><img src=\"data:image"));
		MBDB.Record thumb = MBDB.findRecord("CameraRollDomain", "Media/PhotoData/Thumbnails/V2/DCIM/100APPLE/IMG_0003.PNG/IMG_0003.PNG", filter.records.get(A));
		// Photos that have a thumbnail point at the thumbnail's own file in the backup folder.
		assertTrue(full.contains("IMG_0003.PNG\" class=\"thumbnail\"><img src=\"" + Util.imgSrcUrl(new File(folder(), thumb.backupLocation()).getPath())));
	}

	@Test
	void windowShowsGallerySavesAndOpensPhoto(@TempDir File tmp) throws Exception {
		Display display = TestBackups.display();
		ScavengerUI ui = new ScavengerUI(display);
		// refreshAllFromPDB reads the device info, so updateWithDeviceInfo must come first.
		ui.updateWithDeviceInfo(filter);
		ui.refreshAllFromPDB();
		ui.show();
		assertEquals(A, ui.selectedUDID());
		assertEquals(1, ui.summaryList.getItemCount());
		Image icon = ui.summaryList.getItem(0).getImage();
		assertEquals(32, icon.getBounds().width);

		ui.summaryList.select(0);
		ui.summaryList.notifyListeners(SWT.Selection, new Event());
		// The loading dialog opens during the selection event and closes once the page has loaded.
		assertTrue(Arrays.stream(display.getShells()).anyMatch(s -> "Loading Gallery".equals(s.getText())));
		spin(display, () -> ui.browser.getUrl().endsWith(".html"));
		assertFalse(Arrays.stream(display.getShells()).anyMatch(s -> "Loading Gallery".equals(s.getText())));

		ui.save(new File(tmp, "roll").getPath());
		String[] saved = new File(tmp, "roll").list();
		Arrays.sort(saved);
		// Saved copies are named by folder and file name, joined by an underscore.
		assertEquals("[100APPLE_IMG_0001.PNG, 100APPLE_IMG_0002.PNG, 100APPLE_IMG_0003.PNG, 100APPLE_IMG_0004.PNG, 100APPLE_IMG_0005.PNG]", Arrays.toString(saved));

		// execute returns false until the page can run the script, so spin retries it; index 2 is
		// IMG_0003.
		spin(display, () -> ui.browser.execute("document.querySelectorAll('a.thumbnail')[2].click()"));
		MBDB.Record photo = MBDB.findRecord("CameraRollDomain", DCIM + "3.PNG", filter.records.get(A));
		String src = Util.imgSrcUrl(new File(folder(), photo.backupLocation()).getPath());
		spin(display, () -> ui.browser.getText().contains(src));

		ui.myBackupsList.select(1);
		ui.myBackupsList.notifyListeners(SWT.Selection, new Event());
		// B's only summary is disabled, so its list ends empty, and switching backups disposes the
		// previous backup's icons.
		assertEquals(0, ui.summaryList.getItemCount());
		assertTrue(icon.isDisposed());
		ui.getShell().dispose();
	}

	static int count(String s, String part) {
		// Quoting makes the part literal, and limit -1 keeps trailing empty pieces. For example,
		// "a.b." holds "." twice: three pieces minus one.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	static void spin(Display display, java.util.function.BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The loop fails after 20 s. It sleeps 10 ms only when no event was waiting, so pending
		// events are handled without delay.
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}
}
