/*
 * Sends SMS, MMS and mail through remote Ice message services and reports a numeric status, 0 on
 * success. The constructor loads the registry, mail identity and timeout from Configuration, then
 * builds one Communicator that all instances share, with the registry as its default locator. The
 * public sendMsg and sendDataSms entry points check their input, resolve each recipient number to
 * an SPInfo, group recipients whose SP access number matches, and pass each group to a single-send
 * helper. That helper fills Message and Service, gets a proxy from getNewServicePrx and calls it.
 * SM and MM sends are asynchronous and their results are only logged, while mail and data SMS wait
 * for the remote status.
 */
package com.welrerio.util;

import Ice.Communicator;
import Ice.LocalException;
import Ice.LocatorPrx;
import Ice.LocatorPrxHelper;
import Ice.ObjectPrx;
import Ice.Util;

import com.welrerio.mspaces.ice.msg.Callback_MessageService_TransferMessage;
import com.welrerio.mspaces.ice.msg.Content;
import com.welrerio.mspaces.ice.msg.Message;
import com.welrerio.mspaces.ice.msg.MessageServicePrx;
import com.welrerio.mspaces.ice.msg.MessageServicePrxHelper;
import com.welrerio.mspaces.ice.msg.MspacesPushSMSContent;
import com.welrerio.mspaces.ice.msg.MspacesPushSMSMessage;
import com.welrerio.mspaces.ice.msg.Response;
import com.welrerio.mspaces.ice.msg.ResponseHolder;
import com.welrerio.mspaces.ice.msg.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendMsgService
{
    private static final Log log = LogFactory.getLog(SendMsgService.class);

    public static final int ICE_MODE_CONCURRENT = 0;
    public static final int ICE_MODE_PUSH_TIMER = 1;

    /**
     * Service type codes passed as svcType; each one chooses the access number, content type and
     * Ice identity used for a send.
     */
    public static final int SVC_TYPE_SM = 0;
    public static final int SVC_TYPE_MM = 1;
    public static final int SVC_TYPE_MAIL = 2;

    public static final long MM_MSG_LEN = 8*1024*1024+90  ; //message length
    public static final int DEFAULT_SEND_TIME = 10;
    public static final int DEFAULT_RETRY_COUNT = 3;
    /**
     * Ten seconds in milliseconds, the unit ice_timeout takes; this is the starting value of
     * timeout.
     */
    public static final int DEFAULT_TIMEOUT_DURATION = 10 * 1000;
    public static final int MAIL_SERVICE_TYPE = 1;
    public static final int SERVICE_PUSH_CLIENT_TYPE = 5;
    /**
     * Besides tagging mail, 301 is the value the send methods return for a generic failure,
     * because each starts its result from it.
     */
    public static final int CONTENT_MAIL_TYPE = 301;
    public static final int CONTENT_SM_TYPE = 303;
    public static final int CONTENT_MM_TYPE = 304;

    /**
     * Shared by all instances and built by the constructor; null means Ice setup failed or has not
     * run, and every public send method then returns early.
     */
    private static Communicator ic = null;
    /**
     * Set only after getConfiguration succeeds, so a failed read is tried again by the next
     * constructor call.
     */
    private static boolean getConf = false;
    /**
     * Milliseconds applied to each new proxy; it is public and static, so a change affects later
     * sends of all instances.
     */
    public static int timeout = DEFAULT_TIMEOUT_DURATION;
    private static String ice_registry = null;
    private static String ice_mla_identity = null;
    /**
     * Callback for asynchronous SM and MM transfers; sendSingleMsg has already returned 0 by the
     * time it runs, so a failure here is only logged.
     */
    public class SendMessageAMI extends Callback_MessageService_TransferMessage
    {
        /**
         * Runs when the call fails on the Ice side, for example on a timeout or a lost connection.
         */
        public void exception(LocalException ex)
        {
            log.error("catch call back exception: " + ex.getMessage(), ex);
        }

        public void response(Response rsp)
        {
            // Any nonzero Status from the remote service counts as a failure.
            if (0 != rsp.Status)
                log.error("SmA/MMA ICE error, status:" + rsp.Status
                        + rsp.description);
        }
    }

    /**
     * One entry per distinct SP access number, holding the SPInfo of the first recipient seen and
     * a semicolon-joined list of every recipient that matched it.
     */
    private class SpAndRecipients
    {
        public SPInfo spi;
        public String recipients;
    }

    public SendMsgService()
    {
        // Configuration must be read before Ice setup, because the locator proxy is built from
        // ice_registry.
        if (false == getConf)
        {
            try
            {
                getConfiguration();
                getConf = true;
            } catch (Exception ex)
            {
                log.error("getConfiguration Error", ex);
            }
        }
        if (null == ic)
        {
            try
            {
                ic = Util.initialize();
                // The registry string becomes the default locator, so later stringToProxy calls
                // with indirect identities resolve through it; checkedCast contacts the registry,
                // so an unreachable registry fails here.
                ObjectPrx olocA = ic.stringToProxy(ice_registry);
                log.info("ice_registry:" + ice_registry);
                LocatorPrx locA = LocatorPrxHelper.checkedCast(olocA);
                ic.setDefaultLocator(locA);
            } catch (Exception e)
            {
                // Reset so that the next constructor call retries the whole setup instead of
                // keeping a half-configured communicator.
                ic = null;
                log.error("Ice init Error", e);
            }
        }
    }

    /**
     * Each key is applied only when it is present and non-empty; otherwise the earlier static
     * value stays. A non-numeric timeout makes parseInt throw after the registry and identity are
     * already stored, and the constructor catches it and leaves getConf false.
     */
    private void getConfiguration() throws Exception
    {
        Configuration config = Configuration.getInstance();
        if (config.getConfiguration("ice.registry") != null
                && !"".equals(config.getConfiguration("ice.registry")))
        {
            ice_registry = config.getConfiguration("ice.registry").trim();
        }

        if (config.getConfiguration("ice.mla.identity") != null
                && !"".equals(config.getConfiguration("ice.mla.identity")))
        {
            ice_mla_identity = config.getConfiguration("ice.mla.identity")
                    .trim();
        }

        if (config.getConfiguration("SendMsgService.timeoutDuration") != null
                && !"".equals(config
                        .getConfiguration("SendMsgService.timeoutDuration")))
        {
            timeout = Integer.parseInt(config.getConfiguration(
                    "SendMsgService.timeoutDuration").trim());
        }

    }

    /**
     * Builds a fresh proxy on every call. SM and MM use the identity held in spi, while mail uses
     * the configured ice_mla_identity, so spi may be null only for mail. checkedCast makes a
     * remote call and yields null when the target lacks the MessageService interface.
     */
    private MessageServicePrx getNewServicePrx(int svcType, SPInfo spi)
    {
        MessageServicePrx serviceProxy = null;
        if (null == ic)
        {
            log.error("ic is null!");

            return null;
        }

        if (SVC_TYPE_SM == svcType)
        {
            ObjectPrx smBase = ic.stringToProxy(spi.getSmIceIdentity());
            serviceProxy = MessageServicePrxHelper.checkedCast(smBase
                    .ice_timeout(timeout));

        }
        else if (SVC_TYPE_MM == svcType)
        {
            ObjectPrx mmBase = ic.stringToProxy(spi.getMmIceIdentity());

            serviceProxy = MessageServicePrxHelper.checkedCast(mmBase
                    .ice_timeout(timeout));
        }
        else if (SVC_TYPE_MAIL == svcType)
        {
            ObjectPrx mailBase = ic.stringToProxy(ice_mla_identity);
            serviceProxy = MessageServicePrxHelper.checkedCast(mailBase
                    .ice_timeout(timeout));
        }
        else
        {
            log.error("service type error  push type :" + svcType);
            return null;
        }
        return serviceProxy;
    }

    /**
     * Returns 0 once an SM or MM request is dispatched and the remote Status for mail. It returns
     * 801 when spi has no access number for the type, and 301 for other failures, including a null
     * reply or a caught Ice LocalException; other runtime exceptions propagate to the caller.
     */
    private int sendSingleMsg(String sender, SPInfo spi, String recipients,
            String subject, Content[] allContent, int svcType)
    {
        int result = CONTENT_MAIL_TYPE;
        try
        {
            Service service = new Service();
            Message msg = new Message();
            if (SVC_TYPE_SM == svcType)
            {
                if (null == spi.getSmAccessNum())
                {
                    log.warn("no SM SP for:" + recipients);
                    return 801;
                }
                service.Type = CONTENT_SM_TYPE;
                service.Client = SERVICE_PUSH_CLIENT_TYPE;
                // SMS and MMS go out from the SP access number; the sender argument is then used
                // only in the log.
                msg.Sender = spi.getSmAccessNum();
            }
            else if (SVC_TYPE_MM == svcType)
            {
                if (null == spi.getMmAccessNum())
                {
                    log.warn("no MM SP for:" + recipients);
                    return 801;
                }
                service.Type = CONTENT_MM_TYPE;
                service.Client = SERVICE_PUSH_CLIENT_TYPE;
                msg.Sender = spi.getMmAccessNum();
            }
            else if (SVC_TYPE_MAIL == svcType)
            {
                service.Type = CONTENT_MAIL_TYPE;
                service.Client = MAIL_SERVICE_TYPE;
                // Only mail keeps the caller's sender.
                msg.Sender = sender;
            }
            else
            {
                log.error("service type error  push type :" + svcType);
                return result;
            }
            msg.Recipients = recipients;
            msg.Subject = subject;
            // Copies the element references into a new array, so later changes to the caller's
            // array do not reach msg; allContent must not be null here.
            msg.ContentList = new Content[allContent.length];
            for (int i = 0; i < allContent.length; ++i)
            {
                msg.ContentList[i] = allContent[i];
            }

            // The proxy is requested only after the message is built, so a bad type or a missing
            // access number above costs no remote call.
            MessageServicePrx servicePrx = getNewServicePrx(svcType, spi);
            if (null == servicePrx)
            {
                log.error("servicePrx is null! svcType:" + svcType);
                return result;
            }

            if (SVC_TYPE_MAIL != svcType)
            {
                log.info("Send SMS/MMS from:" + sender + "," + msg.Sender
                        + " to:" + recipients + ", svcType" + svcType);
                SendMessageAMI cb = new SendMessageAMI();
                // begin_TransferMessage returns without waiting, so 0 here means only that the
                // request was handed to Ice.
                servicePrx.begin_TransferMessage(msg, service, cb);
                result = 0;
            }
            else
            {
                log.info("Send mail from:" + sender + " to:" + recipients
                        + ", svcType" + svcType);
                ResponseHolder res = new ResponseHolder();
                // Blocks until the reply arrives or timeout elapses; an elapsed timeout throws a
                // LocalException, which is caught below.
                servicePrx.TransferMessage(msg, service, res);

                if (null == res.value)
                {
                    log.error("Mail ICE error, res.value is null! sender:"
                            + sender + ", recipients:" + recipients);
                }
                else
                {
                    result = res.value.Status;
                    if (0 != result)
                    {
                        log.error("Mail ICE error, status:" + result
                                + res.value.description + ", sender:" + sender
                                + ", recipients:" + recipients);
                    }
                }

            }

        } catch (LocalException e)
        {
            log.error("SmA/MMA agent Ice Error,svcType: " + svcType
                    + ",sender:" + sender + ", recipients: " + recipients, e);
        }

        return result;
    }

    /**
     * Mail goes out as one message to the whole recipients string, with no number lookup. For SMS
     * and MMS, a recipients string with no semicolon is parsed as a single number. Otherwise each
     * number is looked up and grouped by SP access number, and one send is made per group.
     */
    public int sendMsg(String sender, String recipients, String subject,
            Content[] allContent, int svcType, int iceMode)
    {
        int result = CONTENT_MAIL_TYPE;

        if (null == ic)
        {
            log.error("ic is null!");
            return result;
        }

        if (null == allContent)
        {
            log.error("allContent is null!");
            return result;
        }

        if (SVC_TYPE_MAIL == svcType)
        {
            return sendSingleMsg(sender, null, recipients, subject, allContent,
                    svcType);

        }

        String[] rcpts = recipients.split(";");

        if (rcpts.length < 2)
        {
            SPInfo spi = null;
            try
            {
                // The whole string must parse as a long; a non-numeric value returns 301 without
                // sending.
                spi = Utils.getSPInfoByNum(Long.parseLong(recipients));
            } catch (Exception ex)
            {
                log.error("parseLong exception! recipients:" + recipients);
                return result;
            }
            if (null == spi)
            {
                log.warn("spi is null! recipients:" + recipients);
                return result;
            }
            return sendSingleMsg(sender, spi, recipients, subject, allContent,
                    svcType);
        }

        // Groups recipients by access number. For "111;222;333", where 111 and 333 resolve to the
        // same MM access number, an MM send yields two entries, "111;333" and "222", and two
        // remote calls.
        List<SpAndRecipients> sarList = new ArrayList<SpAndRecipients>();
        for (String rcpt : rcpts)
        {
            SPInfo spi = null;
            try
            {
                // One unparsable number ends the whole call before any group is sent.
                spi = Utils.getSPInfoByNum(Long.parseLong(rcpt));
            } catch (Exception ex)
            {
                log.error("parseLong exception! recipients:" + rcpt);
                return result;
            }
            if (null != spi)
            {
                boolean duplicatedSp = false;
                for (SpAndRecipients sar : sarList)
                {
                    // MM sends compare MM access numbers and any other type compares SM access
                    // numbers; Objects.equals lets two null numbers match.
                    if (SVC_TYPE_MM == svcType ? Objects.equals(
                            sar.spi.getMmAccessNum(), spi.getMmAccessNum())
                            : Objects.equals(sar.spi.getSmAccessNum(),
                                    spi.getSmAccessNum()))
                    {
                        duplicatedSp = true;
                        sar.recipients = sar.recipients + ";" + rcpt;
                        break;
                    }
                }
                if (!duplicatedSp)
                {
                    SpAndRecipients sar = new SpAndRecipients();
                    sar.spi = spi;
                    sar.recipients = rcpt;
                    sarList.add(sar);
                }
            }
            else
            {
                // Numbers that resolve to no SPInfo are skipped and do not count as a failure.
                log.warn("spi is null! recipients:" + rcpt);
            }
        }

        // The overall result is 0 unless a group fails, in which case the last nonzero code wins;
        // an empty list, when no number resolved, also returns 0.
        result = 0;
        for (SpAndRecipients sar : sarList)
        {
            int sent = sendSingleMsg(sender, sar.spi, sar.recipients, subject,
                    allContent, svcType);
            if (0 != sent)
            {
                result = sent;
            }
        }

        return result;
    }

    /**
     * Sends with an empty subject.
     */
    public int sendMsg(String sender, String recipients, Content[] allContent,
            int svcType, int iceMode)
    {
        return sendMsg(sender, recipients, "", allContent, svcType, iceMode);
    }

    /**
     * Decodes the MIME bytes into content parts and a subject; a missing subject falls back to the
     * empty-subject overload.
     */
    public int sendMsg(String sender, String recipients, byte[] mimeContent,
            int svcType, int iceMode)
    {
        int result = CONTENT_MAIL_TYPE;
        Content[] allContent = MIME.decode(mimeContent);
        if (null == allContent)
        {
            log.error("allContent is NULL!");
            return result;
        }

        String subject = MIME.getSubject(mimeContent);
        if (null == subject)
        {
            result = sendMsg(sender, recipients, allContent, svcType, iceMode);
        }
        else
        {
            result = sendMsg(sender, recipients, subject, allContent, svcType,
                    iceMode);
        }
        return result;
    }

    /**
     * Sends one data SMS synchronously from the SM access number and returns the remote Status. It
     * returns 801 when spi has no SM access number, and 301 when there is no proxy, no reply or a
     * caught Ice LocalException; the request is logged before the proxy is built.
     */
    private int sendSingleDataSms(String sender, SPInfo spi,
            String recipients, MspacesPushSMSContent dataSmsParam)
    {
        int result = CONTENT_MAIL_TYPE;

        if (null == spi.getSmAccessNum())
        {
            log.warn("no SM SP for:" + recipients);
            return 801;
        }
        MspacesPushSMSMessage msg = new MspacesPushSMSMessage();

        msg.Sender = spi.getSmAccessNum();

        msg.Recipients = recipients;
        msg.Content = dataSmsParam;

        ResponseHolder res = new ResponseHolder();
        Service service = new Service();
        service.Client = SERVICE_PUSH_CLIENT_TYPE;
        service.Type = CONTENT_SM_TYPE;
        log.info("Send DATA SMS from:" + sender + "," + msg.Sender + " to:"
                + recipients + ", URL:" + dataSmsParam.Url);
        try
        {
            MessageServicePrx servicePrx = getNewServicePrx(SVC_TYPE_SM, spi);
            if (null == servicePrx)
            {
                log.error("servicePrx is null! svcType:" + SVC_TYPE_SM);
                return result;
            }
            servicePrx.TransferMspacesPushSMSMessage(msg, service, res);
            if (null != res.value)
            {
                result = res.value.Status;
            }
        } catch (LocalException e)
        {
            log.error("SmAgent (data SMS) Ice Error:" + e.getMessage()
                    + ",sender:" + sender + ",recipients" + recipients);
            result = CONTENT_MAIL_TYPE;
        }
        return result;
    }

    /**
     * Follows the SMS flow of sendMsg but sends data SMS to each group; a single number that
     * resolves to no SPInfo returns 801.
     */
    public int sendDataSms(String sender, String recipients,
            MspacesPushSMSContent dataSmsParam, int iceMode)
    {
        int result = CONTENT_MAIL_TYPE;

        if (null == ic)
        {
            log.error("ic is null!");
            return result;
        }

        String[] rcpts = recipients.split(";");

        if (rcpts.length < 2)
        {
            SPInfo spi = null;
            try
            {
                spi = Utils.getSPInfoByNum(Long.parseLong(recipients));
            } catch (Exception ex)
            {
                log.error("parseLong exception! recipients:" + recipients);
                return result;
            }
            if (null == spi)
            {
                log.warn("spi is null! recipients:" + recipients);
                return 801;
            }
            return sendSingleDataSms(sender, spi, recipients, dataSmsParam);
        }

        List<SpAndRecipients> sarList = new ArrayList<SpAndRecipients>();
        for (String rcpt : rcpts)
        {
            SPInfo spi = null;
            try
            {
                spi = Utils.getSPInfoByNum(Long.parseLong(rcpt));
            } catch (Exception ex)
            {
                log.error("parseLong exception! recipients:" + recipients);
                return result;
            }
            if (null != spi)
            {
                boolean duplicatedSp = false;
                for (SpAndRecipients sar : sarList)
                {
                    // Groups only by SM access number, since data SMS always goes through the SM
                    // service.
                    if (Objects.equals(sar.spi.getSmAccessNum(),
                            spi.getSmAccessNum()))
                    {
                        duplicatedSp = true;
                        sar.recipients = sar.recipients.concat(";" + rcpt);
                        break;
                    }
                }
                if (!duplicatedSp)
                {
                    SpAndRecipients sar = new SpAndRecipients();
                    sar.spi = spi;
                    sar.recipients = rcpt;
                    sarList.add(sar);
                }
            }
            else
            {
                log.warn("spi is null! recipients:" + rcpt);
            }
        }

        // Same result rule as sendMsg: 0 unless a group fails, and then the last nonzero code.
        result = 0;
        for (SpAndRecipients sar : sarList)
        {
            int sent = sendSingleDataSms(sender, sar.spi, sar.recipients,
                    dataSmsParam);
            if (0 != sent)
            {
                result = sent;
            }
        }
        return result;
    }

}
