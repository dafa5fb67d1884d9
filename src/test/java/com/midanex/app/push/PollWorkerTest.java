/*
 * Runs the periodic poll job that PushPoller.enable schedules, the way WorkManager would, and
 * checks what PollWorker returns. The factory wraps PollWorker so that each run stores its Result
 * in the shared result field. Synchronous executors make the TestDriver calls in runScheduledPoll
 * run the job before they return. The tests cover a normal run that shows and reports a message, a
 * reply that is not JSON (failure), and a closed server (retry).
 */
package com.midanex.app.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.midanex.stub.PushApiServer;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PollWorker as WorkManager runs the job that the app schedules. */
@RunWith(RobolectricTestRunner.class)
public class PollWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushApiServer server;
    /**
     * Written by the wrapped worker on each run; runScheduledPoll clears it first, so it holds
     * only that run's result.
     */
    private ListenableWorker.Result result;

    @Before
    public void start() throws Exception {
        // The factory builds the PollWorker that WorkManager runs and keeps the result that it returns.
        WorkerFactory factory = new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(Context context, String className, WorkerParameters params) {
                return new PollWorker(context, params) {
                    @Override
                    public Result doWork() {
                        return result = super.doWork();
                    }
                };
            }
        };
        // With both executors synchronous, a job runs on the thread that triggers it, so result is
        // set as soon as the driver call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
            .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor())
            .setWorkerFactory(factory).build());
        server = new PushApiServer();
        // Stores the base and enqueues the unique periodic job that runScheduledPoll looks up.
        PushPoller.enable(app, server.base());
    }

    @After
    public void stop() {
        server.close();
    }

    private ListenableWorker.Result runScheduledPoll() throws Exception {
        result = null;
        // Takes the first job under the unique name; enable has just enqueued it.
        UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("midanex_push_poll").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Marking the constraints met and then the period delay met makes WorkManager run the
        // periodic job once.
        driver.setAllConstraintsMet(id);
        driver.setPeriodDelayMet(id);
        // Still null if no run was triggered.
        return result;
    }

    @Test
    public void scheduledPollShowsTheMessageAndReportsItDelivered() throws Exception {
        JSONObject m = server.queue(PushPoller.token(app), "Challenge", "A new challenge", "/app/challenges/7");
        assertEquals(ListenableWorker.Result.success(), runScheduledPoll());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(List.of("delivered " + m.getLong("d") + " " + m.getString("h")), server.events());
    }

    @Test
    public void aReplyThatIsNotJsonFailsAndAnUnreachableServerRetries() throws Exception {
        // A status of 200 with a body that is not JSON ends in failure, not retry.
        server.fail(200, "<html>maintenance</html>");
        assertEquals(ListenableWorker.Result.failure(), runScheduledPoll());
        // With the server stopped, the connection cannot be made, and the worker asks to be
        // retried.
        server.close();
        assertEquals(ListenableWorker.Result.retry(), runScheduledPoll());
    }
}
