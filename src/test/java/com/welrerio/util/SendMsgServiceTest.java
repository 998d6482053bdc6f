/*
 * Runs stubs/start.sh once for the class and echoes its output, queueing each line. The tests send
 * SMS, MMS, mail and push messages through SendMsgService, then check both the returned status and
 * the line the message agent printed. received skips lines without " type=", so only message lines
 * are compared. All tests share one queue, so each must consume the line its own send produced.
 * The outage test stops the process and restarts it.
 */
package com.welrerio.util;

import static org.junit.Assert.assertEquals;

import com.welrerio.mspaces.ice.msg.Content;
import com.welrerio.mspaces.ice.msg.MspacesPushSMSContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends through the message agent stand-in, which stubs/start.sh starts with the IceGrid registry.
 */
public class SendMsgServiceTest
{
    private static final Content[] HI = { new Content("hi.txt", "text/plain", "hi".getBytes()) };
    /**
     * The suffix the agent prints for HI: part name, content type and data length in bytes.
     */
    private static final String PARTS = " parts: [hi.txt text/plain 2]";

    private static Process standIns;
    /**
     * Filled by the reader thread and drained by the tests, across every test of the class.
     */
    private static final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private final SendMsgService service = new SendMsgService();

    @BeforeClass
    public static void startStandIns() throws Exception
    {
        // Standard error is merged into standard output, so one reader thread drains both streams.
        standIns = new ProcessBuilder("stubs/start.sh").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(standIns.getInputStream())))
            {
                for (String line; (line = in.readLine()) != null;)
                {
                    System.out.println("[stand-ins] " + line);
                    lines.add(line);
                }
            } catch (Exception e)
            {
                // the stand-ins have stopped
            }
        });
        // A daemon thread, so a reader still blocked on the stream cannot keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        // Waits for "message agent ready", at most 30 seconds per line; lines before it are
        // consumed and dropped.
        for (String line = ""; !"message agent ready".equals(line);)
        {
            line = lines.poll(30, TimeUnit.SECONDS);
            if (line == null) throw new IllegalStateException("the stand-ins did not start");
        }
    }

    @AfterClass
    public static void stopStandIns() throws Exception
    {
        // waitFor makes sure the process has ended before startStandIns can run it again.
        standIns.destroy();
        standIns.waitFor();
    }

    // the next message that the agent received
    private static String received() throws InterruptedException
    {
        // Waits up to 10 seconds for each line and drops those without " type="; null means no
        // message line came in time.
        for (String line; (line = lines.poll(10, TimeUnit.SECONDS)) != null;)
        {
            if (line.contains(" type=")) return line;
        }
        return null;
    }

    private int send(String recipients, int svcType)
    {
        // Sender 10001 with HI and no subject; for SMS and MMS the agent sees an access number as
        // the sender, not 10001.
        return service.sendMsg("10001", recipients, HI, svcType, SendMsgService.ICE_MODE_CONCURRENT);
    }

    @Test
    public void smsToOneRecipient() throws Exception
    {
        assertEquals(0, service.sendMsg("10001", "13800000001", "Hi", HI,
                SendMsgService.SVC_TYPE_SM, SendMsgService.ICE_MODE_CONCURRENT));
        // SMS goes to SmAgent with type 303 and client 5, and from= is 10661000, the SMS access
        // number that UtilsTest reads.
        assertEquals("SmAgent type=303 client=5 from=10661000 to=13800000001 subject=Hi" + PARTS, received());
    }

    @Test
    public void smsToTwoRecipientsIsOneTransfer() throws Exception
    {
        // Both recipients arrive in a single transfer, still joined by the semicolon.
        assertEquals(0, send("13800000001;13800000002", SendMsgService.SVC_TYPE_SM));
        assertEquals("SmAgent type=303 client=5 from=10661000 to=13800000001;13800000002 subject=" + PARTS,
                received());
    }

    @Test
    public void mms() throws Exception
    {
        // MMS uses type 304 and from= is 10662000, the MMS access number.
        assertEquals(0, send("13800000001", SendMsgService.SVC_TYPE_MM));
        assertEquals("SmAgent type=304 client=5 from=10662000 to=13800000001 subject=" + PARTS, received());
    }

    @Test
    public void mailReturnsTheAgentsStatus() throws Exception
    {
        // Mail goes to MlAgent with type 301 and client 1 and keeps the sender as given. The
        // agent's status comes back unchanged, so an empty recipient list returns the agent's 1.
        assertEquals(0, service.sendMsg("me@localhost", "you@localhost", "Hi", HI,
                SendMsgService.SVC_TYPE_MAIL, SendMsgService.ICE_MODE_CONCURRENT));
        assertEquals("MlAgent type=301 client=1 from=me@localhost to=you@localhost subject=Hi" + PARTS, received());

        assertEquals(1, service.sendMsg("me@localhost", "", "Hi", HI,
                SendMsgService.SVC_TYPE_MAIL, SendMsgService.ICE_MODE_CONCURRENT));
        assertEquals("MlAgent type=301 client=1 from=me@localhost to= subject=Hi" + PARTS, received());
    }

    @Test
    public void mimeMessage() throws Exception
    {
        // A byte array built by MIME.encode is sent as MMS. The agent reports subject Look and
        // both parts, so sendMsg split it into parts before the transfer.
        byte[] mime = MIME.encode(new Content[] { HI[0],
                new Content("pic.png", "image/png", new byte[] { 1, 2, 3 }) }, "Look");
        assertEquals(0, service.sendMsg("10001", "13800000001", mime,
                SendMsgService.SVC_TYPE_MM, SendMsgService.ICE_MODE_CONCURRENT));
        assertEquals("SmAgent type=304 client=5 from=10662000 to=13800000001 subject=Look" + PARTS
                + " [pic.png image/png 3]", received());
    }

    @Test
    public void pushSms() throws Exception
    {
        // A push SMS carries only its URL and goes to SmAgent with type 303.
        assertEquals(0, service.sendDataSms("10001", "13800000001",
                new MspacesPushSMSContent("http://localhost/p/1"), SendMsgService.ICE_MODE_PUSH_TIMER));
        assertEquals("SmAgent type=303 client=5 from=10661000 to=13800000001 url=http://localhost/p/1",
                received());
    }

    @Test
    public void sendsFailWhileTheAgentIsDown() throws Exception
    {
        // With the agent process stopped, both kinds of send return CONTENT_MAIL_TYPE; the finally
        // block restarts the process for the tests that follow.
        stopStandIns();
        try
        {
            assertEquals(SendMsgService.CONTENT_MAIL_TYPE,
                    send("13800000001;13800000002", SendMsgService.SVC_TYPE_SM));
            assertEquals(SendMsgService.CONTENT_MAIL_TYPE, service.sendDataSms("10001", "13800000001;13800000002",
                    new MspacesPushSMSContent("http://localhost/p/1"), SendMsgService.ICE_MODE_PUSH_TIMER));
        } finally
        {
            startStandIns();
        }
    }

    @Test
    public void recipientThatIsNoNumberIsNotSent() throws Exception
    {
        // A recipient that is no number, on its own or in a list, makes sendMsg return
        // CONTENT_MAIL_TYPE without reaching the agent.
        assertEquals(SendMsgService.CONTENT_MAIL_TYPE, send("alice", SendMsgService.SVC_TYPE_SM));
        assertEquals(SendMsgService.CONTENT_MAIL_TYPE,
                send("13800000001;alice", SendMsgService.SVC_TYPE_SM));
        // the next message the agent receives is the one after them
        send("13800000009", SendMsgService.SVC_TYPE_SM);
        assertEquals("SmAgent type=303 client=5 from=10661000 to=13800000009 subject=" + PARTS, received());
    }
}
