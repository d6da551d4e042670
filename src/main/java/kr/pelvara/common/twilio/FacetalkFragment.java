/*
 * Shows a bottom sheet that starts a face talk video call in TwilioVideoActivity, either by
 * joining a named room or by creating a new one. The host sets the mode, room name, user, required
 * point and presenter through the setters before the view is created, and onViewCreated reads them
 * to fill the point row and the description and to wire the buttons. In join mode, start asks for
 * an access token for the stored room. Otherwise it checks points, chains a room request with a
 * token request, tells the presenter the new room name and then opens the call. The video and
 * audio switch states go along as intent extras.
 */
package kr.pelvara.common.twilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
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
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.ObservableKt;
import kr.pelvara.common.util.Pair2;
import kr.pelvara.common.widget.ResourceBottomSheetFragment;

public final class FacetalkFragment extends ResourceBottomSheetFragment {
    /**
     * Read only on the create path, where sendFaceTalk announces the new room name. It must be set
     * before a create-mode start, or checkNotNull throws.
     */
    private ChatActions chattingPresenter;
    /**
     * Minimum points for creating a room. It fills the description, disables start in
     * onViewCreated, and is checked again when start is clicked.
     */
    private int requiredPoint;
    /**
     * Selects the join path when true and the create path when false, which is the default.
     */
    private boolean joinExisting;
    /**
     * Read only on the join path, so it must be non-null there.
     */
    private String roomName;
    /**
     * Dereferenced on the create path both in onViewCreated and on click, so it must be set before
     * the view is created.
     */
    private RanchatUserDto userDto;

    /**
     * Only the layout id is fixed here. All other state arrives through the setters.
     */
    public FacetalkFragment() {
        setLayoutResId(LayoutIds.fragment_facetalk);
    }

