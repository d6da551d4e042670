// Stand-in for Twilio Video (Camera2Capturer): the camera a LocalVideoTrack uses; remembers and
// switches the camera id (no camera is opened).
package com.twilio.video;

import android.content.Context;

import tvi.webrtc.VideoCapturer;

public class Camera2Capturer implements VideoCapturer {

    private String cameraId;

    public Camera2Capturer(Context context, String cameraId) {
        this.cameraId = cameraId;
    }

    public synchronized String getCameraId() {
        return cameraId;
    }

    public synchronized void switchCamera(String newCameraId) {
        cameraId = newCameraId;
    }
}
