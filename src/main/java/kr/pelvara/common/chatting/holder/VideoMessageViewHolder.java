/*
 * Renders the user's own video message. bindVideo sizes the thumbnail view from the video's aspect
 * ratio, loads the thumbnail path as a bitmap with Glide, and fills the time, read mark and error
 * icon through the base helpers. The error icon resends through sendVideo after resetting the
 * message state. A tap on the thumbnail opens VideoViewActivity with the video's URI and size.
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
import kr.pelvara.common.util.DpConverter;
import kr.pelvara.common.video.VideoViewActivity;

public final class VideoMessageViewHolder extends MessageViewHolder {
    private final ImageView readCheck;
    private final TextView sentAt;
    private final ImageView errorImage;
    private final ImageView thumbnailImage;

    public VideoMessageViewHolder(View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, ViewIds.layoutMeVideo, notifyDataSetChanged);
        readCheck = parentView.findViewById(ViewIds.imageViewVideoReadCheck);
        sentAt = parentView.findViewById(ViewIds.textViewVideoSentAt);
        errorImage = parentView.findViewById(ViewIds.imageViewVideoError);
        thumbnailImage = parentView.findViewById(ViewIds.imageViewThumbnailMessageMe);
    }

    @Override
    public void bindContent(Message message) {
        bindVideo(message);
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.ME_VIDEO == messageType;
    }

    public void bindVideo(final Message message) {
        final MediaEntity video = message.getMedia();
        final float width = DpConverter.instance.dpToPx(180f);
        // The width is fixed at 180dp in pixels. For example, a video 1920 wide and 1080 high with
        // 360 pixels of width gets 360 * 1080 / 1920 = 202.5, which the int cast cuts to 202.
        final float height = width * video.getHeight() / video.getWidth();
        thumbnailImage.getLayoutParams().width = (int) width;
        thumbnailImage.getLayoutParams().height = (int) height;
        // Clearing the view first cancels any earlier pending thumbnail load, which could
        // otherwise replace this one on a reused view.
        Glide.with(getLayout().getContext())
                .clear(thumbnailImage);
        Glide.with(getLayout().getContext())
                .asBitmap()
                .load(video.getThumbPath())
                .into(thumbnailImage);

        setSentAt(sentAt);
        setReadCheck(readCheck);
        setErrorIcon(errorImage);
        errorImage.setOnClickListener(v -> {
            // As with images, the row is marked as sending and redrawn before the send starts.
            // sendVideo takes no timeout flag and gets the refresh callback twice.
            message.setSending(true);
            message.setError(false);
            message.setCreatedAt(new Date());
            getNotifyCallback().invoke();
            ChatMessageSender.INSTANCE.sendVideo(getLayout().getContext(), message, getNotifyCallback(), getNotifyCallback());
        });

        thumbnailImage.setOnClickListener(v -> {
            MediaEntity videoEntity = message.getMedia();
            Context context = getLayout().getContext();
            Intent videoIntent = new Intent(getLayout().getContext(), VideoViewActivity.class);
            VideoViewActivity.Companion extras = VideoViewActivity.Companion;
            // The width and height come from the same media entity that sized the thumbnail, and
            // they are passed alongside the URI.
            videoIntent.putExtra(extras.getUrlKey(), videoEntity.getUri());
            videoIntent.putExtra(extras.getWidthKey(), videoEntity.getWidth());
            videoIntent.putExtra(extras.getHeightKey(), videoEntity.getHeight());
            context.startActivity(videoIntent);
        });
    }
}
