// Stand-in for Twilio Video (VideoView): a plain View that video tracks can take as a sink; it
// draws nothing.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import tvi.webrtc.VideoSink;

public class VideoView extends View implements VideoSink {

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The mirror flag is ignored here, while Twilio's VideoView mirrors the frames it renders.
     */
    public void setMirror(boolean mirror) {
    }
}
