/*
 * Stand-in for the user center (the sign-in service), which is outside this library:
 * it knows the passports listed in passports.properties (passport=userId) and no other.
 */
package com.welrerio.ucenter.util;

import java.io.InputStream;
import java.util.Properties;

public class UCenterLocalUtil
{
    private static final Properties passports = new Properties();

    static
    {
        try (InputStream in = UCenterLocalUtil.class.getClassLoader()
                .getResourceAsStream("passports.properties"))
        {
            passports.load(in);
        } catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @return the user id of a known passport, null for any other
     */
    public static Long getUserIdByToken(String token)
    {
        String userId = passports.getProperty(token);
        return null == userId ? null : Long.valueOf(userId);
    }
}
