package com.syravio.brillien.core.management.io.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Unpacks a deployed archive into its container directory.
 */
public class JarUnpacker {

	/**
	 * Every entry is written under destinationDir, creating directories and replacing files left
	 * from an earlier version of the archive.
	 */
	public static void unArchive(File archive, File destinationDir) throws IOException {
		try (JarFile jar = new JarFile(archive)) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				File target = new File(destinationDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = jar.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
