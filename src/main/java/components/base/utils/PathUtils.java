package components.base.utils;

import java.io.File;

public class PathUtils {

	// true when the directory exists afterwards.
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		// isDirectory is checked first because mkdirs returns false when the directory already
		// exists.
		return dir.isDirectory() || dir.mkdirs();
	}

	// The extension without dot, "" when there is none.
	public static String getFileExtension(String fileName) {
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		// For example, "a/b.tar.gz" gives "gz", ".bashrc" gives "bashrc", and a name ending in a
		// dot gives "".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	public static String getFileWithoutExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static boolean delete(String path, boolean recursive) {
		return delete(path, recursive, false);
	}

	// Deletes a file or directory (with recursive, its content too); keepRoot empties a directory but keeps it.
	public static boolean delete(String path, boolean recursive, boolean keepRoot) {
		return delete(new File(path), recursive, keepRoot);
	}

	private static boolean delete(File file, boolean recursive, boolean keepRoot) {
		boolean ok = true;
		// listFiles is null for a plain file or an unreadable directory, so these are deleted
		// without recursing.
		File[] children = file.listFiles();
		if (recursive && children != null)
			for (File child : children)
				ok &= delete(child, true, false);
		// Children are deleted first because a non-empty directory cannot be deleted. delete()
		// runs before ok is tested, so one failure makes the result false while the rest are still
		// tried.
		return keepRoot ? ok : file.delete() && ok;
	}
}
