package com.welrerio.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File operations for the Personal Space Service; each throws when it fails
 */

public class IOService {

	/**
	 * Make a directory with its parents
	 */
	public static void mkdir(String dirName) throws IOException {
		Files.createDirectories(Paths.get(dirName));
	}

	/**
	 * Copy a file, replacing the target
	 */
	public static void copy(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void deleteFile(String fileName) throws IOException {
		Files.delete(Paths.get(fileName));
	}
}
