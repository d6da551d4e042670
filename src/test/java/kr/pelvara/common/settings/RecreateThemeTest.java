package kr.pelvara.common.settings;

import static org.junit.Assert.*;

import androidx.appcompat.app.AppCompatDelegate;

import kr.pelvara.common.HostTest;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.NoticeEvent;
import kr.pelvara.common.setting.premium.AutoGreetingMessageActivity;
import kr.pelvara.common.util.Prefs;
import kr.pelvara.common.util.ThemeManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J33: a NoticeEvent recreates a screen built on RecreateActivity; ThemeManager applies the stored theme. */
public class RecreateThemeTest extends HostTest {
    @Test
    public void noticeRecreatesScreenAndStoredThemeApplies() {
        ActivityController<AutoGreetingMessageActivity> screen = Robolectric.buildActivity(AutoGreetingMessageActivity.class).setup();
        AutoGreetingMessageActivity first = screen.get();
        EventBus.getInstance().post(new NoticeEvent());
        await(() -> first.isDestroyed());
        assertNotSame(first, screen.get());

        Prefs.putString("theme.mode", "DARK");
        ThemeManager.applyDefaultTheme();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Prefs.putString("theme.mode", "DEFAULT");
        ThemeManager.applyDefaultTheme();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
