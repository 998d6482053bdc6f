/*
 * Tests MIME, which packs named, typed parts and a subject into one byte array. decode returns the
 * parts in order and getSubject returns the trimmed subject. Further tests cover a hand-built
 * message with no Content-ID, a message with no boundary, and a write followed by a read.
 */
package com.welrerio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.welrerio.mspaces.ice.msg.Content;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MIMETest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void decodeGivesBackWhatWasEncoded()
    {
        // All 256 byte values, so a byte that the encoding changes shows up in the comparison.
        byte[] binary = new byte[256];
        for (int i = 0; i < binary.length; i++)
        {
            binary[i] = (byte) i;
        }
        // Non-ASCII text in UTF-8 checks that the bytes of a text part come back exactly.
        byte[] text = "你好, welrerio".getBytes(StandardCharsets.UTF_8);
        // The subject is given with spaces around it, and getSubject returns it trimmed.
        byte[] mime = MIME.encode(new Content[] {
                new Content("pic.png", "image/png", binary),
                new Content("hello.txt", "text/plain", text) }, " Greetings ");

        assertEquals("Greetings", MIME.getSubject(mime));
        Content[] parts = MIME.decode(mime);
        assertEquals(2, parts.length);
        assertEquals("pic.png", parts[0].ContentName);
        assertEquals("image/png", parts[0].ContentType);
        assertArrayEquals(binary, parts[0].DataBuf);
        assertEquals("hello.txt", parts[1].ContentName);
        assertEquals("text/plain", parts[1].ContentType);
        assertArrayEquals(text, parts[1].DataBuf);
    }

    @Test
    public void decodeDoesNotRestOnItsResultFiles()
    {
        // A directory named result0 is made in the working directory before decode runs, and
        // decode must still succeed; delete removes it again only while it is empty.
        File result0 = new File("result0");
        result0.delete();
        result0.mkdir();
        try
        {
            assertNotNull(MIME.decode(MIME.encode(new Content[] { new Content("a.txt",
                    "text/plain", "a".getBytes()) })));
        } finally
        {
            result0.delete();
        }
    }

    @Test
    public void partWithoutContentIdTakesTheBundleName()
    {
        // A hand-built message with a subject line, a boundary line and one part whose only header
        // is Content-Type; decode names such a part sms.txt.
        byte[] mime = ("Subject=\r\nboundary=\"--part\"\r\n----part\r\n"
                + "Content-Type: text/plain\r\n\r\nhi\r\n----part--").getBytes();
        Content[] parts = MIME.decode(mime);
        assertEquals(1, parts.length);
        assertEquals("sms.txt", parts[0].ContentName);
        assertArrayEquals("hi".getBytes(), parts[0].DataBuf);
    }

    @Test
    public void withoutBoundaryNothingIsDecoded()
    {
        // With no boundary line, both calls return null even though a subject is present.
        assertNull(MIME.decode("Subject=hi\r\nhello".getBytes()));
        assertNull(MIME.getSubject("Subject=hi".getBytes()));
    }

    @Test
    public void writeThenReadGivesTheSameBytes() throws Exception
    {
        byte[] mime = MIME.encode(new Content[] { new Content("a.txt",
                "text/plain", "a".getBytes()) });
        File file = tmp.newFile("message.mime");
        MIME.write(file, mime);
        assertArrayEquals(mime, MIME.read(file));
        // read leaves no descriptor open on the file
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            // Each /proc/self/fd entry links to something this process has open, and the canonical
            // path follows that link; without /proc, listFiles returns null and the loop throws.
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
