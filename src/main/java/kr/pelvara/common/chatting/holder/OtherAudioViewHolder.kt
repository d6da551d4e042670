/*
 * Binds an incoming audio message: render shows the received time and makes the text open an
 * AudioRecordDialog for the message's uri; accepts limits this holder to OTHER_AUDIO.
 */
package kr.pelvara.common.chatting.holder

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import kr.pelvara.common.ViewIds
import kr.pelvara.common.audio.AudioRecordDialog
import kr.pelvara.common.chatting.Message
import java.text.SimpleDateFormat

class OtherAudioViewHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, ViewIds.layoutAudioOther, notifyDataSetChanged) {

    private val audioMessageText = parentView.findViewById<TextView>(ViewIds.textViewAudioMessageOther)
    private val receivedAtText = parentView.findViewById<TextView>(ViewIds.textViewOtherAudioReceivedAt)

    override fun bindContent(message: Message) {
        this.render(message)
    }

    override fun accepts(messageType: Message.MessageType): Boolean {
        return messageType == Message.MessageType.OTHER_AUDIO
    }

    fun render(message: Message) {
        // The pattern puts the AM/PM marker before a 12-hour time, so 14:05 shows as PM 02:05 in
        // an English locale; sentAt must be non-null.
        val simpleDateFormat = SimpleDateFormat("a hh:mm")
        receivedAtText.text = simpleDateFormat.format(message.sentAt!!)

        audioMessageText.setOnClickListener {
            // The audio location is read from message.photo, which must be non-null when the text
            // is tapped.
            val audioDialog = AudioRecordDialog(message.photo!!.uri)
            (this.layout.context as FragmentActivity).supportFragmentManager.beginTransaction().let {
                it.add(audioDialog, "GenderSelectDialog")
            }.commit()
        }

    }
}
