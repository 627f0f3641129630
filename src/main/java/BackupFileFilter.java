import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

/**
 * What BackupLoader hands each backup to. It keeps, per backup (by its folder name, the UDID),
 * the device name and the actual UDID that the windows show, and the backup's folder.
 */
public abstract class BackupFileFilter {

	public String currentUDID;

	public final LinkedHashMap<String, String> deviceNames = new LinkedHashMap<>();
	public final HashMap<String, String> actualUDIDs = new HashMap<>();
	public final HashMap<String, File> backupFolders = new HashMap<>();
	// The keybag that the password unlocked, or null after Cancel, per backup that was asked for.
	private final HashMap<String, Keybag> unlockedKeybags = new HashMap<>();

	public void acceptBackup(File backupFolder, String deviceName, String actualUDID, ArrayList<MBDB.Record> records) {
		deviceNames.put(currentUDID, deviceName);
		actualUDIDs.put(currentUDID, actualUDID);
		backupFolders.put(currentUDID, backupFolder);
		try {
			processBackup(backupFolder, records);
		} catch (RuntimeException e) {
			deviceNames.remove(currentUDID);
			throw e;
		}
	}

	/**
	 * Takes the backup of currentUDID in.
	 */
	protected abstract void processBackup(File backupFolder, ArrayList<MBDB.Record> records);

	/**
	 * right: whether the backup is encrypted; left: its unlocked keybag, or null for a plain backup,
	 * after Cancel, or when the password has not been asked and askForPassword is false. Runs on
	 * the worker thread; the password is asked once per backup, again after a wrong one.
	 */
	public ImmutablePair<Keybag, Boolean> parseKeybag(String udid, boolean askForPassword) {
		NSDictionary manifest;
		try {
			manifest = (NSDictionary) PropertyListParser.parse(new File(backupFolders.get(udid), "Manifest.plist"));
		} catch (Exception e) {
			e.printStackTrace();
			return new ImmutablePair<>(null, false);
		}
		boolean encrypted = manifest.get("IsEncrypted") instanceof NSNumber && ((NSNumber) manifest.get("IsEncrypted")).boolValue();
		if (!encrypted || !askForPassword || unlockedKeybags.containsKey(udid)) {
			return new ImmutablePair<>(unlockedKeybags.get(udid), encrypted);
		}
		byte[] bag = ((NSData) manifest.get("BackupKeyBag")).bytes();
		String message = "Enter the backup password of " + deviceNames.get(udid) + ":";
		Keybag keybag = null;
		String password;
		while (keybag == null && (password = askPassword(message)) != null) {
			try {
				keybag = new Keybag(bag, password);
			} catch (Keybag.InvalidPasswordException e) {
				System.out.println("wrong password for " + udid);
				message = "Wrong password. Enter the backup password of " + deviceNames.get(udid) + ":";
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		unlockedKeybags.put(udid, keybag);
		return new ImmutablePair<>(keybag, true);
	}

	/**
	 * Asks for a password on the UI thread; null on Cancel.
	 */
	private static String askPassword(final String message) {
		final String[] result = new String[1];
		final Display display = Display.getDefault();
		display.syncExec(new Runnable() {
			public void run() {
				final Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				shell.setText("Encrypted backup");
				shell.setImages(Main.icons);
				shell.setLayout(new GridLayout(2, false));
				Label label = new Label(shell, SWT.WRAP);
				label.setText(message);
				label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				final Text text = new Text(shell, SWT.BORDER | SWT.PASSWORD);
				text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				Button ok = new Button(shell, SWT.PUSH);
				ok.setText("OK");
				ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
				Button cancel = new Button(shell, SWT.PUSH);
				cancel.setText("Cancel");
				ok.addListener(SWT.Selection, e -> {
					result[0] = text.getText();
					shell.close();
				});
				cancel.addListener(SWT.Selection, e -> shell.close());
				shell.setDefaultButton(ok);
				shell.pack();
				shell.setBounds(Util.calculateWindowLocation(null, display, Math.max(360, shell.getSize().x), shell.getSize().y));
				shell.open();
				while (!shell.isDisposed()) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
			}
		});
		return result[0];
	}
}
