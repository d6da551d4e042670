/*
 * Plays the audio at a given URI inside a bottom sheet, with a play/stop button, an elapsed-time
 * label and a cancel button. The dialog holds one AudioStatus at a time. Building a state runs its
 * start(), and toggle() stops the current state before replacing audioStatus with the other one.
 * PlayingState starts a MediaPlayer and a one-second ticker once asynchronous preparation ends.
 * Dismissing the dialog stops whichever state is current.
 */
package kr.pelvara.common.audio;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kr.pelvara.common.DrawableIds;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.widget.ResourceBottomSheetFragment;

public final class AudioRecordDialog extends ResourceBottomSheetFragment {
    private final Uri audioUri;
    /**
     * Null until onViewCreated, so dismissal and button clicks assume the view was created first.
     */
    private AudioStatus audioStatus;

    public AudioRecordDialog(Uri audioUri) {
        this.audioUri = audioUri;
        setLayoutResId(LayoutIds.audioRecordDialog);
    }

    private static void onCancelClick(AudioRecordDialog dialog, View v) {
        dialog.dismiss();
    }

    private static void togglePlayback(AudioRecordDialog dialog, View v) {
        dialog.audioStatus.toggle();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // In PlayingState this releases the player and disposes the ticker; in StoppedState it
        // does nothing.
        audioStatus.stop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        audioStatus = new StoppedState();
        audioStatus.start();

        getView().findViewById(ViewIds.playButton).setOnClickListener(it -> {
            togglePlayback(this, it);
        });
        getView().findViewById(ViewIds.cancelButton).setOnClickListener(it -> {
            onCancelClick(this, it);
        });
    }

    public abstract class AudioStatus {
        public AudioStatus() {
            // start() runs here, before the subclass's own field initializers, so a subclass field
            // set in start() must have no initializer.
            start();
        }

        public abstract void start();

        public void stop() {
        }

        public void toggle() {
            // The outgoing state releases its resources before a subclass installs the next state,
            // whose constructor then starts it.
            stop();
        }
    }

    public final class StoppedState extends AudioStatus {
        /**
         * 재생 버튼을 표시한다.
         */
        @Override
        public void start() {
            ((ImageButton) getView().findViewById(ViewIds.playButton)).setImageResource(DrawableIds.playIcon);
        }

        /**
         * {@link PlayingState}로 전환한다.
         */
        @Override
        public void toggle() {
            super.toggle();
            audioStatus = new PlayingState();
        }
    }

    public final class PlayingState extends AudioStatus {
        private Disposable playbackTimer;
        /**
         * Starts at 1 because the first tick comes one second after preparation, when the label
         * should read 00:01.
         */
        private int elapsedSeconds = 1;
        /**
         * Must keep no initializer: start() assigns it during the AudioStatus constructor, and an
         * initializer would run afterwards and overwrite that player.
         */
        private MediaPlayer mediaPlayer;

        private static void onCompletion(PlayingState state, MediaPlayer player) {
            // The end of the audio acts like a stop click: the player and ticker are released and
            // StoppedState shows the play icon.
            state.toggle();
        }

        private static void onPrepared(PlayingState state, Observable<Integer> ticker, AudioRecordDialog parent, MediaPlayer player) {
            state.playbackTimer = ticker.subscribe(it -> onTick(state, parent, it));
            state.mediaPlayer.start();
        }

        private static void onTick(PlayingState state, AudioRecordDialog parent, Integer tick) {
            // For example, 75 gives 1 and 15, shown as 01:15; the emitted tick value itself is
            // ignored.
            int minutes = state.elapsedSeconds / 60;
            int remainingSeconds = state.elapsedSeconds % 60;
            ((TextView) parent.getView().findViewById(ViewIds.elapsedTimeText)).setText(String.format("%02d:%02d", minutes, remainingSeconds));
            ++state.elapsedSeconds;
        }

        /**
         * 오디오를 재생한다.
         */
        @Override
        public void start() {
            // 경과 시간 초기화
            TextView elapsedText = getView().findViewById(ViewIds.elapsedTimeText);
            // Each play builds a fresh PlayingState, so the counter and label restart. The ticker
            // below emits 0 every second forever, observed on the main thread because onTick
            // writes to a view, and nothing runs until onPrepared subscribes.
            elapsedText.setText("00:00");
            // 경과 시간 타이머 생성
            Observable<Integer> ticker = Observable
                    .just(0)
                    .delay(1, TimeUnit.SECONDS)
                    .repeat()
                    .observeOn(AndroidSchedulers.mainThread());
            // 재생 버튼을 정지 버튼으로 변경한다.
            ((ImageButton) getView().findViewById(ViewIds.playButton)).setImageResource(DrawableIds.stopIcon);
            // 오디오 재생 시작
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioUri.toString());
                mediaPlayer.prepareAsync();
                // 오디오 파일 정보 읽기 완료되면 재생 시작
                mediaPlayer.setOnPreparedListener(player -> {
                    onPrepared(this, ticker, AudioRecordDialog.this, player);
                });
                mediaPlayer.setOnCompletionListener(player -> {
                    onCompletion(this, player);
                });
            } catch (IOException e) {
                // Only logged: the state stays PlayingState with the stop icon, and stop() still
                // releases the player created above.
                Log.e("AudioRecordDialog", "prepare() failed");
            }
        }

        /**
         * 플레이어를 해제하고 경과 시간 타이머를 중지한다.
         */
        @Override
        public void stop() {
            super.stop();
            mediaPlayer.release();
            // playbackTimer stays null when preparation never completed.
            if (playbackTimer != null) {
                playbackTimer.dispose();
            }
        }

        /**
         * {@link StoppedState}로 전환한다.
         */
        @Override
        public void toggle() {
            super.toggle();
            audioStatus = new StoppedState();
        }
    }
}
