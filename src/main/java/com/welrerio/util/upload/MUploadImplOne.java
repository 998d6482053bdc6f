/*
 * Reads a multipart servlet request in two steps. First, processUpload walks the parts with the
 * streaming fileupload API, storing each form field in a list and a name-keyed map. It stops at
 * the first file part and keeps that part's still-open stream in httpIS. Next, saveFile copies
 * that stream to disk through a CRC32 checksum and records size, checksum, name and parent folder
 * in fileDataInfo. The file getters read fileDataInfo, so they need a successful saveFile first.
 * All state is per instance, so one object serves one request.
 */
package com.welrerio.util.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MUploadImplOne implements MUpload{

	private static final Log 
										log 			= LogFactory.getLog(MUploadImplOne.class);
	
	public static final int
										DEFAULT_SIZE_THRESHOLD = 2000000;
	
	/*
	 * OS buffering size:
	 */
	private final static int				OS_BUFFER_SIZE	 = 6000;
			
	/*
	 * form data and file field list and form map
	 */
	private List<MFormData>					formDataList	= null;
	/**
	 * Keyed by field name, so when a name repeats, the later value replaces the earlier one here,
	 * while formDataList keeps both entries.
	 */
	private Map<String, String>				formMap			= null;
	/**
	 * Holds the field name, client file name and trimmed content type of the single file part
	 * found by processUpload.
	 */
	private MFileField						fileField		= null;
	
	/**
	 * Open stream of the file part, set by processUpload and read to the end, then closed, by
	 * saveFile; the copy must happen while the request body is still readable.
	 */
	private InputStream						httpIS			= null;	
	
	/**
	 * Stays null until saveFile succeeds, so getFileSize, getFileCrc, getFileName and getFilePath
	 * throw NullPointerException if called before that.
	 */
	private MFileDataInfo					fileDataInfo	= null;
	/**
	 * Passed unchanged to setSizeMax at the start of processUpload, so setMaxSize has to be called
	 * before processUpload to take effect.
	 */
	private long							maxSize			= 0;
	
	/*
	 * temporary upload path
	 */
	private String							tmpPath			= null;
	
	public MUploadImplOne () {
		
		formDataList = new ArrayList<MFormData>();
		formMap		 = new HashMap<String, String>();
		fileField	 = new MFileField();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#processUpload(javax.servlet.http.HttpServletRequest)
	 */
	
	@Override
	public boolean processUpload(HttpServletRequest request) {
		
		MUploadImplOne.log.info("processUpload.....");
		boolean isMultipart  = ServletFileUpload.isMultipartContent(request);
		if(!isMultipart) {
			
			/*
			 *  Trivial case of this method, at least, this method should not
			 *  being able to process other than file uploading, so error
			 *  logging is appropriate.
			 */
			MUploadImplOne.log.error("Unsuported upload, not multi-part");
			return false;
		}
		
		ServletFileUpload upload = new ServletFileUpload();
		upload.setSizeMax(this.maxSize);
		upload.setHeaderEncoding("UTF-8");
		
		try {
			
			FileItemIterator iter 		= upload.getItemIterator(request);
			// Parts are read in request order, so only form fields that come before the file part
			// are collected; anything after it is never read, because the loop returns on the
			// first file.
			while (iter.hasNext()) {
			    FileItemStream item 	= iter.next();
			    InputStream stream 		= item.openStream();
			    
			    MFormData formData		= new MFormData();
			    
			    if (item.isFormField()) {
			    	
				      formData.setName(item.getFieldName());
				      formData.setValue(Streams.asString(stream, "UTF-8"));
				     
				      formDataList.add(formData);
				      formMap.put(formData.getName(), formData.getValue());
				      
				      MUploadImplOne.log.info("Form name: " + formData.getName() + " value is: " + formData.getValue());
				      
			    } else {
				      	String contentType = item.getContentType();
				      	// Keeps only the media type, cutting at the first ';' or, if there is
				      	// none, at the first ','. For example, "text/plain; charset=UTF-8" becomes
				      	// "text/plain".
				      	if (contentType.indexOf(";") != -1) {
							contentType = contentType.substring(0,
									contentType.indexOf(";"));
						} else if (contentType.indexOf(",") != -1) {
							contentType = contentType.substring(0,
									contentType.indexOf(","));
						}
				      	this.fileField.setContentType(contentType);
				      	this.fileField.setName(item.getFieldName());
				      	String fileName = item.getName();
				      	if(fileName != null) {
				      		// getName drops any directory part the client sent, so
				      		// "C:\docs\report.txt" or "/home/u/report.txt" both become
				      		// "report.txt".
				      		fileName = FilenameUtils.getName(fileName);
				      	}
				      	this.fileField.setFileName(fileName);
					    // the file content is read later by saveFile
				      	this.httpIS = stream;

						MUploadImplOne.log.info("File field "
								+ this.fileField.getName() + " with file name "
								+ this.fileField.getFileName()
								+ " of contentType "
								+ this.fileField.getContentType() + " detected.");
						// Returns with the file part unread and its stream left open, ready for
						// saveFile to consume.
						return true;
			    	}
			}
	
		} catch (FileUploadException e) {

			e.printStackTrace();
			MUploadImplOne.log.error(e.getLocalizedMessage());

			MUploadImplOne.log.error("upload exception");
			
			// Closes a file stream that may already have been stored, so the request input is
			// released after a parse failure.
			if (this.httpIS != null) {
				try {
					this.httpIS.close();
				} catch (IOException e1) {
					MUploadImplOne.log.error(e.getLocalizedMessage());
					return false;
				}
			}

		} catch (IOException e) {

			e.fillInStackTrace();
			MUploadImplOne.log.error(e.getLocalizedMessage());
			MUploadImplOne.log.error("upload I/O exception");
			
			if (this.httpIS != null) {
				try {
					this.httpIS.close();
				} catch (IOException e1) {
					MUploadImplOne.log.error(e.getLocalizedMessage());
					return false;
				}
			}
		}

		// Reached when the request has no file part, or after an exception was handled above.
		return false;
	}

	/**
	 * Static check that a caller can run before creating an instance; it gives the same test that
	 * processUpload makes first.
	 */
	public static boolean isMultipartContent(HttpServletRequest request) {
		return ServletFileUpload.isMultipartContent(request);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#getFormData()
	 */
	@Override
	public List<MFormData> getFormData() {
		return this.formDataList;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#getFormValue(java.lang.String)
	 */
	@Override
	public String getFormValue(String name) {
		// A null name returns null directly, without looking it up in the map.
		if(name == null) {
			return null;
		}
		return this.formMap.get(name);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#getFileNameForm()
	 */
	@Override
	public String getFileNameForm() {
		return this.fileField.getFileName();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#getFileFormField()
	 */
	@Override
	public String getFileFormField() {
		return this.fileField.getName();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#getFileSize()
	 */
	@Override
	public long getFileSize() {
		return this.fileDataInfo.getFileSize();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#getFileCrc()
	 */
	@Override
	public long getFileCrc() {
		return this.fileDataInfo.getFileCrc();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#getFileName()
	 */
	@Override
	public String getFileName() {
		return this.fileDataInfo.getFileName();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#getFilePath()
	 */
	@Override
	public String getFilePath() {
		return this.fileDataInfo.getFilePath();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#getContentType()
	 */
	@Override
	public String getContentType() {
		return this.fileField.getContentType();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#setMaxSize(long)
	 */
	@Override
	public void setMaxSize(long maxSize){
		this.maxSize = maxSize;
	}
	
	@Override
	public void setUploadPath(String path){
		// File.mkdirs also returns false when the directory already exists, so this error is
		// logged for an existing path as well.
		this.tmpPath = path;
		File filepath  = new File(this.tmpPath);
		boolean result = filepath.mkdirs();
		if(result == false) {
			MUploadImplOne.log.error("Failed to mkdirs in upload" + path);
		} 
	}

	/*
	 * (non-Javadoc)
	 * @see com.welrerio.util.upload.MUpload#saveFile(java.lang.String, java.lang.String, byte)
	 */
	@Override
	public boolean saveFile(String path, String filename, byte op) {
		
		MUploadImplOne.log.info("Saving File ......");
		// saveFile needs a file part to have been found by processUpload; without one there is
		// nothing to copy.
		if(this.httpIS == null){
			log.error("invalid input stream");
			return false;
		}
		
		File filepath  = new File(path);
		if(false == filepath.exists()) {
			
			filepath.mkdirs();
		}
		// The target is path and filename joined with "/", so "/data/up" and "a.txt" give
		// "/data/up/a.txt".
		File file = new File(path + "/" + filename);
		
		// Only OP_NONE protects an existing file; any other op value, such as OP_OWERWRITE, falls
		// through, and FileOutputStream truncates the old content.
		if(op == MUpload.OP_NONE && true == file.exists()) {
			
			log.warn("File exists and no operation is committed" + path + filename);
			return false;
		}
		
		FileOutputStream os  	= null;
		Checksum crc32			= null;
		CheckedOutputStream checkedOS = null;
		
		try {
		
			os = new FileOutputStream(file);
			crc32 = new CRC32();
			checkedOS = new CheckedOutputStream(os, crc32);
			
			byte[] buffer = new byte[OS_BUFFER_SIZE];
			int length    = -1;
			
			// read returns -1 only at end of stream; each chunk of up to 6000 bytes passes through
			// the checked stream, which updates the CRC32 with every byte written.
			while((length = httpIS.read(buffer)) > -1) {
				checkedOS.write(buffer, 0, length);
			}
			
			checkedOS.flush();
			// Closing the checked stream also closes the FileOutputStream, so file.length() below
			// sees all bytes written.
			checkedOS.close();
			
			httpIS.close();
			
			this.fileDataInfo = new MFileDataInfo();
			
			this.fileDataInfo.setFileCrc(crc32.getValue());
			// The size is taken from the finished file on disk; it equals the number of bytes
			// copied from the upload.
			this.fileDataInfo.setFileSize(file.length());
			this.fileDataInfo.setFileName(file.getName());
			// getParent gives the folder part of the joined path, for example "/data/up" for
			// "/data/up/a.txt".
			this.fileDataInfo.setFilePath(file.getParent());
			
			MUploadImplOne.log.info("File size is: " + this.fileDataInfo.getFileSize());
			MUploadImplOne.log.info("File crc32 is: " + this.fileDataInfo.getFileCrc());
			MUploadImplOne.log.info("File name is: " + this.fileDataInfo.getFileName());
			MUploadImplOne.log.info("File path is: " + this.fileDataInfo.getFilePath());
			
			return true;
		
		} catch(IOException e) {
			
			e.fillInStackTrace();
			MUploadImplOne.log.error(e.getLocalizedMessage());
			MUploadImplOne.log.error("File save error for uploading " + path + "/" + filename);
			try {
				// the output stream is not created when the file cannot be opened
				if (checkedOS != null) {
					checkedOS.close();
				}
				// The upload stream is closed on failure as well as on success.
				this.httpIS.close();
			} catch (IOException e1) {
				MUploadImplOne.log.error(e1.getLocalizedMessage());
			}
			try {

				// A partly written file is removed; delete returns false if the file was never
				// created, which only causes a log entry.
				if (!file.delete()) {
					MUploadImplOne.log.error("File delete fail for broken upload");
				}
			} catch (SecurityException e2) {
				MUploadImplOne.log.error(e2.getLocalizedMessage());
			}
		
		}
		
		return false;
	}

	@Override
	public boolean processUpload(HttpServletRequest request, String sessionId) {
		// The session id is not used; the call behaves exactly like the one-argument version.
		return processUpload(request);
	}
}
