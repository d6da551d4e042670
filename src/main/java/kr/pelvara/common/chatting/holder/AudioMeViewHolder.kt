/*
 * Binds a row for an audio message the user sent. It sets the sent time, read mark and error icon
 * through the base holder's helpers. Tapping the error icon resends the message. Tapping the text
 * opens an AudioRecordDialog on the message's media uri. A resend resets the message's status
 * fields and refreshes the list before ChatMessageSender takes over.
 */
package kr.pelvara.common.chatting.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.util.Date
import kr.pelvara.common.ViewIds
import kr.pelvara.common.audio.AudioRecordDialog
import kr.pelvara.common.chatting.ChatMessageSender
import kr.pelvara.common.chatting.Message

class AudioMeViewHolder(parentView: View, dataSetChanged: () -> Unit) :
    MessageViewHolder(parentView, ViewIds.itemAudioMe, dataSetChanged) {
    private val imageViewAudioReadCheck: ImageView = parentView.findViewById(ViewIds.imageViewAudioReadCheck)
    private val textViewAudioMessageMe: TextView = parentView.findViewById(ViewIds.textViewAudioMessageMe)
    private val textViewAudioSentAt : TextView = parentView.findViewById(ViewIds.textViewAudioSentAt)
    private val imageViewAudioError: ImageView = parentView.findViewById(ViewIds.imageViewAudioError)


    override fun bindContent(message: Message) {
        showAudioContent(message)
    }

    /**
     * Only ME_AUDIO rows use this holder.
     */
    override fun accepts(type: Message.MessageType): Boolean =
        Message.MessageType.ME_AUDIO == type

    fun showAudioContent(message: Message) {
        // The error icon shows only for messages whose send has failed.
        imageViewAudioError.visibility = if (message.isFailed) View.VISIBLE else View.GONE


        setSentAt(textViewAudioSentAt)
        setReadCheck(imageViewAudioReadCheck)
        setErrorIcon(imageViewAudioError)
        imageViewAudioError.setOnClickListener {
            resendAudio(message, it)
        }


        textViewAudioMessageMe.setOnClickListener {
            openAudioDialog(message, it)
        }
    }

    private fun resendAudio(message: Message, v: View) {
        message.isSending = true
        message.isFailed = false
        message.sentAt = Date()
        // The refresh runs before the send, so the row shows its sending, non-failed state right
        // away.
        notifyCallback.invoke()
        // The same refresh callback is passed for both outcomes, so the list redraws whether the
        // resend succeeds or fails.
        ChatMessageSender.INSTANCE.sendAudio(layout.context, message, notifyCallback,  notifyCallback)
    }

    private fun openAudioDialog(message: Message, v: View) {
        // Throws if the message has no media attached.
        val media = message.media!!
        val fileUri = media.uri
        val dialog = AudioRecordDialog(fileUri)

        (layout.context as FragmentActivity).supportFragmentManager
            .beginTransaction()
            .add(dialog, "GenderSelectDialog")
            .commit()
    }
}
