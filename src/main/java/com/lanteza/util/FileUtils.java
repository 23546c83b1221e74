package com.lanteza.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers: valid file names, versioning an existing file, copying, deleting and walking folders.
 */
public class FileUtils
{
	/**
	 * Characters below 32 are also replaced; e.g. "a:b" becomes "a_b".
	 */
	private static final String INVALID_FILENAME_CHARS = "\\/:*?\"<>|";

	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			// A null is ignored and a failing close is swallowed.
			if (closeable != null)
				closeable.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Replaces each character that a file name may not hold with '_'.
	 */
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			sb.append(c < 32 || INVALID_FILENAME_CHARS.indexOf(c) >= 0 ? '_' : c);
		}
		return sb.toString();
	}

	public static String streamNameToValidFilename(String streamName)
	{
		return toValidFilename(streamName);
	}

	/**
	 * Moves an existing file aside to name_N.ext (the first free N) so that its name is free again.
	 */
	public static File versionFile(File file)
	{
		if (!file.exists())
			return null;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot, like ".cfg", whole with no extension.
		// "rec.flv" becomes rec_0.flv, then rec_1.flv, and so on.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File versioned = null;
		for (int n = 0; ; n++)
		{
			versioned = new File(file.getParentFile(), base + "_" + n + ext);
			if (!versioned.exists())
				break;
		}
		// null when the rename fails; the original file then stays where it was.
		return file.renameTo(versioned) ? versioned : null;
	}

	public static void copyFile2(File source, File target) throws IOException
	{
		// An existing target is overwritten.
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the folder with all it holds; true when it is gone.
	 */
	public static boolean deleteDirectory(File dir)
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		// Also true when the folder was already gone. Failures on the folder's contents only show
		// as dir.delete() failing.
		return dir.delete() || !dir.exists();
	}

	public static void deleteFolder(File dir)
	{
		deleteDirectory(dir);
	}

	/**
	 * Hands each file and folder under dir (depth first) to process.
	 */
	public static void traverseDirectory(File dir, IFileProcess process)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			// A folder is handed over before its contents. When listFiles gives null (not a
			// folder, or unreadable), nothing happens.
			process.onFile(file);
			if (file.isDirectory())
				traverseDirectory(file, process);
		}
	}
}
