/*
 * Runs one PushPoller poll per periodic WorkManager execution, mapping network errors to a retry
 * and malformed JSON to a failure; a poll that finds polling disabled returns 0 and still
 * succeeds.
 */
package com.midanex.app.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import org.json.JSONException;

/** Periodic background poll for native notifications. */
public class PollWorker extends Worker {

    public PollWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            PushPoller.poll(getApplicationContext());
            return Result.success();
        } catch (IOException e) {
            return Result.retry();
        } catch (JSONException e) {
            return Result.failure();
        }
    }
}
