import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * A summary whose page is HTML styled with Bootstrap 3. The CSS is written into each page so that
 * it looks right with no network.
 */
public abstract class ScavengerHTMLSummary extends ScavengerSummary {

	static final String BOOTSTRAP_CSS = "META-INF/resources/webjars/bootstrap/3.4.1/css/bootstrap.min.css";

	private static String bootstrapCss;

	static synchronized String bootstrapCss() throws IOException {
		if (bootstrapCss == null) {
			try (InputStream is = ScavengerHTMLSummary.class.getClassLoader().getResourceAsStream(BOOTSTRAP_CSS)) {
				bootstrapCss = (is == null) ? "" : IOUtils.toString(is, StandardCharsets.UTF_8);
			}
		}
		return bootstrapCss;
	}

	protected BufferedWriter makeWriterAndBootstrapHeader(File file, String title) throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
		writer.write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
		writer.write(title);
		writer.write("</title><style>");
		writer.write(bootstrapCss());
		writer.write("</style></head><body><div class=\"container\">");
		return writer;
	}

	protected void closeBootstrapHeadersAndWriter(BufferedWriter writer) throws IOException {
		writer.write("</div></body></html>");
		writer.close();
	}

	/**
	 * In trial mode, when there are more than limit items, says how many are shown and that
	 * registering the device shows them all.
	 */
	protected void writeTrialFooter(BufferedWriter writer, int limit, String title, int total, String actualUDID, boolean isTrial) throws IOException {
		if (!isTrial || total <= limit) {
			return;
		}
		writer.write("<div class=\"alert alert-warning\">This trial shows " + limit + " of " + total + " " + title
				+ ". Register this device (" + actualUDID + ") to see them all.</div>");
	}
}
