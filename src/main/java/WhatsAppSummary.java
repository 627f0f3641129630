import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * One WhatsApp chat (issue 4).
 */
public class WhatsAppSummary extends ScavengerHTMLSummary {

	public WhatsAppSummary(ArrayList<MBDB.Record> mbdb, File backupFolder, Connection chatConn, MBDB.Record contacts,
			ArrayList<MBDB.Record> waFiles, String name, String cid, long sid, String thumb) {
		throw new UnsupportedOperationException("issue 4: WhatsApp");
	}

	public String getTitle() { throw new UnsupportedOperationException("issue 4: WhatsApp"); }
	public String getImageName() { throw new UnsupportedOperationException("issue 4: WhatsApp"); }
	public String getLoadingTitle() { throw new UnsupportedOperationException("issue 4: WhatsApp"); }
	public String getLoadingMessage() { throw new UnsupportedOperationException("issue 4: WhatsApp"); }
	public String getDefaultSaveName() { throw new UnsupportedOperationException("issue 4: WhatsApp"); }
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) { throw new UnsupportedOperationException("issue 4: WhatsApp"); }
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) { throw new UnsupportedOperationException("issue 4: WhatsApp"); }
}
