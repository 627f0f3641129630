/*
 * Provides the free-text search mode for the search dialog. makeSearchControl builds an optional
 * warning label and a search box, adding a clear button when the platform lacks a native cancel
 * icon. addSearchControlSelectionListener stores the results browser and hooks Enter to doSearch.
 * doSearch queries the splitter's pdb with the box text, can narrow the results to the device
 * selected in the backups list, and passes them to the splitter for display. The text field is
 * package-visible so that ClearTextListener can empty it.
 */
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

class TextSearchUI implements Splitter.SearchUIDef {
    final Splitter splitter;
    final String warningLabel;
    final Display parent;

    final String initialSearch;
    final boolean filterByThisDevice;
    private boolean textSearchNeedsRefresh;

    Text text;
    private Browser resultsBrowser;

    TextSearchUI(Splitter splitter, String warningLabel, Display parent,
                 String initialSearch,
                 boolean filterByThisDevice) {
        this.splitter = splitter;
        this.warningLabel = warningLabel;
        this.parent = parent;
        this.initialSearch = initialSearch;
        this.filterByThisDevice = filterByThisDevice;
        textSearchNeedsRefresh = false;
    }

    @Override
    public boolean shouldAddIdeaButton() {
        // The idea button appears only alongside a warning label, that is, when the search box may
        // be nonresponsive.
        return warningLabel != null;
    }

    @Override
    public boolean getNeedsRefresh() {
        return textSearchNeedsRefresh;
    }

    @Override
    public void setNeedsRefresh(boolean needs) {
        textSearchNeedsRefresh = needs;
    }

    @Override
    public Widget makeSearchControl(Shell searchDialog) {
        // Add the label for the nonresponsive search box
        if (warningLabel != null) {
            Label label = new Label(searchDialog, SWT.LEFT | SWT.WRAP);
            label.setText(warningLabel);
            GridData gridData = new GridData();
            gridData.grabExcessHorizontalSpace = true;
            gridData.horizontalAlignment = SWT.FILL;
            label.setLayoutData(gridData);
        }
        // Add the search box
        text = new Text(searchDialog, SWT.SEARCH | SWT.ICON_CANCEL);
        // Style bits the platform cannot honour are dropped from getStyle, so a missing
        // ICON_CANCEL bit means there is no native cancel icon.
        if ((text.getStyle() & SWT.ICON_CANCEL) == 0) {
            // The platform does not natively support a search box, so we have to add the cancel button ourselves
            Image image = parent.getSystemImage(SWT.ICON_ERROR);
            ToolBar toolBar = new ToolBar(searchDialog, SWT.FLAT);
            ToolItem item = new ToolItem(toolBar, SWT.PUSH);
            item.setImage(image);
            item.addSelectionListener(new ClearTextListener(this));
        }
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (this.initialSearch == null) {
            text.setText("Type your search text and press enter");
        } else {
            text.setText(this.initialSearch);
        }
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        text.setLayoutData(gridData);
        return text;
    }

    @Override
    public void addSearchControlSelectionListener(Widget control, Browser resultsBr) {
        Text text = (Text) control;
        // Until this runs, resultsBrowser is null and doSearch returns without searching.
        this.resultsBrowser = resultsBr;
        text.addSelectionListener(new EnterSearchListener(this));
    }

    @Override
    public void triggerSearch() {
        try {
            // makeSearchControl and addSearchControlSelectionListener must both have run first, or
            // doSearch quietly does nothing.
            doSearch();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    final void doSearch() throws IOException {
        if (text == null)
            return;
        if (resultsBrowser == null)
            return;
        String searchText = text.getText();
        if (searchText == null)
            return;
        // Results come back unfiltered by device; the step below narrows them only when
        // filterByThisDevice is set.
        ArrayList<MessagesDict.SearchResult> searchResults = splitter.pdb.Search(searchText);
        if (this.filterByThisDevice) {
            // Pick out the results from this device
            TableItem[] dev = splitter.myBackupsList.getSelection();
            // With no backup selected, the filter is skipped and all results are shown, unlike
            // CalendarSearchUI, which then skips the search.
            if (dev.length > 0) {
                String thisDevice = (String) dev[0].getData();

                ArrayList<MessagesDict.SearchResult> filteredResults = new ArrayList<>();
                for (MessagesDict.SearchResult r : searchResults) {
                    // Results with a null device never match, so they are dropped whenever
                    // filtering applies.
                    if (r.m.device != null && r.m.device.equals(thisDevice))
                        filteredResults.add(r);
                }
                searchResults = filteredResults;
            }
        }
        splitter.populateSearchResultsWithTextMessages(searchResults, this, resultsBrowser);
    }
}
