/*
 * Builds per-chat summaries from one app's data in a backup, scanning two layouts: the app's own
 * domain and its shared group domain. For each layout, the chat and contacts databases are located
 * among the backup records and opened through SqliteJDBC with the parsed keybag. One
 * WhatsAppRecoverySummary is added, then one WhatsAppSummary per chat session row. getThumbnail
 * resolves each chat's icon through the group info or contacts status table and maps it to a
 * backup file, decrypting it when needed.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class WhatsAppFileFilter extends ScavengerFileFilter {
    public static final String WA_DOMAIN = "AppDomain-net.whatsapp.WhatsApp";
    public static final String WA_CHAT_STORAGE = "Documents/ChatStorage.sqlite";
    public static final String WA_CONTACTS = "Documents/Contacts.sqlite";
    
    public static final String WA_SHARED_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared";
    public static final String WA_SHARED_CHAT_STORAGE = "ChatStorage.sqlite";
    public static final String WA_SHARED_CONTACTS = "Contacts.sqlite";

    @Override
    public ArrayList<ScavengerSummary> generateSummaries(ArrayList<MBDB.Record> mbdb, File backupFolder) {
        // Each layout is scanned independently, so a backup holding both yields two recovery
        // summaries plus chat summaries from each database.
        ArrayList<ScavengerSummary> summariesNormal = generateSummaries(mbdb, backupFolder, WA_DOMAIN, WA_CHAT_STORAGE, WA_CONTACTS);
        ArrayList<ScavengerSummary> summariesShared = generateSummaries(mbdb, backupFolder, WA_SHARED_DOMAIN, WA_SHARED_CHAT_STORAGE, WA_SHARED_CONTACTS);
        summariesNormal.addAll(summariesShared);
        return summariesNormal;
    }
    
    public ArrayList<ScavengerSummary> generateSummaries(ArrayList<MBDB.Record> mbdb, File backupFolder, String domain, String storagePath, String contactsPath) {
        if (mbdb == null)
            return new ArrayList<>();
        ArrayList<ScavengerSummary> summaries = new ArrayList<>();
        MBDB.Record chatStorage = MBDB.findRecord(domain, storagePath, mbdb);
        // Without a chat database this layout contributes nothing, not even a recovery summary.
        if (chatStorage == null) {
            System.out.println("No chat storage file found");
            return summaries;
        }
        MBDB.Record contacts = MBDB.findRecord(domain, contactsPath, mbdb);
        ArrayList<MBDB.Record> waFiles = new ArrayList<>();
        // waFiles collects records from both domains whichever layout is being scanned, so the
        // icon lookup can fall back across domains.
        for (MBDB.Record r : mbdb) {
            if (r.domain != null && (WA_SHARED_DOMAIN.equals(r.domain) || WA_DOMAIN.equals(r.domain)))
                waFiles.add(r);
        }
        // Judging by the check below, right flags an encrypted backup and left holds the keybag or
        // null.
        ImmutablePair<Keybag, Boolean> keyPair = parseKeybag(currentUDID, true);
        // All three conditions must hold to bail out; an encrypted backup whose chat record
        // carries no key still proceeds.
        if (keyPair.right && keyPair.left == null && chatStorage.hasEncryptionKey()) {
            // No keybag but the backup is encrypted. Nothing to do here.
            System.out.println("encrypted file but no decrypt key for " + backupFolder);
            return summaries;
        }
        // The recovery summary is added before any query runs, so it is returned even when the
        // chat table has no rows.
        summaries.add(new WhatsAppRecoverySummary(mbdb, backupFolder, chatStorage));
        Connection contactsConn = null, chatConn = null;
        try {
            contactsConn = SqliteJDBC.connectToDB(contacts, null, backupFolder, keyPair.left);
            chatConn = SqliteJDBC.connectToDB(chatStorage, null, backupFolder, keyPair.left);
            Statement stmt = chatConn.createStatement();
            // Sessions come newest first by last message; columns are read by position: 1 jid, 2
            // partner name, 3 primary key, 4 group info key.
            ResultSet chatSessions = stmt.executeQuery("SELECT ZCONTACTJID, ZPARTNERNAME, Z_PK, ZGROUPINFO from ZWACHATSESSION ORDER BY ZLASTMESSAGE DESC");
            while (chatSessions.next()) {
                System.out.println("NEXT----->");
                String name = SqliteJDBC.getEmojiSafeString(chatSessions, 2);
                String cid = SqliteJDBC.getEmojiSafeString(chatSessions, 1);
                long sid = chatSessions.getLong(3);
                // getLong returns 0 for a SQL NULL group key, which getThumbnail treats as a
                // one-to-one chat.
                long gid = chatSessions.getLong(4);
                System.out.println(name);
                // A session without a contact id aborts the whole layout, discarding every summary
                // gathered so far.
                if (cid == null) {
                    System.out.println("foo");
                    throw new RuntimeException("no cid");
                }
                String thumb = getThumbnail(backupFolder, waFiles, keyPair.left, gid, cid, chatConn, contactsConn);
                summaries.add(new WhatsAppSummary(mbdb, backupFolder, chatConn, contacts, waFiles, name, cid, sid, thumb));
                System.out.println("<-------");
            }
            chatSessions.close();
            stmt.close();
            // Only contactsConn is closed; chatConn stays open because every WhatsAppSummary built
            // above keeps it.
            contactsConn.close();
            System.out.println("all is ok");
        } catch (Exception e) {
            System.out.println("bar");
            // The summaries made so far are dropped with this list, so no one keeps chatConn.
            for (Connection c : new Connection[] { contactsConn, chatConn }) {
                try {
                    if (c != null) c.close();
                } catch (Exception closeFailure) {
                }
            }
            throw new RuntimeException(e);
        }
        System.out.println("Summaries[" + summaries.size() + "]: "+summaries);
        return summaries;
    }
    
    /**
     * Returns an absolute path to the chat's thumbnail, or null, and never throws: any failure is
     * printed and turned into null.
     */
    private String getThumbnail(File backupFolder, ArrayList<MBDB.Record> waFiles, Keybag keybag, long gid, String cid, Connection chatConn, Connection contactsConn) {
        try {
            String iconPartialPath = null;
            // A positive gid marks a group chat; for example, a ZGROUPINFO of 12 looks up row
            // Z_PK=12 in ZWAGROUPINFO.
            if (gid > 0) {
                // For a group chat, query the group info table to find the icon path
                Statement chatStmt = chatConn.createStatement();
                ResultSet chatIcon = chatStmt.executeQuery("SELECT ZPICTUREPATH FROM ZWAGROUPINFO WHERE Z_PK="+gid);
                if (chatIcon.next()) {
                    iconPartialPath = chatIcon.getString(1);
                    System.out.println("Icon partial path is: "+iconPartialPath);
                }
                chatIcon.close();
                chatStmt.close();
            } else {
                // The id is the part before '@', so '12345@host' gives '12345'; an id with no '@'
                // or a leading '@' gets no icon.
                int atIndex = cid.indexOf("@");
                if (atIndex > 0) {
                    // For a single user chat, get the icon path from the status table of the contacts DB
                    String whatsappid = cid.substring(0, atIndex);
                    System.out.println("Whatsappid = "+whatsappid);
                    if (whatsappid == null || whatsappid.length() == 0)
                        return null;
                    PreparedStatement contactsStmt = contactsConn.prepareStatement("SELECT ZPICTUREPATH FROM ZWASTATUS WHERE ZWHATSAPPID=?");
                    contactsStmt.setString(1, whatsappid);
                    ResultSet statusIcon = contactsStmt.executeQuery();
                    if (statusIcon.next()) {
                        iconPartialPath = statusIcon.getString(1);
                        System.out.println("Status icon partial path is: "+iconPartialPath);
                    }
                    statusIcon.close();
                    contactsStmt.close();
                }
            }
            // If there is no icon path, just return null
            if (iconPartialPath == null)
                return null;
            // The app domain stores icons under Library/ and the shared domain at its root, both
            // with a .thumb suffix; 'Media/x' is tried as 'Library/Media/x.thumb' first.
            MBDB.Record iconRecord = MBDB.findRecord(WA_DOMAIN, "Library/"+iconPartialPath+".thumb", waFiles);
            if (iconRecord == null)
                iconRecord = MBDB.findRecord(WA_SHARED_DOMAIN, iconPartialPath+".thumb", waFiles);
            if (iconRecord == null)
                return null;
            File thumb = new File(backupFolder, iconRecord.backupLocation());
            System.out.println("Thumb is: "+thumb);
            if (!thumb.exists())
                return null;
            if (iconRecord.hasEncryptionKey()) {
                // Encrypted thumbnails are decrypted to a temp file that is deleted at JVM exit,
                // so the returned path stays valid for the session.
                File tmp = File.createTempFile("tmp", ".jpg");
                tmp.deleteOnExit();
                EncryptionReader.decryptFile(thumb, iconRecord, keybag, tmp);
                return tmp.getAbsolutePath();
            } else
                return thumb.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
