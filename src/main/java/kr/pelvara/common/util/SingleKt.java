package kr.pelvara.common.util;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class SingleKt {
    /**
     * Subscribes on the computation scheduler and delivers on the main thread. The transformer
     * from activity.bindToLifecycle() is applied after both.
     */
    public static final <T> Single<T> applySchedulers(Single<T> single, RxAppCompatActivity activity) {
        return single.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).compose(activity.bindToLifecycle());
    }
}
