import com.welrerio.mspaces.ice.msg.Content;
import com.welrerio.util.SendMsgService;

/**
 * Sends an SMS to two recipients and a mail through SendMsgService, and prints what
 * each call returned. Run it while stubs/start.sh runs (see README.md).
 */
public class SendExample
{
    public static void main(String[] args)
    {
        SendMsgService service = new SendMsgService();
        Content[] text = { new Content("hello.txt", "text/plain",
                "Hello from welrerio-util".getBytes()) };

        int sms = service.sendMsg("10001", "13800000001;13800000002", text,
                SendMsgService.SVC_TYPE_SM, SendMsgService.ICE_MODE_CONCURRENT);
        System.out.println("SMS returned " + sms);

        int mail = service.sendMsg("demo@localhost", "friend@localhost",
                "Greetings", text, SendMsgService.SVC_TYPE_MAIL,
                SendMsgService.ICE_MODE_CONCURRENT);
        System.out.println("mail returned " + mail);
        System.exit(0);
    }
}
