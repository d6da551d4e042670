/*
 * Renders the user's own image message that carries a viewing timeout. It does the same sizing,
 * Glide load, time, read mark and error icon as the plain image holder, and adds a caption with
 * the timeout divided into seconds. Retrying from the error icon resends with the timeout flag set
 * to true. A tap on the image opens PhotoViewActivity with the timeout only while the message has
 * no viewing time recorded. It then stores that time on the message, so later taps show a toast
 * instead.
 */
package kr.pelvara.common.chatting.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.chatting.ChatMessageSender;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.AppContextHolder;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.photo.PhotoViewActivity;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.DpConverter;

public final class ImageTimeoutViewHolder extends MessageViewHolder {
    private final ImageView readCheck;
    private final TextView sentAt;
    private final ImageView errorImage;
    private final ImageView messageImage;
    private final TextView descriptionText;
    private final TextView gifMark;

    public ImageTimeoutViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, ViewIds.layoutMeImageTimeout, notifyDataSetChanged);
        readCheck = parentView.findViewById(ViewIds.imageViewImageTimeoutReadCheck);
        sentAt = parentView.findViewById(ViewIds.textViewImageTimeoutSentAt);
        errorImage = parentView.findViewById(ViewIds.imageViewImageTimeoutError);
        messageImage = parentView.findViewById(ViewIds.imageViewMessageTimeoutMe);
        descriptionText = parentView.findViewById(ViewIds.textViewMeTimeoutImageDescription);
        gifMark = parentView.findViewById(ViewIds.textViewMeTimeoutGifMark);
    }

    @Override
    public void bindContent(Message message) {
        bindImage(message);
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.ME_IMAGE_TIME_OUT == messageType;
    }

    public void bindImage(final Message message) {
        final MediaEntity photo = message.getMedia();
        final float width = DpConverter.instance.dpToPx(180f);
        // The height keeps the media's aspect ratio against the 180dp width; for example, an image
        // 400 wide and 800 high gets a height twice its pixel width.
        final float height = width * photo.getHeight() / photo.getWidth();
        gifMark.setVisibility(photo.isGif() ? View.VISIBLE : View.GONE);
        String format = AppContextHolder.getString(StringRes.n_seconds_timeout_message);
        // The timeout is unboxed and divided by 1000 with integer division, so 10000 is shown as
        // 10 and 1500 as 1.
        String description = String.format(format, message.getTimeout() / 1000);
        descriptionText.setText(description);
        messageImage.getLayoutParams().width = (int) width;
        messageImage.getLayoutParams().height = (int) height;
        // Clearing first cancels a pending load from an earlier message on this view, so that load
        // cannot replace the new picture.
        Glide.with(getLayout().getContext()).clear(messageImage);
        Glide.with(getLayout().getContext())
                .asBitmap()
                .load(photo.getUri())
                .into(messageImage);

        setSentAt(sentAt);
        setReadCheck(readCheck);
        setErrorIcon(errorImage);
        errorImage.setOnClickListener(v -> {
                // The row is marked as sending and redrawn before the send starts, and true is
                // passed as the third argument of sendImage. The refresh callback fills both
                // trailing callback parameters.
                message.setSending(true);
                message.setError(false);
                message.setCreatedAt(new Date());
                getNotifyCallback().invoke();
                ChatMessageSender.INSTANCE.sendImage(getLayout().getContext(), message, true, getNotifyCallback(), getNotifyCallback());
        });

        messageImage.setOnClickListener(v -> {
            // a timed-out image can be opened only once
            if (message.getViewedAt() != 0L) {
                Context context = getLayout().getContext();
                if (context != null) {
                    // the duration is the short default
                    ContextUtilKt.showToast(context, StringRes.timeout_image_already_viewed, Toast.LENGTH_SHORT);
                }
            } else {
                // The timeout goes along as a long extra next to the photo URI. This branch runs
                // only while viewedAt is still zero.
                Intent photoIntent = new Intent(getLayout().getContext(), PhotoViewActivity.class);
                PhotoViewActivity.ExtraKeys extras = PhotoViewActivity.EXTRAS;
                photoIntent.putExtra(extras.getPhotoUriKey(), message.getMedia().getUri());
                photoIntent.putExtra(extras.getTimeoutKey(), message.getTimeout().longValue());
                getLayout().getContext().startActivity(photoIntent);
                // Recording the current time makes viewedAt non-zero, which sends the next tap on
                // this bound message to the toast branch.
                message.setViewedAt(System.currentTimeMillis());
            }
        });
    }
}
