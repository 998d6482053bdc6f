/*
 * Tests MUploadImplOne on a hand-built multipart body that has a text field title and a file field
 * photo. processUpload parses the fields and the file. saveFile writes the file under a directory
 * with a chosen name and records its CRC32, size, name and path. Further tests check that an
 * existing file is kept without overwrite, and that a GET request or a body over the size limit is
 * refused.
 */
package com.welrerio.util.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

public class MUploadImplOneTest
{
    private static final byte[] PHOTO = { (byte) 0xff, (byte) 0xd8, 0, 13, 10, 'j', 'p', 'g' };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static MockHttpServletRequest upload(byte[] file) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The filename carries a Windows path and the Content-Type has a parameter; the test
        // expects the bare cat.jpg and image/jpeg without the parameter.
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n"
                + "My cat\r\n--XyZ\r\nContent-Disposition: form-data; name=\"photo\";"
                + " filename=\"C:\\pics\\cat.jpg\"\r\nContent-Type: image/jpeg; name=cat\r\n\r\n")
                .getBytes("UTF-8"));
        body.write(file);
        // The CR LF before the closing boundary belongs to the delimiter, so the file's bytes end
        // just before it.
        body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload");
        req.setContentType("multipart/form-data; boundary=XyZ");
        req.setContent(body.toByteArray());
        return req;
    }

    @Test
    public void savesTheUploadedFile() throws Exception
    {
        MUploadImplOne up = new MUploadImplOne();
        // A limit of 1024 × 1024 bytes, far above this body's length.
        up.setMaxSize(1024 * 1024);
        assertTrue(MUploadImplOne.isMultipartContent(upload(PHOTO)));
        // This form of processUpload also takes a session id; the other tests use the form without
        // one.
        assertTrue(up.processUpload(upload(PHOTO), "session-1"));
        assertEquals("My cat", up.getFormValue("title"));
        assertEquals(1, up.getFormData().size());
        assertEquals("photo", up.getFileFormField());
        assertEquals("cat.jpg", up.getFileNameForm());
        assertEquals("image/jpeg", up.getContentType());

        String dir = tmp.getRoot() + "/u/1";
        // The directory u/1 does not exist beforehand, so saveFile creates it along with its
        // parent.
        assertTrue(up.saveFile(dir, "1.jpg", MUpload.OP_OWERWRITE));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(dir, "1.jpg").toPath()));
        CRC32 crc = new CRC32();
        crc.update(PHOTO);
        // The recorded CRC is the CRC32 of exactly the bytes that were saved.
        assertEquals(crc.getValue(), up.getFileCrc());
        assertEquals(PHOTO.length, up.getFileSize());
        assertEquals("1.jpg", up.getFileName());
        assertEquals(dir, up.getFilePath());
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception
    {
        File existing = tmp.newFile("cat.jpg");
        MUploadImplOne up = new MUploadImplOne();
        up.setMaxSize(1024 * 1024);
        assertTrue(up.processUpload(upload(PHOTO)));
        // With OP_NONE and a file of that name already present, saveFile returns false and the
        // existing file stays empty.
        assertFalse(up.saveFile(tmp.getRoot().getPath(), "cat.jpg", MUpload.OP_NONE));
        assertEquals(0, existing.length());
    }

    @Test
    public void refusesWhatIsNotAnUpload() throws Exception
    {
        MUploadImplOne up = new MUploadImplOne();
        up.setMaxSize(1024 * 1024);
        assertFalse(up.processUpload(new MockHttpServletRequest("GET", "/upload")));

        up.setMaxSize(10);
        // A 10-byte limit is below the body's length, so processUpload refuses the body, and
        // saveFile then has nothing to save.
        assertFalse(up.processUpload(upload(PHOTO)));
        assertFalse(up.saveFile(tmp.getRoot().getPath(), "cat.jpg", MUpload.OP_OWERWRITE));
    }
}
