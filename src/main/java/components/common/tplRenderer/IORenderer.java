package components.common.tplRenderer;

import java.io.IOException;
import java.io.InputStream;

/**
 * A reader of table files: open, read the header row, then one row per readLine.
 */
public interface IORenderer {
	public void openIn(InputStream stream) throws IOException;

	public void readHeader() throws IOException;

	// false at the end of the table
	public boolean readLine() throws IOException;
}
