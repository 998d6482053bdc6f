/*
 * Static helpers for a Struts2 web layer. They resolve the user from a passport token, read the
 * logon name or passport from the session, and clear the passport cookie. They also map file names
 * to MIME types, spread files over a hashed directory path, look up JNDI names, set no-cache
 * headers and read product and SP settings from Configuration. The methods share no state beyond
 * constants and the logger, and the Action variants fetch the current request or response from
 * ServletActionContext, so they work only during a Struts2 request.
 */
package com.welrerio.util;

import com.welrerio.ucenter.util.UCenterLocalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.InitialContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class Utils
{
    public static final String SESSION_NAME_USERID = "UserID";
    public static final String SESSION_NAME_LOGONNAME = "auth.logonName";
    public static final String SESSION_PASSPORT = "auth.mPassport";
    public static final String COOKIE_WELRERIO_PASSPORT = "welrerioPassport";
    public static final String COOKIE_PIC_VERIFY_CODE = "vcodeId";
    /**
     * Extensions treated as audio by getMIMEContentType; each match is returned as "audio/"
     * followed by the extension.
     */
    public static final List<String> AUDIO_LIST = Arrays.asList("aac", "amr",
            "imelody", "mid", "midi", "mp3", "mpeg3", "mpeg", "mpg", "x-mid",
            "x-midi", "x-mp3", "x-mpeg3", "x-mpeg", "x-mpg");

    private static Log log = LogFactory.getLog(Utils.class);

    /**
     * Reads the token from a request parameter with the passport cookie's name, not from the
     * cookies, and returns 0 when the parameter is absent or the token maps to no user.
     */
    public static long getUserIdFromRequest(HttpServletRequest req)
    {
        String token = req.getParameter(COOKIE_WELRERIO_PASSPORT);
        if (null != token)
        {
            Long userId = UCenterLocalUtil.getUserIdByToken(token);
            if (userId != null) { return userId; }
        }

        return 0L;
    }

    /**
     * Same lookup as getUserIdFromRequest, run on the current Struts2 request.
     */
    public static long getUserIdFromAction()
    {
        HttpServletRequest request = ServletActionContext.getRequest();
        String token = request.getParameter(COOKIE_WELRERIO_PASSPORT);
        if (null != token)
        {
            Long userId = UCenterLocalUtil.getUserIdByToken(token);
            if (userId != null) { return userId; }
        }

        return 0L;
    }

    public static String getLogonNameFromAction()
    {
        HttpServletRequest request = ServletActionContext.getRequest();
        return getLogonNameFromRequest(request);
    }

    /**
     * getSession() creates a session when none exists, so the lookup always has a session, though
     * the attribute itself may be null.
     */
    public static String getLogonNameFromRequest(HttpServletRequest req)
    {
        HttpSession session = req.getSession();
        return (String) session.getAttribute(SESSION_NAME_LOGONNAME);
    }

    public static String getPassportFromRequest(HttpServletRequest req)
    {
        HttpSession session = req.getSession();
        return (String) session.getAttribute(SESSION_PASSPORT);
    }

    /**
     * Returns the host name from its first dot onward, for use as a cookie domain, when the host
     * has at least two dots. For "a.b.c" the first and last dots differ (1 and 3), giving ".b.c";
     * "b.c" and "localhost" give null, as does any IP address.
     */
    public static String generatePassportCookieDomain(HttpServletRequest req)
    {
        String serverName = req.getServerName();

        if (!Validator.isIPAddress(serverName))
        {
            int idx = serverName.indexOf(".");
            int lIdx = serverName.lastIndexOf(".");
            if (idx >= 0 && idx != lIdx)
            {
                String sd = serverName.substring(idx);
                sd = sd.trim();
                if (sd.length() > 0) return sd;
            }
        }

        return null;
    }

    /**
     * Overwrites the passport cookie with an empty value and a max age of 0, which tells the
     * browser to delete it. Path and domain are set the same way as when such a cookie is issued,
     * since a browser deletes only a cookie whose path and domain match; the method always returns
     * true.
     */
    public static boolean clearPassportCookie(HttpServletRequest req,
            HttpServletResponse rsp)
    {
        Cookie ck = new Cookie(COOKIE_WELRERIO_PASSPORT, "");
        ck.setPath("/");
        String domain = generatePassportCookieDomain(req);
        if (null != domain)
        {
            ck.setDomain(domain);
        }

        ck.setMaxAge(0);
        rsp.addCookie(ck);

        return true;
    }

    /**
     * Splits the absolute hash of seed into three base-512 digits plus the remaining quotient,
     * then appends the seed itself. For an absolute hash of 1000000: 1000000 % 512 = 64, leaving
     * 1953; 1953 % 512 = 417, leaving 3; 3 % 512 = 3, leaving 0, so the path is "/64/417/3/0/"
     * followed by seed. Equal seeds always map to the same path.
     */
    public static String MapToFilePath(String seed)
    {
        if (null == seed)
        {
            log.error("seed is null");
            return null;
        }

        ArrayList<String> paths = new ArrayList<String>();
        int hash = Math.abs(seed.hashCode());
        int p = 0;
        int i = 0;
        for (i = 0; i < 3; ++i)
        {
            p = hash % 512;
            hash = hash / 512;
            paths.add("" + p);
        }
        paths.add("" + hash);

        String path = "";
        for (String s : paths)
        {
            path += "/" + s;
        }
        path += "/" + seed;

        return path;
    }

    /**
     * Creates a new InitialContext for each lookup and returns null for a null or empty name or
     * for any failed lookup, which is logged.
     */
    public static Object lookupEJB(String jndi)
    {
        if (null == jndi || jndi.length() < 1)
        {
            log.error("jndi is NULL");
            return null;
        }

        try
        {
            InitialContext ctx = new InitialContext();
            return ctx.lookup(jndi);
        } catch (Exception ex)
        {
            log.error("Failed to lookup " + jndi, ex);
            return null;
        }
    }

    public static void setNoCacheInAction()
    {
        HttpServletResponse response = ServletActionContext.getResponse();

        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control",
                "no-store, no-cache, must-revalidate");
        // Sets Expires to time 0, a date in the past, so caches treat the response as already
        // stale.
        response.setDateHeader("Expires", 0);
    }

    public static String getMIMEContentType(File file)
    {
        if (null == file) return null;
        return getMIMEContentType(file.getName());
    }

    /**
     * Maps the text after the last dot, lowercased, to a MIME type; a name with no dot, a trailing
     * dot or an unlisted extension gives null. For "Photo.JPG" the extension becomes "jpg" and the
     * result is "image/jpeg"; the other image types and the video and audio types reuse the
     * extension as the subtype.
     */
    public static String getMIMEContentType(String fileName)
    {
        if (null == fileName)
        {
            return null;
        }

        String contentType = null;
        int index = fileName.lastIndexOf('.');
        if (index != -1 && index != fileName.length() - 1)
        {
            String type = fileName.substring(index + 1).toLowerCase();
            if (type.equals("jpg") || type.equals("jpeg") || type.equals("jpe"))
            {
                contentType = "image/jpeg";
            }
            else if (type.equals("png") || type.equals("gif")
                    || type.equals("bmp") || type.equals("wbmp"))
            {
                contentType = "image/" + type;
            }
            else if (type.equals("txt"))
            {
                contentType = "text/plain";
            }
            else if (type.equals("xml"))
            {
                contentType = "text/xml";
            }
            else if (type.equals("html") || type.equals("htm"))
            {
                contentType = "text/html";
            }
            else if (type.equals("vcf"))
            {
                contentType = "text/x-vCard";
            }
            else if (type.equals("vcs"))
            {
                contentType = "text/x-vCalendar";
            }
            else if (type.equals("3gpp") || type.equals("3gpp2")
                    || type.equals("h263") || type.equals("mp4"))
            {
                contentType = "video/" + type;
            }
            else if (AUDIO_LIST.contains(type))
            {
                contentType = "audio/" + type;
            }
            else if (type.equals("smil"))
            {
                contentType = "application/smil";
            }
            else if (type.equals("jad"))
            {
                contentType = "text/vnd.sun.j2me.app-descriptor";
            }
            else if (type.equals("jar"))
            {
                contentType = "application/java-archive";
            }
            else if (type.equals("cab"))
            {
                contentType = "application/vnd.ms-cab-compressed";
            }
            else if (type.equals("sis") || type.equals("sisx"))
            {
                contentType = "application/vnd.symbian.install";
            }
            else if (type.equals("apk"))
            {
                contentType = "application/vnd.android.package-archive";
            }
            else if (type.equals("cod"))
            {
                contentType = "application/vnd.rim.cod";
            }
        }

        return contentType;
    }

    /**
     * Returns the part before the slash, such as "image" for a .png file, or null when the type is
     * unknown or file is null.
     */
    public static String getMIMEFileType(File file)
    {
        String contentType = getMIMEContentType(file);
        if (null != contentType)
        {
            return contentType.substring(0, contentType.indexOf("/"));
        }

        return null;
    }

    public static String getHostName()
    {
        return Configuration.getInstance().getConfiguration("product.host");
    }

    public static String getProductName()
    {
        return Configuration.getInstance().getConfiguration("product.name");
    }

    /**
     * Fills a new SPInfo on each call, taking the SM and MM access numbers and Ice identities from
     * configuration entries.
     */
    public static SPInfo getSPInfoByNum(long number)
    {
        Configuration cfg = Configuration.getInstance();
        SPInfo sp = new SPInfo();
        sp.setSmAccessNum(cfg.getConfiguration("sp.sm.access.number"));
        sp.setSmIceIdentity(cfg.getConfiguration("ice.sma.identity"));
        sp.setMmAccessNum(cfg.getConfiguration("sp.mm.access.number"));
        sp.setMmIceIdentity(cfg.getConfiguration("ice.sma.identity"));
        return sp;
    }

}
