/*
 * Converts between an array of Content parts and a simple boundary-delimited byte layout, and
 * reads or writes such bytes to files. encode writes a Subject line, a boundary declaration, and
 * then each part with Content-Type and Content-ID headers. getSubject and decode parse that layout
 * back. decode reads each part through JavaMail's MimeBodyPart; for text/plain parts it calls
 * innerDecode, which parses the whole array again as UTF-8 and picks the part by its index. The
 * methods share only the logger, so they can be called in any order.
 */
package com.welrerio.util;

import com.welrerio.mspaces.ice.msg.Content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.mail.internet.MimeBodyPart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MIME Encode/Decode
 */

public class MIME {
	private static final Log log = LogFactory.getLog(MIME.class);

	/**
	 * Only trims surrounding whitespace; a null subject throws NullPointerException here, which
	 * encode does not catch.
	 */
	private static String stringChineseTrim(String org) {
		return org.trim();
	}

	/**
	 * Encode the Mime to byte array.
	 * 
	 * @param contentList
	 * @param subject
	 * @return
	 */
	public static byte[] encode(Content[] contentList, String subject) {
		// Stays null if any write fails, so callers get null rather than partial output.
		byte[] result = null;
		ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
		// Part separator line; decode rebuilds this same string by prefixing two dashes to the
		// declared boundary --part, giving ----part.
		String boundary = "----part\r\n";
		// Closing marker is the separator plus two dashes; decode's split leaves those two dashes
		// as a final piece that it drops.
		String endBoundary = "----part--";

		String contentHead = "Subject=" + stringChineseTrim(subject) + "\r\n";

		try {
			// getBytes() uses the platform default charset, while getSubject reads the bytes back
			// as UTF-8.
			byteOS.write(contentHead.getBytes());

			// decode takes the text between the opening quote and the last character before the
			// line break, so these quotes must stay.
			byteOS.write("boundary=\"--part\"\r\n".getBytes());

			for (int i = 0; i < contentList.length; i++) {
				byteOS.write(boundary.getBytes());
				String tmpType = "Content-Type: " + contentList[i].ContentType
						+ "\r\n";
				byteOS.write(tmpType.getBytes());

				String tmpID = "Content-ID: " + contentList[i].ContentName
						+ "\r\n";
				byteOS.write(tmpID.getBytes());

				// Blank line ends the part headers, as MimeBodyPart expects when decode parses the
				// part.
				byteOS.write("\r\n".getBytes());

				// Data is written unescaped, so it must not contain a line starting with ----part,
				// or decode would split the part there.
				byteOS.write(contentList[i].DataBuf);
				// Line break before the next separator; decode's split pattern consumes it.
				byteOS.write("\r\n".getBytes());
			}

			byteOS.write(endBoundary.getBytes());

			result = byteOS.toByteArray();
		} catch (IOException e) {
			// The exception is only logged and result stays null.
			log.error(e.toString());
		}
		return result;
	}

	/**
	 * Encode the Mime to byte array.
	 * 
	 * @param contentList
	 * @return
	 */
	public static byte[] encode(Content[] contentList) {
		// Delegates with an empty subject, so the Subject line carries no text.
		return (encode(contentList, ""));
	}

	/**
	 * Get the Mime's subject
	 * 
	 * @param mimeByteArray
	 * @return
	 */
	public static String getSubject(byte[] mimeByteArray) {
		String ContentStr = null;
		try {
			// Reads as UTF-8, unlike decode, which uses ISO-8859-1.
			ContentStr = new String(mimeByteArray, "UTF-8");
		} catch (Exception e) {
			log.error(e.getMessage());
			return null;
		}

		int index = ContentStr.indexOf("Subject=");
		// Searched even when index is -1 (then from the start), but only used once the key was
		// found.
		int end = ContentStr.indexOf("\r\n", index);
		String subject = null;
		// No Subject= key gives null without logging.
		if (index != -1) {
			// Falls back to a bare line feed when no CRLF follows the key.
			if (end == -1) {
				end = ContentStr.indexOf("\n", index);
				if (end == -1) {
					log.error("get subject error !");
					return null;
				}
			}
			// Skips the eight characters of Subject=; for example, Subject=Hi followed by CRLF
			// yields Hi.
			subject = ContentStr.substring(index + 8, end);
		}
		return (subject);
	}

