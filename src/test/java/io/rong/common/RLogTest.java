/*
 * Tests RLog's two outputs under Robolectric: logcat lines under the tag "RongLog" with a "[ tag ]
 * " prefix, and the JSON-lines file ronglog/RongLog.log in the cache directory, fed by RLog.f and
 * by native log lines. Each test first fixes the debug flag and the cached log-monitor mode, then
 * calls RongIMClient.init, then logs and reads the file back through records(). The upload tests
 * seed LAST_UPLOAD_TIME in the "Log2File" preferences and an old log file before init, then poll.
 * tearDown puts the flags back, disconnects and clears the ShadowLog time supplier that one upload
 * test installs.
 */
package io.rong.common;

import static android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import io.rong.imlib.IMServer;
import io.rong.imlib.NativeClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.navigation.NavigationCacheHelper;
import io.rong.message.TextMessage;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RLogTest {

    /**
     * A callback that ignores every connect outcome. It is package-visible because
     * RLogOutOfDateTest reaches it through connectSendDisconnect.
     */
    static final RongIMClient.ConnectCallback IGNORE = new RongIMClient.ConnectCallback() {
        @Override public void onSuccess(String userId) { }
        @Override public void onError(RongIMClient.ErrorCode errorCode) { }
        @Override public void onTokenIncorrect() { }
    };

    private Application app;
    private File logFile;
    /**
     * The application's flags as setUp found them. setMode overwrites the whole flag word, so
     * tearDown restores this exact value.
     */
    private int flags;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        flags = app.getApplicationInfo().flags;
        logFile = new File(app.getCacheDir(), "ronglog/RongLog.log");
    }

    @After
    public void tearDown() {
        // Clears the supplier that the upload test sets to stamp log items with thread names.
        ShadowLog.setTimeSupplier(null);
        RongIMClient.getInstance().disconnect();
        app.getApplicationInfo().flags = flags;
    }

    private SharedPreferences.Editor prefs(String name) {
        return app.getSharedPreferences(name, 0).edit();
    }

    /** The build's debug flag and the cached monitor mode; no upload is due unless a test says so. */
    private void setMode(boolean debug, int monitor) {
        // The flags are derived from the saved original each time instead of being changed in
        // place, so start(true, …) followed by start(false, …) really clears FLAG_DEBUGGABLE.
        app.getApplicationInfo().flags = debug ? flags | FLAG_DEBUGGABLE : flags & ~FLAG_DEBUGGABLE;
        prefs(NavigationCacheHelper.PREFS).putInt(NavigationCacheHelper.KEY_LOG_MONITOR, monitor).commit();
    }

    /** Starts the IM client as the app does, with an empty log file and no upload due. */
    private void start(boolean debug, int monitor) {
        setMode(debug, monitor);
        // Marks an upload as just done, so the two-hour upload rule cannot send and delete the log
        // file in the middle of a test.
        prefs("Log2File").putLong("LAST_UPLOAD_TIME", System.currentTimeMillis()).commit();
        // Deleted before init, so records() sees only the lines this test writes.
        logFile.delete();
        RongIMClient.init(app);
    }

    /** The log file's records without their time, which each must have. */
    private List<String> records() throws Exception {
        List<String> out = new ArrayList<>();
        // A missing file counts as no records, which is what a release build with monitor 0
        // expects.
        for (String line : logFile.exists() ? Files.readAllLines(logFile.toPath()) : List.<String>of()) {
            JSONObject record = new JSONObject(line);
            assertTrue(line, record.getString("time").matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
            // With the time removed, the rest compares as an exact string. The expected strings
            // rely on JSONObject keeping keys in insertion order, as Android's org.json does.
            record.remove("time");
            out.add(record.toString());
        }
        return out;
    }

    /**
     * Static so that RLogOutOfDateTest can drive the same connect, send and disconnect sequence.
     * Idling the main looper runs the work posted there before the disconnect.
     */
    static void connectSendDisconnect(String user) {
        RongIMClient.connect(IMServer.issueToken(user), IGNORE);
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "peer",
                TextMessage.obtain("hi"), null, null, null, null);
        shadowOf(getMainLooper()).idle();
        RongIMClient.getInstance().disconnect();
    }

    /**
     * startsWith(prefix, 2) skips the one-digit priority and its space. For example, in "3 [ T ]
     * d" the text from offset 2 is "[ T ] d".
     */
    private List<String> logcat(String prefix) {
        return ShadowLog.getLogsForTag("RongLog").stream().map(item -> item.type + " " + item.msg)
                .filter(line -> line.startsWith(prefix, 2)).collect(Collectors.toList());
    }

    @Test
    public void logcatLinesCarryTheTag() {
        RongIMClient.init(app);
        Throwable failure = new RuntimeException();
        RLog.d("T", "d");
        RLog.e("T", "e");
        RLog.e("T", "x", failure);
        RLog.i("T", "i");
        RLog.v("T", "v");
        RLog.w("T", "w");
        // Each RLog level maps to the matching android.util.Log priority, and the message becomes
        // "[ T ] " plus the text.
        assertEquals(Arrays.asList(Log.DEBUG + " [ T ] d", Log.ERROR + " [ T ] e", Log.ERROR + " [ T ] x",
                Log.INFO + " [ T ] i", Log.VERBOSE + " [ T ] v", Log.WARN + " [ T ] w"), logcat("[ T ]"));
        // The throwable given to RLog.e reaches logcat as the same instance.
        assertSame(failure, ShadowLog.getLogsForTag("RongLog").stream()
                .filter(item -> item.msg.equals("[ T ] x")).findFirst().get().throwable);
    }

    @Test
    public void fileLogAppendsOneJsonLinePerCallTimedInGmt() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Pacific/Kiritimati is UTC+14, so a timestamp written in local time would fall outside
        // the GMT window checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            start(true, 0);
            SimpleDateFormat gmt = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            String before = gmt.format(new Date());
            // The colon-separated keys pair with the values in order, giving {"a":1,"b":2}.
            // Numbers stay JSON numbers, and strings are quoted.
            RLog.f("a:b", 1, 2);
            String after = gmt.format(new Date());
            RLog.f("c", "x");
            List<String> lines = Files.readAllLines(logFile.toPath());
            assertTrue(lines.get(0), lines.get(0).matches("\\{\"time\":\"[^\"]+\",\"a\":1,\"b\":2}"));
            String time = new JSONObject(lines.get(0)).getString("time");
            // If before sorts after "after", the MM-dd text wrapped across the year's end between
            // the two readings, and the window check is skipped.
            assertTrue(time, before.compareTo(after) > 0 || (before.compareTo(time) <= 0 && time.compareTo(after) <= 0));
            assertEquals(Arrays.asList("{\"a\":1,\"b\":2}", "{\"c\":\"x\"}"), records());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void mismatchedCountsAndNullValuesAreRecorded() throws Exception {
        start(true, 0);
        RLog.f("a:b", 1);
        RLog.f("a");
        RLog.f("a:b:c", 1, 2);
        RLog.f("a:b", null, 2);
        // A count mismatch writes an error record holding the keys as given and the values joined
        // by ':'. No values at all gives "". A null value is written as the string "null", not as
        // JSON null.
        assertEquals(Arrays.asList(
                "{\"error\":\"key-value mismatch\",\"keys\":\"a:b\",\"values\":\"1\"}",
                "{\"error\":\"key-value mismatch\",\"keys\":\"a\",\"values\":\"\"}",
                "{\"error\":\"key-value mismatch\",\"keys\":\"a:b:c\",\"values\":\"1:2\"}",
                "{\"a\":\"null\",\"b\":2}"), records());
    }

    @Test
    public void fileLogFollowsDebugAndMonitorModes() throws Exception {
        start(false, 0);
        RLog.f("a", 1);
        assertEquals(List.of(), records());
        start(false, 1);
        RLog.f("a", 1);
        RLog.f("tag:x", "t", 2);
        // In a release build with monitor 1, the record {"a":1} is dropped but the one whose first
        // key is "tag" is kept. Monitor 2 keeps {"a":3} as well.
        assertEquals(List.of("{\"tag\":\"t\",\"x\":2}"), records());
        start(false, 2);
        RLog.f("a", 3);
        assertEquals(List.of("{\"a\":3}"), records());
    }

    @Test
    public void nativeLinesOfOtherShapesAreParsedOrMarked() throws Exception {
        start(true, 0);
        // The rejected token makes the client write the first expected record, code "3" "token
        // incorrect".
        RongIMClient.connect("no-such-token", IGNORE);
        // Both native lines are kept as parse-error records holding the raw line.
        NativeClient.getInstance().log("P-more-C;;;connect;;;1", true);
        NativeClient.getInstance().log("P-other-C;;;connect;;;1", true);
        assertEquals(List.of(
                "{\"tag\":\"P-more-C\",\"action\":\"connect\",\"code\":\"3\",\"reason\":\"token incorrect\"}",
                "{\"error\":\"parse error\",\"values\":\"P-more-C;;;connect;;;1\"}",
                "{\"error\":\"parse error\",\"values\":\"P-other-C;;;connect;;;1\"}"), records());
    }

    private List<String> actionsWritten(boolean debug, int monitor) throws Exception {
        start(debug, monitor);
        connectSendDisconnect("rules-" + debug + monitor);
        // Reduces each record to its action value. A record without an action stays whole, so an
        // unexpected line shows up in the assertion.
        return records().stream().map(r -> r.replaceAll(".*\"action\":\"(\\w+)\".*", "$1"))
                .collect(Collectors.toList());
    }

    @Test
    public void nativeLinesAreWrittenUnderDebugAndMonitorRules() throws Exception {
        // In a debug build, monitor 0 writes connect and disconnect, and monitor 2 adds send. In a
        // release build, monitor 0 writes nothing, and monitors 1 and 2 write connect and
        // disconnect.
        assertEquals(List.of("connect", "disconnect"), actionsWritten(true, 0));
        assertEquals(List.of("connect", "send", "disconnect"), actionsWritten(true, 2));
        assertEquals(List.of(), actionsWritten(false, 0));
        assertEquals(List.of("connect", "disconnect"), actionsWritten(false, 1));
        assertEquals(List.of("connect", "disconnect"), actionsWritten(false, 2));
    }

    /** Writes an old log file, starts the client, and waits (bounded) until the log file is gone. */
    private void startWithOldLogFile(boolean debug, int monitor, long lastUpload, boolean uploads) throws Exception {
        setMode(debug, monitor);
        prefs("Log2File").putLong("LAST_UPLOAD_TIME", lastUpload).commit();
        logFile.getParentFile().mkdirs();
        Files.write(logFile.toPath(), List.of("{\"a\":1}"));
        RongIMClient.init(app);
        // Waits until the file is gone and the upload failure has been logged, for at most 1500 ×
        // 20 ms = 30 s. With uploads false it does not wait at all.
        for (int i = 0; uploads && i < 1500 && (logFile.exists() || logcat("RLog UploadFile log failed").isEmpty()); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void oldLogFileIsSentOnItsOwnThreadAndDeletedThoughUnreachable() throws Exception {
        ShadowLog.setTimeSupplier(() -> Thread.currentThread().getName());
        // Release build, monitor 1, last upload at 0, so an upload is due. The server cannot be
        // reached, yet both the log file and RongLog.gz are removed.
        startWithOldLogFile(false, 1, 0L, true);
        assertFalse(logFile.exists());
        assertFalse(new File(logFile.getParentFile(), "RongLog.gz").exists());
        assertEquals(List.of(Log.ERROR + " RLog UploadFile log failed."), logcat("RLog UploadFile"));
        ShadowLog.LogItem started = ShadowLog.getLogsForTag("RongLog").stream()
                .filter(item -> item.msg.equals("[ RongLog ] RLog start upload log file.")).findFirst().get();
        assertNotEquals(Thread.currentThread().getName(), started.timeString);

        // the next start within two hours sends nothing
        Files.write(logFile.toPath(), List.of("{\"a\":2}"));
        RongIMClient.init(app);
        Thread.sleep(200);
        assertTrue(logFile.exists());
        // The single "start upload" line is the first run's, so the second init began no upload.
        assertEquals(1, logcat("[ RongLog ] RLog start upload").size());
    }

    @Test
    public void uploadOnlyInReleaseWithMonitorAndTwoHoursAfterTheLast() throws Exception {
        long now = System.currentTimeMillis();
        // The three cases are a debug build, monitor 0, and a last upload one hour ago, under the
        // two-hour limit.
        startWithOldLogFile(true, 1, 0L, false);
        startWithOldLogFile(false, 0, 0L, false);
        startWithOldLogFile(false, 2, now - 3600_000L, false);
        // An upload would have begun on its own thread by now.
        Thread.sleep(200);
        assertTrue(logFile.exists());
        assertEquals(List.of(), logcat("[ RongLog ] RLog start upload"));
    }
}
