/*
 * Binds an incoming image message. render scales the view to a fixed width with the photo's aspect
 * ratio, shows a GIF mark when needed, loads a blurred copy and sets the received time. Unlike the
 * timed image row, a tap always opens PhotoViewActivity with just the uri, with no timeout and no
 * open tracking. The report button opens a ReportDialogFragment aimed at the session's partner
 * user. accepts limits this holder to OTHER_IMAGE.
 */
package kr.pelvara.common.chatting.holder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import jp.wasabeef.glide.transformations.BlurTransformation
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.UserSession
import kr.pelvara.common.photo.PhotoViewActivity
import kr.pelvara.common.util.DpConverter
import kr.pelvara.common.widget.ReportDialogFragment
import java.text.SimpleDateFormat

class OtherImageViewHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, ViewIds.layoutImageOther, notifyDataSetChanged) {

    private val messageImage = parentView.findViewById<ImageView>(ViewIds.imageViewMessageOther)
    private val receivedAtText = parentView.findViewById<TextView>(ViewIds.textViewOtherImageReceivedAt)
    private val gifMarkText = parentView.findViewById<TextView>(ViewIds.textViewOtherImageGifMark)
    private val reportButton = parentView.findViewById<ImageView>(ViewIds.imageViewReportOtherImage)

    override fun bindContent(message: Message) {
        this.render(message)
    }

    override fun accepts(messageType: Message.MessageType): Boolean {
        return messageType == Message.MessageType.OTHER_IMAGE
    }

    fun render(message: Message) {
        val photo = message.photo
        val imageWidth = DpConverter.instance.dpToPx(180f)
        val imageHeight =
            (photo!!.height * imageWidth) / photo.width

        gifMarkText.visibility = if (photo.isGif) View.VISIBLE else View.GONE
        messageImage.layoutParams.width = imageWidth.toInt()
        messageImage.layoutParams.height = imageHeight.toInt()

        // Clearing cancels any earlier request on this recycled ImageView, so an old message's
        // bitmap does not land on it after rebinding.
        Glide.with(this.layout.context).clear(messageImage)
        Glide.with(this.layout.context).asBitmap().load(photo.uri).apply(RequestOptions.bitmapTransform(BlurTransformation(25, 5))).into(messageImage)

        val simpleDateFormat = SimpleDateFormat("a hh:mm")
        receivedAtText.text = simpleDateFormat.format(message.sentAt!!)

        messageImage.setOnClickListener { view ->
            val intent = Intent(this.layout.context, PhotoViewActivity::class.java)
            intent.putExtra(PhotoViewActivity.EXTRAS.photoUriKey, message.photo!!.uri)
            this.layout.context.startActivity(intent)
        }

        reportButton.setOnClickListener { view ->
            val dialog = ReportDialogFragment()
            // The report target comes from the session's partner id, not from the message, and the
            // dialog is added by tag without a container.
            dialog.setTargetId(UserSession.getPartnerUserIdOrDefault())
            (this.layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().let {
                it.add(dialog, "reportDialog")
            }.commit()
        }
    }
}
