// Stand-in for Twilio Video (TwilioException): an error reported by the video service.
package com.twilio.video;

public class TwilioException extends Exception {
    public TwilioException(int code, String message) {
        super(message);
    }
}