	/**
	 * Decode the Mime byte array to Content Array.
	 * 
	 * @param mimeByteArray
	 * @return
	 */
	public static Content[] decode(byte[] mimeByteArray) {
		// Loaded before any parsing; it supplies the default part name used when a part has no
		// Content-ID, and getBundle throws if the bundle is missing.
		ResourceBundle res = ResourceBundle.getBundle(
				MIME.class.getPackage().getName() + ".message", Locale.PRC);

		Content[] contentList = null;
		String[] allContent = null;
		String ContentStr = null;

		try {
			// ISO-8859-1 maps each byte to one char, so getBytes with the same charset later
			// restores the original bytes of each piece.
			ContentStr = new String(mimeByteArray, "iso_8859_1");
		} catch (Exception e) {
			log.error(e.getMessage());
			return null;
		}

		int index = ContentStr.indexOf("boundary=");
		int end = ContentStr.indexOf("\r\n", index);
		String boundary = null;
		if (index != -1) {
			if (end == -1) {
				end = ContentStr.indexOf("\n", index);
				if (end == -1) {
					log.error("get boundary error !");
					return null;
				}
			}

			// Skips the nine characters of boundary= plus the opening quote, and drops the char
			// before the line break (the closing quote): boundary="--part" gives --part, which
			// becomes ----part after the prefix.
			boundary = ContentStr.substring(index + 10, end - 1);
			boundary = "--" + boundary;

			// Searching from the end of the declaration line finds the first separator, not the
			// declaration; the text before it is discarded.
			index = ContentStr.indexOf(boundary, end);
			ContentStr = ContentStr.substring(index + boundary.length());
			// Splits on the separator after an optional CR; two parts written by encode give three
			// pieces, the last being the -- left from the closing marker.
			allContent = ContentStr.split("\r?\n" + boundary);

			// Drops that trailing piece.
			int len = allContent.length - 1;
			contentList = new Content[len];
			for (int i = 0; i < len; i++) {
				String contentType = null;
				String contentName[] = null;
				String charset = null;
				byte[] byteData = null;
				Content ct;

				try {
					// Each piece begins with the rest of the separator line, which is removed up
					// to its first line feed.
					int pos = allContent[i].indexOf("\n");
					if (pos != -1) {
						allContent[i] = allContent[i].substring(pos + 1);
					}
					InputStream in = new ByteArrayInputStream(allContent[i]
							.getBytes("iso_8859_1"));

					MimeBodyPart part = new MimeBodyPart(in);
					contentType = part.getContentType();
					contentType = contentType.trim();

					// UTF-8 is chosen only for text/plain, which takes the innerDecode branch, so
					// the other branch always encodes with ISO-8859-1.
					if ("text/plain".equals(contentType)) {
						charset = "UTF-8";
					} else {
						charset = "iso_8859_1";
					}

					if (!"text/plain".equals(contentType)) {

						// Forcing text/plain makes getContent return the body as a String, which
						// ISO-8859-1 turns back into the piece's bytes.
						part.setHeader("Content-Type", "text/plain");
						String content = (String) part.getContent();
						byteData = content.getBytes(charset);

					} else {

						// Text parts are re-read from the raw array by index i, so the piece order
						// here must match innerDecode's split.
						byteData = innerDecode(mimeByteArray, contentType, i);
					}

					// Null when the part has no Content-ID header, which selects the bundle name
					// below.
					contentName = part.getHeader("Content-ID");

					// Also writes each part's bytes to a file named result plus the index in the
					// working directory; a failure there is only logged.
					try (FileOutputStream fileOs = new FileOutputStream("result" + i)) {
						fileOs.write(byteData);
					} catch (IOException e) {
						log.error(e.getMessage());
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error(e.getMessage());
					// Any parse error abandons the whole decode and returns null, not the parts
					// decoded so far.
					return null;
				}

				try {
					if (contentName == null) {
						// set sms file name
						ct = new Content(res.getString("mime.sms.name"),
								contentType, byteData);
					} else {
						// Only the first Content-ID value is used.
						ct = new Content(contentName[0], contentType, byteData);
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error(e.getMessage());
					return null;
				}
				contentList[i] = ct;
			}
		} else {
			// Without a boundary= declaration nothing can be split, so the result is null.
			log.error("get boundary error !");
			return null;
		}

		return (contentList);
	}

	/**
	 * Decode the body of the part at the given position to a byte array.
	 * 
	 * @param mimeByteArray
	 * @param contentType
	 * @param pos
	 * @return
	 */
	private static byte[] innerDecode(byte[] mimeByteArray,
			String contentType, int pos) {
		String[] allContent = null;
		String ContentStr = null;
		byte[] byteData = null;

		// decode only passes text/plain here, so this null check matters only for other callers.
		if (contentType == null) {
			return null;
		}
		try {
			ContentStr = new String(mimeByteArray, "UTF-8");
		} catch (Exception e) {
			log.error(e.getMessage());
			return null;
		}

		int index = ContentStr.indexOf("boundary=");
		int end = ContentStr.indexOf("\r\n", index);
		String boundary = null;
		if (index != -1) {
			if (end == -1) {
				end = ContentStr.indexOf("\n", index);
			}

			// Same boundary extraction and split as decode, so piece pos here is piece pos there.
			boundary = ContentStr.substring(index + 10, end - 1);
			boundary = "--" + boundary;

			index = ContentStr.indexOf(boundary, end);
			ContentStr = ContentStr.substring(index + boundary.length());
			allContent = ContentStr.split("\r?\n" + boundary);

			try {
				// Strips the CR and LF characters left after the separator; an empty piece makes
				// charAt throw, which is caught below and gives null.
				while ('\r' == allContent[pos].charAt(0)
						|| '\n' == allContent[pos].charAt(0)) {

					allContent[pos] = allContent[pos].substring(1);
				}
				InputStream in = new ByteArrayInputStream(allContent[pos]
						.getBytes("UTF-8"));

				MimeBodyPart part = new MimeBodyPart(in);

				String content = (String) part.getContent();
				byteData = content.getBytes("ISO_8859_1");
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e.getMessage());
				return null;
			}

		} else {
			log.error("get boundary error !");
			return null;
		}

		return (byteData);
	}

	/**
	 * read MIME to byte
	 * 
	 * @param file
	 * @return
	 * @throws FileNotFound
	 *             , IOException
	 */
	public static byte[] read(File file) throws FileNotFoundException,
			IOException {
		FileInputStream fis = new FileInputStream(file);
		// Stays empty if reading fails after the file opens, so a mid-read I/O error returns an
		// empty array; a missing file still throws from the constructor.
		byte[] result = new byte[0];
		byte[] buf = new byte[1024];
		int byteCount = -1;
		ByteArrayOutputStream byteOs = new ByteArrayOutputStream();

		try {
			// Copies in 1024-byte chunks until end of stream.
			while ((byteCount = fis.read(buf)) != -1) {
				byteOs.write(buf, 0, byteCount);
			}
			result = byteOs.toByteArray();
			byteOs.close();
		} catch (IOException e) {
			log.error(" read MIME to byte error", e);
		} finally {
			// Closes both streams and ignores any close errors.
			try {
				fis.close();
				byteOs.close();
			} catch (Exception e) {
				// do nothing
			}
		}
		return result;
	}

	/**
	 * write byte array to MIME
	 * 
	 * @param file
	 * @param mimeByteArray
	 * @throws IOException
	 */
	public static void write(File file, byte[] mimeByteArray)
			throws IOException {
		// An existing file is deleted first; FileOutputStream would otherwise truncate it anyway.
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream fos = new FileOutputStream(file);
		fos.write(mimeByteArray);
		fos.close();
	}

}
