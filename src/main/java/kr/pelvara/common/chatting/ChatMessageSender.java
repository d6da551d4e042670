/*
 * Sends chat traffic (typing, read marks, text, voice and face talk, audio, video, images) to the
 * chatting API, using the partner token, client type, user id and room id held in UserSession.
 * Each message send first calls ensureConnected. If that fails, the message is marked failed and
 * onError runs at once, with no request made. Otherwise the request goes to
 * CompletableKt.subscribeQuietly with a per-type success and failure callback object. Those
 * objects update the message's flags and, on success, save it. Every call re-reads the API through
 * fetchApi, which stores it in one shared static field.
 */
package kr.pelvara.common.chatting;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import io.reactivex.rxjava3.core.Completable;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.chatting.http.ChatForm;
import kr.pelvara.common.chatting.http.ChattingApi;
import kr.pelvara.common.chatting.http.FaceTalkForm;
import kr.pelvara.common.chatting.http.TypingForm;
import kr.pelvara.common.chatting.http.VoiceTalkForm;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.util.CompletableKt;
import kr.pelvara.common.util.MediaFileCache;
import kr.pelvara.common.util.PhoneNumberKt;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Dispatch chat-related API calls (send message/media, mark read, typing).
 */
public final class ChatMessageSender {
  /**
   * Single shared instance; the constructor is private, so all callers go through this field.
   */
  public static final ChatMessageSender INSTANCE = new ChatMessageSender();

  private ChatMessageSender() {
  }

  /**
   * Holds whichever API object fetchApi last returned; it is overwritten on every call.
   */
  private static ChattingApi chattingServerApi;

  /**
   * Fetches the API from RetrofitManager on every call and caches nothing between calls; the lock
   * is the singleton, so concurrent callers assign the static field one at a time.
   */
  private synchronized ChattingApi fetchApi() {
    chattingServerApi = RetrofitManager.INSTANCE.getChattingApi();
    return chattingServerApi;
  }

  /**
   * Only a null partner token skips the request here, and it does so silently with no dialog; an
   * empty token still sends.
   */
  public void sendTyping(Context context, String message) {
    if (UserSession.getPartnerTokenOrDefault() == null) {
      return;
    }
    // Both callbacks are passed as null.
    CompletableKt.subscribeQuietly(fetchApi().sendTyping(
            new TypingForm(
                    UserSession.getPartnerTokenOrDefault(),
                    UserSession.getPartnerClientTypeOrDefault(),
                    UserSession.getRoomId(),
                    UserSession.getPartnerUserIdOrDefault(),
                    message
            )), context, null, null);

  }

  /**
   * No token check is made before sending; the partner user id and the room id identify which
   * messages to mark.
   */
  public void markMessagesRead(Context context) {
    CompletableKt.subscribeQuietly(fetchApi().markMessageRead(
            UserSession.getPartnerUserIdOrDefault(),
            UserSession.getRoomId()
    ),
            context, null, null
    );
  }

  /**
   * Requires the message to carry a MediaEntity whose file exists; the upload is sent as a
   * multipart part named "audio".
   */
  public void sendAudio(Context context, @NonNull Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
    // Fails the same way AudioSendFailure does, but synchronously and before any request is built.
    if (!ensureConnected(context)) {
      message.setSending(false);
      message.setFailed(true);
      onError.invoke();
      return;
    }
    MediaEntity entity = message.getMediaEntity();

    File voiceFile = entity.getFile();
    // The whole voice file becomes the request body, typed multipart/form-data.
    RequestBody voice = RequestBody.create(
            voiceFile,
            MediaType.get("multipart/form-data")
    );

    // Arguments go in the order the API expects: token as text/plain, the audio part renamed by
    // MediaFileCache.newName, client type as text/plain, then room id.
    CompletableKt.subscribeQuietly(fetchApi().sendAudioMessage(
            RequestBody.create(
                    UserSession.getPartnerTokenOrDefault(),
                    MediaType.get("text/plain")
            ),
            MultipartBody.Part.createFormData(
                    "audio",
                    MediaFileCache.newName(voiceFile),
                    voice
            ),
            RequestBody.create(
                    UserSession.getPartnerClientTypeOrDefault(),
                    MediaType.get("text/plain")
            ),
            UserSession.getRoomId()
    ), context, new AudioSendSuccess(message, onSuccess), new AudioSendFailure(message, onError));
  }

