/*
 * Shows a bottom sheet that starts a voice talk call in TwilioVoiceActivity, either by joining a
 * named room or by creating a new one. The host sets the mode, room name, user, required point and
 * presenter before the view is created, and onViewCreated reads them to fill the point row and the
 * description. On start, each mode builds one observable and one callback, and both are subscribed
 * once through subscribeQuietly. Unlike the face talk sheet, it sends no media switch extras, and
 * the create callback skips work when the presenter or context is null.
 */
package kr.pelvara.common.twilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import io.reactivex.rxjava3.core.Observable;

import kr.pelvara.common.ChatActions;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.chatting.http.ChattingApi;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.ObservableKt;
import kr.pelvara.common.util.Pair2;
import kr.pelvara.common.widget.ResourceBottomSheetFragment;

public final class VoicetalkFragment extends ResourceBottomSheetFragment {
    /**
     * Optional here. When it is null, the new room is not announced, but the call still starts.
     */
    private ChatActions chattingPresenter;
    /**
     * Needed on the create path by onViewCreated and by the click check.
     */
    private RanchatUserDto userDto;
    private int requiredPoint;
    /**
     * When true, the handler joins roomName. When false, which is the default, it creates a
     * VOICETALK room.
     */
    private boolean joinExisting;
    /**
     * Read only when joining, and it must be non-null then.
     */
    private String roomName;

    public VoicetalkFragment() {
        setLayoutResId(LayoutIds.fragment_voicetalk);
    }

    /**
     * The three locals are filled by whichever branch runs, then subscribed once at the end. The
     * early return for too few points skips the subscription entirely.
     */
    private static final void onStartClick(VoicetalkFragment fragment, View view) {
        Observable observable;
        Context context;
        Function1 observer;
        if (fragment.joinExisting) {
            ChattingApi serverApi = ChatServiceProvider.chatService();
            String roomName = fragment.roomName;
            Intrinsics.checkNotNull(roomName);
            // Join mode requests only a token for the stored room name. No point check is made.
            observable = serverApi.getTwilioAccessToken(roomName);
            context = fragment.getContext();
            Intrinsics.checkNotNull(context);
            final class JoinRoomCallback extends Lambda implements Function1 {
                JoinRoomCallback() {
                    super(1);
                }

                @Override
                public Object invoke(Object o) {
                    invoke((TwilioAccessTokenDto) o);
                    return Unit.INSTANCE;
                }

                public final void invoke(TwilioAccessTokenDto it) {
                    // The sheet is dismissed first, then the voice activity is started with the
                    // fragment's context.
                    fragment.dismissAllowingStateLoss();
                    Context activityContext = fragment.getContext();
                    Intrinsics.checkNotNull(activityContext);
                    // Only the token and the room name are passed. Voice calls take no video or
                    // audio flags.
                    activityContext.startActivity(new Intent(fragment.getContext(), TwilioVoiceActivity.class)
                            .putExtra("twilio.access.token", it.getToken())
                            .putExtra("twilio.room.name", fragment.roomName));
                }
            }
            observer = new JoinRoomCallback();
        } else {
            RanchatUserDto userDto = fragment.userDto;
            Intrinsics.checkNotNull(userDto);
            // For example, 30 points against 50 required returns here and no request is made. The
            // toast appears only while a context is attached.
            if (userDto.getPoint() < fragment.requiredPoint) {
                Context toastContext = fragment.getContext();
                if (toastContext != null) {
                    ContextUtilKt.showToast(toastContext, StringRes.not_enough_point, Toast.LENGTH_SHORT);
                }

                return;
            }

            // Creates a VOICETALK room, then fetches a token for its name. Both are paired for the
            // callback. An error in the room request stops the chain before any token request.
            observable = ChatServiceProvider.chatService().getTwilioRoom(TwilioRoomType.VOICETALK).flatMap((roomDto) -> {
                return ChatServiceProvider.chatService().getTwilioAccessToken(roomDto.getName()).map((tokenDto) -> {
                    return Pair2.Companion.create(roomDto, tokenDto);
                });
            });
            context = fragment.getContext();
            Intrinsics.checkNotNull(context);
            final class CreateRoomCallback extends Lambda implements Function1 {
                CreateRoomCallback() {
                    super(1);
                }

                @Override
                public Object invoke(Object o) {
                    invoke((Pair2) o);
                    return Unit.INSTANCE;
                }

                public final void invoke(Pair2<TwilioRoomDto, TwilioAccessTokenDto> pair) {
                    TwilioRoomDto roomDto = pair.getLeft();
                    TwilioAccessTokenDto tokenDto = pair.getRight();
                    ChatActions presenter = fragment.chattingPresenter;
                    // A null presenter only skips the chat announcement.
                    if (presenter != null) {
                        presenter.sendVoiceTalk(roomDto.getName());
                    }
                    fragment.dismissAllowingStateLoss();
                    Context activityContext = fragment.getContext();
                    // If the fragment has already lost its context, the call screen is not opened
                    // and nothing reports it.
                    if (activityContext != null) {
                        activityContext.startActivity(new Intent(fragment.getContext(), TwilioVoiceActivity.class)
                                .putExtra("twilio.access.token", tokenDto.getToken())
                                .putExtra("twilio.room.name", roomDto.getName()));
                    }
                }
            }
            observer = new CreateRoomCallback();
        }

        // Both modes share this single subscription, made with the context captured when start was
        // clicked.
        ObservableKt.subscribeQuietly(observable, context, observer, null);
    }

