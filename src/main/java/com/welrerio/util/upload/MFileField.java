package com.welrerio.util.upload;

/*
 *	The file field of an upload request: field name, file name and content type
 */

public class MFileField {

	private String name = null;
	private String fileName = null;
	private String contentType = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
