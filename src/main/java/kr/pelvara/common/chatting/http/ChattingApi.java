/*
 * Declares the Retrofit endpoints the app calls on its chat server: connection, rooms, messages of
 * each media kind, user settings, blocking, payments, Twilio rooms and tokens, server properties
 * and reports. Each method maps to one HTTP request. A Completable call only signals success or
 * error, while an Observable call emits the decoded response body. Every path starts with a slash,
 * so Retrofit resolves it against the host of its base URL and drops any path segments that base
 * URL carries. Retrofit generates the implementation from these annotations, so renaming a path,
 * verb or parameter key changes the request sent on the wire.
 */
package kr.pelvara.common.chatting.http;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.core.Completable;

import java.util.List;
import java.util.Map;

import kr.pelvara.common.LottieServerProperty;
import kr.pelvara.common.PointProperty;
import kr.pelvara.common.auth.AuthIdTokenRequest;
import kr.pelvara.common.avatar.AvatarDto;
import kr.pelvara.common.country.CountryDto;
import kr.pelvara.common.friend.MessageForm;
import kr.pelvara.common.friend.OtherUserDto;
import kr.pelvara.common.matching.MatchingHistoryDto;
import kr.pelvara.common.message.MessageBulkForm;
import kr.pelvara.common.message.MessageDto;
import kr.pelvara.common.payment.PurchaseRequest;
import kr.pelvara.common.payment.SkuItemDto;
import kr.pelvara.common.payment.SubscribeDto;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.room.RoomCountDto;
import kr.pelvara.common.room.RoomDto;
import kr.pelvara.common.safety.AttestKeyDto;
import kr.pelvara.common.safety.AttestVerifyRequest;
import kr.pelvara.common.setting.FaqDto;
import kr.pelvara.common.setting.premium.SubscribeBenefitDto;
import kr.pelvara.common.twilio.TwilioAccessTokenDto;
import kr.pelvara.common.twilio.TwilioRoomDto;
import kr.pelvara.common.twilio.TwilioRoomType;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ChattingApi {
    // 기본 채팅 기능
    @POST("/api/v3/connect")
    Completable connect(@Body ConnectForm form);

    /**
     * The form object is serialized into the request body by whatever converter the Retrofit
     * instance was built with.
     */
    @POST("/api/v2/disconnect")
    Completable disconnect(@Body DisconnectForm form);

    @POST("/api/v1/read-message")
    @FormUrlEncoded
    Completable markMessageRead(@Field("otherUserId") Long otherUserId,
                                @Field("roomId") Long roomId);

    @PUT("/api/v1/rooms/allow")
    @FormUrlEncoded
    Completable allowRoom(@Field("roomId") Long roomId);

    /**
     * The id travels in the query string because this DELETE has no body; a null id drops the
     * parameter from the URL.
     */
    @DELETE("/api/v1/rooms")
    Completable deleteRoom(@Query("roomId") Long roomId);

    /**
     * The response body is decoded as a single integer and emitted once.
     */
    @POST("/api/v1/rooms")
    @FormUrlEncoded
    Observable<Integer> createRoom(@Field("otherUserId") Long otherUserId);

    @GET("/api/v2/rooms")
    Observable<List<RoomDto>> getRooms();

    @GET("/api/v2/rooms/count")
    Observable<RoomCountDto> getRoomCount();

    // 메시지 전송
    @POST("/api/v2/messages")
    Completable sendMessage(@Body MessageForm messageForm);

    /**
     * Named parts are sent under the given part name. The unnamed MultipartBody.Part must already
     * carry its own Content-Disposition name and filename. The Long roomId is not a RequestBody,
     * so Retrofit turns it into a part through its request body converter rather than as raw text.
     */
    @Multipart
    @POST("/api/v3/audio-message/send")
    Completable sendAudioMessage(@retrofit2.http.Part("fcmOtherToken") RequestBody fcmOtherToken,
                                 @retrofit2.http.Part MultipartBody.Part audio,
                                 @retrofit2.http.Part("otherClientType") RequestBody otherClientType,
                                 @retrofit2.http.Part("roomId") Long roomId);

    /**
     * Primitive timeout, width and height parts go through the same converter as roomId, so their
     * text form depends on that converter.
     */
    @Multipart
    @POST("/api/v2/image-timeout-message/send")
    Completable sendImageTimeoutMessage(@retrofit2.http.Part("fcmOtherToken") RequestBody fcmOtherToken,
                                        @retrofit2.http.Part MultipartBody.Part image,
                                        @retrofit2.http.Part("timeout") long timeout,
                                        @retrofit2.http.Part("width") int width,
                                        @retrofit2.http.Part("height") int height,
                                        @retrofit2.http.Part("otherClientType") RequestBody otherClientType,
                                        @retrofit2.http.Part("roomId") Long roomId);

    @Multipart
    @POST("/api/v3/image-message/send")
    Completable sendImageMessage(@retrofit2.http.Part("fcmOtherToken") RequestBody fcmOtherToken,
                                 @retrofit2.http.Part MultipartBody.Part image,
                                 @retrofit2.http.Part("width") int width,
                                 @retrofit2.http.Part("height") int height,
                                 @retrofit2.http.Part("otherClientType") RequestBody otherClientType,
                                 @retrofit2.http.Part("roomId") Long roomId);

    /**
     * Two file parts are sent, and both must be built with their own part names; the thumbWidth
     * and thumbHeight values are plain parts beside them.
     */
    @Multipart
    @POST("/api/v2/video-message/send")
    Completable sendVideoMessage(@retrofit2.http.Part("fcmOtherToken") RequestBody fcmOtherToken,
                                 @retrofit2.http.Part MultipartBody.Part video,
                                 @retrofit2.http.Part MultipartBody.Part thumb,
                                 @retrofit2.http.Part("thumbWidth") int thumbWidth,
                                 @retrofit2.http.Part("thumbHeight") int thumbHeight,
                                 @retrofit2.http.Part("otherClientType") RequestBody otherClientType,
                                 @retrofit2.http.Part("roomId") Long roomId);

    @POST("/api/v3/text-message/send")
    Completable sendTextMessage(@Body ChatForm textForm);

    @POST("/api/v3/typing")
    Completable sendTyping(@Body TypingForm typingForm);

    @POST("/api/v1/facetalk-message/send")
    Completable sendFaceTalkMessage(@Body FaceTalkForm faceTalkForm);

    @POST("/api/v1/voicetalk-message/send")
    Completable sendVoiceTalkMessage(@Body VoiceTalkForm voiceTalkForm);

    @GET("/api/v1/messages")
    Observable<List<MessageDto>> getMessages();

    /**
     * Unlike the other DELETE calls, this one emits a list of MessageDto decoded from the response
     * instead of completing empty.
     */
    @DELETE("/api/v1/messages")
    Observable<List<MessageDto>> deleteMessage(@Query("messageId") Long messageId);

    /**
     * Emits the response body as a list of strings once the bulk form has been posted as JSON.
     */
    @POST("/api/v1/bulk-messages")
    Observable<List<String>> sendBulkMessages(@Body MessageBulkForm bulkForm);

    @POST("/api/v1/ranchatusers/block")
    @FormUrlEncoded
    Completable blockUser(@Field("otherUserId") Long otherUserId);

    @GET("/api/v1/ranchatusers/blocked")
    Observable<List<OtherUserDto>> getBlockedUsers();

    /**
     * The query key here is userId, while blockUser sends otherUserId, so each name has to match
     * its own endpoint.
     */
    @DELETE("/api/v1/ranchatusers/blocked")
    Completable unblockUser(@Query("userId") Long userId);

    /**
     * The boolean is written into the form as true or false.
     */
    @PUT("/api/v1/ranchatusers/use-alarm")
    @FormUrlEncoded
    Completable updateAlarmEnabled(@Field("use") boolean use);

    @PUT("/api/v1/ranchatusers/use-search")
    @FormUrlEncoded
    Completable updateSearchEnabled(@Field("use") boolean use);

    @PUT("/api/v1/ranchatusers/use-allow-room-accept")
    @FormUrlEncoded
    Completable updateAllowRoomAccept(@Field("use") boolean use);

    @PUT("/api/v1/ranchatusers/nickname")
    @FormUrlEncoded
    Completable updateNickname(@Field("nickname") String nickname);

    @PUT("/api/v1/ranchatusers/fcm-token")
    @FormUrlEncoded
    Completable updateFcmToken(@Field("fcmToken") String fcmToken);

    @GET("/api/v1/matching/histories")
    Observable<List<MatchingHistoryDto>> getMatchingHistories();

    @GET("/api/v1/ranchatusers")
    Observable<RanchatUserDto> getRanchatUser();

    @GET("/api/v1/ranchatusers/others")
    Observable<List<OtherUserDto>> searchOtherUsers(@Query("query") String query);

    @DELETE("/api/v1/ranchatusers")
    Completable deleteRanchatUser();

    @GET("/api/v1/avatars")
    Observable<List<AvatarDto>> getAvatars();

    @PUT("/api/v1/avatars/{avatarId}")
    Completable updateAvatar(@Path("avatarId") long avatarId);

    @GET("/api/v1/faqs")
    Observable<List<FaqDto>> getFaqs();

    @POST("/api/v1/feedbacks")
    @FormUrlEncoded
    Completable sendFeedback(@Field("feedback") String feedback);

    @GET("/api/v2/payments/skunames")
    Observable<List<SkuItemDto>> getSkuNames();

    @POST("/api/v2/payments/charge")
    Completable chargePurchase(@Body PurchaseRequest purchaseRequest);

    @GET("/api/v1/payments/subscribe")
    Observable<SubscribeDto> getSubscription();

    @GET("/api/v1/payments/subscribe/benefit")
    Observable<SubscribeBenefitDto> getSubscribeBenefit();

    /**
     * The enum argument is turned into a form value through Retrofit's string conversion, so the
     * name the server receives depends on that conversion.
     */
    @POST("/api/v1/twilio/rooms")
    @FormUrlEncoded
    Observable<TwilioRoomDto> getTwilioRoom(@Field("type") TwilioRoomType type);

    /**
     * Retrofit URL-encodes roomName before putting it into the path, so a name containing slashes
     * or spaces stays one segment.
     */
    @GET("/api/v1/twilio/token/{roomName}")
    Observable<TwilioAccessTokenDto> getTwilioAccessToken(@Path("roomName") String roomName);

    @GET("/api/v1/properties/lottie")
    Observable<LottieServerProperty> getLottieProperty();

    @GET("/api/v1/properties/point")
    Observable<PointProperty> getPointProperty();

    @GET("/api/v1/properties/attest_key")
    Observable<AttestKeyDto> getAttestKey();

    @GET("/api/v2/country/me")
    Observable<CountryDto> getMyCountry();

    @GET("/api/v2/enable-languages")
    Observable<List<String>> getEnableLanguages();

    /**
     * Each map entry becomes a key in the serialized body, and the map's content decides what the
     * server receives.
     */
    @POST("/api/v1/error")
    Completable reportError(@Body Map<String,String> error);
    @POST("/api/v1/ranchatusers/attest")
    Completable verifyAttest(@Body AttestVerifyRequest attestVerifyRequest);

    @POST("/api/v3/report")
    @FormUrlEncoded
    Completable reportUser(@Field("otherUserId") Long otherUserId,
                           @Field("reasonType") String reasonType,
                           @Field("reasonDetail") String reasonDetail);

    @POST("/api/v1/ranchatusers/auth/token")
    Completable authenticateToken(@Body AuthIdTokenRequest authIdTokenRequest);

    @POST("/api/v1/ranchatusers/{otherUserId}/transfer/point")
    @FormUrlEncoded
    Completable transferPoint(@Path("otherUserId") long otherUserId,
                              @Field("amount") int amount);

    /**
     * POST with only a path parameter: the body Retrofit sends is empty.
     */
    @POST("/api/v1/matching/histories/{id}/ack")
    Completable ackMatchingHistory(@Path("id") long id);

}
