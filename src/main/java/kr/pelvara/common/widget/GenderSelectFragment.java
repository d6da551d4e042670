/*
 * Shows a dialog where the user picks their own gender and a preferred partner gender, saves both
 * in Prefs and passes them to the onGenderSelected callback. onViewCreated restores the saved
 * choices into the radio buttons, or skips the dialog when "do not ask" is set and a gender is
 * known. onResume loads the user from the chat service through UserObserver, which records points
 * and, during a free period, runs a once-a-second countdown held in timerDisposable. Confirm reads
 * the radio groups and accepts a preferred gender only while that timer runs or when the user
 * holds at least 10 points. onPause disposes the timer.
 */
package kr.pelvara.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import kr.pelvara.common.Gender;
import kr.pelvara.common.R;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.ObservableKt;
import kr.pelvara.common.util.Prefs;

public final class GenderSelectFragment extends LayoutDialogFragment {
    /**
     * Receives own gender, preferred gender (UNKNOWN meaning any) and this dialog. It starts as a
     * no-op, but the setter accepts any value, so each caller of getOnGenderSelected checks for
     * null before invoking it.
     */
    private Function3<? super Gender, ? super Gender, ? super LayoutDialogFragment, Unit> onGenderSelected;
    /**
     * Null until a free period is loaded, and disposed when the countdown reaches zero or in
     * onPause. Whether it is still live decides if onConfirmClicked applies the points rule.
     */
    private Disposable timerDisposable;
    /**
     * Point balance from the last loaded RanchatUserDto. It stays 0 until that load, so a
     * preferred gender is refused before then unless the free timer is running.
     */
    private int points;
    /**
     * Counts the countdown ticks already shown; it is subtracted from the constant emitted
     * free-seconds value to get the time that remains.
     */
    private int elapsedSeconds;

    public GenderSelectFragment() {
        setLayoutResId(R.layout.popup_select_gender_fragment);
        onGenderSelected = NoOpGenderCallback.INSTANCE;
    }

    /**
     * Opens the payment screen. The button's view id still says HideKeyboard.
     */
    private static final void onPaymentClicked(GenderSelectFragment fragment, View view) {
        Context context = fragment.requireContext();
        ContextUtilKt.startPaymentActivity(context);
    }

    /**
     * The toast appears only when the box is ticked, but the flag is stored either way; onResume
     * and onViewCreated read it to skip the user load and the dialog.
     */
    private static final void onDoNotAskChanged(GenderSelectFragment fragment, CompoundButton button, boolean checked) {
        if (checked) {
            Context context = fragment.requireContext();
            ContextUtilKt.showToast(context, R.string.do_not_ask_again_save_gender, Toast.LENGTH_SHORT);
        }

        Prefs.putBoolean("do.not.ask.gender", checked);
    }

    /**
     * Maps the checked radio buttons to Gender values. UNKNOWN stands for an unchecked own gender,
     * and for both the Any choice and an unchecked preference.
     */
    private static final void onConfirmClicked(GenderSelectFragment fragment, View view) {
        Gender noGender = Gender.UNKNOWN;

        View root = fragment.getView();
        int checkedGenderId = ((RadioGroup) (root == null ? null : root.findViewById(R.id.radioGroupGender)))
                .getCheckedRadioButtonId();
        Gender ownGender;
        if (checkedGenderId == R.id.radioButtonMale) {
            ownGender = Gender.MALE;
        } else if (checkedGenderId == R.id.radioButtonFemale) {
            ownGender = Gender.FEMALE;
        } else {
            ownGender = noGender;
        }

        // Own gender is mandatory: leaving it unchecked shows an error and keeps the dialog open
        // without saving anything.
        if (ownGender == noGender) {
            Toast.makeText(fragment.getActivity(), R.string.gender_select_error, Toast.LENGTH_SHORT).show();
            return;
        }

        int checkedPreferId = ((RadioGroup) (root == null ? null : root.findViewById(R.id.radioGroupPreferMale)))
                .getCheckedRadioButtonId();
        Gender preferredGender;
        if (checkedPreferId == R.id.radioButtonPreferMaleMale) {
            preferredGender = Gender.MALE;
        } else if (checkedPreferId == R.id.radioButtonPreferMaleFemale) {
            preferredGender = Gender.FEMALE;
        } else if (checkedPreferId == R.id.radioButtonPreferMaleAny) {
            preferredGender = noGender;
        } else {
            preferredGender = noGender;
        }

        // Both choices are stored before the points check, so a refused preference is still
        // restored the next time the dialog opens.
        Prefs.putString("last.gender2", ownGender.name());
        Prefs.putString("last.perfer.gender", preferredGender.name());

        // Without a running free period, choosing a preferred gender needs at least 10 points
        if (fragment.timerDisposable == null || fragment.timerDisposable.isDisposed()) {
            // Example: preference FEMALE with 9 points shows the not-enough-points toast and
            // stops; with 10 points, or with Any, the callback runs.
            if (preferredGender != noGender && fragment.points < 10) {
                Context context = fragment.requireContext();
                ContextUtilKt.showToast(context, R.string.gender_select_error_not_enough_points, Toast.LENGTH_SHORT);
                return;
            }

            Function3<Gender, Gender, LayoutDialogFragment, Unit> callback = fragment.getOnGenderSelected();
            if (callback != null) {
                callback.invoke(ownGender, preferredGender, fragment);
            }
        } else {
            // While the free countdown is live, any preference is accepted whatever the point
            // balance.
            Function3<Gender, Gender, LayoutDialogFragment, Unit> callback = fragment.getOnGenderSelected();
            if (callback != null) {
                callback.invoke(ownGender, preferredGender, fragment);
            }
        }
    }

