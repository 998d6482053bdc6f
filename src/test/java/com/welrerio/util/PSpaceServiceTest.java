/*
 * Tests PSpaceService against the configured base root and the space service bean. A new user's
 * home holds spacesubservices.xml and starts at zero used space. An old user's home exists only
 * after mkUserDirForOldUser. Photo space goes through the bean that the test binds in JNDI, and
 * Utils.lookupEJB returns null for names nothing is bound to.
 */
package com.welrerio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrerio.mspaces.spaceservice.UserSpaceManagerBean;

import java.io.File;

import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PSpaceServiceTest
{
    // the base root outlives a run: each run takes users of its own
    private final Long userId = System.currentTimeMillis();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newUserHomeKeepsItsQuota()
    {
        // The path is the com.welrerio.pspace_baseRoot setting followed by Utils.MapToFilePath of
        // the id, and the call leaves the home in place with its spacesubservices.xml.
        String dir = PSpaceService.getDirByUserId(userId);
        assertEquals(Configuration.getInstance().getConfiguration(
                "com.welrerio.pspace_baseRoot")
                + Utils.MapToFilePath(userId.toString()), dir);
        assertTrue(new File(dir, "spacesubservices.xml").isFile());
        assertEquals(0L, (long) PSpaceService.getSpaceUsed(userId));
        // The same number that UtilsTest reads from com.welrerio.psapce_quota_per.
        assertEquals(104857600L, (long) PSpaceService.getSpaceTotal(userId));

        // Only photo and normal-file changes count toward used space: 0 + 300 − 100 = 200. The SMS
        // and MMS additions of 999 each leave it unchanged.
        PSpaceService.updateSpacesInfo(userId, PSpaceService.ADD, 300L, PSpaceService.PHOTO);
        PSpaceService.updateSpacesInfo(userId, PSpaceService.DELETE, 100L, PSpaceService.NORMAL_FILE);
        PSpaceService.updateSpacesInfo(userId, PSpaceService.ADD, 999L, PSpaceService.SMS);
        PSpaceService.updateSpacesInfo(userId, PSpaceService.ADD, 999L, PSpaceService.MMS);
        assertEquals(200L, (long) PSpaceService.getSpaceUsed(userId));
    }

    @Test
    public void oldUserHomeIsMadeWhenAsked()
    {
        Long oldUser = userId + 1;
        // The lookup returns null for a user with no home. oldUserDir is read after the lookup and
        // must not exist yet; it is then the directory handed to mkUserDirForOldUser.
        assertNull(PSpaceService.getDirByUserIdForOldUser(oldUser));
        String dir = PSpaceService.oldUserDir;
        assertFalse(new File(dir).exists());

        assertTrue(PSpaceService.mkUserDirForOldUser(oldUser, dir));
        assertEquals(dir, PSpaceService.getDirByUserIdForOldUser(oldUser));
        assertTrue(new File(dir, "spacesubservices.xml").isFile());
        assertEquals(104857600L, (long) PSpaceService.getSpaceTotal(oldUser));
    }

    @Test
    public void deleteFileReportsWhatHappened() throws Exception
    {
        File file = tmp.newFile("photo.jpg");
        // deleteFile returns true when it has removed the file.
        assertTrue(new PSpaceService().deleteFile(file.getPath()));
        assertFalse(file.exists());
    }

    @Test
    public void photoSpaceThroughTheSpaceServiceBean() throws Exception
    {
        // as an EJB container binds the space service bean
        InitialContext ctx = new InitialContext();
        // The bean is bound at UserSpaceManagerEjb/local, the name under which the photo-space
        // methods reach it.
        ctx.createSubcontext("UserSpaceManagerEjb");
        ctx.rebind("UserSpaceManagerEjb/local", new UserSpaceManagerBean());

        // With a photo total of 1000, adding 600 gives used 600. A second 600 would make 1200,
        // which is over 1000, so it is refused with a non-zero result and used stays 600. Deleting
        // 100 leaves 500.
        assertEquals(0, PSpaceService.addUserPhotoSpaceTotal(userId, 1000L));
        assertEquals(0, PSpaceService.updateUserPhotoSpaceInfo(userId, PSpaceService.ADD, 600L, PSpaceService.PHOTO));
        assertNotEquals(0, PSpaceService.updateUserPhotoSpaceInfo(userId, PSpaceService.ADD, 600L, PSpaceService.PHOTO));
        assertEquals(0, PSpaceService.updateUserPhotoSpaceInfo(userId, PSpaceService.DELETE, 100L, PSpaceService.PHOTO));
        assertEquals(500L, PSpaceService.getPhotoSpaceUsed(userId));
        assertEquals(1000L, PSpaceService.getPhotoSpaceTotal(userId));
    }

    @Test
    public void lookupOfNothingGivesNull()
    {
        // An unbound name and an empty name both give null rather than an exception.
        assertNull(Utils.lookupEJB("NoSuchEjb/local"));
        assertNull(Utils.lookupEJB(""));
    }
}
