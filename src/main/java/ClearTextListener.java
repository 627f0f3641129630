/*
 * Clears the TextSearchUI's search text when the hand-made cancel button is pressed, without
 * running a search.
 */
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearTextListener extends SelectionAdapter {

    final TextSearchUI owner;

    ClearTextListener(TextSearchUI owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.text.setText("");
    }
}
