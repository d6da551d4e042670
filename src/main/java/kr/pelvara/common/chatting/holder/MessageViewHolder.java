/*
 * Base class for the chat-row holders. Each subclass is built on the row view, finds its own
 * layout by id, and reports through accepts which message type it draws. bind shows that layout
 * only for an accepted type, stores the message, lets the subclass fill its content, and then sets
 * up the stranger's name and profile picture. The protected helpers setSentAt, setReadCheck and
 * setErrorIcon read the stored message, so they work only after bind has called setMessage.
 */
package kr.pelvara.common.chatting.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.pelvara.common.ColorRes;
import kr.pelvara.common.DrawableRes;
import kr.pelvara.common.Gender;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.AppContextHolder;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.util.ContextUtilKt;

public abstract class MessageViewHolder {
    private final ViewGroup layout;
    protected Message message;
    private final Function0<Unit> notifyCallback;
    private final TextView textViewStrangerName;
    private final CircleImageView profileImage;

    public MessageViewHolder(View parentView,
                             final int layoutRes,
                             final Function0<Unit> notifyDataSetChanged) {
        notifyCallback = notifyDataSetChanged;
        layout = parentView.findViewById(layoutRes);
        // The name and profile views are looked up on the whole row, not inside layout, so every
        // holder built on the same row reaches the same two views.
        textViewStrangerName = parentView.findViewById(ViewIds.textViewStrangerName);
        profileImage = parentView.findViewById(ViewIds.imageViewProfile);
    }

    public abstract void bindContent(Message message);

    public final void bind(Message message) {
        final boolean visible = accepts(message.getMessageType());
        // A holder whose type does not match hides its layout and leaves the name and profile
        // views untouched, so only the accepting holder sets them.
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // The message is stored before bindContent because the subclass helpers read it
            // through getMessage.
            setMessage(message);
            bindContent(message);

            final boolean otherMessage = message.getMessageType().getOtherMessage();
            if (otherMessage) {
                // consecutive messages from the stranger show the name and profile only once
                if (message.getPreviousMessage() != null) {
                    // When the previous message is also from the stranger, the name is removed
                    // while the profile becomes INVISIBLE and so still keeps its space. The return
                    // skips the visibility lines at the end.
                    if (otherMessage == message.getPreviousMessage().getMessageType().getOtherMessage()) {
                        textViewStrangerName.setVisibility(View.GONE);
                        profileImage.setVisibility(View.INVISIBLE);
                        return;
                    }
                }

                textViewStrangerName.setText(UserSession.getPartnerNicknameOrDefault());
                // Any partner gender other than the exact FEMALE name gets the male border and
                // background colors.
                profileImage.setBorderColor(ContextUtilKt.getColor(
                        AppContextHolder.getContext(),
                        Gender.FEMALE.name().equals(UserSession.getPartnerGenderOrDefault()) ?
                                ColorRes.profile_border_female : ColorRes.profile_border_male
                ));
                profileImage.setCircleBackgroundColor(ContextUtilKt.getColor(
                        AppContextHolder.getContext(),
                        Gender.FEMALE.name().equals(UserSession.getPartnerGenderOrDefault()) ?
                                ColorRes.profile_background_female : ColorRes.profile_background_male
                ));
                Glide.with(profileImage)
                        .load(UserSession.getPartnerAvatarLinkOrDefault())
                        .into(profileImage);
            }
            // Reached for the first of a run of stranger messages, which shows both views, and for
            // messages that are not from the stranger, which hide both.
            profileImage.setVisibility(otherMessage ? View.VISIBLE : View.GONE);
            textViewStrangerName.setVisibility(otherMessage ? View.VISIBLE : View.GONE);
        }
    }

    protected final void setSentAt(TextView textViewSentAt) {
        // The pattern "a hh:mm" puts the AM/PM marker before a 12-hour clock in the default
        // locale, so 14:05 becomes PM 02:05 with English symbols.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a hh:mm");
        Date sentDate = getMessage().getCreatedAt();
        textViewSentAt.setText(simpleDateFormat.format(sentDate));
    }

    protected final void setErrorIcon(ImageView imageViewError) {
        imageViewError.setVisibility(getMessage().isError() ? View.VISIBLE : View.GONE);
    }

    public abstract boolean accepts(Message.MessageType messageType);

    protected final Function0<Unit> getNotifyCallback() {
        return notifyCallback;
    }

    protected final ViewGroup getLayout() {
        return layout;
    }

    protected final Message getMessage() {
        return message;
    }

    protected final void setMessage(Message message) {
        this.message = message;
    }

    protected final void setReadCheck(ImageView imageViewReadCheck) {
        final Message current = getMessage();
        if (current.isError()) {
            // error
            imageViewReadCheck.setVisibility(View.GONE);
        } else {
            imageViewReadCheck.setVisibility(View.VISIBLE);
            // Read wins over received, and received wins over sent. If none of the three flags is
            // set, the icon stays visible with whatever image it showed last.
            if (current.isRead()) {
                imageViewReadCheck.setImageResource(DrawableRes.read_check_read);
            } else if (current.isReceived()) {
                imageViewReadCheck.setImageResource(DrawableRes.read_check_received);
            } else if (current.isSent()) {
                imageViewReadCheck.setImageResource(DrawableRes.read_check_sent);
            }
        }
    }
}
