/*
 * Provides a date-based search mode for the search dialog. makeSearchControl builds an optional
 * warning label and a calendar preset one week back. addSearchControlSelectionListener stores the
 * results browser and attaches a listener, so every date change runs doSearch. doSearch takes the
 * device selected in the splitter's backups list, asks MessagesDict for photo results from the
 * chosen date, and hands them to the splitter for display. The refresh flag is only stored here
 * for callers to read and reset.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.vafada.swtcalendar.SWTCalendar;

class CalendarSearchUI implements Splitter.SearchUIDef {
    final Splitter splitter;
    final String warningLabel;

    private SWTCalendar calStart;
    private boolean imageSearchNeedsRefresh;
    private Browser resultsBrowser;

    CalendarSearchUI(Splitter splitter, String warningLabel) {
        this.splitter = splitter;
        this.warningLabel = warningLabel;
        imageSearchNeedsRefresh = false;
    }

    @Override
    public boolean shouldAddIdeaButton() {
        // No idea button for this mode, unlike TextSearchUI, which shows one whenever a warning
        // label is set.
        return false;
    }

    @Override
    public boolean getNeedsRefresh() {
        return imageSearchNeedsRefresh;
    }

    @Override
    public void setNeedsRefresh(boolean needs) {
        imageSearchNeedsRefresh = needs;
    }

    @Override
    public Widget makeSearchControl(Shell searchDialog) {
        // Add the label for the nonresponsive search box
        if (this.warningLabel != null) {
            Label label = new Label(searchDialog, SWT.LEFT | SWT.WRAP);
            label.setText(this.warningLabel);
            GridData gridData = new GridData();
            gridData.grabExcessHorizontalSpace = true;
            gridData.horizontalAlignment = GridData.CENTER;
            label.setLayoutData(gridData);
        }
        calStart = new SWTCalendar(searchDialog);
        Calendar startDate = Calendar.getInstance();
        // The default start is seven days before today, with month rollover handled by Calendar;
        // opening on the 10th preselects the 3rd.
        startDate.add(Calendar.DAY_OF_MONTH, -7);
        calStart.setCalendar(startDate);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        calStart.setLayoutData(gridData);

        return calStart;
    }

    @Override
    public void addSearchControlSelectionListener(Widget control, Browser resultsBr) {
        SWTCalendar cal = (SWTCalendar) control;
        // doSearch does nothing until this has run, because resultsBrowser stays null until here.
        this.resultsBrowser = resultsBr;
        cal.addSWTCalendarListener(new CalendarDateListener(this));
    }

    @Override
    public void triggerSearch() {
        try {
            doSearch();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    final void doSearch() throws IOException {
        // Only the first selected backup is searched; with no selection the search is skipped
        // silently.
        TableItem[] dev = splitter.myBackupsList.getSelection();
        if (dev.length == 0)
            return;
        String did = (String) dev[0].getData();
        if (calStart == null)
            return;
        if (resultsBrowser == null)
            return;

        Calendar startDate = calStart.getCalendar();

        if (startDate == null)
            return;
        ArrayList<MessagesDict.SearchResult> searchResults = MessagesDict.getPhotoSearch(did, startDate);
        splitter.populateSearchResultsWithTextMessages(searchResults, this, resultsBrowser);
    }
}
