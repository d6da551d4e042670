/*
 * Plays one video at full width. onCreate can set the view's height from the video's aspect ratio,
 * attaches a MediaController anchored to the view, hands the Uri to the VideoView and starts
 * playback from the prepared listener.
 */
package kr.pelvara.common.video

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.util.getScreenWidth

/**
 * Plays the video under urlKey once it is prepared, sized to the screen width by widthKey and
 * heightKey (px), with the standard playback controls.
 */
class VideoViewActivity : RxAppCompatActivity() {

    /**
     * Plain vals in a companion object, so Java reaches them as
     * VideoViewActivity.Companion.getUrlKey() and the like.
     */
    companion object {
        val urlKey = "key.video.url"
        val widthKey = "key.video.width"
        val heightKey = "key.video.height"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)
        supportActionBar?.hide()
        val videoView = findViewById<VideoView>(R.id.videoView)
        val width = intent.getIntExtra(widthKey, 0)
        val height = intent.getIntExtra(heightKey, 0)
        // If either size is missing or 0, the view keeps the height its layout gives it.
        if (width > 0 && height > 0) {
            // e.g. a 1280x720 video on a 1080 px wide screen gets 1080x607.
            val screenWidth = getScreenWidth(this)
            videoView.layoutParams.height = screenWidth * height / width
        }
        videoView.setMediaController(MediaController(this).also { it.setAnchorView(videoView) })
        // The urlKey extra is read as a parcelable Uri, not as a string.
        videoView.setVideoURI(intent.getParcelableExtra<Uri>(urlKey))
        videoView.setOnPreparedListener { videoView.start() }
    }
}
