/*
 * Wraps RxJava Completable handling for Java callers. Each subscribe variant hands the
 * unsubscribed Completable, a Context and the success and error callbacks to
 * RetrofitManager.scheduleCompletable and returns the Disposable it gives back. The variants
 * differ only in the three boolean flags they pass. The $default methods rebuild omitted callbacks
 * from a bit mask and then call the matching full method.
 */
package kr.pelvara.common.util;

import android.content.Context;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.http.RetrofitManager;

public final class CompletableKt {
    /**
     * Chains other after completable: other is subscribed only once completable completes, and an
     * error in completable ends the chain without running other.
     */
    public static final Completable andThen(Completable completable, Completable other) {
        return completable.andThen(other);
    }

    public static final Disposable subscribeQuietly(Completable completable, Context context, Function0<Unit> successCallback, Function0<Unit> errorCallback) {
        return RetrofitManager.INSTANCE.scheduleCompletable(context, completable, successCallback, errorCallback, false, true, false);
    }

    public static final Disposable subscribe(Completable completable, Context context, Function0<Unit> successCallback, Function0<Unit> errorCallback) {
        return RetrofitManager.INSTANCE.scheduleCompletable(context, completable, successCallback, errorCallback, false, false, false);
    }

    /**
     * Bit 2 marks successCallback as omitted and bit 4 errorCallback, so a mask of 6 nulls both
     * and a mask of 0 keeps both; marker is never read.
     */
    public static Disposable subscribe$default(Completable completable, Context context, Function0 successCallback, Function0 errorCallback, int mask, Object marker) {
        if ((mask & 2) != 0) {
            successCallback = null;
        }

        if ((mask & 4) != 0) {
            errorCallback = null;
        }

        return subscribe(completable, context, successCallback, errorCallback);
    }

    public static final Disposable subscribeWithProgress(Completable completable, Context context, Function0<Unit> successCallback, Function0<Unit> errorCallback) {
        // The error alert keeps scheduleCompletable's default, true.
        return RetrofitManager.INSTANCE.scheduleCompletable(context, completable, successCallback, errorCallback, true, true, true);
    }

    /**
     * Same mask rule as subscribe$default, then delegates to the progress variant, so an omitted
     * callback reaches scheduleCompletable as null.
     */
    public static Disposable subscribeWithProgress$default(Completable completable, Context context, Function0 successCallback, Function0 errorCallback, int mask, Object marker) {
        if ((mask & 2) != 0) {
            successCallback = null;
        }

        if ((mask & 4) != 0) {
            errorCallback = null;
        }

        return subscribeWithProgress(completable, context, successCallback, errorCallback);
    }
}
