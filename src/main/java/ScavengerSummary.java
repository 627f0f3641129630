import java.io.File;
import java.io.IOException;

/**
 * One summary of a backup that the backup browser lists: its title and icon, and the page that
 * shows it.
 */
public abstract class ScavengerSummary {

	protected boolean isEnabled;

	public abstract String getTitle();

	/**
	 * A res/ image name, or an absolute path to an image file.
	 */
	public abstract String getImageName();

	public abstract String getLoadingTitle();

	public abstract String getLoadingMessage();

	public abstract String getDefaultSaveName();

	/**
	 * Writes the summary's page to a file and returns it.
	 */
	public abstract File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException;

	/**
	 * Saves the summary its own way to newLocation; false when the page itself is to be saved
	 * there instead.
	 */
	public abstract boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID);
}
