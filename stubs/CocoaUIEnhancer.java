import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Stand-in for the outside Mac helper that hooks the application menu. It hooks the quit, about
 * and preferences listeners to the items of SWT's system menu; where there is none it does nothing.
 */
public class CocoaUIEnhancer {
	final String appName;

	public CocoaUIEnhancer(String appName) {
		this.appName = appName;
	}

	public void hookApplicationMenu(Display display, Listener quitListener, Listener aboutListener,
			Listener preferencesListener) {
		Menu systemMenu = display.getSystemMenu();
		if (systemMenu == null) {
			return;
		}
		for (MenuItem item : systemMenu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_QUIT:
				item.addListener(SWT.Selection, quitListener);
				break;
			case SWT.ID_ABOUT:
				item.addListener(SWT.Selection, aboutListener);
				break;
			case SWT.ID_PREFERENCES:
				item.addListener(SWT.Selection, preferencesListener);
				break;
			default:
				break;
			}
		}
	}
}
