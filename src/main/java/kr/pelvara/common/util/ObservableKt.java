/*
 * Helpers for RxJava Observables used from Java. applySchedulers moves work off the main thread
 * and ties the stream to an activity's lifecycle. The subscribe variants pass the unsubscribed
 * Observable, a Context, a success callback that receives each item and an error callback to
 * RetrofitManager.scheduleObservable, differing only in the three boolean flags. The $default
 * methods null omitted callbacks from a bit mask before delegating, which is how RoomAdder leaves
 * out the error callback.
 */
package kr.pelvara.common.util;

import android.content.Context;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kr.pelvara.common.http.RetrofitManager;

public final class ObservableKt {
    /**
     * Work runs on the computation scheduler and results arrive on the main thread. The
     * transformer from activity.bindToLifecycle() is composed last, so it wraps the already-scheduled stream.
     */
    public static final <T> Observable<T> applySchedulers(Observable<T> observable, RxAppCompatActivity activity) {
        // With bindToLifecycle the stream ends at the activity event opposite to the one in which
        // it was subscribed, e.g. subscribed during onCreate it ends at onDestroy.
        return observable.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(activity.bindToLifecycle());
    }

    /**
     * Flags (false, true, false): subscribe passes all false and subscribeWithProgress all true,
     * so only the second flag separates this from subscribe, and only the first and third separate
     * it from subscribeWithProgress.
     */
    public static final <T> Disposable subscribeQuietly(Observable<T> observable, Context context, Function1<? super T, Unit> successCallback, Function0<Unit> errorCallback) {
        return RetrofitManager.INSTANCE.scheduleObservable(context, observable, successCallback, errorCallback, false, true, false);
    }

    /**
     * Bit 2 nulls successCallback and bit 4 errorCallback; marker is ignored, and a nulled
     * callback reaches scheduleObservable as null.
     */
    public static Disposable subscribeQuietly$default(Observable observable, Context context, Function1 successCallback, Function0 errorCallback, int mask, Object marker) {
        if ((mask & 2) != 0) {
            successCallback = null;
        }

        if ((mask & 4) != 0) {
            errorCallback = null;
        }

        return subscribeQuietly(observable, context, successCallback, errorCallback);
    }

    public static final <T> Disposable subscribe(Observable<T> observable, Context context, Function1<? super T, Unit> successCallback, Function0<Unit> errorCallback) {
        return RetrofitManager.INSTANCE.scheduleObservable(context, observable, successCallback, errorCallback, false, false, false);
    }

    public static Disposable subscribe$default(Observable observable, Context context, Function1 successCallback, Function0 errorCallback, int mask, Object marker) {
        if ((mask & 2) != 0) {
            successCallback = null;
        }

        if ((mask & 4) != 0) {
            errorCallback = null;
        }

        return subscribe(observable, context, successCallback, errorCallback);
    }

    public static final <T> Disposable subscribeWithProgress(Observable<T> observable, Context context, Function1<? super T, Unit> successCallback, Function0<Unit> errorCallback) {
        // The error alert keeps scheduleObservable's default, true.
        return RetrofitManager.INSTANCE.scheduleObservable(context, observable, successCallback, errorCallback, true, true, true);
    }

    /**
     * RoomAdder calls this with mask 4: the error callback becomes null while its RoomJoinCallback
     * or RoomAddedCallback stays as the success callback.
     */
    public static Disposable subscribeWithProgress$default(Observable observable, Context context, Function1 successCallback, Function0 errorCallback, int mask, Object marker) {
        if ((mask & 2) != 0) {
            successCallback = null;
        }

        if ((mask & 4) != 0) {
            errorCallback = null;
        }

        return subscribeWithProgress(observable, context, successCallback, errorCallback);
    }
}
