/**
 * Licence state. Licences are activated against the vendor's licence server, which is not part of
 * this program; its stand-in, LicenceServer in stubs/, always refuses, so the program runs as a trial.
 */
public class Registration {

	public static boolean isTrial() {
		return !LicenceServer.accepts();
	}
}
