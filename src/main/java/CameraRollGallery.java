import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class CameraRollGallery extends ScavengerHTMLSummary {

	/**
	 * Photo records in the order they appear in the record list; the HTML cells and the saved
	 * files both follow this order.
	 */
	protected ArrayList<MBDB.Record> photoFiles;
	protected HashMap<String, MBDB.Record> pathToThumbnails; // photo path to the Record for the thumbnail for that file.
	/**
	 * Builds an empty, disabled gallery whose collections exist, so loops over them find nothing
	 * rather than a null.
	 */
	protected CameraRollGallery() {
		photoFiles = new ArrayList<MBDB.Record>();
		pathToThumbnails = new HashMap<String, MBDB.Record>();
		isEnabled = false;
	}
	public CameraRollGallery(ArrayList<MBDB.Record> mbdb, File backupFolder) {
		// The thumbnail directory record decides whether there is a gallery at all; without it the
		// constructor returns with isEnabled false and both collections left null.
		MBDB.Record m = MBDB.findRecord("CameraRollDomain", "Media/PhotoData/Thumbnails/V2/DCIM", mbdb);
		if (m == null) {
			isEnabled = false;
			return;
		}
		photoFiles = new ArrayList<MBDB.Record>();
		pathToThumbnails = new HashMap<String, MBDB.Record>();
		String key;
	
		for (MBDB.Record r : mbdb) {
			if (MBDB.equalOrBothNull("CameraRollDomain", r.domain)) {
				/*
				 *  Only photos in "...APPLE" subdirectories are taken.
				 */
				if (r.path != null) {
					// The photo branch is tested first, so the directory check below only skips
					// entries outside Media/DCIM; a Media/DCIM record is kept whenever its path
					// contains APPLE/ anywhere.
					if (r.path.startsWith("Media/DCIM")) {
						if (r.path.lastIndexOf("APPLE/") >= 0) {
							photoFiles.add(r);	
							System.out.println("Adding photo: " + r.path);

						}
					} else if (r.isDirectory()) {
						continue;
					} else if (r.path.startsWith("Media/PhotoData/Thumbnails/V2/DCIM")) {
						if (r.path.lastIndexOf("APPLE/") >= 0) {
							try {
								// thumbnails are of the form Media/PhotoData/Thumbnails/V2/DCIM/100APPLE/IMG_0214.PNG/IMG_0214.PNG
								String stripHead = r.path.substring(30); // chop off Media/PhotoData/Thumbnails/V2/
								// Example: the path in the comment above becomes
								// DCIM/100APPLE/IMG_0214.PNG/IMG_0214.PNG, is cut at the last
								// slash to DCIM/100APPLE/IMG_0214.PNG, then prefixed to
								// Media/DCIM/100APPLE/IMG_0214.PNG, the same string as the photo's
								// own path, which is the key getHTMLForSummary looks up.
								int lastSlash = stripHead.lastIndexOf("/");
								key = stripHead.substring(0,lastSlash); // chop the second part of the name.
								key = "Media/" + key;
								System.out.println("Mapping " + key + " to: " + r.path);
								pathToThumbnails.put(key, r);
							} catch (Throwable  e) {
								// A path with no slash after the prefix makes substring throw on
								// index -1; the record is reported and not mapped.
								System.out.println(r.path + " broken");
							}
						}
					}
				}
			}
		}
		isEnabled = true;
	}
	
	@Override
	public String getTitle() {
		return "Photo Gallery";
	}
		
	@Override
	public String getImageName() {
		return "camera.png";
	}
	
	@Override
	public String getLoadingTitle() {
		return "Loading Gallery";
	}

	@Override
	public String getLoadingMessage() {
		return "Processing Photos...";
	}

	@Override
	public String getDefaultSaveName() {
		return "camera_roll";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID) throws IOException {
		try {
			File htmlTempFile = File.createTempFile("camera_roll", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Camera Roll");
			htmlWriter.write("<br/>");
			// total counts every photo, shown or not, and goes to the trial footer; limit is how
			// many cells a trial run shows.
			int total = 0;
			int limit = 3;
			int rowCount = 0;
			htmlWriter.write("<div class=\"row\">");
			for (MBDB.Record photo : photoFiles) {
				try {
					total++;
					// Trial runs still loop over all photos so total reaches the full count, but
					// only the first three get cells.
					if (isTrial && total > limit) continue;
					String key = photo.path;
					MBDB.Record thumb = pathToThumbnails.get(key);
					// At rowCount 0, 4, 8 and so on the open row is closed and a new one begun,
					// giving four col-3 cells per row; on the first photo this closes the row
					// opened before the loop.
					if (rowCount % 4 == 0) {
						htmlWriter.write("</div>");
						htmlWriter.write("<div class=\"row\">");
					}
					htmlWriter.write("<div class=\"col-xs-3 col-sm-3 col-md-3 col-lg-3\">");
					htmlWriter.write( "<a href=\"");
						// Domain and path are encoded separately, so the literal slash written
						// between them is the only unencoded separator.
						String urlDomain = URLEncoder.encode(photo.domain);
						String urlPath = URLEncoder.encode(photo.path);
						htmlWriter.write("galry://");
						htmlWriter.write(urlDomain);
						htmlWriter.write("/");
						htmlWriter.write(urlPath);
					htmlWriter.write("\" class=\"thumbnail\">");
					htmlWriter.write("<img src=\"");
					if (thumb != null) { // thumbnails might be missing.
						// Unencrypted thumbnails are referenced where they lie in the backup
						// folder; encrypted ones are decrypted into a temp file deleted on exit,
						// and the image source points there.
						if (!EncryptionReader.isThisFileEncrypted(thumb, keybag)) {
							htmlWriter.write(Util.imgSrcUrl(new File(backupFolder, thumb.backupLocation()).getAbsolutePath()));
						} else {
							File tmp = File.createTempFile("thumb", "");
							tmp.deleteOnExit();
							EncryptionReader.decryptFile(new File(backupFolder, thumb.backupLocation()), thumb, keybag, tmp);
							htmlWriter.write(Util.imgSrcUrl(tmp.getAbsolutePath()));
						}
					} else {
						// small base-64 encoded placeholder image.
						htmlWriter.write("data:image;base64,");
						htmlWriter.write("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAMAAAAp4XiDAAADBmlDQ1BJQ0MgUHJvZmlsZQAAKJGNlE1IFGEYx/+7jQixBpGZCMXQwSRUJg1SAnPXrzZlW8ZVU4TYnX13d3J2dpqZXVMkQoiOWcfoYkl0kOgUHjp0ykOEkGkXCTpaBJHgJWR7ZmY/ZkmxF2b2N8/H//mYZYCq11FNU7w8kFZNXRwI8DfGJ/jqT6hCDXygE5UMzR8OD9lMsag8HmB307oD6y37+A87NToVJBnqALVJhy9aHHP4qsXTpmYST1ospaJxYo24WY+IPcRPiY8lXRxzcZwZElDVTZyRNJ10vLXEHTkpaWkuEwtqXFaJtyx73JDSFEPzen9bu3DaNAeBrtPAkQ9l24QBLL8ATjWWbU31wMkxYKW9bNsR7f146taMRHubszVfgHr6ms/vNALVj4G9R/n8n2f5/N5zqkF9vFOkrJ4r7tjzEXD6Le58RSzSQezMZJ8OYJH2OHYUGLwPPPkGnHsFnHgDhGuASCe891C8THbHrtOT0WZ0OZky+TZBuMT76dUyPqhKrc18VFF422XwOjOYnmPxVqSVrFSod5wuH1NHhumX5vPeZUZfgT3z8Wgv7RKtxN/jrLfPeo/ELxNyf9BaIF1bCb1/xGHPedkMRhz2jqpKaKjA9WosdL2gyWlmQCzqG7nhvqL9VvRamLiBWJzKDFoxdZTbPZuKjDnsUWZTPaECf9azolX3LMUsaYr9n6fevO8xDgUMMlS6q+AhYgABtECDjgwS5JEpQiYrs2N0YgNT+0YqCLuYJ/825WzbObeRpWwraxSBEOabSwq88EX4KWwIi8KS8GOhIdtU9szrN2Vp7eEv0rUqF3UL3kJPjr5Edf3kVZAka7o0k+Hq1NVdQl1oKCtZNdiD0K5rSuaq1IKYrTRlV8rZPoPufle1g7ZHsatzb+vLtTa4lcl13+pcxa4y/0zFSlNVPpfj3PmMO8Nd4IJcB9cJnrvCdXNdXC89XeaGShkjpCJj2lYyEKUsFTPk1SremRML59tin9oBpjJdlnjrGxrWMwlZYa7P3CHu/zx/AbhwDd9yRqGKAAAACXBIWXMAAAsTAAALEwEAmpwYAAACf1BMVEX///8AAAAAAACAgIBAQEBmZmZtbW05OTlVVVVdXV1AQEBiYmJmZmZgYGBaWlpVVVU2NjYzMzM9PT1hYWFdXV1VVVU7OztYWFhVVVVVVVVSUlJYWFhiYmJXV1dVVVVXV1c5OTk2NjY5OTk6OjpSUlI5OTlSUlJgYGA6OjpSUlJSUlJaWlpUVFQ4ODhTU1NgYGA3NzdiYmJaWlo5OTk6OjpeXl44ODhUVFQ3NzdTU1M4ODhPT09XV1c4ODhcXFw3Nzc6OjpTU1M4ODg5OTlaWlo4ODhbW1tUVFQ5OTleXl45OTk5OTk4ODhaWlpeXl5TU1M6Ojo5OTk4ODg5OTlfX185OTlSUlJSUlJWVlY6OjpSUlJRUVFcXFxISEhKSkpeXl5aWlpdXV09PT1PT09PT09eXl5SUlJbW1tdXV09PT1CQkI6OjpdXV1bW1s6OjpSUlJcXFxCQkJBQUFRUVFPT086OjpRUVFWVlY7OztWVlZOTk5QUFA7OztPT09XV1ddXV07Ozs7OztbW1s7OztcXFxXV1dOTk5YWFhcXFxNTU1SUlJWVlZYWFhPT09VVVU/Pz9WVlZQUFBNTU1OTk5QUFA9PT1NTU1bW1s9PT09PT0/Pz9bW1tVVVU9PT1NTU1PT09OTk5dXV1cXFxbW1s+Pj5fX18+Pj5KSkpRUVFSUlJXV1c9PT0+Pj4/Pz9AQEBBQUFCQkJDQ0NERERFRUVGRkZHR0dISEhJSUlKSkpLS0tMTExNTU1OTk5PT09QUFBRUVFSUlJTU1NUVFRVVVVWVlZXV1dYWFhaWlpbW1tcXFxdXV1eXl5fX19gYGBhYWFjY2NmZmZnZ2dqamptbW1ubm6szOukAAAAq3RSTlMAAQICBAUHCQkLDA0PEBESExQVFRYYGhobHh8gIiMkKS0vMTU1Njg4Pj5BQUNEREVGRkdIS0xbW1xcZGdnaWlqamxtb29yc3R1dXh5enp6e3x9f4GBgoKDg4WGh4iKioqLkZOVl5ucnZ2goqOlpqirq6+wtLi5ubq/wMPDxsjKzM/Q0NPT1Nna2tzd4uLj4+Xn6erq6uvr7O3u7u7x8vLz9PX2+fr6+/39/f7kMHEMAAADN0lEQVRIx8WWz28bVRDHvzO7a7ulLoU4dSrygyZQVUqVhB6gVAhaCQnEiQMSR/4Bbtz6p3Dl2gMSR1RVoNJWQg0QcCPaRIiqTUsTlDiYOuv33nw5eG3HdsL6BHPY1c6bj+bHzpv3gP9C5CBl+WxlLImL8fbVvw9YjQ/QVS4tjD8XnaWtbi8/HMnLax+/pSVVpblW7fPvh9ajIc3iZwuqreCfNfaafqJ0Iwwa6KAi+XA6tJriGo3ms1ZwlxaRi8zOO2e6u5sGMzPvLuSnP1NN0XKAiChoNnOskYfMGpxFsSiEZqQLuV5IQxwJSJAgzOUiqwIVy3CAKXORPwF2HYowzS/yKQOsLQSByliul0n03ECAF0q5yIaA2Bf/7l+5gW1pXwPKZj6y/qN2W5WC+BfmtmW6MV8mQKFAJP7qyzTXC1ZWVYB2QhJ9vZvflsDNqFszufMbRkF+rQlAEoQuN0dCNmvSaRf5acS9H4wkADBEGMnL1JmQpWLh/SMYYe/PfHLePAHQoK+MbdTzJsypy+9WAy0QgEYi8ZNr1zf+DTnz9tJSPRhAUNoNUyreXf723iHI9NzFhamSfwx4ydSMrDQR9h6u3Fp/MIRULyzMvVyIYHs7UHi0GyBGSMY0gkt/X1+5/Ucf8uZH55KC0ECrGxJxAUCcBM9imSoq5tzPV2/tq9h7V04WNbhgweADGCeB0CPmiKJYMB9M48o7m+td5I0rlpg3mplRPEjPWC3QoIVgNKMFRuHi/UcZMvFpWS2YGUljNo4EJIEEBpJmNBM39UOjjXxw2YvRmIkYBSABIoo6ajMyVOo1QIHSUmDLe+sIFaIkoaIaOtoQXGq2WAJiYPI0Sb//HwmzhqHv7GgCENjpyTUoUC0bs1HXE8j+72zL0cpVQIFZ9k2hw883gpwDFCjzoCOWHDBvP46102dvmQMWYP+LRSAGmsKedZeRfmNQAEDqgAI3nsQgORT4UKREtPYNEAFPHx+fUGH+rSKSO1/cz+py8tzrr54QEuBhVxARbq19t7rdK+XRl6bnx8ePF4Yq2/berG89rT14lA5UX088/2JSLESqsYhojBZIOlrYS1s7O/X8yP9v+Qeck/CDH0bsaAAAAABJRU5ErkJggg==");
					}
					htmlWriter.write("\"");
					htmlWriter.write("></a>");
					htmlWriter.write("</div>");
					rowCount++;
				} catch (Exception e) {
					// A thumbnail that fails ends its image source, link and cell.
					htmlWriter.write("\"></a></div>");
					// rowCount is not advanced for a failed cell, so it does not count towards the
					// four per row.
					e.printStackTrace();
				}
			}
			htmlWriter.write("</div>");
			writeTrialFooter(htmlWriter, limit, getTrialFooterTitle(), total, actualUDID, isTrial);
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		} catch (Exception e) {
			// Any failure outside a single cell, such as creating or writing the temp file,
			// surfaces as a RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
	}
	
	protected String getTrialFooterTitle() {
		return "camera roll photos";
	}

	@Override
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
		/*
		 * Saves out each of the photos in the photos array.
		 */
		try {

			File dir = new File(newLocation);
			try {
				dir.mkdirs();
			} catch (Exception e) { }
			// Example: Media/DCIM/100APPLE/IMG_0214.JPG gives name IMG_0214.JPG and folder
			// 100APPLE, saved as 100APPLE_IMG_0214.JPG; the folder prefix keeps same-named files
			// from different rolls apart.
			for (MBDB.Record photo : photoFiles) {
				String name = FilenameUtils.getName(photo.path);
				String roll = FilenameUtils.getFullPathNoEndSeparator(photo.path);
				roll = FilenameUtils.getName(roll); // name of the containing folder.
				if (roll == null) roll = "photo";
				if (name.endsWith(".altPath")) {
					name = name.replace(".altPath", ".jpg");
				}
				File newFile = new File(dir, roll + "_" + name);
				File original = new File(backupFolder, photo.backupLocation());
				// Every photo goes through decryptFile with the keybag straight to its
				// destination; the first failure stops the loop and is rethrown, leaving files
				// already written in place.
				EncryptionReader.decryptFile(original, photo, keybag, newFile);
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	

}
