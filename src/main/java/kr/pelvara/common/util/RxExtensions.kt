/*
 * Gives Kotlin callers extension forms of the Java subscribe helpers, with the stream as the
 * receiver and each callback defaulting to null so it can be left out. Every function passes its
 * receiver as the first argument and returns the callee's result unchanged. What a null callback
 * means, and what the quiet and progress forms do, is decided in the Java classes.
 */
package kr.pelvara.common.util

import android.content.Context
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable

// Kotlin forms of the Java statics in ObservableKt, CompletableKt and SingleKt.

fun <T : Any> Observable<T>.subscribe(context: Context, onSuccess: ((T) -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    ObservableKt.subscribe(this, context, onSuccess, onError)

/**
 * Completable emits no item, so its success callback takes no argument.
 */
fun Completable.subscribe(context: Context, onSuccess: (() -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    CompletableKt.subscribe(this, context, onSuccess, onError)

fun <T : Any> Observable<T>.subscribeQuietly(context: Context, onSuccess: ((T) -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    ObservableKt.subscribeQuietly(this, context, onSuccess, onError)

fun <T : Any> Observable<T>.subscribeWithProgress(context: Context, nextFun: ((T) -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    ObservableKt.subscribeWithProgress(this, context, nextFun, onError)

fun Completable.subscribeWithProgress(context: Context, onSuccess: (() -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    CompletableKt.subscribeWithProgress(this, context, onSuccess, onError)

/**
 * The only Single helper here; it returns a new Single, so the caller keeps chaining on the
 * result.
 */
fun <T : Any> Single<T>.applySchedulers(activity: RxAppCompatActivity): Single<T> = SingleKt.applySchedulers(this, activity)
