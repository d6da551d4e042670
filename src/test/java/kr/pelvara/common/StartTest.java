/*
 * Checks that the manifest's launcher entry is ChattingActivity, that starting it with the
 * launcher intent shows the disconnected state, and that tapping New chat shows a dialog.
 */
package kr.pelvara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The app starts as a device would start it, and the launcher opens the random-chat screen. */
public class StartTest extends HostTest {
    @Test
    public void launcherOpensRandomChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher query is limited to this package, and its first match is taken.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        assertEquals(ChattingActivity.class, type);
        // Built with the launcher intent, so getIntent in the activity returns it, as on a real
        // start.
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        settle();
        String shown = visibleText(activity.getWindow().getDecorView());
        System.out.println("=== " + activity.getTitle() + " ===\n" + shown);
        assertTrue(shown.contains(activity.getString(R.string.chat_state_disconnected)));
        // Once this device's FCM token is saved, "New chat" opens the gender dialog.
        myToken();
        activity.findViewById(R.id.buttonNewChat).performClick();
        settle();
        // The most recently shown dialog, which the tap on New chat should have opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("=== dialog ===\n" + visibleText(dialog.getWindow().getDecorView()));
        assertTrue(dialog.isShowing());
    }
}
