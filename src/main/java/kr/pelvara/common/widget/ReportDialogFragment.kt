/*
 * Shows a bottom sheet where the user picks a reason for reporting another user and sends that
 * report through the chat service. The caller sets the target id before the report button is
 * tapped. When the view is created, listeners are wired up: picking the direct-reason option shows
 * a free-text field, and any change to a reason button enables the report button. A report tap
 * reads the checked button's tag as the reason code and checks the direct case. It then calls
 * reportUser for the target and dismisses the sheet once the request succeeds.
 */
package kr.pelvara.common.widget

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatRadioButton
import com.jakewharton.rxbinding4.view.clicks
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.util.ChatServiceProvider
import kr.pelvara.common.util.StringUtils
import kr.pelvara.common.util.subscribeWithProgress
import kr.pelvara.common.util.showToast
import java.util.concurrent.TimeUnit

class ReportDialogFragment : ResourceBottomSheetFragment() {
    init {
        // Assigned in init, so the layout id is already set before any lifecycle callback runs.
        layoutResId = LayoutIds.dialog_report
    }

    /**
     * Kept only in this field and never written to a Bundle here; while it is null, a report tap
     * sends nothing.
     */
    private var targetId: Long? = null

    fun setTargetId(targetId: Long?) {
        this.targetId = targetId
    }

    fun getTargetId(): Long? = targetId

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (this.view?.findViewById<View>(ViewIds.radioGroupReason) as RadioGroup).setOnCheckedChangeListener { _, checkedId ->
            val directReasonId = (this.view?.findViewById<View>(ViewIds.radioButtonDirect) as AppCompatRadioButton).id
            val directReasonTextView = this.view?.findViewById<View>(ViewIds.editTextDirectReason) as EditText

            // Only the direct option shows the text field. Hiding it does not clear its text, and
            // that text is still sent as the description for the other reasons.
            if (checkedId == directReasonId) {
                directReasonTextView.visibility = View.VISIBLE
            } else {
                directReasonTextView.visibility = View.GONE
            }
        }

        (this.view?.findViewById<View>(ViewIds.radioButtonFirstReason) as AppCompatRadioButton).setOnCheckedChangeListener { _, _ ->
            (this.view?.findViewById<View>(ViewIds.buttonReport) as Button).isEnabled = true
        }

        (this.view?.findViewById<View>(ViewIds.radioButtonSecondReason) as AppCompatRadioButton).setOnCheckedChangeListener { _, _ ->
            (this.view?.findViewById<View>(ViewIds.buttonReport) as Button).isEnabled = true
        }

        (this.view?.findViewById<View>(ViewIds.radioButtonDirect) as AppCompatRadioButton).setOnCheckedChangeListener { _, _ ->
            (this.view?.findViewById<View>(ViewIds.buttonReport) as Button).isEnabled = true
        }

        (this.view?.findViewById<View>(ViewIds.radioButtonFourthReason) as AppCompatRadioButton).setOnCheckedChangeListener { _, _ ->
            (this.view?.findViewById<View>(ViewIds.buttonReport) as Button).isEnabled = true
        }

        (this.view?.findViewById<View>(ViewIds.radioButtonFifthReason) as AppCompatRadioButton).setOnCheckedChangeListener { _, _ ->
            (this.view?.findViewById<View>(ViewIds.buttonReport) as Button).isEnabled = true
        }

        (this.view?.findViewById<View>(ViewIds.buttonCancel) as Button).setOnClickListener { dismiss() }
        // Only the first tap in each 1500 ms window is handled. For example, taps at 0 ms and 1000
        // ms send one report, and a tap at 1600 ms is handled again.
        this.view?.findViewById<View>(ViewIds.buttonReport)!!.clicks().throttleFirst(1500, TimeUnit.MILLISECONDS).subscribe {
            val reasonGroup = this.view?.findViewById<View>(ViewIds.radioGroupReason) as RadioGroup
            val checkedId: Int = reasonGroup.checkedRadioButtonId
            // The checked radio button's tag holds the reason code
            val tag = dialog!!.findViewById<View>(checkedId).tag as String
            val description: String =
                (this.view?.findViewById<View>(ViewIds.editTextDirectReason) as EditText).text.toString()
            // A directly written reason must not be empty
            if ("DIRECT" == tag && StringUtils.isAnyEmpty(description)) {
                requireContext().showToast(StringRes.report_reason_required, Toast.LENGTH_LONG)
                return@subscribe
            }
            // With no target id, the sheet stays open and no request is made.
            targetId?.let {
                ChatServiceProvider.chatService()
                    .reportUser(it, tag, description).subscribeWithProgress(requireContext(), {
                        requireContext().showToast(StringRes.report_completed, Toast.LENGTH_LONG)
                        dismiss()
                    })
            }
        }
    }
}
