/*
 * Builds an HTML report of message fragments recovered from a chat database found in a backup.
 * generateHTML writes the page header, decrypts the database into a temporary file when its record
 * carries an encryption key, and passes the file path to the native recoverWAFromFile. That native
 * code can call back into lostWAMessageCB with raw byte blobs, which are scanned for '@' addresses
 * and turned into report panels by writeRecoveredAsHTML. The writer and trial flag reach those
 * callbacks only through fields that are set for the length of the native call.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

public class WhatsAppRecoverySummary extends ScavengerHTMLSummary 
{
	/**
	 * Stays null when the constructor is given a null record, in which case isEnabled is false.
	 */
	private MBDB.Record myChatStorage;
	/**
	 * Non-null only while recoverWAFromFile runs, so callbacks arriving at any other time write
	 * nothing.
	 */
	private BufferedWriter _htmlWriter;	

	static {
		// Runs once at class initialisation and provides the native recoverWAFromFile, so failing
		// to load it makes the class unusable.
		System.loadLibrary("warecovery");
	}

	public String getTitle() {return "Deleted Message Data";}	
	public String getImageName() {return "recover_48.png";}
	public String getLoadingMessage() {return "Formatting WhatsApp History...";}
	public String getLoadingTitle() {return "Formatting";}
	public String getDefaultSaveName() {return "whatsapp_recovery.html";}
	
	public WhatsAppRecoverySummary(ArrayList<MBDB.Record> mbdb, File backupFolder, MBDB.Record chatStorage) {
		if (chatStorage != null) 
		{
			myChatStorage = chatStorage;
			File f = new File(backupFolder,chatStorage.backupLocation());
			isEnabled = (chatStorage != null && f.exists());
		} else 
		{
			isEnabled = false;
		}
	}	
	
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException 
	{
		File htmlTempFile = File.createTempFile("whatsapp",".html");
		htmlTempFile.deleteOnExit();

		// Passes forSave as false, and the temp file is deleted when the JVM exits.
		return generateHTML(htmlTempFile,false,keybag,trial,backupFolder,actualUDID);
	}
	
	public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException
	{
		BufferedWriter htmlWriter = null;
		try {
		int limit = 3;
		int total = 0;
		
		htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile,"Decipher Backup Browser WhatsApp Recovered Messages");

		htmlWriter.write("<style> info { color: blue }</style>");
				
		htmlWriter.write("<br/><h3>Recovered WhatsApp Message Data</h3><br/>");
		htmlWriter.write("<p class=\"lead text-info\"><b>Below is the recovered data found in the WhatsApp message database. Sometimes the messages include the sender's name when it's an incoming message.</b></p>");

		File f = new File(backupFolder,myChatStorage.backupLocation());
		// The native reader needs a plaintext database, so an encrypted one is first decrypted
		// into a temp file and f is repointed at it.
		if (myChatStorage.hasEncryptionKey()) 
		{
			File tmp = File.createTempFile("tmp", "sqlite");
			tmp.deleteOnExit();
			EncryptionReader.decryptFile(f, myChatStorage, keybag, tmp);
			f = tmp;
		}

		writeRecoveredWhatsApp(f.getAbsolutePath(), htmlWriter, trial);

		closeBootstrapHeadersAndWriter(htmlWriter);
		return htmlTempFile;

		} catch (Exception e)
		{
			// Any failure closes the writer and rethrows it wrapped in a RuntimeException, leaving
			// the partly written temp file in place.
			org.apache.commons.io.IOUtils.closeQuietly(htmlWriter);
			throw new RuntimeException(e);
		}
		
	}
	
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID)
	{
		return false;
	}	

	/**
	 * Keeps the value from the most recent writeRecoveredWhatsApp call.
	 */
	private boolean _isTrial = true;

	private void writeRecoveredWhatsApp(String path, BufferedWriter htmlWriter, boolean trial)
	{
		// Both fields must be set before the native call, because the callbacks it makes read them
		// instead of taking parameters.
		_isTrial = trial;
		_htmlWriter = htmlWriter;
		recoverWAFromFile(path); //might be called back in here....
		_htmlWriter = null;
	}

	private native void recoverWAFromFile(String path);

	// Escapes recovered text so it is shown as text in the report
	private static String escapeHtml(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private void writeRecoveredAsHTML(String jid, String msg, boolean incoming)
	{
		try
		{
			System.out.println("WRITING: " + msg);
			BufferedWriter htmlWriter = _htmlWriter;
			if (htmlWriter == null)
			{
				return;
			}

			htmlWriter.write("<div class=\"panel panel-default\">");
			// A "g.us" address takes precedence over the incoming flag, so group messages always
			// get the group heading.
			if (jid.indexOf("g.us") >= 0) //a group chat
			{
				htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible group message data with: ");			
				htmlWriter.write(jid);
				htmlWriter.write("</h4></div>");
			} else if (incoming) 
			{
				htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible incoming message data from: ");
				htmlWriter.write(jid);
				htmlWriter.write("</h4></div>");
			} else 
			{
				htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible outgoing message data to: ");			
				htmlWriter.write(jid);
				htmlWriter.write("</h4></div>");
			}
			htmlWriter.write("<div class=\"panel-body\">");
			if (_isTrial)
			{
				// In trial mode only the first five characters are shown, for example "hello
				// world" becomes "hello".
				String toShow = msg.substring(0,Math.min(msg.length(),5));
				htmlWriter.write(escapeHtml(toShow));
				htmlWriter.write("...please register and activate to see this message text!");
			} else 
			{
				htmlWriter.write(escapeHtml(msg));
			}
			htmlWriter.write("</div>");
			htmlWriter.write("</div>");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called from native code with one blob; it first prints the bytes, with letters and digits as
	 * characters and other bytes as signed numbers.
	 */
	public void lostWAMessageCB(byte[] msg_bytes){
		int lastUsedIndex = 0;
		for (int i = 0; i < msg_bytes.length; i++){
         byte b = msg_bytes[i];
         if (Character.isLetterOrDigit((char)b)){
           System.out.print((char)b);
         }else{
           System.out.print(b);
         }
    }
		System.out.println("RECOVERY ON ABOVE BLOB TIME");
		for (int i = 0; i < msg_bytes.length; i++){
			byte b = msg_bytes[i];
			if (b == (byte)'@'){
				// Passing the last result as earliestIndex keeps the backward dash search from
				// reaching into text that was already consumed. After the assignment the loop's
				// i++ resumes two bytes past the result, so an '@' at 10 with no address skips
				// byte 11.
				lastUsedIndex = scanFromAtSign(msg_bytes, i, lastUsedIndex); 
				i = lastUsedIndex + 1;
			}
		}
	}

	/**
	 * Returns an absolute index into msg_bytes that the caller resumes after. When no JID is found
	 * at atIndex, atIndex is returned and the caller's scan goes on past it.
	 */
	private int scanFromAtSign(byte[] msg_bytes, int atIndex, int earliestIndex){
		// Holds inclusive start and end indices of the address.
		int[] jabberStartEnd = new int[2];
		if (!fillInStartEndJabberID(msg_bytes, atIndex, jabberStartEnd)) return atIndex;
		String jid = new String(msg_bytes, jabberStartEnd[0], jabberStartEnd[1] - jabberStartEnd[0] + 1, Charset.forName("US-ASCII"));
		int afterJid = jabberStartEnd[1] + 1;
		CharsetDecoder utf8decoder = SqliteJDBC.UTF8_CHARSET.newDecoder();
		utf8decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
		utf8decoder.onMalformedInput(CodingErrorAction.REPORT);

		boolean hasDash = false;
		// A dash within 20 bytes after the address marks the message as incoming or group.
		for (int i = afterJid; i < afterJid+20 && i < msg_bytes.length; i++){
			if ((char) msg_bytes[i] == '-'){
				hasDash = true;
				break;
			}
		}
		if (hasDash){
			// Everything from the address to the end of the blob is decoded with errors reported,
			// so decoding stops at the first bad byte and leaves the position there.
			int length = msg_bytes.length - afterJid;
			// Adding one to the capacity leaves room for the appended terminator, since UTF-8
			// never yields more chars than bytes.
			CharBuffer attempt = CharBuffer.allocate(length+1);
			ByteBuffer toDecode = ByteBuffer.wrap(msg_bytes, afterJid, length);
			utf8decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			utf8decoder.onMalformedInput(CodingErrorAction.REPORT);
			utf8decoder.decode(toDecode, attempt, true);
			attempt.append('\0');
			attempt.limit(attempt.position());
			attempt.rewind();
			// Embedded NULs become spaces, but the appended terminator at the end stays in the
			// string.
			for (int i = 0; i < attempt.limit() - 1; i++){
				if (attempt.get(i) == '\0') attempt.put(i, ' ');
			}
			String msg = attempt.toString();
			System.out.println("from someone else or chat ["+toDecode.position()+"]: " + msg);
			writeRecoveredAsHTML(jid, msg, true);
			// Because wrap keeps absolute positions, this is an index into msg_bytes.
			return toDecode.position();
		}else{
			System.out.println("not a first...." + jid);
			int newStart = -1;
		  for (int i = jabberStartEnd[0]; i >= earliestIndex; i--){
		  	if (msg_bytes[i] == (byte)'-'){
		  		newStart = i + 1;
		  		break;
		  	}
		  }
		  if (newStart >= 0 && newStart < jabberStartEnd[0]){
		  	int length = jabberStartEnd[0] - newStart;
		  	CharBuffer attempt = CharBuffer.allocate(length+1);
			  if (newStart >= msg_bytes.length || newStart < 0) return atIndex;
			  if (length > msg_bytes.length - newStart || length < 0) return atIndex;

		  	ByteBuffer toDecode = ByteBuffer.wrap(msg_bytes, newStart, length);
				// Bad bytes are dropped here instead of ending the decode.
				utf8decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
				utf8decoder.onMalformedInput(CodingErrorAction.IGNORE);
				utf8decoder.decode(toDecode, attempt, true);
				attempt.append('\0');
				attempt.limit(attempt.position());
				attempt.rewind();
				for (int i = 0; i < attempt.limit() - 1; i++){
					if (attempt.get(i) == '\0') attempt.put(i, ' ');
				}
				String msg = attempt.toString();
				System.out.println("from me to not chat: " + msg);
				writeRecoveredAsHTML(jid, msg, false);
				return jabberStartEnd[1];
		  }
		  return atIndex;
		}
	}

	private boolean fillInStartEndJabberID(byte[] msg_bytes, int atIndex, int[] outputParam){
		if (outputParam.length != 2) return false;
		// If the backward loop runs off the front, the start stays 0.
		outputParam[0] = 0;
		// If every byte down to index 0 is a digit or '-', the JID starts at index 0.
		for (int i = atIndex - 1; i >= 0; i--){
			byte b = msg_bytes[i];
			// Digits and dashes are part of the number, so a dash directly before the digits ends
			// up inside the address.
			if (Character.isDigit((char) b) || (char)b == '-') continue;
			outputParam[0] = i + 1;
			break;
		}
		char[] gus = {'g', '.', 'u', 's'}, 
			   cid = {'s', '.', 'w', 'h', 'a', 't', 's', 'a', 'p', 'p', '.', 'n', 'e', 't'};
		char[][] suffixList = {gus, cid};
		for (int i = 0; i < suffixList.length; i++){
			char[] suffix = suffixList[i];
			if (hasSuffix(suffix, msg_bytes, atIndex)){
				// The end is the last suffix character, counted inclusively from the '@'.
				outputParam[1] = atIndex + suffix.length;
				return true;
			} 
		}
		return false;
	}

	private boolean hasSuffix(char[] suffix, byte[] msg_bytes, int atIndex){
		int isSuffix = 0;
		// The suffix must directly follow the '@'. Near the end of the array the loop stops early,
		// so the count falls short and the result is false.
		for (int i = 0; i < suffix.length && i + atIndex + 1 < msg_bytes.length; i++){
			if (suffix[i] == (char)msg_bytes[atIndex + 1 + i]) isSuffix++;
		}
		return isSuffix == suffix.length;
	}
}
