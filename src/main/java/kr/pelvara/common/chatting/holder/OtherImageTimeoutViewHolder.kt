/*
 * Binds an incoming image that can be viewed once for a limited time. render sizes the thumbnail
 * to a fixed width with the photo's aspect ratio, shows the timeout in seconds and a GIF mark,
 * loads a blurred preview and sets the received time. Tapping the preview opens PhotoViewActivity
 * with the uri and timeout only while openedAt is 0, then stamps openedAt. The report button opens
 * a ReportDialogFragment aimed at the session's partner. accepts limits this holder to
 * OTHER_IMAGE_TIME_OUT.
 */
package kr.pelvara.common.chatting.holder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import jp.wasabeef.glide.transformations.BlurTransformation
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContextHolder
import kr.pelvara.common.common.UserSession
import kr.pelvara.common.photo.PhotoViewActivity
import kr.pelvara.common.util.DpConverter
import kr.pelvara.common.widget.ReportDialogFragment
import java.text.SimpleDateFormat

class OtherImageTimeoutViewHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, ViewIds.layoutImageTimeoutOther, notifyDataSetChanged) {

    private val timeoutImage = parentView.findViewById<ImageView>(ViewIds.imageViewMessageOtherTimeout)
    private val receivedAtText = parentView.findViewById<TextView>(ViewIds.textViewOtherImageTimeoutReceivedAt)
    private val descriptionText = parentView.findViewById<TextView>(ViewIds.textViewTimeoutImageDescription)
    private val gifMarkText = parentView.findViewById<TextView>(ViewIds.textViewOtherImageTimeoutGifMark)
    private val reportButton = parentView.findViewById<ImageView>(ViewIds.imageViewReportOtherImageTimeout)

    override fun bindContent(message: Message) {
        this.render(message)
    }

    override fun accepts(messageType: Message.MessageType): Boolean {
        return messageType == Message.MessageType.OTHER_IMAGE_TIME_OUT
    }

    fun render(message: Message) {
        val photo = message.photo
        val imageWidth = DpConverter.instance.dpToPx(180f)
        // Height keeps the photo's aspect ratio at the fixed width: if dpToPx(180f) returns 540,
        // an 800 wide by 400 high photo gets 400 * 540 / 800 = 270.
        val imageHeight =
            (photo!!.height * imageWidth) / photo.width

        // timeoutMillis must be non-null; dividing by 1000 gives whole seconds, so 10000 ms fills
        // the template with 10.
        descriptionText.text = String.format(
            AppContextHolder.getString(StringRes.n_seconds_timeout_message),
            (message.timeoutMillis!! / 1000).toInt()
        )

        gifMarkText.visibility = if(photo.isGif) View.VISIBLE else View.GONE
        timeoutImage.layoutParams.width = imageWidth.toInt()
        timeoutImage.layoutParams.height = imageHeight.toInt()

        // Clearing first cancels any load still running for a previous message bound to this
        // recycled view before the blurred preview is requested.
        Glide.with(this.layout.context).clear(timeoutImage)

        Glide.with(this.layout.context).asBitmap().load(photo.uri)
            .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 5))).into(timeoutImage)

        val simpleDateFormat = SimpleDateFormat("a hh:mm")
        receivedAtText.text = simpleDateFormat.format(message.sentAt!!)

        // A timed image can be opened only once
        timeoutImage.setOnClickListener { view ->
            if (message.openedAt != 0L) {
                Toast.makeText(
                    this.layout.context,
                    StringRes.already_viewed_image,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val intent = Intent(this.layout.context, PhotoViewActivity::class.java)
                intent.putExtra(PhotoViewActivity.EXTRAS.photoUriKey, message.photo!!.uri)
                intent.putExtra(PhotoViewActivity.EXTRAS.timeoutKey, message.timeoutMillis!!)
                this.layout.context.startActivity(intent)
                // openedAt is set after the viewer is launched, so later taps on this same Message
                // object fall into the already-viewed toast branch.
                message.openedAt = System.currentTimeMillis()
            }
        }

        reportButton.setOnClickListener { view ->
            val dialog = ReportDialogFragment()
            dialog.setTargetId(UserSession.getPartnerUserIdOrDefault())
            (this.layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().let {
                it.add(dialog, "reportDialog")
            }.commit()
        }
    }
}
