/*
 * Holds one notification event's text fields, target device, event id, sound and creation time as
 * strings set in the constructor and read through getters; the creation time is parsed into a Date
 * on request.
 */
package com.belmevex.vn.data.object;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationEventData {
    String content;

    String title;

    String body;

    String device_id;

    String event_id;

    String sound;

    /**
     * Kept as raw text; only getCreateTimeAsDate turns it into a Date.
     */
    String createtime;

    public NotificationEventData(String content, String title, String body, String device_id, String event_id, String sound, String createtime) {
        this.content    = content;
        this.title      = title;
        this.body       = body;
        this.device_id  = device_id;
        this.event_id   = event_id;
        this.sound      = sound;
        this.createtime = createtime;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getEvent_id() {
        return event_id;
    }

    public String getSound() {
        return sound;
    }

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"; // Adjust the format as per your actual date format
    /**
     * A new SimpleDateFormat per call avoids sharing that non-thread-safe class. Parsing uses the
     * default time zone, throws ParseException when no leading match is found, and ignores text
     * after a match.
     */
    public Date getCreateTimeAsDate() throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.parse(createtime);
    }
}
