/*
 * Carries the details recorded for one saved upload through plain getters and setters that check
 * nothing; until set, size and checksum read zero and name and path read null.
 */
package com.welrerio.util.upload;

/*
 *	What was saved of an uploaded file: size, CRC32, name and path
 */

public class MFileDataInfo {

	private long fileSize = 0;
	/**
	 * A long can hold any unsigned 32-bit checksum without turning negative.
	 */
	private long fileCrc = 0;
	private String fileName = null;
	private String filePath = null;

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getFileCrc() {
		return fileCrc;
	}

	public void setFileCrc(long fileCrc) {
		this.fileCrc = fileCrc;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
