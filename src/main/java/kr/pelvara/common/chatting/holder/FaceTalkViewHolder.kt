/*
 * Binds a row for a face-talk message the user sent. It sets the sent time, read mark and error
 * icon. Tapping the error icon resends the message. Tapping the text requests microphone and
 * camera permission. If permission is granted, a FacetalkFragment is added that joins an existing
 * room named by the message content; if not, a toast shows. A resend resets status fields and
 * refreshes the list before handing the message to ChatMessageSender.
 */
package kr.pelvara.common.chatting.holder

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import java.util.Date
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.ChatMessageSender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.util.showToast
import kr.pelvara.common.twilio.FacetalkFragment

class FaceTalkViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
    MessageViewHolder(parentView, ViewIds.itemFaceTalkMe, notifyDataSetChanged) {
    private val imageViewFaceTalkReadCheck: ImageView =
        parentView.findViewById(ViewIds.imageViewFaceTalkReadCheck)
    private val textViewFaceTalkSentAt: TextView = parentView.findViewById(ViewIds.textViewFaceTalkSentAt)
    private val textViewFaceTalkMe: TextView = parentView.findViewById(ViewIds.textViewFaceTalkMe)
    private val imageViewFaceTalkError: ImageView = parentView.findViewById(ViewIds.imageViewFaceTalkError)


    override fun bindContent(message: Message) {
        showFaceTalkContent(message)
    }

    /**
     * Only ME_FACE_TALK rows use this holder.
     */
    override fun accepts(type: Message.MessageType): Boolean =
        Message.MessageType.ME_FACE_TALK == type

    fun showFaceTalkContent(message: Message) {
        setSentAt(textViewFaceTalkSentAt)
        setReadCheck(imageViewFaceTalkReadCheck)
        setErrorIcon(imageViewFaceTalkError)
        imageViewFaceTalkError.setOnClickListener {
            resendFaceTalk(message, it)
        }


        textViewFaceTalkMe.setOnClickListener {
            onFaceTalkClick(message, it)
        }
    }

    private fun onFaceTalkClick(message: Message, v: View) {
        // RxPermissions needs a FragmentActivity, so the row's context must be one, or the cast
        // throws.
        val activity = layout.context as FragmentActivity
        // RECORD_AUDIO and CAMERA are requested together, and subscribe receives one granted flag for the
        // pair.
        RxPermissions(activity)
            .request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            .subscribe { granted ->
                showFaceTalkDescription(message, granted)
            }
    }


    private fun showFaceTalkDescription(message: Message, granted: Boolean) {
        if (granted) {
            // The fragment is set to join an existing room rather than create one, using the
            // message content as the room name.
            val dialog = FacetalkFragment()
            dialog.setJoinExisting(true)
            // Throws if the message has no content.
            dialog.setRoomName(message.content!!)
            (layout.context as RxAppCompatActivity).supportFragmentManager
                .beginTransaction()
                .add(dialog, "twilioFacetalkDescriptionDialog")
                .commit()
        } else {
            // A denial of either permission leads here, because the pair yields a single granted
            // flag.
            layout.context.showToast(StringRes.permission_denied)
        }
    }

    private fun resendFaceTalk(message: Message, v: View) {
        message.isSending = true
        message.isFailed = false
        message.sentAt = Date()
        // The list refreshes first, so the row shows the sending state before the send starts.
        notifyCallback.invoke()
        // The same callback covers success and failure, so the row redraws either way.
        ChatMessageSender.INSTANCE.sendFaceTalk(layout.context, message, notifyCallback, notifyCallback)
    }

}
