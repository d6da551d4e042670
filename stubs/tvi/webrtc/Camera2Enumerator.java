// Stand-in for Twilio Video's bundled WebRTC (tvi.webrtc.Camera2Enumerator): reports one back
// camera ("0") and one front camera ("1").
package tvi.webrtc;

import android.content.Context;

public class Camera2Enumerator {

    private static final String BACK = "0";
    private static final String FRONT = "1";

    /**
     * The context is ignored, whereas WebRTC's enumerator asks the system camera service.
     */
    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return new String[]{BACK, FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }
}
