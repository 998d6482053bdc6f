/*
 * Tells whether a whole string is a dotted IPv4 address: four octets from 0 to 255 with no leading
 * zeros; null gives false.
 */
package com.welrerio.util;

import java.util.regex.Pattern;

public class Validator
{
    private static final Pattern IP_ADDRESS = Pattern
            .compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * Whether the string is a dotted IPv4 address
     */
    public static boolean isIPAddress(String str)
    {
        return null != str && IP_ADDRESS.matcher(str).matches();
    }
}
