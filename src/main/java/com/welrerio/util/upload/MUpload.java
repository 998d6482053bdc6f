package com.welrerio.util.upload;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/*
 *	This is a wrapper interface for fileuplaod in order to handle
 *	file upload procedure.
 */

public interface MUpload {
	
	/**
	 * OP_NONE keeps an existing file, and saveFile then returns false. OP_OWERWRITE replaces it.
	 */
	public final static byte OP_NONE		 = 0x0;
	public final static byte OP_OWERWRITE	 = 0x1;
	
	/*
	 * set the maximum uploading file size
	 */
	public void setMaxSize(long maxSize);
	
	/*
	 * process a multi-part upload request, with an additional session id
	 */
	public boolean processUpload(HttpServletRequest request, String sessionId);
	
	/*
	 * save file to stoage, operation will be determined by op;
	 * with OP_NONE an existing file is kept and false is returned
	 */
	boolean saveFile(String path, String fileName, byte op);
	
	/**
	 * Must succeed before saveFile, which reads the file content that this call finds.
	 */
	public boolean processUpload(HttpServletRequest request);
	
	public List<MFormData> getFormData();
	
	public String getFormValue(String fieldName);
	
	/**
	 * Size, CRC, name and path describe the last successful saveFile.
	 */
	public long getFileSize();
	
	public long getFileCrc();
	
	public String getFileName();
	
	public String getFileNameForm();
	
	public String getFileFormField();
	
	public String getFilePath();
	
	public String getContentType();
	
	public void setUploadPath(String path);
}
