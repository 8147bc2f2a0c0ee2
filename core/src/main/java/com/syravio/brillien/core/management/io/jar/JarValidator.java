package com.syravio.brillien.core.management.io.jar;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

/**
 * Checks a deployed archive before it is unpacked.
 */
public class JarValidator {

	/**
	 * An archive is valid when it opens as a jar, which needs its whole central directory, so a
	 * file still being copied is refused.
	 */
	public static boolean isValid(File archive) {
		try (JarFile jar = new JarFile(archive)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
