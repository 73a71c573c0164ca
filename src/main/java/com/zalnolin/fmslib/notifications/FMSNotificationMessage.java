/*
 * Stores one notification as a Realm object keyed by its id, with its send date, link, message
 * text and the date it was read. It formats the send date in two ways: a GMT timestamp for server
 * requests and a short label for the notification list.
 */
package com.zalnolin.fmslib.notifications;

import android.content.Context;

import com.zalnolin.fmslib.R;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.Getter;
import lombok.Setter;

public class FMSNotificationMessage extends RealmObject {

    @Getter
    @Setter
    @PrimaryKey
    private String id;

    @Getter
    @Setter
    private Date sentDate;

    @Getter
    @Setter
    private String url;

    @Getter
    @Setter
    private String message;

    @Getter
    @Setter
    private Date lastReadDate;

    /**
     * Builds a new formatter on each call and pins it to GMT, so the text does not depend on the
     * device time zone; the Z is a literal character, not a zone pattern.
     */
    public String getSentDateForServerRequest() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        return dateFormat.format(sentDate);
    }

    /**
     * Picks a label from the age in milliseconds: up to 60 000 is now, under 120 000 is one
     * minute, under an hour is whole minutes, and exactly 3 600 000 is one hour. Older messages
     * show a clock time if sent today, otherwise a full date and time.
     */
    public String getUserFriendlySentDate(final Context context) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date today = new Date();


        // A send date in the future gives a negative age and also lands here as now.
        if((today.getTime() - sentDate.getTime()) <= 60 * 1000) {

            return context.getString(R.string.fms_notifications_now);
        } else if ((today.getTime() - sentDate.getTime()) < 2 * 60 * 1000) {

            return String.format(context.getString(R.string.fms_notifications_minute_ago), 1);
        } else if ((today.getTime() - sentDate.getTime()) < 60 * 60 * 1000) {

            // The division truncates, so an age of 150 000 ms shows 2 minutes.
            return String.format(context.getString(R.string.fms_notifications_minutes_ago), ((today.getTime() - sentDate.getTime()) / (60 * 1000)));
        } else if ((today.getTime() - sentDate.getTime()) == 60 * 60 * 1000) {

            return String.format(context.getString(R.string.fms_notifications_hour_ago), 1);
        } else {

            // Comparing the yyyyMMdd strings judges same day by the device's default time zone.
            if (dateFormat.format(today).equals(dateFormat.format(sentDate))) {

                dateFormat = new SimpleDateFormat("hh:mm aaa");
                return dateFormat.format(sentDate);
            } else {

                dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm aaa");
                return dateFormat.format(sentDate);
            }
        }
    }
}
