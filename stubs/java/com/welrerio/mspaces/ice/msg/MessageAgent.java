/*
 * Stand-in for the message agents (the SMS, MMS and mail gateways), which are outside
 * servers. An Ice server whose adapter registers itself with the IceGrid registry that
 * ice.registry names and serves the identities that ice.sma.identity and ice.mla.identity
 * name (configuration.properties). It prints one line for each message it receives,
 * sends nothing on, and refuses a message with no recipients. stubs/start.sh starts it.
 */
package com.welrerio.mspaces.ice.msg;

import com.welrerio.util.Configuration;

import java.util.HashMap;
import java.util.Map;

public class MessageAgent extends _MessageServiceDisp
{
    public void TransferMessage(Message msg, Service svc, ResponseHolder rsp,
            Ice.Current current)
    {
        StringBuilder parts = new StringBuilder();
        for (Content content : msg.ContentList)
        {
            parts.append(" [").append(content.ContentName).append(' ')
                    .append(content.ContentType).append(' ')
                    .append(content.DataBuf.length).append(']');
        }
        rsp.value = receive(current, svc, msg.Sender, msg.Recipients,
                "subject=" + msg.Subject + " parts:" + parts);
    }

    public void TransferMspacesPushSMSMessage(MspacesPushSMSMessage msg,
            Service svc, ResponseHolder rsp, Ice.Current current)
    {
        rsp.value = receive(current, svc, msg.Sender, msg.Recipients, "url="
                + msg.Content.Url);
    }

    private static Response receive(Ice.Current current, Service svc,
            String sender, String recipients, String what)
    {
        System.out.println(current.id.name + " type=" + svc.Type + " client="
                + svc.Client + " from=" + sender + " to=" + recipients + " "
                + what);
        if (recipients.isEmpty())
        {
            return new Response(1, "no recipients");
        }
        return new Response(0, "accepted");
    }

    public static void main(String[] args) throws Exception
    {
        Configuration settings = Configuration.getInstance();
        Ice.InitializationData init = new Ice.InitializationData();
        init.properties = Ice.Util.createProperties(args);
        init.properties.setProperty("Ice.Default.Locator",
                settings.getConfiguration("ice.registry"));
        Ice.Communicator ic = Ice.Util.initialize(init);

        // one adapter for each adapter id that the identities name
        Map<String, Ice.ObjectAdapter> adapters = new HashMap<String, Ice.ObjectAdapter>();
        for (String key : new String[] { "ice.sma.identity", "ice.mla.identity" })
        {
            Ice.ObjectPrx proxy = ic.stringToProxy(settings.getConfiguration(key));
            Ice.ObjectAdapter adapter = adapters.computeIfAbsent(
                    proxy.ice_getAdapterId(), id -> {
                        ic.getProperties().setProperty(id + ".AdapterId", id);
                        return ic.createObjectAdapterWithEndpoints(id,
                                "tcp -h 127.0.0.1");
                    });
            adapter.add(new MessageAgent(), proxy.ice_getIdentity());
        }
        for (Ice.ObjectAdapter adapter : adapters.values())
        {
            adapter.activate();
        }
        System.out.println("message agent ready");
        ic.waitForShutdown();
    }
}
