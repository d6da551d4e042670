/*
 * accepts admits only OTHER_TEXT; bindContent passes the message to render, which fills the text
 * and sets the time view through setSentAt.
 */
package kr.pelvara.common.chatting.holder

import android.view.View
import android.widget.TextView
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message

/**
 * Row for the partner's text messages (OTHER_TEXT): the text and its receive time.
 */
class OtherTextViewHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, R.id.layoutMessageOther, notifyDataSetChanged) {

    /**
     * Both views are found once, in the row view that the other holders share.
     */
    private val messageText = parentView.findViewById<TextView>(R.id.textViewMessageOther)
    private val receivedAtText = parentView.findViewById<TextView>(R.id.textViewOtherTextReceivedAt)

    override fun bindContent(message: Message) {
        this.render(message)
    }

    override fun accepts(messageType: Message.MessageType): Boolean {
        return messageType == Message.MessageType.OTHER_TEXT
    }

    fun render(message: Message) {
        // A null text leaves the view empty.
        messageText.text = message.text
        setSentAt(receivedAtText)
    }
}