    /**
     * Static handler bound to the start button. It branches on joinExisting and takes the same
     * branch as onViewCreated, because both read the same field.
     */
    private static final void onStartClick(FacetalkFragment fragment, View view) {
        if (fragment.joinExisting) {
            RetrofitManager retrofitManager = RetrofitManager.INSTANCE;
            ChattingApi serverApi = retrofitManager.getChattingApi();
            Context context = fragment.getContext();
            Intrinsics.checkNotNull(context);
            String roomName = fragment.roomName;
            // The join path needs no point check and no presenter. It needs only a non-null room
            // name.
            Intrinsics.checkNotNull(roomName);
            // Runs only when the token request succeeds. The switch states are read after
            // dismissAllowingStateLoss(), so the view must still be reachable at that point.
            final class JoinRoomCallback extends Lambda implements Function1 {
                JoinRoomCallback() {
                    super(1);
                }

                @Override
                public Object invoke(Object o) {
                    invoke((TwilioAccessTokenDto) o);
                    return Unit.INSTANCE;
                }

                public final void invoke(TwilioAccessTokenDto tokenDto) {
                    // Only the token is taken from the response. The room name comes from the
                    // fragment's own field, not from the server.
                    String token = tokenDto.component1();
                    // The sheet is dismissed before the call screen starts, yet getContext and
                    // getView are still read afterwards in this callback.
                    fragment.dismissAllowingStateLoss();
                    Context activityContext = fragment.getContext();
                    Intrinsics.checkNotNull(activityContext);
                    // Keys are plain strings, so they must match the keys read on the receiving
                    // side.
                    Intent intent = new Intent(fragment.getContext(), TwilioVideoActivity.class)
                            .putExtra("twilio.access.token", token)
                            .putExtra("twilio.room.name", fragment.roomName);
                    View videoRoot = fragment.getView();
                    Intent videoIntent = intent.putExtra("twilio.video.enabled",
                            ((Switch) (videoRoot == null ? null : videoRoot.findViewById(ViewIds.switch_video))).isChecked());
                    View audioRoot = fragment.getView();
                    activityContext.startActivity(videoIntent.putExtra("twilio.audio.enabled",
                            ((Switch) (audioRoot != null ? audioRoot.findViewById(ViewIds.switch_audio) : null)).isChecked()));
                }
            }
            // Unlike the create path, this path subscribes through
            // RetrofitManager.requestObservable. The trailing flags are passed as they stand.
            retrofitManager.requestObservable(context, serverApi.getTwilioAccessToken(roomName),
                    new JoinRoomCallback(), null, true, true, false);
        } else {
            RanchatUserDto userDto = fragment.userDto;
            Intrinsics.checkNotNull(userDto);
            // Second guard on top of the disabled button. For example, with 30 points and 50
            // required, a toast is shown and no request is made.
            if (userDto.getPoint() < fragment.requiredPoint) {
                Toast.makeText(fragment.getContext(), StringRes.not_enough_point, Toast.LENGTH_SHORT).show();
                return;
            }

            ChattingApi serverApi = RetrofitManager.INSTANCE.getChattingApi();
            // Room first, then a token for that room's name. The result is paired, so the callback
            // gets both the room and the token. If the room request errors, flatMap never issues
            // the token request.
            Observable observable = serverApi.getTwilioRoom(TwilioRoomType.FACETALK).flatMap(roomDto -> serverApi.getTwilioAccessToken(roomDto.getName()).map(tokenDto -> Pair2.Companion.create(roomDto, tokenDto)));
            Context context = fragment.getContext();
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
                    // The presenter must be set for a create-mode start. The room name is sent
                    // before the sheet is dismissed and the activity is opened.
                    ChatActions presenter = fragment.chattingPresenter;
                    Intrinsics.checkNotNull(presenter);
                    presenter.sendFaceTalk(roomDto.getName());
                    fragment.dismissAllowingStateLoss();
                    Context activityContext = fragment.getContext();
                    Intrinsics.checkNotNull(activityContext);
                    Intent intent = new Intent(fragment.getContext(), TwilioVideoActivity.class)
                            .putExtra("twilio.access.token", tokenDto.getToken())
                            .putExtra("twilio.room.name", roomDto.getName());
                    View videoRoot = fragment.getView();
                    Intent videoIntent = intent.putExtra("twilio.video.enabled",
                            ((Switch) (videoRoot == null ? null : videoRoot.findViewById(ViewIds.switch_video))).isChecked());
                    View audioRoot = fragment.getView();
                    activityContext.startActivity(videoIntent.putExtra("twilio.audio.enabled",
                            ((Switch) (audioRoot != null ? audioRoot.findViewById(ViewIds.switch_audio) : null)).isChecked()));
                }
            }
            CreateRoomCallback observer = new CreateRoomCallback();
            // The room and token chain runs only once subscribed here, with the context captured
            // at click time.
            ObservableKt.subscribeQuietly(observable, context, observer, null);
        }
    }

    /**
     * Closing only dismisses the sheet. No request is made and no state is changed.
     */
    private static final void onCloseClick(FacetalkFragment fragment, View view) {
        fragment.dismissAllowingStateLoss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both widgets are reset first, so only the create branch's point check below can hide
        // start or show the warning.
        this.getView().findViewById(ViewIds.text_not_enough_point).setVisibility(View.GONE);
        this.getView().findViewById(ViewIds.button_start).setEnabled(true);
        // Both widgets were reset to their enabled and visible state above, so a start in join
        // mode is never blocked.
        if (this.joinExisting) {
            this.getView().findViewById(ViewIds.layout_point).setVisibility(View.GONE);
            ((TextView) this.getView().findViewById(ViewIds.text_facetalk_description)).setText(this.getString(StringRes.facetalk_join_description));
        } else {
            ((TextView) this.getView().findViewById(ViewIds.text_point)).setText(String.valueOf(this.userDto.getPoint()));
            TextView descriptionView = this.getView().findViewById(ViewIds.text_facetalk_description);
            Intrinsics.checkNotNull(descriptionView);
            String format = this.getString(StringRes.facetalk_description);
            // requiredPoint fills the format's placeholder; with 50 required, 50 is substituted.
            String description = String.format(format, this.requiredPoint);
            descriptionView.setText(description);
            // With 30 points and 50 required, the warning is shown and start is disabled. With 50
            // points, the button stays enabled because the test is strictly less than.
            if (this.userDto.getPoint() < this.requiredPoint) {
                this.getView().findViewById(ViewIds.text_not_enough_point).setVisibility(View.VISIBLE);
                this.getView().findViewById(ViewIds.button_start).setEnabled(false);
            }
        }

        // Listeners are attached after the state is applied. A disabled start button does not fire
        // its listener.
        this.getView().findViewById(ViewIds.button_start).setOnClickListener(v -> {
            onStartClick(this, v);
        });
        this.getView().findViewById(ViewIds.button_close).setOnClickListener(v -> {
            onCloseClick(this, v);
        });
    }

    // [setters]

    public final void setChattingPresenter(ChatActions chattingPresenter) {
        // These setters take effect only if called before onViewCreated, because the view reads
        // the fields once at that point.
        this.chattingPresenter = chattingPresenter;
    }

    public final void setRequiredPoint(int requiredPoint) {
        this.requiredPoint = requiredPoint;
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
}
