/*
 * Checks the premium auto-greeting screen: greetings already in the local database are listed, and
 * a blank greeting is not saved. A saved greeting is stored, listed and also turns the
 * auto-greeting switch and its pref on; deleting asks for confirmation, and the switch writes its
 * state to Prefs. The row helper lays a RecyclerView out so its rows exist, and AvatarSelectTest
 * reuses it.
 */
package kr.pelvara.common.settings;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import kr.pelvara.common.HostTest;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.entity.dao.AutoGreetingMessageManager;
import kr.pelvara.common.setting.premium.AutoGreetingMessageActivity;
import kr.pelvara.common.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Greetings listed from the local database, added through the dialog, deleted on confirm; the switch is saved. */
public class AutoGreetingTest extends HostTest {
    @Test
    public void greetingsListAddDeleteAndSwitch() {
        // Inserted before the activity starts, so the list must load it from the database.
        AutoGreetingMessageManager.INSTANCE.addMessage("Stored hello");
        AutoGreetingMessageActivity a = Robolectric.buildActivity(AutoGreetingMessageActivity.class).setup().get();
        RecyclerView list = a.findViewById(ViewIds.messageList);
        assertEquals("Stored hello", text(row(list, 0)));
        Switch toggle = a.findViewById(ViewIds.autoGreetingSwitch);
        assertFalse(toggle.isChecked());

        a.findViewById(ViewIds.addButton).performClick();
        settle();
        View dialog = a.getSupportFragmentManager().findFragmentByTag("AddAutoGreetingDialog").getView();
        assertButtonsShown(dialog);
        ((EditText) dialog.findViewById(ViewIds.messageEdit)).setText("   ");
        dialog.findViewById(ViewIds.saveButton).performClick();
        assertEquals(1, AutoGreetingMessageManager.INSTANCE.getAllMessages().size());
        ((EditText) dialog.findViewById(ViewIds.messageEdit)).setText("New greeting");
        dialog.findViewById(ViewIds.saveButton).performClick();
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(toggle.isChecked());
        assertTrue(Prefs.getBoolean("auto.greeting.message", false));

        // Tapping a row's text asks first; the positive button deletes it. Row 0 is "Stored
        // hello", since "New greeting" is what remains.
        row(list, 0).findViewById(ViewIds.messageText).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, AutoGreetingMessageManager.INSTANCE.getAllMessages().size());
        assertEquals("New greeting", AutoGreetingMessageManager.INSTANCE.getAllMessages().get(0).getMessage());

        // Switching off is read back with a default of true, so the assert only passes if false
        // was actually written.
        toggle.performClick();
        assertFalse(Prefs.getBoolean("auto.greeting.message", true));
    }

    /**
     * Reads the messageText label of one row.
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(ViewIds.messageText)).getText().toString();
    }

    /** Lays the list out and returns the row at a position. */
    static View row(RecyclerView list, int position) {
        // Without a measure and layout pass, the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition returns null; a position outside the laid-out area
        // fails the same way.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
