import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

/**
 * The main window: the list of device backups on the left and the kind's own contents on the
 * right.
 */
public class Splitter {

	/**
	 * A search that the search dialog shows: its control, its results browser and its refresh mark.
	 */
	public interface SearchUIDef {
		boolean shouldAddIdeaButton();

		boolean getNeedsRefresh();

		void setNeedsRefresh(boolean needs);

		Widget makeSearchControl(Shell searchDialog);

		void addSearchControlSelectionListener(Widget control, Browser resultsBr);

		void triggerSearch();
	}

	final Display display;
	final Shell shell;
	public Table myBackupsList;
	public PDB pdb;
	protected BackupFileFilter deviceInfo;
	/** The searches whose dialogs are open. */
	final ArrayList<SearchUIDef> openSearches = new ArrayList<>();

	public Splitter(Display display) {
		this.display = display;
		shell = new Shell(display);
		shell.setText(Util.getProductName());
		shell.setImages(Main.icons);
		shell.setLayout(new FillLayout());
		SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
		myBackupsList = new Table(sash, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		Composite contents = new Composite(sash, SWT.NONE);
		makeContents(contents);
		sash.setWeights(new int[] { 1, 3 });
		Rectangle bounds = Util.calculateWindowLocation(null, display, 900, 600);
		shell.setBounds(bounds);
	}

	/**
	 * Fills the right-hand side. It runs from the constructor, before a subclass's fields are set.
	 */
	protected void makeContents(Composite contents) {
		contents.setLayout(new GridLayout(1, false));
		Button textSearch = new Button(contents, SWT.PUSH);
		textSearch.setText("Search messages...");
		textSearch.addListener(SWT.Selection, e -> openSearch(new TextSearchUI(this, null, display, null, true)));
		Button photoSearch = new Button(contents, SWT.PUSH);
		photoSearch.setText("Photos since a date...");
		photoSearch.addListener(SWT.Selection, e -> openSearch(new CalendarSearchUI(this, null)));
	}

	/**
	 * Opens a dialog with the search's control and its results browser. Activating the dialog
	 * reruns the search when the store was refreshed since.
	 */
	void openSearch(final SearchUIDef search) {
		Shell dialog = new Shell(shell, SWT.SHELL_TRIM);
		dialog.setText("Search");
		dialog.setImages(Main.icons);
		dialog.setLayout(new GridLayout(1, false));
		Widget control = search.makeSearchControl(dialog);
		Browser browser = new Browser(dialog, Main.USE_WEBKIT ? SWT.WEBKIT : SWT.NONE);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		search.addSearchControlSelectionListener(control, browser);
		if (search.shouldAddIdeaButton()) {
			Button idea = new Button(dialog, SWT.PUSH);
			idea.setText("Search");
			idea.addListener(SWT.Selection, e -> search.triggerSearch());
		}
		openSearches.add(search);
		dialog.addListener(SWT.Dispose, e -> openSearches.remove(search));
		dialog.addListener(SWT.Activate, e -> {
			if (search.getNeedsRefresh()) {
				search.setNeedsRefresh(false);
				search.triggerSearch();
			}
		});
		dialog.setBounds(Util.calculateWindowLocation(shell, display, 700, 600));
		dialog.open();
	}

	public Shell getShell() {
		return shell;
	}

	public void updateWithPDB(PDB pdb) {
		this.pdb = pdb;
	}

	/**
	 * Runs on the worker thread: keeps what the filter gathered for refreshAllFromPDB.
	 */
	public void updateWithDeviceInfo(BackupFileFilter fileFilter) {
		this.deviceInfo = fileFilter;
	}

	/**
	 * Fills the backups list on the UI thread: each item shows the device name and carries the
	 * backup's UDID.
	 */
	public void refreshAllFromPDB() {
		myBackupsList.removeAll();
		if (deviceInfo != null) {
			for (Map.Entry<String, String> device : deviceInfo.deviceNames.entrySet()) {
				TableItem item = new TableItem(myBackupsList, SWT.NONE);
				item.setText(device.getValue());
				item.setData(device.getKey());
			}
		}
		if (myBackupsList.getItemCount() > 0) {
			myBackupsList.select(0);
		}
		for (SearchUIDef search : openSearches) {
			search.setNeedsRefresh(true);
		}
	}

	public void show() {
		shell.open();
	}

	public boolean triggerPreferences() {
		return false;
	}

	/**
	 * Shows the results as a page in the browser: date, device, contact, direction, text and an
	 * attached picture.
	 */
	public void populateSearchResultsWithTextMessages(ArrayList<MessagesDict.SearchResult> results, SearchUIDef search, Browser browser) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body style=\"font-family:sans-serif\">");
		if (results.isEmpty()) {
			html.append("<p>No messages found.</p>");
		}
		for (MessagesDict.SearchResult r : results) {
			MessagesDict.Message m = r.m;
			String device = deviceInfo != null && deviceInfo.deviceNames.containsKey(m.device) ? deviceInfo.deviceNames.get(m.device) : m.device;
			html.append("<p><b>").append(format.format(new Date(m.date))).append("</b> ").append(Util.escapeHtml(device))
					.append(m.fromMe ? " sent to " : " received from ").append(Util.escapeHtml(m.contact))
					.append("<br>").append(Util.escapeHtml(m.text));
			if (m.attachment != null && m.mimeType != null && m.mimeType.startsWith("image/")) {
				html.append("<br><img style=\"max-width:300px\" src=\"").append(Util.imgSrcUrl(m.attachment)).append("\">");
			}
			html.append("</p>");
		}
		browser.setText(html.append("</body></html>").toString());
	}
}
