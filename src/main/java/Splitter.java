import java.util.ArrayList;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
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
	}

	public void show() {
		shell.open();
	}

	public boolean triggerPreferences() {
		return false;
	}

	public void populateSearchResultsWithTextMessages(ArrayList<MessagesDict.SearchResult> results, SearchUIDef search, Browser browser) {
		throw new UnsupportedOperationException("issue 5: text messages");
	}
}
