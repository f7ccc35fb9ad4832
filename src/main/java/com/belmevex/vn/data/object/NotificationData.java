/*
 * Bundles a notification ID, its text, a MediaPlayer and a Handler so they can be passed around
 * together.
 */
package com.belmevex.vn.data.object;

import android.media.MediaPlayer;
import android.os.Handler;

public class NotificationData {

    /**
     * The fields have no setters, so the references are fixed at construction, though the player
     * and handler objects themselves stay mutable.
     */
    int notificationId;
    String content;
    MediaPlayer player;
    Handler handler;

    public NotificationData(int notificationId, String content, MediaPlayer player, Handler handler) {
        this.notificationId = notificationId;
        this.content = content;
        this.player = player;
        this.handler = handler;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getContent() {
        return content;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public Handler getHandler() {
        return handler;
    }
}
