/*
 * Declares this package's C2D message permission name as a string constant.
 */
package com.fendarel.g2;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "com.fendarel.g2.notificationplugin.permission.C2D_MESSAGE";
    }
}
