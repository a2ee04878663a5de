package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.selbera.milanointaxi.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts a fresh stub server (state seeded from stubs/server) on the port that the app's API_URL
 * names, for each test, and stops it afterwards.
 */
public class StubServerRule extends ExternalResource
{
    public StubServer server;

    /** The activities that the test has built (AppDriver.build), closed when it ends. */
    static final List<ActivityController<?>> activities = new ArrayList<>();

    @Override
    protected void before() throws Exception
    {
        server = StubServer.start(Integer.getInteger("stub.port", 8089));
        AppDriver.resetNotifications();
    }

    @Override
    protected void after()
    {
        // The test's screens end first, as on a phone, so that no held request answers into the next test.
        try
        {
            for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).close();
        }
        finally
        {
            activities.clear();
            server.stop();
        }
    }

    /**
     * Runs the main looper until the condition holds: the tasks work on real threads and hand
     * their results to the main thread.
     */
    public static void idleUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
