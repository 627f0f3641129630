/*
 * Shows load progress: show builds the shell, progress bar and text and makes this dialog the one
 * the static appendProgress updates, while appendText and jumpToDone queue their work with
 * asyncExec. Each queued step first checks its widget for null or disposed, so calls made before
 * show or after the dialog closes change nothing on screen.
 */
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog shown while backups load. show() runs on the UI thread; the other calls come from
 * the worker thread, so they post their widget work to the UI thread.
 */
public class LoadingDialog {

	/**
	 * The dialog that show last ran on; until then appendProgress drops its amounts.
	 */
	private static LoadingDialog current;

	final Display display;
	Shell shell;
	ProgressBar bar;
	Text text;

	public LoadingDialog(Display display) {
		this.display = display;
	}

	public void show() {
		shell = Main.dialogIt("Loading backups...", "Loading", display, null, null, true, false);
		bar = Main.fetchPBFromLoading(shell);
		text = Main.fetchTextFromLoading(shell);
		current = this;
	}

	public void appendText(final String message) {
		// Printed first, so the message reaches the console even with no dialog.
		System.out.println(message);
		display.asyncExec(new Runnable() {
			public void run() {
				if (text != null && !text.isDisposed()) {
					text.append("\n" + message);
					// Scrolls so the newest line stays in view.
					text.setTopIndex(text.getLineCount() - 1);
				}
			}
		});
	}

	public static void appendProgress(final int amount) {
		final LoadingDialog dialog = current;
		if (dialog == null) {
			return;
		}
		dialog.display.asyncExec(new Runnable() {
			public void run() {
				if (dialog.bar != null && !dialog.bar.isDisposed()) {
					// Adds to the bar's current value, so amounts add up across calls.
					dialog.bar.setSelection(dialog.bar.getSelection() + amount);
				}
			}
		});
	}

	public void jumpToDone() {
		display.asyncExec(new Runnable() {
			public void run() {
				if (bar != null && !bar.isDisposed()) {
					bar.setSelection(bar.getMaximum());
				}
				if (shell != null && !shell.isDisposed()) {
					shell.close();
				}
			}
		});
	}
}
