package kr.pelvara.common.settings;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.NoticeEvent;
import kr.pelvara.common.setting.premium.AutoGreetingMessageActivity;
import kr.pelvara.common.util.Prefs;
import kr.pelvara.common.util.ThemeManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A NoticeEvent recreates a screen built on RecreateActivity; ThemeManager applies the stored theme. */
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

    /** A screen opened with DARK stored is dark, with LIGHT light, and text stays readable on both chat bubbles. */
    @Test
    public void storedThemeDecidesHowScreensLook() {
        float[] dark = opened("DARK"), light = opened("LIGHT");
        assertTrue("theme background", dark[0] < 0.1 && light[0] > 0.9);
        for (float[] look : new float[][] {dark, light}) {
            assertTrue("chatBubbleOther", Math.abs(look[1] - look[2]) > 0.4);
            assertTrue("chatBubbleMe", Math.abs(look[1] - look[3]) > 0.4);
        }
    }

    /** Luminance of a screen's background, of its plain text and of the two chat bubbles, with the theme stored. */
    private static float[] opened(String mode) {
        Prefs.putString("theme.mode", mode);
        ThemeManager.applyDefaultTheme();
        // Only created: idling would run the recreation AppCompat posts for open screens on a night-mode change.
        AutoGreetingMessageActivity a = Robolectric.buildActivity(AutoGreetingMessageActivity.class).create().get();
        TypedValue background = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        return new float[] {Color.luminance(background.data), Color.luminance(new TextView(a).getCurrentTextColor()),
                Color.luminance(a.getColor(R.color.chatBubbleOther)), Color.luminance(a.getColor(R.color.chatBubbleMe))};
    }
}
