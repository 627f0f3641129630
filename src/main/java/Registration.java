/**
 * Licence state. Licences are activated against the vendor's licence server, which is not part of
 * this program; the stand-in for that server below always refuses, so the program runs as a trial.
 */
public class Registration {

	public static boolean isTrial() {
		return !licenceServerAccepts();
	}

	/**
	 * Stand-in for the vendor's licence server: it refuses every activation.
	 */
	private static boolean licenceServerAccepts() {
		return false;
	}
}
