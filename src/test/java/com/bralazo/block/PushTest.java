/*
 * Checks push through the activity and BlockCellPush: the registration at start is logged with its
 * token, and local notifications become alarms at their time cut to the minute. Those alarms can
 * be cancelled one by one or all together, and tags are kept in the XGPush shared preferences
 * until deleted.
 */
package com.bralazo.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Push registration, tags and local notifications through the XG push SDK. */
public class PushTest extends GameTest {

	private List<ScheduledAlarm> alarms() {
		// Local notifications are checked through the alarms scheduled with the system alarm
		// service.
		return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void registrationOnCreateIsReportedWithItsToken() {
		idle();
		assertTrue(logs("Unity").stream().anyMatch(l -> l.matches(".*\\(tag=BlockCellPushmsg=腾讯信鸽注册启动成功, token=\\w+\\)")));
	}

	@Test
	public void localNotificationsAreScheduledAtTheirMinuteAndUndone() {
		Calendar at = Calendar.getInstance();
		// The fixed date carries 42 seconds to show the trigger is truncated to 09:07:00.
		at.set(2031, Calendar.MARCH, 5, 9, 7, 42);
		long first = game.AddLocalNotification("Energy", "full", at.getTimeInMillis());
		long second = game.AddLocalNotification("Raid", "starts", at.getTimeInMillis() + 3_600_000);
		// Each notification gets its own id, which is what CancelLocalNotification takes.
		assertNotEquals(first, second);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		assertEquals(2, alarms().size());
		assertTrue(alarms().stream().anyMatch(a -> a.triggerAtTime == at.getTimeInMillis()));
		assertTrue(logs("Unity").contains("ChannelSDKProxy.AndroidLogResp(tag=BlockCellPushmsg=notification time = 20310305 09 07)"));

		// Cancelling the first leaves only the alarm one hour later.
		game.CancelLocalNotification(first);
		assertEquals(1, alarms().size());
		assertEquals(at.getTimeInMillis() + 3_600_000, alarms().get(0).triggerAtTime);
		game.AddLocalNotification("Gift", "ready", at.getTimeInMillis());
		// Cancel-all also removes the alarm just added at the same time as a cancelled one.
		game.CancelAllLocalNotification();
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void tagsAreKeptUntilDeleted() {
		BlockCellPush.SetTag("vip");
		BlockCellPush.SetTag("guild");
		BlockCellPush.DeleteTag("vip");
		// Deleting a tag that was never set leaves the set unchanged.
		BlockCellPush.DeleteTag("none");
		assertEquals(Set.of("guild"), game.getSharedPreferences("XGPush", Context.MODE_PRIVATE).getStringSet("tags", null));
	}
}
