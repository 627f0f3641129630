/*
 * Drives the backup browser: picking a backup refills the summary table, and picking a summary
 * writes its page on a worker thread and loads it into the browser. Save either lets the summary
 * save itself or copies that page. shownSummary and shownPage name what is on show and enable
 * Save, and fillSummaries clears them on each refill. Gallery links in a page are stopped before
 * navigation and answered with the photo, decrypted to a temporary file when needed. Per-backup
 * data comes from the filter given to updateWithDeviceInfo, keyed by the selected backup's UDID.
 */
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The main window of the backup browser kinds: beside the backups, the selected backup's enabled
 * summaries, and a browser that shows the selected one. Its fields are set in makeContents, which
 * runs from Splitter's constructor, so none has an initializer.
 */
public class ScavengerUI extends Splitter {

	/**
	 * Icons are scaled to 32 by 32 pixels.
	 */
	static final int ICON_SIZE = 32;

	Table summaryList;
	Browser browser;
	Button saveButton;
	/**
	 * SWT images must be disposed, so the scaled icons are kept here and freed on each refill and
	 * when the contents go.
	 */
	ArrayList<Image> summaryImages;
	ScavengerFileFilter filter;
	ScavengerSummary shownSummary;
	File shownPage;

	public ScavengerUI(Display display) {
		super(display);
	}

