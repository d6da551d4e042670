/*
 * Runs Rx network calls from the main thread with an optional transparent spinner, a retry prompt
 * and status-specific alerts, and builds the single Retrofit client for the chat API. A schedule
 * call posts the subscription to the main thread; the subscribe helper then creates the spinner,
 * ties its dismissal to the activity's ON_DESTROY, and subscribes on the io scheduler with
 * callbacks observed back on the main thread. A failure goes to the retry dialog when enabled,
 * else to a status alert for 400, 401 or 426, else to onError. Retry buttons re-enter the schedule
 * methods, so a retried call takes the same path with retry and error alerts switched on.
 */
package kr.pelvara.common.http

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kr.pelvara.common.R
import kr.pelvara.common.chatting.http.ChattingApi
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.common.UserSession
import kr.pelvara.common.util.DeviceSecurity
import kr.pelvara.common.util.Prefs
import kr.pelvara.common.util.getVersionCode
import kr.pelvara.common.util.isGooglePlayServicesAvailable
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {

    /**
     * Parses error bodies in parseServerMessage and handleSpecificCode; unlike the converter's
     * Gson it has no date format set.
     */
    private val gson = Gson()

    /**
     * Assigned only in initRetrofit, which the init block calls before any member of the object
     * can be reached.
     */
    private lateinit var chattingRetrofit: Retrofit

    /**
     * Runs on first access to RetrofitManager, so chattingRetrofit is always set before
     * getChattingApi can use it.
     */
    init {
        initRetrofit()
    }

    /**
     * The work is posted to the main thread because the spinner Dialog and the lifecycle observer
     * are created there. The returned Disposable belongs to that posted task: disposing it before
     * the task runs prevents the subscription, but afterwards it does not cancel the request,
     * since subscribeWithDialog keeps no handle to its subscription.
     */
    fun <T : Any> scheduleObservable(
        context: Context,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgressDialog: Boolean = false,
        showErrorAlertDialog: Boolean = true,
        showRetryDialog: Boolean = false
    ): Disposable = AndroidSchedulers.mainThread().scheduleDirect({
        this.subscribeWithDialog(context, showProgressDialog, observable, onSuccess, showRetryDialog, onError, showErrorAlertDialog)
    })

    fun scheduleCompletable(
        context: Context,
        completable: Completable,
        onSuccess: (() -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgressDialog: Boolean = false,
        showErrorAlertDialog: Boolean = true,
        showRetryDialog: Boolean = false
    ): Disposable = AndroidSchedulers.mainThread().scheduleDirect({
        subscribeCompletableWithDialog(context, showProgressDialog, completable, onSuccess, showRetryDialog, onError, showErrorAlertDialog)
    })

    /**
     * Differs from scheduleObservable only in showing the progress dialog by default.
     */
    fun <T : Any> requestObservable(
        context: Context,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgressDialog: Boolean = true,
        showErrorAlertDialog: Boolean = true,
        showRetryDialog: Boolean = false
    ): Disposable = scheduleObservable(
        context,
        observable,
        onSuccess,
        onError,
        showProgressDialog,
        showErrorAlertDialog,
        showRetryDialog
    )

    private fun <T : Any> subscribeWithDialog(
        context: Context,
        showProgressDialog: Boolean,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)?,
        showRetryDialog: Boolean,
        onError: (() -> Unit)?,
        showErrorAlertDialog: Boolean
    ) {
        // Built even when it will not be shown, so the completion and error paths can test
        // isShowing without a null case.
        val progressDialog = Dialog(context)
        // For an RxAppCompatActivity that is already finishing, no spinner window is attached.
        if (showProgressDialog && isAvailable(context)) {
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            progressDialog.setContentView(ProgressBar(context))
            progressDialog.show()
            // Back presses and outside touches cannot close it, so only completion, the error
            // handlers or ON_DESTROY remove it.
            progressDialog.setCancelable(false)
            // Transparent decor and window backgrounds plus zero dim leave only the bare
            // ProgressBar visible.
            progressDialog.window!!.decorView.setBackgroundResource(R.color.transparent)
            progressDialog.window!!.setDimAmount(0f)
            progressDialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        }

        // Other contexts get no observer, so their spinner is removed only by the subscription's
        // own callbacks.
        if (context is RxAppCompatActivity) {
            context.lifecycle.addObserver(object : LifecycleObserver {

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    progressDialog.takeIf { it.isShowing }?.dismiss()
                }
            })
        }

        // Upstream work runs on the io scheduler; every callback below runs on the main thread,
        // where the dialog and views may be touched.
        observable.subscribeOn(
            Schedulers.io()
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            { result ->
                this.deliverResult(onSuccess, result)
            }, { throwable ->
                this.handleObservableError(showProgressDialog, progressDialog, showRetryDialog, context, observable, onSuccess, onError, showErrorAlertDialog, throwable)
            }, {
                // The spinner goes away only on completion, so onSuccess runs once per emitted
                // item while it is still up, and a source that never completes keeps it showing.
                this.dismissDialog(showProgressDialog, progressDialog)
            })
    }

    private fun <T> deliverResult(
        onSuccess: ((T) -> Unit)?,
        result: T
    ) {
        onSuccess?.invoke(result)
    }

    private fun <T : Any> handleObservableError(
        showProgressDialog: Boolean,
        progressDialog: Dialog,
        showRetryDialog: Boolean,
        context: Context,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)?,
        onError: (() -> Unit)?,
        showErrorAlertDialog: Boolean,
        throwable: Throwable
    ) {
        if (showProgressDialog && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        when {
            // The retry prompt takes precedence over the status alerts; retryDialog still sends
            // 426 to handleSpecificCode itself.
            showRetryDialog -> retryDialog(context, observable, onSuccess, onError, showProgressDialog, throwable as Exception)
            // handleSpecificCode returns true only for 400, 401 and 426, after showing its alert,
            // and onError is then left to that alert's button (never called for 401). Example: a
            // 404 with retry off shows nothing and calls onError at once.
            throwable is HttpException && showErrorAlertDialog && handleSpecificCode(context, throwable, onError) -> Unit
            else -> onError?.invoke()
        }
    }

    private fun dismissDialog(
        showProgressDialog: Boolean,
        progressDialog: Dialog
    ) {
        if (showProgressDialog && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Completable counterpart of subscribeWithDialog; with no onNext, success and spinner removal
     * both happen in completeAndDismiss.
     */
    private fun subscribeCompletableWithDialog(
        context: Context,
        showProgressDialog: Boolean,
        completable: Completable,
        onSuccess: (() -> Unit)?,
        showRetryDialog: Boolean,
        onError: (() -> Unit)?,
        showErrorAlertDialog: Boolean
    ) {
        val progressDialog = Dialog(context)
        if (showProgressDialog && isAvailable(context)) {
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            progressDialog.setContentView(ProgressBar(context))
            progressDialog.show()
            progressDialog.setCancelable(false)
            progressDialog.window!!.decorView.setBackgroundResource(R.color.transparent)
            progressDialog.window!!.setDimAmount(0f)
            progressDialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        }

        if (context is RxAppCompatActivity) {
            context.lifecycle.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    progressDialog.takeIf { it.isShowing }?.dismiss()
                }
            })
        }

        completable.subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()).subscribe({
            this.completeAndDismiss(onSuccess, showProgressDialog, progressDialog)
        }, {
            this.handleCompletableError(showProgressDialog, progressDialog, showRetryDialog, context, completable, onSuccess, onError, showErrorAlertDialog, it)
        })
    }

    private fun completeAndDismiss(
        onSuccess: (() -> Unit)?,
        showProgressDialog: Boolean,
        progressDialog: Dialog
    ) {
        // onSuccess runs before the spinner is dismissed.
        onSuccess?.invoke()
        if (showProgressDialog && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    private fun handleCompletableError(
        showProgressDialog: Boolean,
        progressDialog: Dialog,
        showRetryDialog: Boolean,
        context: Context,
        completable: Completable,
        onSuccess: (() -> Unit)?,
        onError: (() -> Unit)?,
        showErrorAlertDialog: Boolean,
        throwable: Throwable
    ) {
        if (showProgressDialog && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        when {
            // Same precedence as handleObservableError: retry prompt, then status alert, then
            // onError.
            showRetryDialog -> retryDialog(context, completable, onSuccess, onError, showProgressDialog, throwable as Exception)
            throwable is HttpException && showErrorAlertDialog && handleSpecificCode(context, throwable, onError) -> Unit
            else -> onError?.invoke()
        }
    }

    /**
     * Re-enters scheduleCompletable with error alerts and retry both on, whatever the first call
     * used, so a failed retry offers retry again; a Retrofit-made Completable is cold, so
     * subscribing again sends the request again.
     */
    private fun onRetryCompletableClick(context: Context, completable: Completable, onSuccess: (() -> Unit)?, onError: (() -> Unit)?, showProgressDialog: Boolean, dialog: DialogInterface, which: Int) {
        scheduleCompletable(context, completable, onSuccess, onError, showProgressDialog, true, true)
    }

    /**
     * Cancel ends the retry loop by handing the failure to the caller.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onCancelCompletableClick(onError: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onError?.invoke()
    }

    /**
     * Observable counterpart of onRetryCompletableClick, with the same forced alert and retry
     * flags.
     */
    private fun <T : Any> onRetryObservableClick(context: Context, observable: Observable<T>, onSuccess: ((T) -> Unit)?, onError: (() -> Unit)?, showProgressDialog: Boolean, dialog: DialogInterface, which: Int) {
        scheduleObservable(context, observable, onSuccess, onError, showProgressDialog, true, true)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCancelObservableClick(onError: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onError?.invoke()
    }

    /**
     * Supplies the retry dialog's text for a 400 by reading the error body as ErrorDto. OkHttp's
     * string() consumes the body, so it can be read only once per response.
     */
    private fun parseServerMessage(e: HttpException): String {
        val message = try {
            e.response()?.errorBody()?.string()?.let {
                gson.fromJson(
                    it,
                    ErrorDto::class.java
                )?.message
            }
        } catch (ex: Exception) {
            null
        }
        // Gson gives null for an empty body and can leave the non-null Kotlin property null when
        // the JSON has no message; both, and an unreadable or non-JSON body, fall back here.
        return message ?: AppContextHolder.getString(R.string.bad_request)
    }

    /**
     * Picks the retry dialog's message: connection and DNS failures and timeouts get fixed
     * strings, 400 the server's own message, 401, 404 and 500 fixed strings, and any other status
     * or exception its own message, which may be null. Example: an HttpException with code 503
     * shows that exception's message text.
     */
    private fun resolveErrorMessage(e: Exception): String? {
        return when (e) {
            is ConnectException, is UnknownHostException -> return AppContextHolder.getString(R.string.network_error)
            is HttpException -> when (e.code()) {
                HttpURLConnection.HTTP_BAD_REQUEST -> parseServerMessage(e)
                HttpURLConnection.HTTP_UNAUTHORIZED -> AppContextHolder.getString(R.string.unauthorized_error)
                HttpURLConnection.HTTP_NOT_FOUND -> AppContextHolder.getString(R.string.not_found_error)
                HttpURLConnection.HTTP_INTERNAL_ERROR -> AppContextHolder.getString(R.string.server_error)
                else -> e.message
            }
            is SocketTimeoutException -> AppContextHolder.getString(R.string.timeout_error)
            else -> e.message
        }
    }

    /**
     * Shows a non-cancelable alert for 400, 401 and 426 (HTTP Upgrade Required) and returns true;
     * other codes show nothing and return false, so the caller falls back to onError. The button
     * does the follow-up: 400 calls onError, 401 finishes the activity, and 426 opens the store
     * and then calls onError.
     */
    private fun handleSpecificCode(context: Context, e: HttpException, onError: (() -> Unit)?): Boolean {
        var message: String? = null
        var buttonText: String? = null
        var errorTitle: String? = null
        val onClickListener = when (e.code()) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                errorTitle = AppContextHolder.getString(R.string.bad_request)
                try {
                    // An empty body or one without a message gives an empty message; only a read
                    // or parse exception leads to the catch below.
                    message = e.response()?.errorBody()?.string()?.let {
                        gson.fromJson(
                            it,
                            ErrorDto::class.java
                        )?.message
                    } ?: ""
                } catch (ex: Exception) {
                    // If the body cannot be read or is not JSON, the HTTP status line text is
                    // shown instead.
                    message = e.message()
                    ex.printStackTrace()
                }
                buttonText = AppContextHolder.getString(R.string.confirm)
                DialogInterface.OnClickListener { dialog, which -> onDismissClick(onError, dialog, which) }
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                errorTitle = AppContextHolder.getString(R.string.unauthorized_title)
                message = AppContextHolder.getString(R.string.unauthorized_error)
                buttonText = AppContextHolder.getString(R.string.confirm)
                DialogInterface.OnClickListener { dialog, which -> onFinishClick(context, dialog, which) }
            }
            426 -> {
                errorTitle = AppContextHolder.getString(R.string.update_required_title)
                message = AppContextHolder.getString(R.string.update_required_message)
                buttonText = AppContextHolder.getString(R.string.update)
                DialogInterface.OnClickListener { dialog, which -> onOpenMarketClick(context, onError, dialog, which) }
            }
            else -> null
        }

        // Unlisted codes leave before any dialog is built.
        if (onClickListener == null) return false
        // If the alert cannot be shown, for example on a context without an AppCompat theme, the
        // message appears as a short toast; the button action, and so onError, never runs, yet
        // true is still returned.
        try {
            AlertDialog.Builder(context).apply {
                setTitle(errorTitle)
                setMessage(message)
                setCancelable(false)
                setPositiveButton(buttonText, onClickListener)
            }.show()
        } catch (ex: Exception) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    private fun onDismissClick(onError: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onError?.invoke()
    }

    /**
     * Used for 401: finishes the activity without calling onError, and does nothing when the
     * context is not an Activity.
     */
    private fun onFinishClick(context: Context, dialog: DialogInterface, which: Int) {
        (context as? Activity)?.finish()
    }

    private fun onOpenMarketClick(context: Context, onError: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        // Opens the store listing for this package, when a store app is there; onError then runs
        // right away, without waiting for the user to return.
        try {
            Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("market://details?id=" + context.packageName) }.let { context.startActivity(it) }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
        onError?.invoke()
    }

    /**
     * All three timeouts are 15 seconds, so a stalled call usually fails with
     * SocketTimeoutException, which the retry dialog shows as its timeout text. The base URL comes
     * from the chat.server.url system property with a built-in default, and the converter's Gson
     * reads dates with milliseconds and an RFC 822 zone such as +0900.
     */
    private fun initRetrofit() {
        val okHttpClient = OkHttpClient.Builder()
            .readTimeout(15L, TimeUnit.SECONDS)
            .connectTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS).apply {
                addInterceptor(HeaderInterceptor())
            }
        chattingRetrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("chat.server.url", "https://api.service.example/"))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()))
            .client(okHttpClient.build())
            .build()
    }

    /**
     * True for any context that is not an RxAppCompatActivity, including null, and for one that is
     * not finishing.
     */
    private fun isAvailable(context: Context?): Boolean {
        return context !is RxAppCompatActivity || !context.isFinishing
    }

    private fun <T : Any> retryDialog(
        context: Context,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)?,
        onError: (() -> Unit)?,
        showProgressDialog: Boolean,
        exception: Exception
    ) {
        // For a finishing activity, no dialog is shown and onError is not called either.
        if (!isAvailable(context)) return
        if (exception is HttpException) {
            // 426 always gets the update alert rather than a retry prompt, even when
            // showErrorAlertDialog is false.
            if (exception.code() == 426) {
                handleSpecificCode(context, exception, onError)
                return
            }
        }
        try {
            AlertDialog.Builder(context).apply {
                setTitle(R.string.retry_dialog_title)
                // A null message from resolveErrorMessage leaves a dialog with only the title and
                // buttons.
                setMessage(resolveErrorMessage(exception))
                setCancelable(false)
                setPositiveButton(R.string.retry) { dialog, which -> onRetryObservableClick(context, observable, onSuccess, onError, showProgressDialog, dialog, which) }
                setNegativeButton(R.string.cancel) { dialog, which -> onCancelObservableClick(onError, dialog, which) }
            }.show()
        } catch (e: Exception) {
            // No dialog could be shown, so the caller gets its error result at once.
            onError?.invoke()
        }
    }

    /**
     * Completable counterpart of the retryDialog above, with the same finishing-activity and 426
     * rules.
     */
    private fun retryDialog(
        context: Context,
        completable: Completable,
        onSuccess: (() -> Unit)?,
        onError: (() -> Unit)?,
        showProgressDialog: Boolean,
        exception: Exception
    ) {
        if (!isAvailable(context)) return
        if (exception is HttpException) {
            if (exception.code() == 426) {
                handleSpecificCode(context, exception, onError)
                return
            }
        }
        try {
            AlertDialog.Builder(context).apply {
                setTitle(R.string.retry_dialog_title)
                setMessage(resolveErrorMessage(exception))
                setCancelable(false)
                setPositiveButton(R.string.retry) { dialog, which -> onRetryCompletableClick(context, completable, onSuccess, onError, showProgressDialog, dialog, which) }
                setNegativeButton(R.string.cancel) { dialog, which -> onCancelCompletableClick(onError, dialog, which) }
            }.show()
        } catch (e: Exception) {
            // No dialog could be shown, so the caller gets its error result at once.
            onError?.invoke()
        }
    }

    @Synchronized
    fun getChattingApi(): ChattingApi = chattingRetrofit.create(ChattingApi::class.java)

    /**
     * Adds client identity headers to each request of this client. Every value is read when the
     * request is sent, so locale, language or token changes apply to the next request without
     * rebuilding the client, and the root, VPN and Play services checks run again for each
     * request. Flags go out as the strings true or false, and a missing saved language is sent as
     * none.
     */
    class HeaderInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response = chain.request().newBuilder()
            .addHeader("USER-LOCALE", UserSession.getLocale().language)
            .addHeader("USER-COUNTRY", UserSession.getLocale().country)
            .addHeader("USER-UNIQUE-KEY", UserSession.getUniqueKey())
            .addHeader("USER-DEVICE", Build.DEVICE)
            .addHeader("USER-MANUFACTURER", Build.MANUFACTURER)
            .addHeader("USER-LANGUAGE", Prefs.getString("priority.select.language", "none"))
            .addHeader("USER-VERSION", AppContextHolder.getContext().getVersionCode().toString())
            .addHeader("USER-CLIENT", AppContextHolder.getString(R.string.client_type))
            .addHeader("USER-TOKEN", Prefs.getString("fcm.token", ""))
            .addHeader("USER-ROOTING", if (DeviceSecurity.isRooted()) "true" else "false")
            .addHeader("USER-PLAY-STORE", if (AppContextHolder.getContext().isGooglePlayServicesAvailable()) "true" else "false")
            .addHeader("X-USER-USING-VPN", if (DeviceSecurity.isVpnActive()) "true" else "false")
            .build()
            .let(chain::proceed)
    }

    @Keep
    data class ErrorDto(val message: String)
}
