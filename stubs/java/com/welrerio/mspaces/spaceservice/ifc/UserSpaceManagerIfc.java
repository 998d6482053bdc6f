/*
 * Stand-in: the local interface of the space service EJB, which is outside this library;
 * only the methods that PSpaceService calls.
 */
package com.welrerio.mspaces.spaceservice.ifc;

import java.lang.reflect.InvocationTargetException;

public interface UserSpaceManagerIfc
{
    long getPhotoSpaceUsed(Long userId) throws IllegalAccessException, InvocationTargetException;

    long getPhotoSpaceTotal(Long userId) throws IllegalAccessException, InvocationTargetException;

    /**
     * @param updateType PSpaceService.ADD or PSpaceService.DELETE
     * @return 0 when done, non-zero when refused
     */
    byte updateUserPhotoSpaceInfo(Long userId, String updateType, Long fileSize, String fileType);

    /**
     * @return 0 when done
     */
    int addUserPhotoSpaceTotal(Long userId, Long numberOfByte);
}
