/*
 * Runs TextSearchUI's search when Enter is pressed in its box.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EnterSearchListener extends SelectionAdapter {

    final TextSearchUI owner;

    EnterSearchListener(TextSearchUI owner) {
        this.owner = owner;
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        try {
            // Detail ICON_CANCEL marks a click on the native cancel icon rather than Enter, so no
            // search runs.
            if (e.detail != SWT.ICON_CANCEL)
                owner.doSearch();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