	@Override
	protected void makeContents(Composite contents) {
		summaryImages = new ArrayList<Image>();
		contents.setLayout(new GridLayout(2, false));
		summaryList = new Table(contents, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, false, true);
		listData.widthHint = 200;
		// Spanning both rows puts the save button in the second column, under the browser.
		listData.verticalSpan = 2;
		summaryList.setLayoutData(listData);
		browser = new Browser(contents, Main.USE_WEBKIT ? SWT.WEBKIT : SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		saveButton = new Button(contents, SWT.PUSH);
		saveButton.setText("  Save...  ");
		saveButton.setEnabled(false);
		saveButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		myBackupsList.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> fillSummaries()));
		summaryList.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			if (summaryList.getSelectionCount() > 0) {
				showSummary((ScavengerSummary) summaryList.getSelection()[0].getData());
			}
		}));
		saveButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
			// shownSummary is set here, since the button is enabled only after a page has been
			// shown.
			dialog.setFileName(shownSummary.getDefaultSaveName());
			String location = dialog.open();
			if (location != null) {
				save(location);
			}
		}));
		browser.addLocationListener(LocationListener.changingAdapter(this::openGalleryLink));
		contents.addDisposeListener(e -> disposeSummaryImages());
	}

	String selectedUDID() {
		// Each backup row carries its UDID as data; null when no backup is selected.
		return myBackupsList.getSelectionCount() == 0 ? null : (String) myBackupsList.getSelection()[0].getData();
	}

	@Override
	public void updateWithDeviceInfo(BackupFileFilter fileFilter) {
		super.updateWithDeviceInfo(fileFilter);
		// The cast needs a ScavengerFileFilter; its maps are read by the UDID of the selected row.
		filter = (ScavengerFileFilter) fileFilter;
	}

	@Override
	public void refreshAllFromPDB() {
		super.refreshAllFromPDB();
		fillSummaries();
	}

	void disposeSummaryImages() {
		for (Image image : summaryImages) {
			image.dispose();
		}
		summaryImages.clear();
	}

	/**
	 * Lists the enabled summaries of the selected backup, each with its icon scaled to ICON_SIZE.
	 */
	void fillSummaries() {
		summaryList.removeAll();
		disposeSummaryImages();
		shownSummary = null;
		shownPage = null;
		saveButton.setEnabled(false);
		// A blank page, so the previous backup's summary no longer shows.
		browser.setText("<html><body></body></html>");
		String udid = selectedUDID();
		// An encrypted backup left without a password gets no summaries, so its list stays empty.
		if (filter == null || udid == null || filter.summaries.get(udid) == null) {
			return;
		}
		for (ScavengerSummary summary : filter.summaries.get(udid)) {
			if (!summary.isEnabled) {
				continue;
			}
			TableItem item = new TableItem(summaryList, SWT.NONE);
			item.setText(summary.getTitle());
			item.setData(summary);
			try {
				String name = summary.getImageName();
				// WhatsApp chats give an absolute path to a picture, the others a res/ name.
				Image original = new File(name).isAbsolute() ? new Image(display, name) : Util.loadImage(display, "res/" + name);
				// scaledTo stretches to exactly 32 by 32, so a 128 by 64 picture loses its
				// proportions.
				Image icon = new Image(display, original.getImageData().scaledTo(ICON_SIZE, ICON_SIZE));
				original.dispose();
				summaryImages.add(icon);
				item.setImage(icon);
			} catch (Exception e) {
				System.out.println("No icon for " + summary.getTitle() + ": " + e);
			}
		}
	}

	/**
	 * Writes the summary's page on a worker thread while a loading dialog shows, then opens it.
	 */
	void showSummary(final ScavengerSummary summary) {
		// Taken now, so a backup picked while the page is written does not mix data from two
		// backups.
		final String udid = selectedUDID();
		final Shell loading = Main.dialogIt(summary.getLoadingMessage(), summary.getLoadingTitle(), display, null, shell, true, true);
		new Thread(() -> {
			File page = null;
			Exception error = null;
			try {
				// Runs off the UI thread; no widget is touched until the asyncExec below.
				page = summary.getHTMLForSummary(filter.keybags.get(udid), Registration.isTrial(), filter.backupFolders.get(udid), filter.actualUDIDs.get(udid));
			} catch (Exception e) {
				e.printStackTrace();
				error = e;
			}
			final File shown = page;
			final Exception failure = error;
			display.asyncExec(() -> {
				loading.close();
				// The window may have closed while the page was being written.
				if (browser.isDisposed()) {
					return;
				}
				if (failure != null) {
					Main.dialogIt("Could not show " + summary.getTitle() + ": " + failure, "Error", display, shell);
					return;
				}
				shownSummary = summary;
				shownPage = shown;
				saveButton.setEnabled(true);
				browser.setUrl(shown.toURI().toString());
			});
		}).start();
	}

	/**
	 * Saves the shown summary to location its own way, or else copies its page there.
	 */
	void save(String location) {
		String udid = selectedUDID();
		try {
			// Copying the page happens only when the summary declines to save itself.
			if (!shownSummary.doCustomSave(location, filter.keybags.get(udid), Registration.isTrial(), filter.backupFolders.get(udid), filter.actualUDIDs.get(udid))) {
				FileUtils.copyFile(shownPage, new File(location));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Main.dialogIt("Could not save to " + location + ": " + e, "Error", display, shell);
		}
	}

	/**
	 * A gallery thumbnail links to galry://domain/path, both URL-encoded; WebKitGTK hands the link
	 * over as written. The photo is shown in place of the gallery, with a link back to it.
	 */
	void openGalleryLink(LocationEvent event) {
		System.out.println("Browser location: " + event.location);
		if (!event.location.startsWith("galry://")) {
			return;
		}
		// Navigation is cancelled for every galry link, even one that turns out malformed.
		event.doit = false;
		String link = event.location.substring("galry://".length());
		int slash = link.indexOf('/');
		if (slash < 0) {
			return;
		}
		// The split happens at the first raw slash before decoding, so
		// "CameraRollDomain/Media%2FDCIM%2FIMG.JPG" gives the domain CameraRollDomain and the path
		// Media/DCIM/IMG.JPG.
		String domain = URLDecoder.decode(link.substring(0, slash), StandardCharsets.UTF_8);
		String path = URLDecoder.decode(link.substring(slash + 1), StandardCharsets.UTF_8);
		String udid = selectedUDID();
		MBDB.Record photo = MBDB.findRecord(domain, path, filter.records.get(udid));
		if (photo == null) {
			System.out.println("No record for " + domain + " " + path);
			return;
		}
		try {
			Keybag keybag = filter.keybags.get(udid);
			File file = new File(filter.backupFolders.get(udid), photo.backupLocation());
			if (EncryptionReader.isThisFileEncrypted(photo, keybag)) {
				// The temporary copy keeps the photo's extension and is deleted when the program
				// exits.
				File plain = File.createTempFile("photo", "." + FilenameUtils.getExtension(path));
				plain.deleteOnExit();
				EncryptionReader.decryptFile(file, photo, keybag, plain);
				file = plain;
			}
			// The back link reopens the saved page of the summary on show.
			browser.setText("<html><body><a href=\"" + shownPage.toURI() + "\">&larr; Back to " + shownSummary.getTitle() + "</a><p>" + FilenameUtils.getName(path) + "</p><img style=\"max-width:100%\" src=\""
					+ Util.imgSrcUrl(file.getAbsolutePath()) + "\"></body></html>");
		} catch (Exception e) {
			e.printStackTrace();
			Main.dialogIt("Could not show the photo: " + e, "Error", display, shell);
		}
	}
}
