/*
 * getItemLayoutId names one row layout for every message, createViewHolder builds a Row over each
 * inflated view, and bindViewHolder hands the row's message to all of its holders. A Row keeps the
 * view together with seventeen holders, one per message kind, all built over that same view. Every
 * holder gets the same redraw lambda, which calls notifyDataSetChanged on this adapter.
 */
package kr.pelvara.common.chatting

import android.content.Context
import android.view.View
import kr.pelvara.common.R
import kr.pelvara.common.chatting.holder.AudioMeViewHolder
import kr.pelvara.common.chatting.holder.DisconnectViewHolder
import kr.pelvara.common.chatting.holder.FaceTalkViewHolder
import kr.pelvara.common.chatting.holder.ImageMessageViewHolder
import kr.pelvara.common.chatting.holder.ImageTimeoutViewHolder
import kr.pelvara.common.chatting.holder.MeTextViewHolder
import kr.pelvara.common.chatting.holder.MeVoiceTalkViewHolder
import kr.pelvara.common.chatting.holder.MessageViewHolder
import kr.pelvara.common.chatting.holder.OtherAudioViewHolder
import kr.pelvara.common.chatting.holder.OtherFaceTalkViewHolder
import kr.pelvara.common.chatting.holder.OtherImageTimeoutViewHolder
import kr.pelvara.common.chatting.holder.OtherImageViewHolder
import kr.pelvara.common.chatting.holder.OtherTextViewHolder
import kr.pelvara.common.chatting.holder.OtherVideoViewHolder
import kr.pelvara.common.chatting.holder.OtherVoiceTalkViewHolder
import kr.pelvara.common.chatting.holder.SystemMessageViewHolder
import kr.pelvara.common.chatting.holder.UnknownMessageViewHolder
import kr.pelvara.common.chatting.holder.VideoMessageViewHolder
import kr.pelvara.common.common.BaseListAdapter

/**
 * Chat rows. Every row view holds one container per message kind, and every holder binds each
 * message: the holder that accepts its type shows its container, the others hide theirs.
 */
class MessageAdapter(context: Context) : BaseListAdapter<Message, MessageAdapter.Row>(context) {

    /**
     * Built once per adapter and shared by all holders, so a holder can ask for a full redraw
     * without a reference to the adapter.
     */
    private val redraw: () -> Unit = { notifyDataSetChanged() }

    override fun getItemLayoutId(): Int = R.layout.item_chat_message

    class Row(val view: View, val holders: List<MessageViewHolder>)

    /**
     * Every row gets all holders, whatever message it shows first, since a reused row may later
     * show any type.
     */
    override fun createViewHolder(view: View, position: Int): Row = Row(view, listOf(
        MeTextViewHolder(view, redraw), OtherTextViewHolder(view, redraw),
        ImageMessageViewHolder(view, redraw), OtherImageViewHolder(view, redraw),
        ImageTimeoutViewHolder(view, redraw), OtherImageTimeoutViewHolder(view, redraw),
        VideoMessageViewHolder(view, redraw), OtherVideoViewHolder(view, redraw),
        AudioMeViewHolder(view, redraw), OtherAudioViewHolder(view, redraw),
        FaceTalkViewHolder(view, redraw), OtherFaceTalkViewHolder(view, redraw),
        MeVoiceTalkViewHolder(view, redraw), OtherVoiceTalkViewHolder(view, redraw),
        SystemMessageViewHolder(view, redraw), UnknownMessageViewHolder(view, redraw),
        DisconnectViewHolder(view, redraw),
    ))

    override fun bindViewHolder(viewHolder: Row, item: Message, position: Int) {
        // The unknown-message holder makes the whole row a link; a reused row drops it first.
        viewHolder.view.setOnClickListener(null)
        /**
         * A new message type needs its holder added to the list above; if no holder accepts a
         * type, the row shows no container.
         */
        viewHolder.holders.forEach { it.bind(item) }
    }
}
