/*
 * Tests Utils and the settings behind it. It covers host and product names and access numbers. It
 * reads user id, logon name and passport from a request or from a bound Struts2 ActionContext. It
 * also checks the passport cookie's domain and its clearing, the no-cache headers, content and
 * file types taken from a file name, and the storage path of an id.
 */
package com.welrerio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.opensymphony.xwork2.ActionContext;

import java.io.File;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class UtilsTest
{
    private static final String PASSPORT = "demo-passport-10001";

    @Test
    public void readsSettings()
    {
        assertEquals("localhost", Utils.getHostName());
        assertEquals("welrerio", Utils.getProductName());
        // An unknown key gives null from both getters rather than an exception.
        assertNull(Configuration.getInstance().getConfiguration("no.such.key"));
        assertEquals(Long.valueOf(104857600L), Configuration.getInstance()
                .getLongConfiguration("com.welrerio.psapce_quota_per"));
        assertNull(Configuration.getInstance().getLongConfiguration("no.such.key"));
        MmsSmsSpInfo info = new MmsSmsSpInfo();
        assertEquals("10661000", info.getSpSMAccessNumber());
        assertEquals("10662000", info.getSpMMAccessNumber());
    }

    @Test
    public void spInfoOfANumberTakesEachAccessNumber()
    {
        // A number's SP info carries the same SMS and MMS access numbers as MmsSmsSpInfo, plus the
        // Ice identity of the SMS agent.
        SPInfo spi = Utils.getSPInfoByNum(13800000001L);
        assertEquals("10661000", spi.getSmAccessNum());
        assertEquals("10662000", spi.getMmAccessNum());
        assertEquals("SmAgent@MessageAgent", spi.getSmIceIdentity());
    }

    @Test
    public void passportAndSessionFromRequest()
    {
        MockHttpServletRequest req = new MockHttpServletRequest();
        // A missing passport and an unknown passport both give 0, not null.
        assertEquals(0L, Utils.getUserIdFromRequest(req));
        req.setParameter(Utils.COOKIE_WELRERIO_PASSPORT, "unknown");
        assertEquals(0L, Utils.getUserIdFromRequest(req));
        req.setParameter(Utils.COOKIE_WELRERIO_PASSPORT, PASSPORT);
        // The passport is read from a request parameter named after the cookie, and a known
        // passport gives its user id.
        assertEquals(10001L, Utils.getUserIdFromRequest(req));

        // Logon name and passport come from session attributes, not from the request parameter.
        req.getSession().setAttribute(Utils.SESSION_NAME_LOGONNAME, "alice");
        req.getSession().setAttribute(Utils.SESSION_PASSPORT, PASSPORT);
        assertEquals("alice", Utils.getLogonNameFromRequest(req));
        assertEquals(PASSPORT, Utils.getPassportFromRequest(req));
    }

    @Test
    public void passportCookieDomainAndClearing()
    {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setServerName("www.welrerio.com");
        assertEquals(".welrerio.com", Utils.generatePassportCookieDomain(req));

        MockHttpServletResponse rsp = new MockHttpServletResponse();
        // Clearing sends an empty value with max age 0, which tells the browser to drop the
        // cookie; the domain and path are the ones the passport cookie is matched by.
        Utils.clearPassportCookie(req, rsp);
        Cookie cookie = rsp.getCookie(Utils.COOKIE_WELRERIO_PASSPORT);
        assertEquals("", cookie.getValue());
        assertEquals(0, cookie.getMaxAge());
        assertEquals(".welrerio.com", cookie.getDomain());
        assertEquals("/", cookie.getPath());

        req.setServerName("127.0.0.1");
        // An IPv4 address and the single-label localhost both give no domain.
        assertNull(Utils.generatePassportCookieDomain(req));
        req.setServerName("localhost");
        assertNull(Utils.generatePassportCookieDomain(req));
    }

    @Test
    public void struts2ActionHelpers()
    {
        MockHttpServletRequest req = new MockHttpServletRequest();
        MockHttpServletResponse rsp = new MockHttpServletResponse();
        req.setParameter(Utils.COOKIE_WELRERIO_PASSPORT, PASSPORT);
        req.getSession().setAttribute(Utils.SESSION_NAME_LOGONNAME, "alice");
        // as the Struts2 dispatcher binds the context of an action's request
        ActionContext.of().withServletRequest(req).withServletResponse(rsp).bind();
        try
        {
            assertEquals(10001L, Utils.getUserIdFromAction());
            assertEquals("alice", Utils.getLogonNameFromAction());
            Utils.setNoCacheInAction();
            assertEquals("no-cache", rsp.getHeader("Pragma"));
            assertEquals("no-store, no-cache, must-revalidate",
                    rsp.getHeader("Cache-Control"));
            assertEquals(0L, rsp.getDateHeader("Expires"));
        } finally
        {
            ActionContext.clear();
        }
    }

    @Test
    public void mimeTypeOfFileName()
    {
        // The extension is matched without regard to case, and a String or a File both work.
        assertEquals("image/jpeg", Utils.getMIMEContentType("photo.JPG"));
        assertEquals("audio/mp3", Utils.getMIMEContentType(new File("a/song.mp3")));
        assertEquals("application/vnd.android.package-archive",
                Utils.getMIMEContentType("app.apk"));
        // getMIMEFileType gives a broad kind, here video, rather than a full content type.
        assertEquals("video", Utils.getMIMEFileType(new File("clip.3gpp")));
        // A trailing dot, no extension or an unknown extension all give null.
        assertNull(Utils.getMIMEContentType("name."));
        assertNull(Utils.getMIMEContentType("README"));
        assertNull(Utils.getMIMEFileType(new File("data.bin")));
    }

    @Test
    public void storagePathOfSeed()
    {
        // The path is a few numeric directories followed by the id itself; a null id gives null.
        assertEquals("/434/133/178/0/10001", Utils.MapToFilePath("10001"));
        assertNull(Utils.MapToFilePath(null));
    }
}
