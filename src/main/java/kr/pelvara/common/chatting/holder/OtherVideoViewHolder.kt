/*
 * accepts admits only OTHER_VIDEO; render sizes the thumbnail from the media's width and height,
 * reloads it with Glide, sets the time, and arms a tap that opens VideoViewActivity with the uri
 * and dimensions.
 */
package kr.pelvara.common.chatting.holder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.util.DpConverter
import kr.pelvara.common.video.VideoViewActivity

/**
 * Row for the partner's videos (OTHER_VIDEO): the thumbnail, 180 dp wide with the video's aspect
 * ratio, and the receive time. Tapping the thumbnail plays the video.
 */
class OtherVideoViewHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, R.id.layoutVideoOther, notifyDataSetChanged) {

    private val thumbnailImage = parentView.findViewById<ImageView>(R.id.imageViewThumbnailMessageOther)
    private val receivedAtText = parentView.findViewById<TextView>(R.id.textViewOtherVideoReceivedAt)

    override fun bindContent(message: Message) {
        this.render(message)
    }

    override fun accepts(messageType: Message.MessageType): Boolean {
        return messageType == Message.MessageType.OTHER_VIDEO
    }

    fun render(message: Message) {
        // An OTHER_VIDEO message must carry media; one without it throws here.
        val video = message.media!!
        val width = DpConverter.instance.dpToPx(180f)
        // Unknown sizes give a square thumbnail.
        val height = if (video.width > 0 && video.height > 0) width * video.height / video.width else width
        thumbnailImage.layoutParams.width = width.toInt()
        thumbnailImage.layoutParams.height = height.toInt()

        // Clearing drops the load started for the row's earlier message, so that image cannot land
        // after the new one.
        Glide.with(this.layout.context).clear(thumbnailImage)
        Glide.with(this.layout.context).load(video.thumbPath).into(thumbnailImage)

        setSentAt(receivedAtText)

        // Reset on every bind, so a tap always opens the video of the message bound last.
        thumbnailImage.setOnClickListener {
            val intent = Intent(this.layout.context, VideoViewActivity::class.java)
            intent.putExtra(VideoViewActivity.urlKey, video.uri)
            intent.putExtra(VideoViewActivity.widthKey, video.width)
            intent.putExtra(VideoViewActivity.heightKey, video.height)
            this.layout.context.startActivity(intent)
        }
    }
}
