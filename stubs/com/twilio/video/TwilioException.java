// Stand-in for Twilio Video (TwilioException): an error reported by the video service.
package com.twilio.video;

public class TwilioException extends Exception {
}
