/*
 * Opens the avatar picker and checks the server-supplied grid of eight and the mixed-gender notice
 * dialog. Tapping a grid cell posts an AvatarSelectedEvent with the link, stores the gender in
 * Prefs, closes the screen, and saves the same link as the user's avatar on the server.
 */
package kr.pelvara.common.settings;

import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import kr.pelvara.common.HostTest;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.avatar.AvatarSelectActivity;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.AvatarSelectedEvent;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The avatar grid from the server, mixed-gender notice, selecting one saves it on the server and locally. */
public class AvatarSelectTest extends HostTest {
    @Test
    public void selectedAvatarIsSavedAndAnnounced() throws Exception {
        List<String> links = new ArrayList<>();
        // Subscribed before the activity starts so no event is missed, and disposed after the
        // first one so later tests add nothing to this list.
        Disposable events = EventBus.getInstance().observeEvent(AvatarSelectedEvent.class).subscribe(e -> links.add(e.getLink()));
        AvatarSelectActivity a = Robolectric.buildActivity(AvatarSelectActivity.class).setup().get();
        RecyclerView grid = a.findViewById(ViewIds.avatarRecyclerView);
        // The adapter is set only once the avatar list has come back, so the grid and the notice
        // are checked after it.
        await(() -> grid.getAdapter() != null);
        assertTrue(visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(a.getString(StringRes.avatar_select_message)));
        assertEquals(8, grid.getAdapter().getItemCount());

        // Position 5 is the sixth cell, which is why the link must end in avatar-6.png.
        AutoGreetingTest.row(grid, 5).performClick();
        await(() -> !links.isEmpty());
        events.dispose();
        assertTrue(links.get(0).endsWith("/avatar-6.png"));
        assertEquals("FEMALE", Prefs.getString("last.gender2", null));
        assertTrue(a.isFinishing());
        assertEquals(links.get(0), ChatServiceProvider.chatService().getRanchatUser().blockingFirst().getAvatarLink());
    }
}
