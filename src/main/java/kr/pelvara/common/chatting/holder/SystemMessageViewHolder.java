/*
 * Shows a SYSTEM-type message by writing the message content into its text view.
 */
package kr.pelvara.common.chatting.holder;

import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.chatting.Message;

public final class SystemMessageViewHolder extends MessageViewHolder {
    private final TextView systemText;

    public SystemMessageViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, ViewIds.layoutSystemMessage, notifyDataSetChanged);
        systemText = parentView.findViewById(ViewIds.textViewMessageSystem);
    }

    @Override
    public void bindContent(Message message) {
        bindSystem(message);
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.SYSTEM == messageType;
    }

    public void bindSystem(final Message message) {
        // No time, read mark or error icon is set here. Besides this text, the only views changed
        // for the message are the layout and the stranger's name and profile views handled by the
        // base bind.
        systemText.setText(message.getContent());
    }
}