    private static final void onCloseClick(VoicetalkFragment fragment, View view) {
        fragment.dismissAllowingStateLoss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset first, so that only the create branch's point check can hide start or show the
        // warning.
        this.getView().findViewById(ViewIds.text_not_enough_point).setVisibility(View.GONE);
        this.getView().findViewById(ViewIds.button_start).setEnabled(true);
        // In join mode the point row is hidden and the start button stays enabled.
        if (this.joinExisting) {
            this.getView().findViewById(ViewIds.layout_point).setVisibility(View.GONE);
            ((TextView) this.getView().findViewById(ViewIds.text_voicetalk_description)).setText(this.getString(StringRes.voicetalk_join_description));
        } else {
            TextView textView = this.getView().findViewById(ViewIds.text_point);
            RanchatUserDto currentUser = this.userDto;
            // The user's current points are shown as text in the point row.
            textView.setText(String.valueOf(currentUser == null ? null : currentUser.getPoint()));
            textView = this.getView().findViewById(ViewIds.text_voicetalk_description);
            String format = this.getString(StringRes.voicetalk_description);
            // requiredPoint fills the description's placeholder. With 50 required, 50 is
            // substituted.
            String description = String.format(format, this.requiredPoint);
            textView.setText(description);
            // This test dereferences userDto directly, so create mode needs it set. With 30 points
            // and 50 required, start is disabled.
            if (this.userDto.getPoint() < this.requiredPoint) {
                this.getView().findViewById(ViewIds.text_not_enough_point).setVisibility(View.VISIBLE);
                this.getView().findViewById(ViewIds.button_start).setEnabled(false);
            }
        }

        // Wired after the state is set. The start button reaches onStartClick only while it is
        // enabled.
        this.getView().findViewById(ViewIds.button_start).setOnClickListener(v -> {
            onStartClick(this, v);
        });
        this.getView().findViewById(ViewIds.button_close).setOnClickListener(v -> {
            onCloseClick(this, v);
        });
    }

    // [setters]
    public final void setChattingPresenter(ChatActions chattingPresenter) {
        // These setters matter only before onViewCreated, which reads the fields once.
        this.chattingPresenter = chattingPresenter;
    }

    public final void setJoinExisting(boolean joinExisting) {
        this.joinExisting = joinExisting;
    }

    public final void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public final void setUserDto(RanchatUserDto userDto) {
        this.userDto = userDto;
    }

    public final void setRequiredPoint(int requiredPoint) {
        this.requiredPoint = requiredPoint;
    }
}
