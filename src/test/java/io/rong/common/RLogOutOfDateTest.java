package io.rong.common;

import static android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The three-day rule. Once RLog turns the file log off, nothing in the process turns it on again, so
 * these tests get their own sandbox and leave the others' RLog be: the package named below does not
 * exist, it only makes the instrumentation setting, and so the sandbox, another one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "own.sandbox")
public class RLogOutOfDateTest {

    /**
     * 4 * DAY is 345,600,000 ms, one day past the three-day limit.
     */
    private static final long DAY = 24 * 3600_000L;

    private Application app;
    private File logFile;
    private SharedPreferences log2File;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With the debug flag set and no monitor mode cached, connects are written to the file;
        // tearDown clears only this bit.
        app.getApplicationInfo().flags |= FLAG_DEBUGGABLE;
        logFile = new File(app.getCacheDir(), "ronglog/RongLog.log");
        log2File = app.getSharedPreferences("Log2File", 0);
    }

    @After
    public void tearDown() {
        app.getApplicationInfo().flags &= ~FLAG_DEBUGGABLE;
    }

    /** Starts the client with the given navigation time, then connects and disconnects. */
    private String startAndConnect(long lastNavi, String user) throws Exception {
        // commit, not apply, so the time is stored before the client starts.
        log2File.edit().putLong("LAST_REQUEST_NAVI", lastNavi).commit();
        // Deleted so the returned text comes from this start only; no file gives "".
        logFile.delete();
        RongIMClient.init(app);
        RLog.f("a", 1);
        RLogTest.connectSendDisconnect(user);
        return logFile.exists() ? new String(Files.readAllBytes(logFile.toPath())) : "";
    }

    @Test
    public void oldNavigationTimeTurnsFileLogOffUntilAConnectRenewsIt() throws Exception {
        long start = System.currentTimeMillis();
        // Four days old: the file log turns off, and even the RLog.f call above leaves no file.
        assertEquals("", startAndConnect(start - 4 * DAY, "old-navi"));
        assertTrue(ShadowLog.getLogsForTag("RongLog").stream()
                .anyMatch(item -> item.msg.equals("Last request navi over 3 days. Turn off Log2Write.")));
        // The connect stores a fresh navigation time.
        assertTrue(log2File.getLong("LAST_REQUEST_NAVI", 0) >= start);
        // Starting again with that fresh time writes the log again.
        assertTrue(startAndConnect(log2File.getLong("LAST_REQUEST_NAVI", 0), "renewed")
                .contains("\"action\":\"connect\""));
    }
}