    /**
     * true shows the free countdown text and hides the not-free text and the confirm layout; false
     * does the opposite.
     */
    private final void updateFreeTimeViews(boolean isFree) {
        View root = getView();
        (root == null ? null : root.findViewById(R.id.freeGenderSelectTextView)).setVisibility(isFree ? View.VISIBLE : View.GONE);
        (root == null ? null : root.findViewById(R.id.notFreeGenderSelectTextView)).setVisibility(isFree ? View.GONE : View.VISIBLE);
        (root == null ? null : root.findViewById(R.id.layoutConfirm)).setVisibility(isFree ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the countdown while the dialog is paused; onResume fetches the user again and may
        // start a new timer.
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With do-not-ask set, the user is not loaded, so points keep their previous value and no
        // countdown starts.
        if (Prefs.getBoolean("do.not.ask.gender", false)) {
            return;
        }

        ObservableKt.subscribe(ChatServiceProvider.chatService().getRanchatUser(), requireContext(), new UserObserver(), null);
    }

    /**
     * Kotlin Function1 adapter passed as the result handler of the user request; it forwards the
     * loaded RanchatUserDto to onUserLoaded.
     */
    private final class UserObserver extends Lambda implements Function1 {
        public UserObserver() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            onUserLoaded((RanchatUserDto) obj);
            return Unit.INSTANCE;
        }

        // The same remaining time is emitted every second; elapsedSeconds counts the ticks
        private void onTimerTick(Long tick) {
            // Example with 3 free seconds: the dialog first shows 3. The ticks then show 2, 1 and
            // 0 while elapsedSeconds goes 1, 2, 3. The fourth tick finds 3 - 3 = 0 and ends the
            // free period.
            long remainingTime = tick - elapsedSeconds;
            // At zero the timer is disposed, which makes the points rule apply again on confirm,
            // and the views switch to the paid state with the point balance.
            if (remainingTime <= 0L) {
                if (timerDisposable != null) {
                    timerDisposable.dispose();
                }
                updateFreeTimeViews(false);
                View root = GenderSelectFragment.this.getView();
                ((TextView) (root == null ? null : root.findViewById(R.id.textViewPoint))).setText(NumberFormat.getInstance().format(points));
            } else {
                View root = GenderSelectFragment.this.getView();
                TextView textView = (TextView) (root == null ? null : root.findViewById(R.id.freeGenderSelectTextView));
                String format = GenderSelectFragment.this.getString(R.string.gender_select_remain_seconds);
                NumberFormat numberFormat = NumberFormat.getInstance();
                long freeSeconds = tick;
                // Incremented before formatting, so the value shown is one less than the
                // remainingTime computed above.
                elapsedSeconds++;
                textView.setText(String.format(format, numberFormat.format(freeSeconds - elapsedSeconds)));
            }
        }

        /**
         * Stores points first so the confirm check uses fresh data, then shows either the free
         * countdown or the point balance.
         */
        public final void onUserLoaded(RanchatUserDto ranchatUserDto) {
            points = ranchatUserDto.getPoint();
            updateFreeTimeViews(ranchatUserDto.getFreeUntilSeconds() > 0L);

            if (ranchatUserDto.getFreeUntilSeconds() > 0L) {
                View root = GenderSelectFragment.this.getView();
                TextView textView = (TextView) (root == null ? null : root.findViewById(R.id.freeGenderSelectTextView));
                String format = GenderSelectFragment.this.getString(R.string.gender_select_remain_seconds);
                textView.setText(String.format(format, NumberFormat.getInstance().format(ranchatUserDto.getFreeUntilSeconds())));
                // just, delay and repeat re-emit the same free-seconds value about once a second
                // until disposed. observeOn moves each tick to the main thread because onTimerTick
                // updates views.
                timerDisposable = io.reactivex.rxjava3.core.Observable.just(ranchatUserDto.getFreeUntilSeconds())
                        .delay(1L, TimeUnit.SECONDS)
                        .repeat()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(tick -> onTimerTick(tick));
                // Returns so the point balance is not written during the free period; onTimerTick
                // writes it when the countdown ends.
                return;
            }

            View root = GenderSelectFragment.this.getView();
            ((TextView) (root == null ? null : root.findViewById(R.id.textViewPoint))).setText(NumberFormat.getInstance().format(points));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Enum valueOf throws IllegalArgumentException if a stored name is not a Gender constant;
        // a missing key falls back to UNKNOWN.
        final Gender savedGender = Gender.valueOf(Prefs.getString("last.gender2", Gender.UNKNOWN.name()));
        final Gender savedPreferGender = Gender.valueOf(Prefs.getString("last.perfer.gender", Gender.UNKNOWN.name()));

        // Skipping the dialog always searches without a preferred gender
        if (Prefs.getBoolean("do.not.ask.gender", false) && savedGender != Gender.UNKNOWN) {
            Function3<Gender, Gender, LayoutDialogFragment, Unit> callback = getOnGenderSelected();
            if (callback != null) {
                callback.invoke(savedGender, Gender.UNKNOWN, this);
            }
            // Returns before any listener is wired, so the dialog's buttons do nothing in this
            // case.
            return;
        }

        // Once an own gender is saved its question is hidden. The radio buttons below are still
        // checked from the saved value, so onConfirmClicked still reads a gender.
        boolean hasSavedGender = Prefs.contains("last.gender2");
        if (hasSavedGender) {
            View root = getView();
            (root == null ? null : root.findViewById(R.id.genderSelectTitleGender)).setVisibility(View.GONE);
            (root == null ? null : root.findViewById(R.id.radioGroupGender)).setVisibility(View.GONE);
            (root == null ? null : root.findViewById(R.id.genderSelectTitlePreferMale)).setVisibility(View.GONE);
        }

        ((RadioButton) getView().findViewById(R.id.radioButtonMale)).setChecked(savedGender == Gender.MALE);
        ((RadioButton) getView().findViewById(R.id.radioButtonMale)).setButtonDrawable(R.drawable.checkbox_prefer_male);

        ((RadioButton) getView().findViewById(R.id.radioButtonFemale)).setChecked(savedGender == Gender.FEMALE);
        ((RadioButton) getView().findViewById(R.id.radioButtonFemale)).setButtonDrawable(R.drawable.checkbox_prefer_female);

        ((RadioButton) getView().findViewById(R.id.radioButtonPreferMaleMale)).setChecked(savedPreferGender == Gender.MALE);
        ((RadioButton) getView().findViewById(R.id.radioButtonPreferMaleMale)).setButtonDrawable(R.drawable.checkbox_male);

        ((RadioButton) getView().findViewById(R.id.radioButtonPreferMaleFemale)).setChecked(savedPreferGender == Gender.FEMALE);
        ((RadioButton) getView().findViewById(R.id.radioButtonPreferMaleFemale)).setButtonDrawable(R.drawable.checkbox_female);

        ((RadioButton) getView().findViewById(R.id.radioButtonPreferMaleAny)).setChecked(savedPreferGender == Gender.UNKNOWN);
        ((RadioButton) getView().findViewById(R.id.radioButtonPreferMaleAny)).setButtonDrawable(R.drawable.checkbox_any);

        getView().findViewById(R.id.genderSelectActionHideKeyboard).setOnClickListener(v -> { onPaymentClicked(this, v); });

        ((CheckBox) getView().findViewById(R.id.genderSelectActionDoNotAsk)).setOnCheckedChangeListener((v, checked) -> { onDoNotAskChanged(this, v, checked); });

        // Apart from the do-not-ask shortcut above, confirm is the only path here that invokes the
        // callback.
        getView().findViewById(R.id.genderSelectActionConfirm).setOnClickListener(v -> { onConfirmClicked(this, v); });
    }

    /**
     * Casts away the wildcard bounds of the stored function so callers can invoke it with concrete
     * types.
     */
    public final Function3<Gender, Gender, LayoutDialogFragment, Unit> getOnGenderSelected() {
        return (Function3<Gender, Gender, LayoutDialogFragment, Unit>) onGenderSelected;
    }

    public final void setOnGenderSelected(Function3<? super Gender, ? super Gender, ? super LayoutDialogFragment, Unit> callback) {
        onGenderSelected = callback;
    }
}
