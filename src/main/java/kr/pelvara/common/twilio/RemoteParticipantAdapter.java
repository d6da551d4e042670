/*
 * Gives every callback of Twilio's RemoteParticipant.Listener an empty body. A subclass then
 * overrides only the remote track events it cares about, and every other event passes without
 * effect. No state is kept, and no callback depends on another.
 */
package kr.pelvara.common.twilio;

import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.TwilioException;

/**
 * An adapter class for {@link RemoteParticipant.Listener}. Inherit from this class
 * and only override the functions you need.
 */
public abstract class RemoteParticipantAdapter implements RemoteParticipant.Listener {
    /**
     * Fires when the remote side mutes a published audio track. The subscription itself stays in
     * place.
     */
    @Override
    public void onAudioTrackDisabled(RemoteParticipant remoteParticipant,
                                     RemoteAudioTrackPublication remoteAudioTrackPublication) {
    }

    @Override
    public void onAudioTrackEnabled(RemoteParticipant remoteParticipant,
                                    RemoteAudioTrackPublication remoteAudioTrackPublication) {
    }

    /**
     * Publishing only announces the track. The track object arrives later through
     * onAudioTrackSubscribed.
     */
    @Override
    public void onAudioTrackPublished(RemoteParticipant remoteParticipant,
                                      RemoteAudioTrackPublication remoteAudioTrackPublication) {
    }

    /**
     * This is the first point where the RemoteAudioTrack itself is available to a subclass.
     */
    @Override
    public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant,
                                       RemoteAudioTrackPublication remoteAudioTrackPublication,
                                       RemoteAudioTrack remoteAudioTrack) {
    }

    /**
     * The empty body drops the TwilioException, so a failed audio subscription goes unnoticed
     * unless a subclass overrides this.
     */
    @Override
    public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                                               RemoteAudioTrackPublication remoteAudioTrackPublication,
                                               TwilioException twilioException) {
    }

    @Override
    public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant,
                                        RemoteAudioTrackPublication remoteAudioTrackPublication) {
    }

    /**
     * Pairs with onAudioTrackSubscribed. Anything a subclass attached to the track there should be
     * released here.
     */
    @Override
    public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant,
                                         RemoteAudioTrackPublication remoteAudioTrackPublication,
                                         RemoteAudioTrack remoteAudioTrack) {
    }

    /**
     * Video counterpart of the audio toggle. The track stays subscribed while it is disabled.
     */
    @Override
    public void onVideoTrackDisabled(RemoteParticipant remoteParticipant,
                                     RemoteVideoTrackPublication remoteVideoTrackPublication) {
    }

    @Override
    public void onVideoTrackEnabled(RemoteParticipant remoteParticipant,
                                    RemoteVideoTrackPublication remoteVideoTrackPublication) {
    }

    @Override
    public void onVideoTrackPublished(RemoteParticipant remoteParticipant,
                                      RemoteVideoTrackPublication remoteVideoTrackPublication) {
    }

    /**
     * The point where a subclass gets the RemoteVideoTrack, for example to attach it to a view for
     * rendering.
     */
    @Override
    public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant,
                                       RemoteVideoTrackPublication remoteVideoTrackPublication,
                                       RemoteVideoTrack remoteVideoTrack) {
    }

    /**
     * As with audio, the failure is ignored by default.
     */
    @Override
    public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                                               RemoteVideoTrackPublication remoteVideoTrackPublication,
                                               TwilioException twilioException) {
    }

    @Override
    public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant,
                                        RemoteVideoTrackPublication remoteVideoTrackPublication) {
    }

    /**
     * Pairs with onVideoTrackSubscribed. Any view a subclass attached to the track should be
     * detached here.
     */
    @Override
    public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant,
                                         RemoteVideoTrackPublication remoteVideoTrackPublication,
                                         RemoteVideoTrack remoteVideoTrack) {
    }

    /**
     * Data track callbacks follow the same publish, subscribe, unsubscribe and unpublish order as
     * audio and video. They have no enabled or disabled events.
     */
    @Override
    public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
    }

    @Override
    public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
    }

    @Override
    public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException) {
    }

    @Override
    public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
    }

    /**
     * Ends the data track's lifetime on the subscriber side. After this, a subclass should stop
     * using the RemoteDataTrack.
     */
    @Override
    public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
    }
}
