/*
 * Stand-in for the space service bean, which is outside this library: it keeps each
 * user's used and total photo space in memory. A container would bind it at
 * UserSpaceManagerEjb/local; the tests bind it there (see README.md).
 */
package com.welrerio.mspaces.spaceservice;

import com.welrerio.mspaces.spaceservice.ifc.UserSpaceManagerIfc;
import com.welrerio.util.PSpaceService;

import java.util.HashMap;
import java.util.Map;

public class UserSpaceManagerBean implements UserSpaceManagerIfc
{
    public static final byte OK = 0;
    public static final byte REFUSED = 1;

    private final Map<Long, long[]> spaces = new HashMap<Long, long[]>();

    // {used, total} of the user
    private synchronized long[] space(Long userId)
    {
        return spaces.computeIfAbsent(userId, id -> new long[2]);
    }

    public synchronized long getPhotoSpaceUsed(Long userId)
    {
        return space(userId)[0];
    }

    public synchronized long getPhotoSpaceTotal(Long userId)
    {
        return space(userId)[1];
    }

    public synchronized byte updateUserPhotoSpaceInfo(Long userId, String updateType,
            Long fileSize, String fileType)
    {
        long[] space = space(userId);
        long used;
        if (PSpaceService.ADD.equals(updateType))
        {
            used = space[0] + fileSize;
        }
        else if (PSpaceService.DELETE.equals(updateType))
        {
            used = space[0] - fileSize;
        }
        else
        {
            return REFUSED;
        }
        if (used < 0 || used > space[1])
        {
            return REFUSED;
        }
        space[0] = used;
        return OK;
    }

    public synchronized int addUserPhotoSpaceTotal(Long userId, Long numberOfByte)
    {
        space(userId)[1] += numberOfByte;
        return OK;
    }
}
