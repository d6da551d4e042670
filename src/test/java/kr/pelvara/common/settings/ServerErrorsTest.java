package kr.pelvara.common.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.setting.premium.AutoGreetingMessageActivity;
import kr.pelvara.common.util.ChatServiceProvider;

import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.HttpException;
import retrofit2.Response;

/** RetrofitManager's progress dialog and its dialogs for 400, 401, 426 and retry. */
public class ServerErrorsTest extends HostTest {
    private static final String TOO_SHORT = "nickname must have 2 to 20 characters";
    private final AutoGreetingMessageActivity host = Robolectric.buildActivity(AutoGreetingMessageActivity.class).setup().get();
    private final int[] errors = {0};
    private final Function0<Unit> onError = () -> {
        errors[0]++;
        return Unit.INSTANCE;
    };

    @After
    public void restore() throws Exception {
        server.setMinVersion(0);
    }

    @Test
    public void badRequestShowsServerMessageAfterProgress() {
        call("x", true, true, false);
        AlertDialog alert = nextDialog(null);
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(((ViewGroup) progress.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
        assertFalse(progress.isShowing());
        String shown = visibleText(alert.getWindow().getDecorView());
        assertTrue(shown.contains(host.getString(R.string.bad_request)));
        assertTrue(shown.contains(TOO_SHORT));
        assertEquals(0, errors[0]);
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, errors[0]);
    }

    @Test
    public void retryUpdateAndUnauthorizedDialogs() throws Exception {
        call("x", false, false, true);
        AlertDialog retry = nextDialog(null);
        String shown = visibleText(retry.getWindow().getDecorView());
        assertTrue(shown.contains(host.getString(R.string.retry_dialog_title)) && shown.contains(TOO_SHORT));
        click(retry, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = nextDialog(retry);
        assertTrue(visibleText(again.getWindow().getDecorView()).contains(TOO_SHORT));
        assertEquals(0, errors[0]);
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, errors[0]);

        server.setMinVersion(Integer.MAX_VALUE);
        call("Valid", false, true, true);
        AlertDialog update = nextDialog(again);
        assertTrue(visibleText(update.getWindow().getDecorView()).contains(host.getString(R.string.update_required_title)));
        click(update, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + host.getPackageName(), shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals(2, errors[0]);
        server.setMinVersion(0);

        actAs("");
        call("Valid", false, true, false);
        AlertDialog unauthorized = nextDialog(update);
        assertTrue(visibleText(unauthorized.getWindow().getDecorView()).contains(host.getString(R.string.unauthorized_title)));
        click(unauthorized, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.isFinishing());
        assertEquals(2, errors[0]);
    }

    @Test
    public void badRequestWithoutJsonBodyStillShowsItsDialogs() {
        RetrofitManager.INSTANCE.scheduleCompletable(host, Completable.error(httpError(400, "")), null, onError, false, true, false);
        AlertDialog empty = nextDialog(null);
        assertTrue(visibleText(empty.getWindow().getDecorView()).contains(host.getString(R.string.bad_request)));
        click(empty, DialogInterface.BUTTON_POSITIVE);
        RetrofitManager.INSTANCE.scheduleObservable(host, Observable.error(httpError(400, "<html>Bad Gateway</html>")),
                null, onError, false, true, true);
        AlertDialog retry = nextDialog(empty);
        String shown = visibleText(retry.getWindow().getDecorView());
        assertTrue(shown.contains(host.getString(R.string.retry_dialog_title)) && shown.contains(host.getString(R.string.bad_request)));
        assertEquals(1, errors[0]);
    }

    @Test
    public void errorDialogsOnHostsThatCannotDoTheirPart() {
        // A screen that is not an RxAppCompatActivity still finishes on 401.
        AppCompatActivity plain = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RetrofitManager.INSTANCE.scheduleCompletable(plain, Completable.error(httpError(401, "")), null, onError, false, true, false);
        click(nextDialog(null), DialogInterface.BUTTON_POSITIVE);
        assertTrue(plain.isFinishing());

        // No store app to open: the update button still reports the error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        RetrofitManager.INSTANCE.scheduleCompletable(host, Completable.error(httpError(426, "")), null, onError, false, true, false);
        click(nextDialog(null), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, errors[0]);

        // A context that cannot show the retry dialog gets the error at once.
        Context unthemed = new ContextThemeWrapper(host.getBaseContext(), android.R.style.Theme_DeviceDefault);
        RetrofitManager.INSTANCE.scheduleCompletable(unthemed, Completable.error(httpError(500, "")), null, onError, false, true, true);
        RetrofitManager.INSTANCE.scheduleObservable(unthemed, Observable.error(httpError(500, "")), null, onError, false, true, true);
        await(() -> errors[0] == 3);
    }

    private static HttpException httpError(int code, String body) {
        return new HttpException(Response.error(code, ResponseBody.create(body, null)));
    }

    private static AlertDialog nextDialog(Dialog previous) {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void call(String nickname, boolean progress, boolean alert, boolean retry) {
        RetrofitManager.INSTANCE.scheduleCompletable(host, ChatServiceProvider.chatService().updateNickname(nickname),
                null, onError, progress, alert, retry);
    }
}
