/*
 * Extracts a zip archive entry by entry into a target folder, creating folders as needed and
 * refusing entries that would land outside it.
 */
package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	// Unpacks every entry of the archive below targetDir; without overwrite an existing file is kept.
	public static void unzipArchive(String zipFile, String targetDir, boolean overwrite) throws IOException {
		Path root = Paths.get(targetDir).toAbsolutePath().normalize();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(zipFile)))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				Path target = root.resolve(entry.getName()).normalize();
				// Normalizing resolves "..": an entry "../x" lies outside root and aborts the
				// whole unpack, while files written before it stay.
				if (!target.startsWith(root))
					throw new IOException("Entry outside the target: " + entry.getName());
				if (entry.isDirectory())
					Files.createDirectories(target);
				else {
					Files.createDirectories(target.getParent());
					// REPLACE_EXISTING lets overwrite replace a file already there.
					if (overwrite || !new File(target.toString()).exists())
						Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
