/*
 * Binds an outgoing voice-talk message. render sets no text of its own; it hands the sent time,
 * read mark and error icon to inherited helpers and wires two taps. The error icon resets the
 * message and resends it through ChatMessageSender. The voice-talk text asks for the microphone
 * permission and, once it is granted, adds a VoicetalkFragment that joins the message's existing
 * room. accepts limits this holder to ME_VOICE_TALK.
 */
package kr.pelvara.common.chatting.holder

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.ChatMessageSender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.twilio.VoicetalkFragment
import kr.pelvara.common.util.showToast
import java.util.Date

class MeVoiceTalkViewHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, ViewIds.layoutVoiceTalkMe, notifyDataSetChanged) {

    private val readCheckIcon = parentView.findViewById<ImageView>(ViewIds.imageViewVoiceTalkReadCheck)
    private val sentAtText = parentView.findViewById<TextView>(ViewIds.textViewVoiceTalkSentAt)
    private val voiceTalkMeText = parentView.findViewById<TextView>(ViewIds.textViewVoiceTalkMe)
    private val errorIcon = parentView.findViewById<ImageView>(ViewIds.imageViewVoiceTalkError)

    override fun bindContent(message: Message) {
        this.render(message)
    }

    override fun accepts(messageType: Message.MessageType): Boolean {
        return messageType == Message.MessageType.ME_VOICE_TALK
    }

    fun render(message: Message) {
        setSentAt(sentAtText)
        setReadCheck(readCheckIcon)
        setErrorIcon(errorIcon)

        // Tapping the error icon resends the voice talk request
        errorIcon.setOnClickListener { view ->
            message.isSending = true
            message.isFailed = false
            message.sentAt = Date()
            this.notifyCallback()
            ChatMessageSender.INSTANCE.sendVoiceTalk(this.layout.context, message, notifyCallback, notifyCallback)
        }

        voiceTalkMeText.setOnClickListener { view ->
            val activity: FragmentActivity = this.layout.context as FragmentActivity
            RxPermissions(activity).request(Manifest.permission.RECORD_AUDIO).subscribe { granted ->
                if (!granted) {
                    this.layout.context.showToast(StringRes.permission_denied)
                } else {
                    // Only reached when RECORD_AUDIO is granted. roomName must be non-null, and
                    // the fragment is added without a container under a fixed tag, with the commit
                    // carried out asynchronously by the fragment manager.
                    val voicetalkFragment = VoicetalkFragment()
                    voicetalkFragment.setJoinExisting(true)
                    voicetalkFragment.setRoomName(message.roomName!!)
                    (this.layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().let {
                        it.add(voicetalkFragment, "twilioVoicetalkDescriptionDialog")
                    }.commit()
                }
            }
        }
    }
}
