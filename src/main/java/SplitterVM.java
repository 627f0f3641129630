import org.eclipse.swt.widgets.Display;

/**
 * The main window of the VOICEMAIL kind.
 */
public class SplitterVM extends Splitter {

	public SplitterVM(Display display) {
		super(display);
	}
}
