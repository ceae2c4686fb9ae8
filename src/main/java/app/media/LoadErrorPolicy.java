/*
 * Supplies a load error policy that retries with no delay, asks for at least two retries, offers
 * no fallback selection and keeps no state per load task.
 */
package app.media;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

public final class LoadErrorPolicy implements LoadErrorHandlingPolicy {
    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        return 0;
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // The data type is not read, so every kind of load gets the same minimum.
        return 2;
    }

    @Override
    @Nullable
    public LoadErrorHandlingPolicy.FallbackSelection getFallbackSelectionFor(LoadErrorHandlingPolicy.FallbackOptions fallbackOptions, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        return null;
    }

    @Override
    public void onLoadTaskConcluded(long loadTaskId) {
    }
}