  /**
   * A non-blank targetToken goes in the form's first field, with targetClientType in the third,
   * and the room id is sent as null. A null or blank target sends the room id instead.
   */
  public void sendChat(Context context, @NonNull Message message, String targetToken, String targetClientType, Function0<Unit> onSuccess, Function0<Unit> onError) {
    if (!ensureConnected(context)) {
      message.setSending(false);
      message.setFailed(true);
      onError.invoke();
      return;
    }
    // Example: targetToken "abc" puts "abc" in the first field and sends a null room id;
    // targetToken null or "  " sends UserSession.getRoomId() instead. Both token and client type
    // pass through PhoneNumberKt.orDefault with the session values as the second argument.
    ChatForm form = new ChatForm(
            PhoneNumberKt.orDefault(targetToken, UserSession.getPartnerTokenOrDefault()),
            message.getText(),
            PhoneNumberKt.orDefault(targetClientType, UserSession.getPartnerClientTypeOrDefault()),
            targetToken == null || StringsKt.isBlank(targetToken) ? UserSession.getRoomId() : null
    );
    // targetToken is handed to ChatSendSuccess so that only room sends are saved locally
    // afterwards.
    CompletableKt.subscribeQuietly(fetchApi().sendTextMessage(form), context, new ChatSendSuccess(
            message,
            onSuccess,
            targetToken
    ), new ChatSendFailure(message, onError));
  }

  /**
   * Voice talk sends message.getContent(), not getText(), in a form with token, content, client
   * type and room id.
   */
  public void sendVoiceTalk(Context context, @NonNull Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
    if (!ensureConnected(context)) {
      message.setSending(false);
      message.setFailed(true);
      onError.invoke();
      return;
    }

    VoiceTalkForm form = new VoiceTalkForm(
            UserSession.getPartnerTokenOrDefault(),
            message.getContent(),
            UserSession.getPartnerClientTypeOrDefault(),
            UserSession.getRoomId()
    );
    CompletableKt.subscribeQuietly(fetchApi().sendVoiceTalkMessage(form), context, new VoiceTalkSendSuccess(
            message,
            onSuccess
    ), new VoiceTalkSendFailure(message, onError));
  }

  /**
   * Builds the same four-field layout as sendVoiceTalk, but posts to the face-talk endpoint with
   * face-talk callbacks.
   */
  public void sendFaceTalk(Context context, @NonNull Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
    if (!ensureConnected(context)) {
      message.setSending(false);
      message.setFailed(true);
      onError.invoke();
      return;
    }

    FaceTalkForm form = new FaceTalkForm(
            UserSession.getPartnerTokenOrDefault(),
            message.getContent(),
            UserSession.getPartnerClientTypeOrDefault(),
            UserSession.getRoomId()
    );
    CompletableKt.subscribeQuietly(fetchApi().sendFaceTalkMessage(form), context, new FaceTalkSendSuccess(
            message,
            onSuccess
    ), new FaceTalkSendFailure(message, onError));
  }

