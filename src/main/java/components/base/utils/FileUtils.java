package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class FileUtils {

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static void copy(String src, String dst, boolean overwrite) throws IOException {
		// Without overwrite, an existing dst makes Files.copy throw FileAlreadyExistsException.
		if (overwrite)
			Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(Paths.get(src), Paths.get(dst));
	}

	public static void delete(String path) throws IOException {
		// A missing file is not an error.
		Files.deleteIfExists(Paths.get(path));
	}

	// A fresh file name with the given extension (without dot).
	public static String getUniqueName(String ext) {
		// A UUID in hex without dashes is 32 characters, followed by the dot and ext.
		return UUID.randomUUID().toString().replace("-", "") + "." + ext;
	}

	// Writes the stream to the file, replacing it; the stream is read to its end, not closed.
	public static void rewrite(InputStream in, String filePath) throws IOException {
		Files.copy(in, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
	}

	// Reads the stream as UTF-8 text into the writer.
	public static void rewrite(InputStream in, Writer out) throws IOException {
		// The reader is not closed, so in stays open for the caller; out is flushed, not closed.
		Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		reader.transferTo(out);
		out.flush();
	}
}
