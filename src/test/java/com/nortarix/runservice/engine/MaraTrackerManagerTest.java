/*
 * Checks MaraTrackerManager against a fresh MaraServerStub for each test, with a fixed ANDROID_ID
 * and an app key set as package meta-data. The stub always refuses authentication but issues a
 * token, so the tests cover the refusal messages, an engine left uninitialised, and the upload of
 * stored records. authenticate runs init and hands back what the callback gave. waitFor idles the
 * main looper until a condition holds, because callbacks are delivered there.
 */
package com.nortarix.runservice.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.nortarix.runservice.MaraTrackerConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.MaraServerStub;

@RunWith(RobolectricTestRunner.class)
public class MaraTrackerManagerTest {

    private static final String ANDROID_ID = "a1b2c3d4e5f60718";
    /**
     * The test never computes this value. It only compares it with the userid part of each
     * uploaded record.
     */
    private static final String ANDROID_ID_MD5 = "6d7e9146fdc6416658b5e148489e7172";

    private Context context;
    private MaraServerStub server;
    private final MaraTrackerManager manager = MaraTrackerManager.getInstance();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new MaraServerStub();
        server.start();
        // The stub binds to port 0, so each test gets its own port, and this URL carries it.
        System.setProperty("nortarix.server", server.baseUrl());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Bundle metaData = new Bundle();
        metaData.putString("com.nortarix.sdk.key", "test-app-key");
        // Tests that need other meta-data call setMetaData again before init, which replaces this
        // bundle.
        setMetaData(metaData);
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so that no later test reaches the stopped server through a stale property.
        System.clearProperty("nortarix.server");
    }

    @Test
    public void initReportsTheOnlineRefusalOnTheMainThread() throws Exception {
        Object[] result = authenticate();

        // The stub answers "refused", so init reports false with the online-refusal message.
        // result[2] checks that the callback ran on the main looper.
        assertEquals(false, result[0]);
        assertEquals("在线身份验证不通过", result[1]);
        assertEquals(true, result[2]);
    }

    @Test
    public void initWithoutAppKeyFallsBackToTheOfflineRefusal() throws Exception {
        // With no app key, init is expected to give the offline-refusal message instead. The
        // thread of the callback is not checked here.
        setMetaData(new Bundle());

        Object[] result = authenticate();

        assertEquals(false, result[0]);
        assertEquals("离线身份验证不通过", result[1]);
    }

    @Test
    public void initAndGetRunEngineLeavesTheEngineUninitialisedWhenTheLicenceCheckRefuses() {
        // Called without init, so no licence has been accepted.
        NortaRixEngine engine = manager.initAndGetRunEngine(context, MaraTrackerConfig.createDefault());

        assertNotNull(engine);
        assertSame(manager.getNortaRixEngine(context), engine);
        // The only sign checked here that initRunningEngine did not run is the absence of its
        // status log under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NortaRixEngine")) {
            assertFalse(item.msg, item.msg.startsWith("initRunningEngine status"));
        }
    }

    @Test
    public void initRunningEngineGivesAnInitialisedTrackerThatHasNotStarted() {
        manager.initRunningEngine("runner-7", 400, true);

        assertEquals(0, manager.getRunStatus());
        assertFalse(manager.hasRunStarted());
        // The values checked pin hasRunStarted(int) to 1..3. The next line covers both neighbours,
        // 0 and 4, and also -1.
        assertTrue(manager.hasRunStarted(1) && manager.hasRunStarted(2) && manager.hasRunStarted(3));
        assertFalse(manager.hasRunStarted(0) || manager.hasRunStarted(-1) || manager.hasRunStarted(4));
    }

    @Test
    public void saveUploadsEveryTaggedRecordAndDeletesItAfterTheReply() throws Exception {
        File folder = new File(context.getFilesDir(), "nortarix/nativeRunJson");
        // mkdirs must create the folder, so the test fails if the folder is left over from an
        // earlier run.
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "feature_tag_key_leet1.txt").toPath(),
                "{\"earlier\":1}".getBytes(StandardCharsets.UTF_8));
        // Authenticates first, because the stub answers 401 to uploads that do not carry a token
        // it issued.
        authenticate();

        // The whitespace and CRLF are dropped before upload. Compare this text with the expected
        // "{\"distance\":400,\"laps\":[1,2]}" below.
        manager.save(context, "{ \"distance\": 400,\r\n \"laps\": [1, 2] }");

        // Uploads are asynchronous. The test waits until both records have arrived and the folder
        // is empty, which shows each file was deleted after the reply.
        waitFor(() -> server.records.size() == 2 && folder.list().length == 0);
        Set<String> texts = new HashSet<>();
        for (MaraServerStub.Record record : server.records) {
            texts.add(record.text);
            assertEquals(ANDROID_ID_MD5, record.userId);
            assertEquals(context.getPackageName(), record.bundleId);
        }
        // Compared as a set, because the two uploads can arrive in either order.
        assertEquals(Set.of("{\"earlier\":1}", "{\"distance\":400,\"laps\":[1,2]}"), texts);
    }

    /** Runs init and returns the callback's result, its message and whether it came on the main thread. */
    private Object[] authenticate() throws InterruptedException {
        // result[0] stays null until the callback runs, and waitFor polls on that.
        Object[] result = new Object[3];
        manager.init(context, (ok, message) -> {
            result[0] = ok;
            result[1] = message;
            result[2] = Looper.myLooper() == Looper.getMainLooper();
        });
        waitFor(() -> result[0] != null);
        return result;
    }

    /**
     * Polls every 20 ms for up to 10 s and idles the main looper between checks so that posted
     * callbacks run. A condition that is already true returns before any idling.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void setMetaData(Bundle metaData) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }
}
