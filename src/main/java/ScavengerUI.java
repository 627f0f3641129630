import org.eclipse.swt.widgets.Display;

/**
 * The main window of the backup browser kinds (issue 3).
 */
public class ScavengerUI extends Splitter {

	public ScavengerUI(Display display) {
		super(display);
	}
}
