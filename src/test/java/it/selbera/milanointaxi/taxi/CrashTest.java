/*
 * Checks the app's crash handling. RecordingApplication installs a recording default handler
 * before the app's own onCreate runs, so the app's handler finds it and can pass crashes on to it.
 * The test feeds an exception to the default handler on a new thread. It then expects three
 * results: the exception reaches the recorder, its text is saved to a file, and it is posted to
 * the stub server.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CrashTest.RecordingApplication.class)
public class CrashTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The app itself, with a recording handler installed as default before the app installs its own. */
    public static class RecordingApplication extends ApplicationMilanoInTaxi
    {
        /**
         * Static so that the test can read it. Each onCreate clears it, because the static value
         * outlives one application instance.
         */
        static Throwable handed;

        @Override
        public void onCreate()
        {
            handed = null;
            // This has to run before super.onCreate, or the app's handler would not find it as the
            // default to pass crashes on to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed = e);
            super.onCreate();
        }
    }

    @Test
    public void anUncaughtExceptionIsSavedSentAndHandedOn() throws Exception
    {
        RuntimeException crash = new IllegalStateException("guasto di prova");
        // Calls the handler directly instead of throwing, so the crash never reaches the test
        // thread. The join waits at most 20 seconds for the save and the post.
        Thread thread = new Thread(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash));
        thread.start();
        thread.join(20000);

        assertSame(crash, RecordingApplication.handed);
        File saved = new File(Environment.getExternalStorageDirectory(), "Logs/MilanoInTaxi.StackTrace.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("guasto di prova"));
        // The stub server returns what the app posted to it, including the package identifier
        // field.
        String crashes = AppDriver.http("GET", "/stub/crashes", null);
        assertTrue(crashes.contains("IllegalStateException: guasto di prova"));
        assertTrue(crashes.contains("\"PackageIdentifier\":\"it.selbera.milanointaxi.taxi\""));
    }
}