  /**
   * Requires a MediaEntity with both a video file and a thumbnail file.
   */
  public void sendVideo(Context context, @NonNull Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
    if (!ensureConnected(context)) {
      message.setSending(false);
      message.setFailed(true);
      onError.invoke();
      return;
    }

    MediaEntity entity = message.getMediaEntity();

    File videoFile = entity.getFile();
    RequestBody video = RequestBody.create(
            videoFile,
            MediaType.get("multipart/form-data")
    );

    // The thumbnail is uploaded as its own part, "thumbImage", next to the "video" part.
    File thumbImageFile = entity.getThumbFile();
    RequestBody thumbImage = RequestBody.create(
            thumbImageFile,
            MediaType.get("multipart/form-data")
    );

    // Width and height come from the entity as they are, with no resize step, unlike sendImage.
    CompletableKt.subscribeQuietly(fetchApi().sendVideoMessage(
            RequestBody.create(UserSession.getPartnerTokenOrDefault(), MediaType.get("text/plain")),
            MultipartBody.Part.createFormData(
                    "video",
                    MediaFileCache.newName(videoFile),
                    video
            ),
            MultipartBody.Part.createFormData(
                    "thumbImage",
                    MediaFileCache.newName(thumbImageFile),
                    thumbImage
            ),
            entity.getWidth(),
            entity.getHeight(),
            RequestBody.create(
                    UserSession.getPartnerClientTypeOrDefault(),
                    MediaType.get("text/plain")
            ),
            UserSession.getRoomId()
    ),
            context,
            new VideoSendSuccess(message, onSuccess),
            new VideoSendFailure(message, onError)
    );
  }

  /**
   * isTimeout picks the endpoint; only the timeout variant also sends message.getTimeout(), placed
   * between the image part and the width.
   */
  public void sendImage(Context context, @NonNull Message message, boolean isTimeout, Function0<Unit> onSuccess, Function0<Unit> onError) {
    if (!ensureConnected(context)) {
      message.setSending(false);
      message.setFailed(true);
      onError.invoke();
      return;
    }

    MediaEntity entity = message.getMediaEntity();

    // Resizing and upload are deferred until the completable is subscribed.
    Completable request = Completable
            .defer(() -> {
              // GIFs are uploaded unchanged; any other image is resized before its file, width and
              // height are read below, so the upload and its dimensions match the resized result.
              if (!entity.isGif()) {
                entity.resize();
              }

              // getFile() is read only after resize, so the body holds the resized file.
              RequestBody image = RequestBody.create(entity.getFile(), MediaType.get("multipart/form-data"));
              if (isTimeout) {
                // Inside the lambda, the API is reached through INSTANCE.
                return INSTANCE.fetchApi().sendImageTimeoutMessage(
                        RequestBody.create(UserSession.getPartnerTokenOrDefault(), MediaType.get("text/plain")),
                        MultipartBody.Part.createFormData("image", MediaFileCache.newName(entity.getFile()), image),
                        message.getTimeout(),
                        entity.getWidth(),
                        entity.getHeight(),
                        RequestBody.create(UserSession.getPartnerClientTypeOrDefault(), MediaType.get("text/plain")),
                        UserSession.getRoomId()
                );
              }
              return INSTANCE.fetchApi().sendImageMessage(
                      RequestBody.create(UserSession.getPartnerTokenOrDefault(), MediaType.get("text/plain")),
                      MultipartBody.Part.createFormData("image", MediaFileCache.newName(entity.getFile()), image),
                      entity.getWidth(),
                      entity.getHeight(),
                      RequestBody.create(UserSession.getPartnerClientTypeOrDefault(), MediaType.get("text/plain")),
                      UserSession.getRoomId()
              );
            });
    // If resizing throws inside defer, the Completable errors, and ImageSendFailure receives it
    // the same way as a network failure.
    CompletableKt.subscribeQuietly(request, context, new ImageSendSuccess(message, onSuccess), new ImageSendFailure(message, onError));
  }

  // Shows an alert and returns false when there is no chat partner token.
  private boolean ensureConnected(Context context) {
    // Null and empty count as missing; a token of only spaces passes this check.
    CharSequence otherToken = UserSession.getPartnerTokenOrDefault();
    if (otherToken == null || otherToken.length() == 0) {
      // The dialog is built from the caller's context, so that context must be able to show a
      // dialog.
      new AlertDialog.Builder(context)
              .setTitle(context.getString(StringRes.not_connected_title))
              .setMessage(context.getString(StringRes.not_connected_message))
              .setPositiveButton(context.getString(StringRes.ok), null)
              .show();
      return false;
    }
    return true;
  }
}
