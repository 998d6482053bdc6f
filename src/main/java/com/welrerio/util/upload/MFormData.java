package com.welrerio.util.upload;

/*
 *	A form field of an upload request: its name and value
 */

public class MFormData {

	private String name = null;
	private String value = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
