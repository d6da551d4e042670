package kr.pelvara.common.util;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.jvm.internal.Intrinsics;

public final class SingleKt {
    /**
     * Subscribes on the computation scheduler and delivers on the main thread. The transformer
     * from activity.bindToLifecycle() is applied after both.
     */
    public static final <T> Single<T> applySchedulers(Single<T> $this$applySchedulers, RxAppCompatActivity activity) {
        Intrinsics.checkNotNullParameter($this$applySchedulers, "<this>");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Single<T> result = $this$applySchedulers.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).compose(activity.bindToLifecycle());
        Intrinsics.checkNotNullExpressionValue(result, "this.subscribeOn(Schedulers.computation())\n            .observeOn(AndroidSchedulers.mainThread())\n            .compose(activity.bindToLifecycle())");
        return result;
    }
}
