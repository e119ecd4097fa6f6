// Stand-in for Google Play services' PendingResult (the Play services app is absent here): await()
// computes the result on the calling thread; a result callback gets it on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {
    public abstract R await();

    public void setResultCallback(ResultCallback<? super R> callback) {
        final R result = await();
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
