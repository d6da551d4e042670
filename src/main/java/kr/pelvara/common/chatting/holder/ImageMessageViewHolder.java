/*
 * Renders the user's own image message inside its layout of a shared chat row. bindImage sizes the
 * image view from the media's aspect ratio, loads the picture with Glide as a bitmap, and then
 * fills the time, read mark and error icon through the base-class helpers. Tapping the error icon
 * marks the message as sending again and resends it without a timeout. Tapping the image opens it
 * full screen in PhotoViewActivity.
 */
package kr.pelvara.common.chatting.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.chatting.ChatMessageSender;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.photo.PhotoViewActivity;
import kr.pelvara.common.util.DpConverter;

public final class ImageMessageViewHolder extends MessageViewHolder {
    private final ImageView readCheck;
    private final TextView sentAt;
    private final ImageView errorImage;
    private final ImageView messageImage;
    private final TextView gifMark;

    public ImageMessageViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, ViewIds.layoutMeImage, notifyDataSetChanged);
        readCheck = parentView.findViewById(ViewIds.imageViewImageReadCheck);
        sentAt = parentView.findViewById(ViewIds.textViewImageSentAt);
        errorImage = parentView.findViewById(ViewIds.imageViewImageError);
        messageImage = parentView.findViewById(ViewIds.imageViewMessageMe);
        gifMark = parentView.findViewById(ViewIds.textViewGifMark);
    }

    @Override
    public void bindContent(Message message) {
        bindImage(message);
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.ME_IMAGE == messageType;
    }

    public void bindImage(final Message message) {
        final MediaEntity photo = message.getMedia();
        // The width is fixed at the pixel size of 180dp, and the height follows the media's
        // height-to-width ratio. For example, if dpToPx returns 360 for a photo 1000 wide and 500
        // high, the height is 360 * 500 / 1000 = 180. Because width is a float, the ratio is not
        // cut down by integer division before the int casts below.
        final float width = DpConverter.instance.dpToPx(180f);
        final float height = width * photo.getHeight() / photo.getWidth();
        messageImage.getLayoutParams().width = (int) width;
        messageImage.getLayoutParams().height = (int) height;

        gifMark.setVisibility(photo.isGif() ? View.VISIBLE : View.GONE);

        // Clearing first cancels any load still pending on this view from an earlier message, so
        // that load cannot overwrite the new picture.
        Glide.with(getLayout().getContext()).clear(messageImage);
        Glide.with(getLayout().getContext())
                .asBitmap()
                .load(photo.getUri())
                .into(messageImage);

        setSentAt(sentAt);
        setReadCheck(readCheck);
        setErrorIcon(errorImage);
        errorImage.setOnClickListener(v -> {
            // The state and timestamp are reset, and the list is refreshed, before the send
            // starts, so the row redraws at once with the error icon hidden. The same refresh
            // callback is passed for both trailing callback parameters.
            message.setSending(true);
            message.setError(false);
            message.setCreatedAt(new Date());
            getNotifyCallback().invoke();
            // isTimeout is false for a plain image
            ChatMessageSender.INSTANCE.sendImage(getLayout().getContext(), message, false, getNotifyCallback(), getNotifyCallback());
        });

        messageImage.setOnClickListener(v -> {
            Context context = getLayout().getContext();
            Intent photoIntent = new Intent(getLayout().getContext(), PhotoViewActivity.class);
            PhotoViewActivity.ExtraKeys extras = PhotoViewActivity.EXTRAS;
            photoIntent.putExtra(extras.getPhotoUriKey(), message.getMedia().getUri());
            context.startActivity(photoIntent);
        });
    }
}
