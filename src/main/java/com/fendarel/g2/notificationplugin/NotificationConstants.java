/*
 * Shared values that the scheduler, alarm receiver and shut-down sender all use for intents and
 * notifications.
 */
package com.fendarel.g2.notificationplugin;

class NotificationConstants
{
    static final String bundle = "com.fendarel.g2";
    static final String NOTIFICATION_CHANNEL_ID = "g2_channel_id_01";
    static final String title = "Gunspell 2";
    static final int shutDownId = 100;
}
