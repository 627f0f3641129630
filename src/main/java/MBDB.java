/*
 * Reads and writes a binary manifest of backup records. parseMBDB loads Manifest.mbdb from a
 * backup folder into a list of Record objects by walking length-prefixed big-endian fields from
 * offset 6, and writeDB writes the same fields in the same order after a six-byte header. Each
 * Record holds one entry's domain, path, hash, key blob, mode, owner, times, size and properties,
 * and names its stored file by a SHA-1 of domain and path. Static helpers look records up, add
 * missing domain and parent records with fresh unknown3 identifiers, classify records, and check
 * files, hashes and keys. Each parse call sets the static SCAN_NULL_BYTES flag, which readDBRecord
 * reads, and all hashing in Record shares one digest object.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;


public class MBDB {

	private static final boolean PARSE_DEBUG = false;
	private static final boolean MBDB_CONTENTS_DEBUG = false;
	/**
	 * Each parseMBDB call overwrites this with its scanNull argument before any record is read, so
	 * readDBRecord always sees the setting of the parse currently running.
	 */
	private static boolean SCAN_NULL_BYTES = false;

	/**
	 * Supplies the tryOther argument for the three-argument overload, so camera-roll
	 * resynchronisation is off unless this is changed.
	 */
	private static boolean TRY_TO_PICKUP = false;
	
	public static ArrayList<Record> parseMBDB(File backupDir) {
		// First pass without null skipping; a null result means the manifest was missing or the
		// parse hit the end of the array without an acceptable partial list, so the second pass
		// retries with null skipping on.
		ArrayList<Record> retVal = parseMBDB(backupDir,false);
		if (retVal == null) {
			// try again
			retVal = parseMBDB(backupDir,true);
		}
		
		return retVal;
	}
	
	public static ArrayList<Record> parseMBDBStrict(File backupDir) {
		// Strict form: no null skipping, no camera-roll resync, so any overrun gives null instead
		// of a repaired list.
		return parseMBDB(backupDir, false, 6, false);
	}
	
	public static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull) {
		// Offset 6 skips the six header bytes that writeDB emits before the first record.
		int dbOffset = 6;
		return parseMBDB(backupDir, scanNull, dbOffset);
	}
	
	public static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull, int dbOffset) {
		return parseMBDB(backupDir, scanNull, dbOffset, TRY_TO_PICKUP);
	}
	
	public static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull, int dbOffset,boolean tryOther) {
		SCAN_NULL_BYTES = scanNull;

		ArrayList<Record> retVal = new ArrayList<Record>();
		try {
			File mfile = new File(backupDir,"Manifest.mbdb");
			if (!mfile.exists()) {
				return null;
			}

			byte[] fileContents = BackupLoader.getBytes(mfile.getAbsolutePath());
			if (fileContents == null) {
				return null;
			}
			try {
				// Each pass reads one record at dbOffset and advances by its consumed size, so
				// records must follow one another with no gaps apart from the zero runs
				// readDBRecord can skip.
				while (dbOffset < fileContents.length) {
					Record record = readDBRecord(fileContents, dbOffset);
					if (record == null) {
						// unreadable record, maybe EOF, break out.
						return retVal;
					}

					// length comes from readu64 and is never negative as a BigInteger, but
					// longValue wraps: a size whose top byte is 0x80 or more gives a negative long
					// and stops the parse here with the records read so far.
					if (!(record.length.longValue() >= 0  && record.originalOffsetSize >= 0)) {
						// we also abort on negative values
						return retVal;
					}
					dbOffset += record.originalOffsetSize;
					retVal.add(record);
				}
			} catch (ArrayIndexOutOfBoundsException ae) {
				// A truncated or oversized field makes one of the raw array reads overrun;
				// everything parsed before the failing record is still in retVal.
				ae.printStackTrace();
				if (tryOther) {
					// The search starts at the start of the record that failed, so only
					// camera-roll entries after it can be resynchronised to.
					int cameraIndex = indexOf(fileContents,"CameraRollDomain".getBytes(),dbOffset);
					if (cameraIndex >= 0) {
						// resume parsing at the camera roll record, two bytes before its domain string
						ArrayList<Record> newRecords = parseMBDB(backupDir,scanNull,cameraIndex - 2);
						retVal.addAll(newRecords);
						return retVal;
					} else {
						System.out.println("no camera roll found");
					}
				}

				// partial backup is ok with us
				if (scanNull) {
					// The partial list is kept only on the null-scanning pass, and only if its
					// first record has a non-empty path or domain; otherwise null tells the caller
					// the parse failed.
					if (retVal.size() > 0) {
						Record first = retVal.get(0);
						// verify that the first record is a reasonable record
						if (first.path != null && first.path.length() != 0) {
							return retVal;
						} else if (first.domain != null && first.domain.length() != 0) {
							return retVal;
						}
					}
				}
				return null;
			} 
		} catch (Exception e) {
			// Wraps any other failure, such as an I/O error from BackupLoader, with the backup
			// folder in the message.
			throw new RuntimeException("mbdb at loc: " + backupDir,e);
		}
		return retVal;
	}

	/**
	 * Reads a text listing of "Domain: X" lines, each followed by a "path: Y, sha:..." line, and
	 * prints every entry that isDeletableSettingsFile would not delete.
	 */
	public static void parseDebugFileList(File list) {
		try (FileReader fr = new FileReader(list)) {
			BufferedReader br = IOUtils.toBufferedReader(fr);
			do {
				String line = br.readLine();
				if (line == null) break;
				if (line.startsWith("Domain: ")) {
					String line2 = br.readLine();
					String domain = line.substring("Domain: ".length());
					// The path is the text between the "path: " prefix and ", sha:"; if that
					// marker is absent indexOf gives -1, substring throws, and the Throwable is
					// rethrown wrapped.
					int sha = line2.indexOf(", sha:");
					String path = line2.substring("path: ".length(), sha);
					Record r = new Record();
					r.domain = domain;
					r.path = path;
					// A length of one makes isBackedUpFile true, so the classification runs
					// instead of returning false at once for a directory-like record.
					r.length = BigInteger.ONE;

					if (!r.isDeletableSettingsFile()) {
						System.out.println("Keep: " + domain + "  " + path);
					}
				}
			} while (true);
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}

	}

	/**
	 * Formats the 20 bytes at offset as 40 lowercase hex characters, high nibble first.
	 */
	private static String hexcpy(byte[] dat, int offset)
	{
		char[] arr = new char[40];
		for (int i = 0; i < 20; i++)
		{
			byte b = dat[i+offset];
			arr[i*2] = toHex((b >> 4) & 0xF);
			arr[i*2+1] = toHex(b & 0xF);
		}
		return new String(arr);
	}

	private static char toHex(int i)
	{
		// Maps 0 to 9 to digits and 10 to 15 to letters, for example 11 gives 'b'; callers pass
		// only values masked to four bits.
		if (i < 10)
		{
			return (char) ('0' + i);
		} else
		{
			return (char) ('a' + i - 10);
		}
	}
	// reads a string prefixed by an unsigned 16-bit length; 0xFFFF stands for null
	private static byte[] readBinStr(byte[] dat, int ptrOffset) {
		// Fewer than two bytes left means no length prefix can be read, so null is returned and
		// binStrOffset still advances two bytes; the next raw read then overruns and parseMBDB's
		// catch handles it.
		if ((dat.length - ptrOffset) < 2) {
			return null;
		}
		int sz = readu16(dat, ptrOffset);
		ptrOffset += 2;
		if (sz == 0) {
			return new byte[0];
		} else if (sz == 65535) {
			return null;
		} else {
			byte[] bytes = new byte[sz];
			// A length larger than the bytes left makes this copy overrun the array, which aborts
			// the whole record.
			for (int i = 0; i < sz; i++) {
				bytes[i] = dat[ptrOffset+i];
			}
			return bytes;
		}
	}

	private static long binStrOffset(byte[] binStr) {
		if (binStr == null) {
			// A null string still used its two-byte 0xFFFF marker, so the cursor moves two bytes;
			// otherwise it moves two plus the data, for example 12 for a 10-byte string.
			return 2;
		} else {
			return 2+binStr.length;
		}
	}

	private static void printBinStr(byte[] binStr,String name) {
		// Debug helper; any decoding exception is swallowed so printing never interrupts parsing.
		try {
			if (binStr == null) {
				System.out.println(name + " is null");
			} else {
				System.out.println(name + ": " + new String(binStr,"utf-8"));
			}
		} catch (Exception e) {

		}
	}
	
	public static short readu8(byte[] dat, int dbOffset) {
		// Masking with 0xff turns the signed byte into 0 to 255, for example byte -1 gives 255.
		return (short) (dat[dbOffset] & 0xff);
	}
	
    public static int readu16(byte[] buf, int index) {
        int firstByte = (0x000000FF & buf[index]);
        int secondByte = (0x000000FF & buf[index + 1]);
        // Big-endian; the char cast keeps the result unsigned, for example bytes 0x01 0x02 give
        // 258 and 0xFF 0xFF give 65535.
        return (char) (firstByte << 8 | secondByte);
    }
    
    public static long readu32(byte[] buf, int index) {
    	   int firstByte = (0x000000FF & buf[index]);
    	   int secondByte = (0x000000FF & buf[index+1]);
    	   int thirdByte = (0x000000FF & buf[index+2]);
    	   int fourthByte = (0x000000FF & buf[index+3]);
    	   // The int shift can overflow into a negative value; the mask with 0xFFFFFFFFL restores
    	   // the unsigned reading, for example 0xFF 00 00 00 gives 4278190080 instead of a
    	   // negative number.
    	   return ((long) (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte))& 0xFFFFFFFFL;
    }
    
    public static BigInteger readu64(byte[] buf, int index) {
    	// a leading zero byte keeps the 8-byte value non-negative
    	return new BigInteger(new byte[] {0, buf[0 + index], buf[1 + index], buf[2 + index], buf[3 + index], buf[4 + index], buf[5 + index], buf[6 + index], buf[7 + index]});
    }
	
	private static Record readDBRecord(byte[] dat, int dbOffset) {

		// Kept so the returned size covers any skipped zero bytes as well as the record itself.
		int originalOffset = dbOffset;

		if (SCAN_NULL_BYTES) {

			// Skipping starts only when the ten bytes at the current offset are all zero and at
			// least eleven bytes remain.
			if (dbOffset + 10 < dat.length) {
				boolean skipNulls = true;
				for (int i = 0; i < 10; i++) {
					if (dat[originalOffset + i] != 0) {
						skipNulls = false;
						break;
					}
				}
				if (skipNulls) {
					for (int skip = 0; dbOffset + skip + 1 < dat.length; skip++) {
						if (dat[dbOffset + skip + 1] != 0) {
							// The cursor stops on the last zero before the first non-zero byte, so
							// that zero becomes the high byte of the domain length; for zeros at
							// 100 to 115 and data at 116, reading resumes at 115 with a length
							// below 256.
							dbOffset += skip;
							break;
						}
					}
				}
			}
		}

		// Field order here must match writeDB exactly: five strings, a 16-bit mode, seven 32-bit
		// values, a 64-bit size, a flags byte, a property count byte, then name/value string
		// pairs.
		byte[] domain = readBinStr(dat, dbOffset);
		dbOffset += binStrOffset(domain);

		byte[] path = readBinStr(dat, dbOffset);
		dbOffset += binStrOffset(path);

		byte[] linkTarget = readBinStr(dat, dbOffset);
		dbOffset += binStrOffset(linkTarget);

		byte[] dataHash = readBinStr(dat, dbOffset);
		dbOffset += binStrOffset(dataHash);

		byte[] unknown1 = readBinStr(dat, dbOffset);
		dbOffset += binStrOffset(unknown1);

		int mode = readu16(dat,dbOffset);
		dbOffset += 2;

		long unknown2 = readu32(dat,dbOffset);
		dbOffset += 4;

		long unknown3 = readu32(dat,dbOffset);
		dbOffset += 4;

		long user = readu32(dat,dbOffset);
		dbOffset += 4;

		long group = readu32(dat,dbOffset);
		dbOffset += 4;

		long time1 = readu32(dat,dbOffset);
		dbOffset += 4;

		long time2 = readu32(dat,dbOffset);
		dbOffset += 4;

		long time3 = readu32(dat,dbOffset);
		dbOffset += 4;

		BigInteger length = readu64(dat,dbOffset);
		dbOffset += 8;

		short flags = readu8(dat,dbOffset);
		dbOffset++;

		short numProps = readu8(dat,dbOffset);
		dbOffset++;

		// numProps comes from a single byte, so a record holds at most 255 properties.
		ArrayList<byte[][]> props = new ArrayList<byte[][]>(numProps);

		for (int i = 0; i < numProps; i++)
		{
			byte[] name = readBinStr(dat,dbOffset);
			dbOffset += binStrOffset(name);
			byte[] value = readBinStr(dat,dbOffset);
			dbOffset += binStrOffset(value);
			props.add(new byte[][] {name, value});
		}
		// The last argument is the number of bytes consumed including skipped zeros, which
		// parseMBDB adds to its offset to reach the next record.
		return new Record(domain,path,linkTarget,dataHash,unknown1,mode, unknown2, unknown3, user, group, time1,time2,time3,length,flags,props,dbOffset - originalOffset);
	}

	/**
	 * Linear search for the first record whose domain and path both equal the arguments, with null
	 * matching only null; a null list gives null.
	 */
	public static Record findRecord(String domain, String path, ArrayList<Record> mbdbRecords) {
		if (mbdbRecords == null) {
			return null;
		}
		for (Record record : mbdbRecords) {
			if (equalOrBothNull(path,record.path) && equalOrBothNull(domain,record.domain)) {
				return record;
			}
		}
		return null;
	}
	
	public static Record findRecord(ArrayList<Record> mbdb, String domain, String path) {
		int idx = findRecordIndex(mbdb,domain,path);
		// The bounds check also covers the -1 returned when nothing matches or the list is null.
		if (idx >= 0 && idx < mbdb.size()) {
			return mbdb.get(idx);
		} else {
			return null;
		}
	}
	
	public static int findRecordIndex(ArrayList<Record> mbdb, String domain, String path) {
		return findRecordIndexStartingAt(mbdb, domain, path, 0);
	}
	
	public static int findRecordIndexStartingAt(ArrayList<Record> mbdb, String domain, String path, int startingAt) {
		if (mbdb == null) {
			return -1;
		}
		int len = mbdb.size();
		
		for (int i = startingAt; i < len; i++) {
			Record r = mbdb.get(i);
			// These three clauses together equal equalOrBothNull(domain, r.domain): a null
			// argument matches only a null field, and a non-null one needs an equal string.
			if ((domain != null || r.domain == null) && (domain == null || r.domain != null) && (domain == null || domain.equals(r.domain))) {
				if ((path != null || r.path == null) && (path == null || r.path != null) && (path == null || path.equals(r.path))) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Returns the index of the first record in the same domain whose path starts with path (any
	 * non-null path when path is null), or the list size when none does, which makes it usable as
	 * an insertion point; a null list gives 0.
	 */
	public static int findFirstRecordPrefix(ArrayList<Record> mbdb, String domain, String path) {
		if (mbdb == null) {
			return 0;
		}
		int retVal = 0;
		int len = mbdb.size();
		
		for (retVal = 0; retVal < len; retVal++) {
			Record r = mbdb.get(retVal);
			if (equalOrBothNull(domain,r.domain)) {
				if (path == null && r.path != null) {
					return retVal;
				} else if (path != null && r.path != null) {
					if (r.path.startsWith(path)) {
						// same domain, yes
						return retVal;
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * One manifest entry. unknown3 serves as an identifier that the helpers keep unique, unknown1
	 * holds the key blob with the key from byte 4 on, and flags is passed to the keybag as the
	 * protection class.
	 */
	public static class Record {

		public String domain;
		public String path;
		public byte[] linkTarget;
		public byte[] dataHash;
		public byte[] unknown1;
		public int mode;
		public long unknown2;
		public long unknown3;
		public long user;
		public long group;
		public long time1;
		public long time2;
		public long time3;
		public BigInteger length;
		public short flags;
		

		public ArrayList<byte[][]> props;
		/**
		 * Number of manifest bytes this record took when parsed, including any skipped zeros;
		 * records built in memory leave it 0.
		 */
		public int originalOffsetSize;

		public ArrayList<Pair<Record,String>> dbb_children;

		public Record() {
			
		}
		
		/**
		 * Builds a new record with fixed defaults and the current time in whole seconds for all
		 * three time fields; a length of one makes isBackedUpFile and isDirectory treat it as a
		 * file.
		 */
		public Record(String domain, String path) {
			try {
				this.domain = domain;
				this.path = path;
				this.mode = 0x81A4;
				this.unknown1 = new byte[0];
	
				
				
				this.unknown2 = 0;
				this.unknown3 = 0;
				// Owner and group default to 501.
				this.user = 501;
				this.group = 501;
				long time = (long) (System.currentTimeMillis() / 1000.0);
				this.time1 = time;
				
				this.time2 = time;
				this.time3 = time;
				
				this.length = BigInteger.ONE;
				this.flags = 4;
				this.props = new ArrayList<byte[][]>();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Directory-style record: zero length, and both mode values have the 0x4000 bit set, so
		 * isFlaggedDirectory is true and isBackedUpFile is false.
		 */
		public Record(String domain, String path, boolean isDomain) {
			this(domain,path);
			this.length = BigInteger.ZERO;
			if (isDomain) {
				this.mode = 0x41C9;
			} else {
				this.mode = 0x41E8;
			}
		}
	       
		public Record(byte[] domain, byte[] path, byte[] linkTarget, byte[] dataHash, byte[] unknown1, int mode, long unknown2, long unknown3, long user, long group, long time1, long time2, long time3, BigInteger length,short flags,ArrayList<byte[][]> props,int originalOffsetSize) {
			try {
				// Strings are decoded as UTF-8 and interned, so records with the same domain share
				// one String instance; lookups still compare with equals.
				this.domain = (domain == null) ? null : new String(domain,"UTF-8").intern();
				this.path = (path == null) ? null : new String(path,"UTF-8").intern();
				this.linkTarget = linkTarget;
				this.dataHash = dataHash;
				this.unknown1 = unknown1;
				this.mode = mode;
				this.unknown2 = unknown2;
				this.unknown3 = unknown3;
				this.user = user;
				this.group = group;
				this.time1 = time1;
				this.time2 = time2;
				this.time3 = time3;
				this.length = length;
				this.flags = flags;
				this.props = props;
				this.originalOffsetSize = originalOffsetSize;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public boolean equals(Object o) {
			// Identity equality: two records with the same domain and path are still different
			// objects, so lookups go through findRecord rather than list methods that rely on
			// equals.
			return super.equals(o);
		}

		public String toString() {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(domain == null ? "null domain" : domain);
				sb.append(", ");
				sb.append(path == null ? "null path" : path);
				sb.append(", ");
				// Summary used in log lines: domain, path and size, with placeholders for null
				// fields and 0 for a null length.
				sb.append("" + (length == null ? 0 : length.longValue()));
				return sb.toString();
			} catch (Exception e) {
				return "" + e;
			}
		}

		public void printItAll() {
		}

		public String backupLocation() {
			try {
				return getBackupLocation(domain,path);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		private static final MessageDigest md;
		
		static {
			try {
				md = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException nsae) {
				throw new RuntimeException(nsae);
			}
		}
		
		public static final String getBackupLocation(String domain, String path) {
			
			try {
				// The name hashed is domain, a hyphen, then path, so a null domain or path is
				// hashed as the text "null".
				String pathToHash = domain + "-" + path;
				md.update(pathToHash.getBytes("UTF-8"));
				// %040x pads the positive digest value to 40 lowercase hex digits so leading zero
				// bytes are kept; digest also resets the shared object for the next call.
				return String.format("%040x", new BigInteger(1, md.digest()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public boolean isDirectory() {
			
			// Judged by size alone, so an empty regular file also counts as a directory here.
			return (length == null || length.equals(BigInteger.ZERO)); 
		}

		public boolean isDirectoryOrEmpty() {
			return (length == null || length.equals(BigInteger.ZERO)); 
		}
		
		public boolean isFlaggedDirectory() {
			// Judged by mode alone; directory-style records from the three-argument constructor
			// always pass.
			if ((mode & 0x4000) != 0) {
				return true;
			}
			return false;
		}
		
		public boolean isBackedUpFile() {
			
			// Any positive size counts as a file before the mode is looked at.
			if (length.longValue() > 0) {
				// a record with a size counts as a file even if it is flagged as a directory
				return true;
			}
			// With size zero, either the 0x4000 or the 0x2000 mode bit rules the record out; the
			// default mode 0x81A4 has neither bit, so an empty default record still counts as a
			// file.
			if ((mode & 0x4000) != 0) {
				return false;
			}
			if ((mode & 0x2000) != 0) {
				return false;
			}
			// size is zero and neither mode bit above is set
			return true;
		}
		
		public boolean hasValidFilename() {
			if (path != null) {
				// Every component before the last must encode to at most 255 bytes, for example a
				// 300-byte folder name makes this false.
				String[] components = path.split("/");
				for (int i = 0; i < components.length - 1; i++) {
					String c = components[i];
					if (c != null && c.getBytes().length > 255) {
						return false;
					}
				}

				String c = components.length == 0 ? null : components[components.length - 1];
				// The last component is limited to 255 bytes for directories but to 255 characters
				// for backed-up files, so a multi-byte name can pass here for a file while failing
				// for a directory.
				if (!isBackedUpFile()) {
					if (c != null && c.getBytes().length > 255) {
						return false;
					}
				} else {
					if (c != null && c.length() > 255) {
						return false;
					}
				}
			}
			if (domain != null && domain.startsWith("AppDomain") && path != null) {
				// app paths must be relative and shorter than 932 characters
				if (path.length() < 932 && !path.startsWith("/")) {
					return true;
				} else {
					return false;
				}
			}
			return true;
		}

		public boolean hasRelativePath() {
			if (path != null && path.length() != 0) {
				// normalize removes "." and ".." parts, for example "a/../b" becomes "b"; it
				// returns null when ".." climbs above the start, and null also differs from path,
				// so both cases count as relative.
				String newPath = FilenameUtils.normalize(path);
				if (path.equals(newPath)) {
					return false;
				} else {
					return true;
				}
			}
			return false;
		}

		public boolean changePathToNonRelative() {
			String newPath = FilenameUtils.normalize(path);
			// A path that normalize cannot resolve is left unchanged and false is returned.
			if (newPath == null) {
				return false;
			}
			path = newPath;
			return true;
		}

		public String getAppDomain() {
			if (domain != null && domain.startsWith("AppDomain-")) {
				// Strips the prefix, for example "AppDomain-com.x" gives "com.x";
				// "AppDomainGroup-..." does not match because the text after "AppDomain" is not a
				// hyphen.
				return domain.substring("AppDomain-".length());
			}
			return null;
		}

		public String getGroupDomain() {
			if (domain != null && domain.startsWith("AppDomainGroup-")) {
				return domain.substring("AppDomainGroup-".length());
			}
			return null;
		}

		public String getPluginDomain() {
			if (domain != null && domain.startsWith("AppDomainPlugin-")) {
				return domain.substring("AppDomainPlugin-".length());
			}
			return null;
		}

		/**
		 * Tries the app, group and plugin prefixes in that order and returns the first identifier
		 * found, or null.
		 */
		public String getAppOrGroupDomain() {
			String d = getAppDomain();
			if (d == null) {
				d = getGroupDomain();
			}
			if (d == null) {
				d = getPluginDomain();
			}
			return d;
		}

		// do we have all of the file's parents?
		public boolean hasAllParents(ArrayList<Record> mbdb) {

			// The domain must have its own root record, which has an empty path.
			if (domain != null) {
				if (findRecordIndex(mbdb, domain, "") < 0) {
					// we don't have this domain.
					return false;
				}
			}
			// Walks up from the record's path, for example "Library/Caches/x" needs records for
			// "Library/Caches" and then "Library", stopping when getParentFile gives null.
			File f = new File(path);
			while(true) {
				File p = f.getParentFile();
				if (p == null) {
					break;
				} else {
					String path = p.getPath();

					if (path == null) {
						break;
					} else {
						// use forward slashes on non-Mac platforms
						if (!Util.isMac()) {
							path = path.replace("\\", "/");
						}
					}
					// the parent must have its own record
					if (findRecordIndex(mbdb, domain, path) >= 0) {
						f = p;
						continue;
					} else {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Uses the same digest object as getBackupLocation. digest() resets it afterwards, and a
		 * read error resets it too.
		 */
		public static byte[] shaDigestFile(File f) throws IOException {
			// A missing file is reported as a RuntimeException naming its absolute path, not as an
			// IOException.
			if (!f.exists()) {
				throw new RuntimeException("SHA Digest expected file to exist in backup: " + f.getAbsolutePath());
			}
			InputStream is = FileUtils.openInputStream(f);
			byte[] buffer = new byte[2048];
			int read;
			try {
				while ((read = is.read(buffer)) >= 0) {
					md.update(buffer,0,read);
				}
			} catch (IOException e) {
				md.reset();
				throw e;
			} finally {
				IOUtils.closeQuietly(is);
			}
			return md.digest();
		}

		public boolean updateDataHash(File inFolder) throws IOException {
			// A record that already has a hash is always re-hashed, and a record without one is
			// hashed only if requiresDataHash lists it; the file is read from inFolder under the
			// record's hashed name.
			if (dataHash != null || requiresDataHash() ) {
				File f = new File(inFolder,backupLocation());
				byte[] digest = shaDigestFile(f);
				dataHash = digest;
				return true;
			}
			return false;
		}

		public boolean requiresDataHash() {
			// Only three HomeDomain paths need a hash; every other record, or one with a null
			// domain or path, gives false.
			if (domain != null && path != null) {
				if (domain.equals("HomeDomain") && path.equals("Library/Calendar/Extras.db")) {
					return true;
				}
				if (domain.equals("HomeDomain") && path.equals("Library/SMS/sms.db")) {
					return true;
				}
				if (domain.equals("HomeDomain") && path.equals("Library/Calendar/Calendar.sqlitedb")) {
					return true;
				}
				return false;
			}
			return false;
		}
		
		static final boolean NEED_DECRYPT_VERIFY = true;
		/**
		 * Records that are not backed-up files pass without opening anything; others are opened
		 * through the keybag when one is given, or read plainly otherwise.
		 */
		public boolean verifyNotCorrupt(File inFolder, Keybag maybeKeybag) throws IOException {
			if (!isBackedUpFile()) {
				return true;
			}
			File f = new File(inFolder,backupLocation());
			InputStream fis;
			if (maybeKeybag != null) {
				fis = EncryptionReader.openEncryptedFileForRead(f, this, maybeKeybag);
			} else {
				fis = FileUtils.openInputStream(f);
			}
			if (fis == null) {
				// A null stream from the encrypted reader counts as corrupt; an IOException while
				// opening or reading propagates instead.
				return false;
			}

			// read the whole stream to make sure it can be read to the end
			byte[] buffer = new byte[2048];
			// The data read is discarded; reaching the end of the stream without an exception is
			// the whole check.
			int read;
			try {
				do {
					read = fis.read(buffer);
				} while (read >= 0);
			} finally {
				fis.close();
			}
			return true;
		}

		public boolean hasEncryptionKey() {
			// Any key blob counts, even one shorter than the four bytes getDecryptionKey needs.
			return (unknown1 != null);
		}

		public boolean verifyEncryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
			if (getDecryptionKey(keybag) != null) {
				return true;
			}
			return false;
		}

		public byte[] getDecryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
			if (unknown1 == null) {
				return null;
			}
			// Blobs under four bytes hold no key; the key itself is every byte after the fourth,
			// unwrapped with flags as the protection class.
			if (unknown1.length < 4) {
				return null;
			}
			short protection_class = flags;
			byte[] encryption_key =  Arrays.copyOfRange(unknown1, 4, unknown1.length);
			return keybag.unwrapKeyForClass(protection_class, encryption_key);
		}

		public File createKeyAndEncrypt(File originalBackupLoc, Keybag keybag) {
			try {
				// New blob layout: byte 0 holds the protection class, bytes 1 to 3 are zero, and
				// up to 40 bytes of wrapped key fill bytes 4 to 43.
				byte[] newUnknown1 = new byte[44];
				newUnknown1[0] = (byte) flags;
				newUnknown1[1] = 0;
				newUnknown1[2] = 0;
				newUnknown1[3] = 0;
				// The pair's right side is the key used to encrypt the file and its left side is
				// the wrapped form stored in the blob.
				ImmutablePair<byte[], byte[]> keys = keybag.AESWrap(flags);
				if (keys == null) {
					return null;
				}
				File encryptedFile = File.createTempFile("encrypted",null);
				// Encrypts the plain file under this record's hashed name in originalBackupLoc
				// into a new temporary file, which is returned to the caller on success.
				Keybag.AESEncrypt(keys.right, new File(originalBackupLoc,backupLocation()), encryptedFile);
				System.arraycopy(keys.left, 0, newUnknown1, 4, Math.min(40,keys.left.length));
				unknown1 = newUnknown1;
				// Unwrapping the new blob through the keybag confirms it round-trips; on failure
				// the blob is cleared so the record does not keep a key that cannot be unwrapped.
				if (verifyEncryptionKey(keybag)) {
					return encryptedFile;
				} else {
					unknown1 = null;
					System.out.println("our encryption failed for the new encryption");
					return null;
				}
			} catch (Keybag.InvalidPasswordException e) {
				// Only the check throws this, after unknown1 was set.
				unknown1 = null;
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				// Any other failure, including an I/O error during encryption, gives null;
				// unknown1 is not reset here, so it keeps whatever value it had when the failure
				// happened.
				e.printStackTrace();
				return null;
			}
		}

		public boolean isStandardData() {
			// Counts app data, camera roll, SMS files and HomeDomain notes; a HomeDomain record
			// with a null path also counts.
			if (domain == null) {
				return false;
			}
			if (domain.startsWith("AppDomain-")) {
				return true;
			}
			if (domain.startsWith("CameraRollDomain")) {
				return true;
			}
			if (isSMSFile()) {
				return true;
			}
			// modern form of notes.
			if (domain.startsWith("HomeDomain")) {
				if (path == null || path.startsWith("Library/Notes")) {
					return true;
				}
				return false;
			}

			return false;
		}

		public boolean isKnownSpuriousSystemFile() {
			// Each match prints a log line before returning true.
			if (domain != null && domain.equals("HomeDomain")) {
				if (path != null && path.equals("Library/CallLog/call_history.db")) {
					System.out.println("Call history error");
					return true;
				} 
			}
			if (domain != null && domain.startsWith("AppDomain")) {
				// In AppDomain records the cache folder itself matches only as a directory, while
				// anything beneath it matches regardless of size.
				if (path.equals("Library/Caches") && isDirectory()) {
					System.out.println("Cache folder" + this);
					return true;
				}
				if (path.startsWith("Library/Caches/")) {
					System.out.println("Cache file" + this);
					return true;
				}
			}
			if (domain != null && domain.equals("KeyboardDomain")) {
				if (path != null && path.equals("Library/Keyboard/Lexierra_ja_JP-dynamic-text.dat")) {
					return true;
				}
			}

			return false;
		}

		public boolean isDeletableSettingsFile() {
			// Checks run top to bottom and the first matching rule decides; a record matching no
			// rule is printed and kept.
			if (domain != null && path != null) {
				if (!isBackedUpFile()) {
					return false;
				}
				if (domain.startsWith("AppDomain-")) {
					return false;
				}
				if (domain.startsWith("CameraRollDomain")) {
					// photos
					return false;
				}
				if (domain.startsWith("MobileDeviceDomain")) {
					return true;
				}
				if (domain.startsWith("RootDomain")) {
					return true;
				}
				if (domain.startsWith("MediaDomain")) {
					return false;
				}

				if (domain.startsWith("DatabaseDomain")) {
					if (path.startsWith("lsd/")) {
						return true;
					}
					System.out.println("databasedomain: " + path);
					return false;
				}
				if (domain.startsWith("SystemPreferences")) {
					return true;
				}
				if (domain.startsWith("WirelessDomain")) {
					// Every WirelessDomain file is deletable whether or not the path is under call
					// history.
					if (path != null && path.startsWith("Library/CallHistory")) {
						return true;
					}
					return true;
				}
				if (domain.startsWith("ManagedPreferences")) {
					return true;
				}
				if (domain.startsWith("HomeDomain")) {
					if (path.startsWith("Library/com.apple.itunesstored/")) {
						return true;
					}
					if (path.startsWith("Library/Caches")) {
						return true;
					}
					if (path.startsWith("Library/CallHistory")) {
						return true;
					}
					if (path.startsWith("Library/Preferences/")) {
						return true;
					}
					if (path.startsWith("Library/Keyboard")) {
						return true;
					}
					if (path.startsWith("Library/ConfigurationProfiles")) {
						return true;
					}
					if (path.startsWith("Library/Voicemail")) {
						return false;
					}
					if (path.startsWith("Library/TCC/TCC.db")) {
						return true;
					}
					if (path.startsWith("Library/SpringBoard/")) {
						// SpringBoard files are deletable except those whose path contains
						// "IconState", for example "Library/SpringBoard/IconState.plist" is kept.
						return !path.contains("IconState");
					}
					if (path.startsWith("Library/SMS/")) {
						return false;
					}
					if (path.startsWith("Library/BackBoard/applicationState.plist")) {
						return true;
					}
					if (path.startsWith("Library/Passes/")) {
						// wallet
						return false;
					}
				}
				if (domain.startsWith("KeychainDomain")) {
					// keychain is kept
					return false;
				}

				System.out.println("domain: " + domain + "\npath: " + path + "\nreported size: " + length + "\n");
				return false;
			}
			return false;
		}
		
		/**
		 * SMS files are those under "Library/SMS" in MediaDomain or HomeDomain.
		 */
		public boolean isSMSFile() {
			if (domain != null && path != null) {
				if (domain.startsWith("MediaDomain")) {
					return path.startsWith("Library/SMS");
				}
				if (domain.startsWith("HomeDomain")) {
					return path.startsWith("Library/SMS");
				}
			}
			return false;
		}
	}

	
	/* UI */
	public static String getBreakoutDomain(String domain, String path) {
		// Maps a domain and path to a display group: known MediaDomain, app and camera-roll paths
		// get a label, and anything else shows the domain itself.
		if (domain == null) {
			return "NullDomain";
		}
		if (path == null) {
			return domain;
		}
		if (domain.equals("MediaDomain")) {
			if (path.startsWith("Library/SMS")) {
				return "Text/iMessages and attachments";
			} else if (path.startsWith("Media/Recordings")) {
				return "Voice Recordings";
			}
		}
		if (domain.startsWith("AppDomain-")) {
			return "Documents for " + domain.substring("AppDomain-".length());
		}
		if (domain.equals("CameraRollDomain")) {
			// The path check repeats the earlier null test, which has already returned for a null
			// path.
			if (path != null && (path.startsWith("Media/DCIM") ||  path.startsWith("Media/PhotoData/Thumbnails/V2/DCIM"))) {
				return "Camera Photos";
			} else if (path != null && path.startsWith("Media/PhotoData/Thumbnails")) {
				return "Photo Album Thumbnails";
			} else {
				return "Photo Album Data";
			}
		}
		return domain;
	}
	
	
	

	public static void writeu8(OutputStream os, short anUnsignedByte) throws IOException
	{
		// Writes the low eight bits, so values above 255 are cut to that byte.
		os.write((anUnsignedByte) & 0xFF);
	}

	public static void writeu16(OutputStream os, int anUnsignedShort) throws IOException
	{
		// Big-endian, high byte first, for example 258 is written as 0x01 then 0x02, matching
		// readu16.
		os.write((anUnsignedShort & 0xFF00) >> 8);
		os.write(anUnsignedShort & 0xFF);
	}

	public static void writeu32(OutputStream os, long anUnsignedInt) throws IOException
	{
		// Big-endian like readu32; bits above 32 are masked off.
		os.write((int) ((anUnsignedInt & 0xFF000000L) >> 24));
		os.write((int) ((anUnsignedInt & 0xFF0000L) >> 16));
		os.write((int) ((anUnsignedInt & 0xFF00L) >> 8));
		os.write((int) (anUnsignedInt & 0xFFL));
	}

	public static void writeu64(OutputStream os, BigInteger bi) throws IOException
	{
		// Each mask keeps one of the low eight bytes; it is shifted down and written most
		// significant first, for example 258 is written as six zeros, 0x01 and 0x02, matching
		// readu64.
		BigInteger byte1 = bi.and(new BigInteger(new byte[] {0x0, (byte) 0xff, 0,0,0,0,0,0,0}));
		BigInteger byte2 = bi.and(new BigInteger(new byte[] {0x0, 0, (byte) 0xff, 0,0, 0, 0, 0,0}));
		BigInteger byte3 = bi.and(new BigInteger(new byte[] {0x0, 0, 0,(byte) 0xff,0, 0, 0, 0,0}));
		BigInteger byte4 = bi.and(new BigInteger(new byte[] {0x0, 0, 0,0, (byte) 0xff, 0, 0, 0,0}));
		BigInteger byte5 = bi.and(new BigInteger(new byte[] {0x0, 0, 0,0,0, (byte) 0xff, 0, 0,0}));
		BigInteger byte6 = bi.and(new BigInteger(new byte[] {0x0, 0, 0,0,0,0, (byte) 0xff, 0,0}));
		BigInteger byte7 = bi.and(new BigInteger(new byte[] {0x0, 0, 0,0,0,0,0, (byte) 0xff,0}));
		BigInteger byte8 = bi.and(new BigInteger(new byte[] {0x0, 0, 0,0,0,0,0,0, (byte) 0xff}));
		writeu8(os,byte1.shiftRight(56).shortValue());
		writeu8(os,byte2.shiftRight(48).shortValue());
		writeu8(os,byte3.shiftRight(40).shortValue());
		writeu8(os,byte4.shiftRight(32).shortValue());
		writeu8(os,byte5.shiftRight(24).shortValue());
		writeu8(os,byte6.shiftRight(16).shortValue());
		writeu8(os,byte7.shiftRight(8).shortValue());
		writeu8(os,byte8.shortValue());
	}

	private static void writeBinStr(OutputStream os, byte[] bytes) throws IOException
	{
		if (bytes == null)
		{
			// 0xFFFF is the null marker that readBinStr turns back into null; an empty array is
			// written as length 0.
			writeu16(os, 0xFFFF);
		} else
		{
			int length = bytes.length;
			writeu16(os,length);
			os.write(bytes, 0, bytes.length);
		}


	}

	private static void writeBinStr(OutputStream os,String aString) throws IOException
	{
		if (aString == null) {
			writeBinStr(os,(byte[]) null);
		} else {
			// Strings are stored as UTF-8, matching the decoding in Record's byte-array
			// constructor.
			writeBinStr(os,aString.getBytes("UTF-8"));
		}
	}

	public static void writeDB(ArrayList<Record> records, File toWriteFile) {
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toWriteFile))) {

			// Six header bytes, which is why parsing starts at offset 6.
			byte[] header = new byte[] {0x6D, 0x62, 0x64, 0x62, 0x5,0x0};
			bos.write(header,0,header.length);
			for (int i = 0; i < records.size(); i++)
			{
				Record r = records.get(i);
				// The field order must stay identical to readDBRecord, otherwise a written
				// manifest cannot be read back.
				writeBinStr(bos,r.domain);
				writeBinStr(bos,r.path);
				writeBinStr(bos,r.linkTarget);
				writeBinStr(bos,r.dataHash);
				writeBinStr(bos,r.unknown1);
				writeu16(bos,r.mode);
				writeu32(bos,r.unknown2);
				writeu32(bos,r.unknown3);
				writeu32(bos,r.user);
				writeu32(bos,r.group);
				writeu32(bos,r.time1);
				writeu32(bos,r.time2);
				writeu32(bos,r.time3);
				writeu64(bos,r.length);
				writeu8(bos,r.flags);
				// A null property list is written as a count of zero with no pairs, which reads
				// back as an empty list.
				writeu8(bos,(short) (r.props == null ? 0 : r.props.size()));
				if (r.props != null)
				{
					for (int j = 0; j < r.props.size(); j++)
					{
						byte[][] prop = r.props.get(j);
						writeBinStr(bos,prop[0]);
						writeBinStr(bos,prop[1]);
					}
				}
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Null-tolerant string equality used for every domain and path comparison in this class.
	 */
	public static boolean equalOrBothNull(String s1, String s2) {
		if (s1 != null && s2 != null) {
			return s1.equals(s2);
		}
		if (s1 == null && s2 == null) {
			return true; // if both are null that is fine
		}
		return false; // if one is and not the other.
	}

	/**
	 * Every record with a non-zero size must have its file present under its hashed name in
	 * backupFolder; a null list passes.
	 */
	public static boolean verifyBackup(File backupFolder, ArrayList<Record> mbdbRecords) {
		if (mbdbRecords == null) {
			return true;
		}
		for (Record record : mbdbRecords) {
			if (record.isDirectoryOrEmpty()) {
				continue;
			}
			File loc = new File(backupFolder,record.backupLocation());
			if (!loc.exists()) {
				return false;
			}
		}
		return true;
	}

	public static void addRealRecord(
			ArrayList<Record> mbdb,
			Record r,
			HashSet<Long> idents)
	{
		addFakeRecord(mbdb, r, idents, false);
	}

	public static void addFakeRecord(
			ArrayList<Record> mbdb,
			Record r,
			HashSet<Long> idents)
	{
		addFakeRecord(mbdb, r, idents, true);
	}

	public static void addFakeRecord(
			ArrayList<Record> mbdb,
			Record r,
			HashSet<Long> idents, boolean dummyData)
	{
		if (dummyData) {
			// Fake records get a five-byte placeholder hash, overwriting any existing one, even if
			// the record turns out to be present already.
			r.dataHash = new byte[5]; // dummy hash
		}

		if (r.domain != null) {
			if (findRecordIndex(mbdb, r.domain, "") < 0) {
				// we don't have this domain.
				Record domainRec = new Record(r.domain,"",true);
				domainRec.unknown3 = getUnusedIdent(idents);
				// A missing domain root record goes to the front of the list so it comes before
				// every record that needs it.
				mbdb.add(0,domainRec);
				System.out.println("Adding new domain record: " + r.domain);
			}
		}
		ArrayList<Record> neededParents = new ArrayList<Record>();
		File f = new File(r.path);
		// Parents are checked from the nearest up; for a list holding only ("D","") and path
		// "a/b/c", "a/b" goes in at index 1 (the list size), then "a" also at 1 because "a/b"
		// starts with "a", giving "", "a", "a/b".
		while(true) {
			File p = f.getParentFile();
			if (p == null) {
				break;
			} else {
				String path = p.getPath();

				if (path == null) {
					break;
				} else {
					// use forward slashes on non-Mac platforms
					if (!Util.isMac()) {
						path = path.replace("\\", "/");
					}
				}
				// add a record for each missing parent
				if (findRecordIndex(mbdb, r.domain, path) >= 0) {
					f = p;
					continue;
				} else {
					Record aParent = new Record(r.domain, path, false);
					aParent.unknown3 = getUnusedIdent(idents);
					// insert next to the records sharing this path prefix rather than at the end
					int insertionAt = findFirstRecordPrefix(mbdb, aParent.domain,aParent.path);
					System.out.println("Adding new parent record [" + insertionAt + "]: " + aParent.domain +  " -- " + aParent.path);
					mbdb.add(insertionAt,aParent);
					f = p;
					continue;
				}
			}
		}
		// got to have all the parents before we can add this record

		if (findRecordIndex(mbdb, r.domain, r.path) < 0) {
			r.unknown3 = getUnusedIdent(idents);
			mbdb.add(r);
			System.out.println("Adding new record [end]: " + r.domain +  " -- " + r.path);
		}
	}

	/**
	 * Collects every unknown3 in the list, to seed getUnusedIdent before records are added.
	 */
	public static HashSet<Long> getUsedIdents(
			ArrayList<Record> mbdb)
	{
		HashSet<Long> idents = new HashSet<Long>();
		for (Record r: mbdb) {
			idents.add(r.unknown3);
		}
		return idents;
	}

	public static long getUnusedIdent(HashSet<Long> idents)
	{
		// Returns the lowest value from 10169 upwards that is not in the set and adds it, for
		// example with 10169 and 10170 taken it returns 10171; the set is changed in place so
		// repeated calls never hand out the same value.
		long l = 10169;
		while (true) {
			if (!idents.contains(l)) {
				idents.add(l);
				return l;
			}
			l = l+1;
		}
	}

	public static boolean getRestoreFileIfiTunesRequired(Record r) {
		return false;
	}

	// lookup table for bytesToHex
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Uppercase hex, two characters per byte, for example {0x0A, 0xFF} gives "0AFF"; hexcpy
	 * produces lowercase instead.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for ( int j = 0; j < bytes.length; j++ ) {
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static boolean hasDuplicates(ArrayList<Record> mbdb)
	{
		for (int index = 0; index < mbdb.size(); index++) {
			Record r = mbdb.get(index);
			// Searches only after index, so each pair with the same domain and path is found once;
			// the cost grows with the square of the list size.
			if (findRecordIndexStartingAt(mbdb,r.domain,r.path,index + 1) >= 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasDuplicateIdentifiers(ArrayList<Record> mbdb)
	{
		// compare every record against all the records after it
		for (int index1 = 0 ; index1 < mbdb.size() ; index1++) {
			Record record1 = mbdb.get(index1);
			if (hasDuplicateIdentifiers(record1,mbdb,index1 + 1)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasDuplicateIdentifiers(Record record1,ArrayList<Record> mbdb, int startAt) {
		// Compares only records at startAt and later, and prints both records of the first clash
		// found.
		for (int index2 = startAt; index2 < mbdb.size(); index2++)
		{
			Record record2 = mbdb.get(index2);
			// no two records may share an unknown3 identifier
			if (record1.unknown3 == record2.unknown3) {
				System.out.println("Duplicates idents!: " + record1 + "\n" + record2);
				return true;
			}
		}
		return false;
	}

	public static boolean hasNeededKeyboardDirectories(ArrayList<Record> mbdb) {
		// Either a KeyboardDomain or a HomeDomain record at "Library/Keyboard" is enough.
		Record iOS8 = findRecord(mbdb,"KeyboardDomain","Library/Keyboard");
		if (iOS8 != null) {
			return true;
		}
		Record iOS7 = findRecord(mbdb,"HomeDomain","Library/Keyboard");
		if (iOS7 != null) {
			return true;
		}
		return false;

	}

	public static Record computeNeededKeyboardDirectories(ArrayList<Record> mbdb) {
		boolean hasiOS8Domains = false;
		// The presence of either domain's root record selects KeyboardDomain as the home of the
		// keyboard folder; otherwise HomeDomain is used.
		String [] domains = new String[] {"KeyboardDomain", "HealthDomain"};
		for (String d: domains) {
			if (findRecord(mbdb,d,"") != null) {
				hasiOS8Domains = true;
				break;
			}
		}

		Record retVal;
		if (hasiOS8Domains) {
			retVal = new Record("KeyboardDomain","Library/Keyboard",false);
		} else {
			retVal = new Record("HomeDomain","Library/Keyboard",false);
		}
		// Returns the directory record to add, or null when one already exists in the chosen
		// domain.
		if (findRecord(mbdb,retVal.domain,retVal.path) == null) {
			return retVal;
		}
		return null;
	}


	private static int indexOf(byte[] outerArray, byte[] smallerArray, int from) {
		// Plain byte-by-byte search from position from, returning the first start index of a full
		// match or -1.
		for (int i = from; i < outerArray.length - smallerArray.length; i++) {
			boolean found = true;
			for (int j = 0; j < smallerArray.length; j++) {
				if (outerArray[i + j] != smallerArray[j]) {
					found = false;
					break;
				}
			}
			if (found) return i;
		}
		return -1;
	}
}
