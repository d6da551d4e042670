package kr.pelvara.common.chatting.holder;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.chatting.Message;

/**
 * Fallback for message types this app cannot display. It shows only the receive time and makes
 * this holder's own layout clickable.
 */
public final class UnknownMessageViewHolder extends MessageViewHolder {
    private final TextView receivedAt;
    private final View itemView;

    public UnknownMessageViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, ViewIds.layoutUnknownMessage, notifyDataSetChanged);
        // Only this holder's layout gets the click listener, so the shared row does not keep it
        // when it later shows another type.
        itemView = getLayout();
        receivedAt = parentView.findViewById(ViewIds.textViewUnknownReceivedAt);
    }

    @Override
    public void bindContent(Message message) {
        // Same "a hh:mm" format as setSentAt, e.g. "PM 03:07".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a hh:mm");
        receivedAt.setText(simpleDateFormat.format(message.getCreatedAt()));
        // unsupported message types send the user to the store page to update the app
        itemView.setOnClickListener(v -> {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id="
                    + itemView.getContext().getPackageName()));
            itemView.getContext().startActivity(marketIntent);
        });
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.UNKNOWN == messageType;
    }
}
