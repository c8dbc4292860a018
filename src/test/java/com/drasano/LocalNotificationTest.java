/*
 * Schedules local notifications through SWavesHelper with JSON requests, then fires an alarm by
 * sending its PendingIntent and checks the notification that gets posted. Cancelling one or all of
 * them, and requests that must schedule nothing, are covered too. Each alarm's intent carries the
 * notification id as an "id" extra, which scheduledId() reads.
 */
package com.drasano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drasano.fishepic.HelloCpp;

import me.tango.fishepic.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocalNotificationTest extends AppTestCase {
    AlarmManager alarms() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    int scheduledId(ShadowAlarmManager.ScheduledAlarm alarm) {
        // -1 marks an alarm whose intent has no id extra.
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1);
    }

    @Test
    public void aNotificationIsScheduledAndPostedWhenItsAlarmFires() throws Exception {
        long before = System.currentTimeMillis();
        SWavesHelper.SendLocalNotification("{'id':3,'secondsAfter':60,'iconBadgeNumber':2,'title':'Fish','text':'They are hungry',"
                + "'sound':'content://sounds/bell','userInfo':{'level':4,'kind':'feed'}}");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        // secondsAfter 60 means 60000 ms after the call; the window allows for the clock moving
        // during the call.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

        // Sending the operation delivers the alarm's intent; idle() runs the handling that posts
        // notification 3.
        alarm.operation.send();
        idle();
        Notification posted = shadowOf(notifications()).getNotification(3);
        assertEquals("Fish", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("They are hungry", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, posted.number);
        assertEquals(R.drawable.icon, posted.getSmallIcon().getResId());
        // The sound sits on the notification's channel, not on the notification, so it is read
        // through the channel id.
        assertEquals(Uri.parse("content://sounds/bell"), notifications().getNotificationChannel(posted.getChannelId()).getSound());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(HelloCpp.class.getName(), opens.getComponent().getClassName());
        // userInfo values reach the opened intent as string extras, so the number 4 arrives as
        // "4".
        assertEquals("4", opens.getStringExtra("level"));
        assertEquals("feed", opens.getStringExtra("kind"));
    }

    @Test
    public void fireDateIsAbsoluteInSeconds() {
        SWavesHelper.SendLocalNotification("{'id':1,'fireDate':2000000000,'title':'t','text':'x'}");
        // fireDate is absolute seconds, so 2000000000 becomes 2000000000000 ms, with no offset
        // from now.
        assertEquals(2000000000000L, shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void cancelOneLeavesTheOthersAndCancelAllRemovesEvery() throws Exception {
        for (int id = 1; id <= 3; id++)
            SWavesHelper.SendLocalNotification("{'id':" + id + ",'secondsAfter':5,'title':'t','text':'x'}");
        shadowOf(alarms()).getScheduledAlarms().get(0).operation.send();
        idle();
        // The first scheduled alarm was for id 1, so firing it posts notification 1.
        assertNotNull(shadowOf(notifications()).getNotification(1));

        SWavesHelper.CancelLocalNotification(1);
        assertNull(shadowOf(notifications()).getNotification(1));
        // Cancelling id 1 removes both its posted notification and its alarm, leaving those for
        // ids 2 and 3.
        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms())
            assertNotEquals(1, scheduledId(alarm));

        SWavesHelper.CancelAllLocalNotification(3);
        // CancelAllLocalNotification clears every alarm left.
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void nothingIsSentWithoutTitleOrBeforeInitNotification() {
        SWavesHelper.SendLocalNotification("{'id':1,'secondsAfter':5,'text':'x'}");
        SWavesHelper.SendLocalNotification("not json");
        // A request without a title, or text that is not JSON, schedules nothing and throws
        // nothing.
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        SWavesHelper.notificationClass = null;
        SWavesHelper.SendLocalNotification("{'id':1,'secondsAfter':5,'title':'t','text':'x'}");
        // With notificationClass cleared, even a complete request schedules nothing.
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }
}
