/**
 * Stand-in for the vendor's licence server, which is not part of this program: it refuses every
 * activation, so the program runs as a trial.
 */
public class LicenceServer {

	public static boolean accepts() {
		return false;
	}
}
