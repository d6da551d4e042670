/*
 * Walks the bulk message screen through its checks in order: no options chosen, too few points,
 * then empty content; only after those does it send. The needed points shown are count times a
 * per-message price of 5, as 10 gives 50 and 50 gives 250, next to the current balance. One female
 * user is made on the server first, so a send to all females reaches her, and her nickname appears
 * in the success toast.
 */
package kr.pelvara.common.settings;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import kr.pelvara.common.HostTest;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.message.BulkMessageActivity;
import kr.pelvara.common.util.ChatServiceProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Bulk message options, cost = count x price, the checks, sending and the reloaded points. */
public class BulkMessageTest extends HostTest {
    @Test
    public void bulkMessageChecksCostThenSends() throws Exception {
        // A number used in the nickname, message and purchase-free keys so runs do not collide on
        // the server.
        long n = System.nanoTime() % 1_000_000;
        server.grant(UserSession.getUniqueKey(), 60, false);
        String her = "bulk-her-" + n;
        server.grant(her, 10, false);
        // Connecting then disconnecting with gender FEMALE sets her up as a female user the send
        // can target.
        asOther(her, "POST", "api/v3/connect", "{\"gender\":\"FEMALE\",\"preferredGender\":\"FEMALE\"}");
        asOther(her, "POST", "api/v2/disconnect", "{}");
        asOther(her, "PUT", "api/v1/ranchatusers/nickname", "{\"nickname\":\"Bulk" + n + "\"}");

        BulkMessageActivity a = Robolectric.buildActivity(BulkMessageActivity.class).setup().get();
        TextView need = a.findViewById(ViewIds.text_need_point);
        String fmt = a.getString(StringRes.need_bulk_message_point);
        // Before any option is chosen the need is 0, shown beside the granted balance of 60.
        await(() -> need.getText().toString().equals(String.format(fmt, 0, 60)));

        a.findViewById(ViewIds.button_send).performClick();
        assertEquals(a.getString(StringRes.select_all_options), ShadowToast.getTextOfLatestToast());
        a.findViewById(ViewIds.radio_female).performClick();
        a.findViewById(ViewIds.radio_target_all).performClick();
        // 50 messages at 5 points each need 250, more than 60, so sending gives not_enough_point;
        // 10 need 50, which 60 covers.
        a.findViewById(ViewIds.radio_count_50).performClick();
        assertEquals(String.format(fmt, 250, 60), need.getText().toString());
        a.findViewById(ViewIds.button_send).performClick();
        assertEquals(a.getString(StringRes.not_enough_point), ShadowToast.getTextOfLatestToast());
        a.findViewById(ViewIds.radio_count_10).performClick();
        assertEquals(String.format(fmt, 50, 60), need.getText().toString());
        a.findViewById(ViewIds.button_send).performClick();
        assertEquals(a.getString(StringRes.empty_message_content), ShadowToast.getTextOfLatestToast());

        EditText content = a.findViewById(ViewIds.edit_content);
        content.setText("Hello all " + n);
        a.findViewById(ViewIds.button_send).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Bulk" + n));
        // The toast's first line is the success text and each further line is one recipient, so
        // lines.length - 1 is the recipient count passed into the format.
        String[] lines = ShadowToast.getTextOfLatestToast().split("\n");
        assertEquals(a.getString(StringRes.success_bulk_message, lines.length - 1, "").trim(), lines[0]);
        assertEquals("", content.getText().toString());
        int left = ChatServiceProvider.chatService().getRanchatUser().blockingFirst().getPoint();
        // Only checks that at least 5 points were taken; the label must then show the need of 50
        // beside the new balance.
        assertTrue(left <= 55);
        await(() -> need.getText().toString().equals(String.format(fmt, 50, left)));
        assertTrue(asOther(her, "GET", "api/v1/messages", null).contains("Hello all " + n));
    }
}
