/*
 * Keeps the recording state in fields shared by the buttons and onDismiss: recorder is non-null
 * only while recording, file is the last output, startedAt feeds the elapsed-time ticker, and sent
 * tells onDismiss to keep the file. stopRecording returns at once when nothing is running, so the
 * record toggle, send and onDismiss can each call it in any order. A stop that throws deletes and
 * clears the file, which leaves send disabled.
 */
package kr.pelvara.common.audio

import android.content.DialogInterface
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import kr.pelvara.common.R
import kr.pelvara.common.util.MediaFileCache
import kr.pelvara.common.widget.ResourceBottomSheetFragment

/**
 * Voice recorder sheet. The record button starts recording into a new cache file and stops it
 * again; send stops a running recording and hands the file to onRecorded; cancel or closing the
 * sheet discards it.
 */
class AudioRecordDialog2(private val onRecorded: (File) -> Unit = {}) : ResourceBottomSheetFragment() {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    // Set only just before onRecorded gets the file, so onDismiss will not delete it.
    private var sent = false

    init {
        layoutResId = R.layout.dialog_audio_record2
    }

    private val ticker = object : Runnable {
        override fun run() {
            // Example: 125 s after startedAt shows 02:05.
            val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000
            view?.findViewById<TextView>(R.id.textViewRecordElapsed)?.text =
                String.format("%02d:%02d", seconds / 60, seconds % 60)
            // Reposts itself every 1000 ms until stopRecording removes it; once the view is gone,
            // view?. posts nothing and the ticking ends.
            view?.postDelayed(this, 1000)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recordButton = view.findViewById<Button>(R.id.buttonRecord)
        val sendButton = view.findViewById<Button>(R.id.buttonRecordSend)
        sendButton.isEnabled = false
        recordButton.setOnClickListener {
            if (recorder == null) {
                startRecording()
                recordButton.setText(R.string.audio_record_stop)
            } else {
                stopRecording()
                recordButton.setText(R.string.audio_record_start)
            }
            // After a failed stop, file is null and send is disabled again.
            sendButton.isEnabled = file != null
        }
        sendButton.setOnClickListener {
            stopRecording()
            file?.let { sent = true; onRecorded(it) }
            dismiss()
        }
        view.findViewById<Button>(R.id.buttonRecordCancel).setOnClickListener { dismiss() }
    }

    private fun startRecording() {
        val output = MediaFileCache.newCacheFileByExt("m4a")
        @Suppress("DEPRECATION")
        val newRecorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(requireContext()) else MediaRecorder()
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, then prepare and start.
        newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        newRecorder.setOutputFile(output.absolutePath)
        newRecorder.prepare()
        newRecorder.start()
        recorder = newRecorder
        file = output
        // Taken after start, so the elapsed time counts from when recording began; posting at once
        // shows 00:00 straight away.
        startedAt = SystemClock.elapsedRealtime()
        view?.post(ticker)
    }

    private fun stopRecording() {
        val running = recorder ?: return
        // Cleared before stopping, so a second call returns at the first line.
        recorder = null
        view?.removeCallbacks(ticker)
        // stop() throws when nothing was recorded yet; the file is then unusable.
        try {
            running.stop()
        } catch (e: RuntimeException) {
            file?.delete()
            file = null
        }
        running.release()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        stopRecording()
        // Unless it was sent, the recording is deleted here, also after cancel.
        if (!sent) file?.delete()
    }
}
