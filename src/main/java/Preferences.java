/*
 * Keeps one Properties object for the whole program: load fills it from preferences.properties
 * once, under the class lock, and get and set then work on it in memory. A set is lost unless
 * savePreferencesInfo writes the file afterwards.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's preferences, kept as a properties file in PDB.decipherAppDir. They are read on
 * first use and written by savePreferencesInfo.
 */
public class Preferences {

	private static Properties prefs;

	static File prefsFile() {
		return new File(PDB.decipherAppDir, "preferences.properties");
	}

	private static synchronized Properties load() {
		if (prefs == null) {
			prefs = new Properties();
			File f = prefsFile();
			if (f.exists()) {
				try (InputStream is = new FileInputStream(f)) {
					prefs.load(is);
				} catch (IOException e) {
					// An unreadable file leaves the preferences empty instead of failing, so every
					// get returns its default.
					System.out.println("could not read preferences: " + e);
				}
			}
		}
		return prefs;
	}

	public static String get(String key, String defaultValue) {
		return load().getProperty(key, defaultValue);
	}

	public static void set(String key, String value) {
		load().setProperty(key, value);
	}

	public static void savePreferencesInfo() {
		File f = prefsFile();
		// Remakes the data folder in case it is gone.
		f.getParentFile().mkdirs();
		Properties saved = load();
		try (OutputStream os = new FileOutputStream(f)) {
			saved.store(os, "preferences");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
