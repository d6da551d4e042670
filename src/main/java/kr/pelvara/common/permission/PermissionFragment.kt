/*
 * The caller sets a callback and a permission list before showing, and onCreateDialog builds the
 * AlertDialog from them.
 */
package kr.pelvara.common.permission

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kr.pelvara.common.R

/**
 * Explains which permissions a feature needs. Confirming closes the dialog and runs onGranted,
 * which makes the actual request; cancelling just closes it.
 */
class PermissionFragment : DialogFragment() {
    /**
     * Defaults to doing nothing, so confirming without setOnGranted just closes the dialog.
     */
    private var onGranted: () -> Unit = {}
    private var permissions: List<String> = emptyList()

    fun setOnGranted(onGranted: () -> Unit) {
        this.onGranted = onGranted
    }

    fun setPermissions(permissions: List<String>) {
        this.permissions = permissions
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // "android.permission.RECORD_AUDIO" is listed as "RECORD_AUDIO".
        val names = permissions.distinct().joinToString("\n") { "• " + it.substringAfterLast('.') }
        // distinct drops repeats first. Example: full names for CAMERA, CAMERA and RECORD_AUDIO
        // give two lines, • CAMERA and • RECORD_AUDIO. An empty list gives an empty name block
        // inside the message.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.permission_request_title)
            .setMessage(getString(R.string.permission_request_message, names))
            .setPositiveButton(R.string.confirm) { _, _ -> onGranted() }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
