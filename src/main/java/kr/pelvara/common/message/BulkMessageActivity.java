/*
 * Lets the user send one message to a batch of other users, chosen by gender, recipient count (10,
 * 30 or 50) and whether to target everyone or not. On creation it fetches the per-recipient price
 * and then the user's point balance, keeps both in fields, and shows the cost line. Taps on count
 * buttons recompute that line from the fields. The send button checks selections, balance and
 * content in that order, posts a MessageBulkForm, and then clears the text and reloads the points.
 */
package kr.pelvara.common.message;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.text.StringsKt;

import kr.pelvara.common.Gender;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.PointProperty;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.CompletableKt;
import kr.pelvara.common.util.ObservableKt;

/**
 * 대량 메시지를 보내는 액티비티입니다.
 */
public final class BulkMessageActivity extends RxAppCompatActivity {

    /**
     * Point balance from the last loaded user DTO, written on the main thread by onUserDtoLoaded;
     * it stays 0 until that load completes.
     */
    private int userPoint;
    /**
     * Points per recipient from the last loaded PointProperty; it stays 0 until loaded, so every
     * cost computes to 0 before then.
     */
    private int needPoint;

    /** 선택된 Radio Group의 상황에 따라 보내야 하는 메시지의 비용을 계산하고 TextView에 반영합니다. */
    private void updatePointText() {
        // Recomputed from the checked count on each call, so the text follows the current
        // selection; for example 30 recipients at price 5 gives 150, formatted together with the
        // balance.
        final int cost = getTotalCost();
        ((TextView) findViewById(ViewIds.text_need_point)).setText(String.format(getString(StringRes.need_bulk_message_point), cost, userPoint));
        // Made visible on every update, so the line first appears after the initial load or a
        // count tap.
        findViewById(ViewIds.text_need_point).setVisibility(View.VISIBLE);
    }

    /** 모든 사람을 선택했는지에 대한 여부를 반환합니다. */
    private boolean isAllOptionSelected() {
        return ((SegmentedGroup) findViewById(ViewIds.group_target)).getCheckedRadioButtonId() == ViewIds.radio_target_all;
    }

    /** 선택된 성별을 반환합니다. */
    private Gender getSelectedGender() {
        // Any state other than the male button, including no selection, yields FEMALE; the send
        // handler rejects an unchecked group before this is read.
        return ((SegmentedGroup) findViewById(ViewIds.group_gender)).getCheckedRadioButtonId() == ViewIds.radio_male ? Gender.MALE : Gender.FEMALE;
    }

    /** 선택된 인원을 반환합니다. */
    private int getSelectedCount() {
        final SegmentedGroup countGroup = findViewById(ViewIds.group_count);
        final int checkedButtonId = countGroup.getCheckedRadioButtonId();
        if (checkedButtonId == ViewIds.radio_count_10) {
            return 10;
        }

        if (checkedButtonId == ViewIds.radio_count_30) {
            return 30;
        }

        if (checkedButtonId == ViewIds.radio_count_50) {
            return 50;
        }

        // Reached when no count button is checked, which makes getTotalCost return 0.
        return 0;
    }

    /** 최종적으로 지출되는 비용을 반환합니다. */
    private int getTotalCost() {
        // For example 50 recipients at a bulk-message price of 4 costs 200 points.
        return getSelectedCount() * needPoint;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_bulk_message);
        setTitle(getString(StringRes.title_bulk_message));

        // Started before the listeners are wired; its results arrive asynchronously and fill
        // userPoint and needPoint later.
        loadUserInfo();

        // 백 버튼을 추가합니다.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final List<RadioButton> roundButtons = Arrays.asList(
                findViewById(ViewIds.radio_male),
                findViewById(ViewIds.radio_female),
                findViewById(ViewIds.radio_count_10),
                findViewById(ViewIds.radio_count_30),
                findViewById(ViewIds.radio_count_50),
                findViewById(ViewIds.radio_target_all),
                findViewById(ViewIds.radio_target_other)
        );
        
        for (final RadioButton roundButton : roundButtons) {
            // An empty StateListDrawable draws nothing, hiding the standard radio circle so only
            // the segmented styling shows.
            roundButton.setButtonDrawable(new StateListDrawable());
        }

        final List<RadioButton> countButtons = Arrays.asList(
                findViewById(ViewIds.radio_count_10),
                findViewById(ViewIds.radio_count_30),
                findViewById(ViewIds.radio_count_50)
        );

        // Only count buttons refresh the cost text, because gender and target do not enter
        // getTotalCost.
        for (final RadioButton countButton : countButtons) {
            countButton.setOnClickListener(v -> {
                updatePointText();
            });
        }

        final Button sendButton = findViewById(ViewIds.button_send);
        sendButton.setOnClickListener(v -> {
            final int genderGroupId = ((SegmentedGroup)findViewById(ViewIds.group_gender)).getCheckedRadioButtonId();
            final int allGroupId = ((SegmentedGroup)findViewById(ViewIds.group_target)).getCheckedRadioButtonId();
            final int countGroupId = ((SegmentedGroup)findViewById(ViewIds.group_count)).getCheckedRadioButtonId();

            // View.NO_ID means a group has nothing checked; all three groups must be set before
            // the getters below are used.
            if (genderGroupId == View.NO_ID || allGroupId == View.NO_ID || countGroupId == View.NO_ID) {
                Toast.makeText(this, getString(StringRes.select_all_options), Toast.LENGTH_SHORT).show();
                return;
            }

            // 필요한 포인트가 없는 경우에는 동작을 중지합니다.
            if (getTotalCost() > userPoint) {
                Toast.makeText(this, getString(StringRes.not_enough_point), Toast.LENGTH_SHORT).show();
                return;
            }

            final String content = ((EditText)findViewById(ViewIds.edit_content)).getText().toString();
            // isBlank is true for empty or whitespace-only text, so such content is rejected,
            // after the point check has passed.
            if (StringsKt.isBlank(content)) {
                Toast.makeText(this, getString(StringRes.empty_message_content), Toast.LENGTH_SHORT).show();
                return;
            }

            // Built from the same getters that priced the send, so the count sent matches the cost
            // that was checked.
            final MessageBulkForm form =
                    new MessageBulkForm(getSelectedGender(), getSelectedCount(), isAllOptionSelected(), content);
            // The service answers with the recipients' nicknames; the toast shows how many there
            // are and lists them one per line.
            ObservableKt.subscribe(ChatServiceProvider.chatService().sendBulkMessages(form), this, nicknames -> {
                ((EditText)findViewById(ViewIds.edit_content)).setText("");
                Toast.makeText(this, String.format(
                        getString(StringRes.success_bulk_message), nicknames.size(), TextUtils.join("\n", nicknames)
                ), Toast.LENGTH_LONG).show();
                // Points and price are fetched again so the balance and cost line reflect the
                // state after sending.
                loadUserInfo();
                return Unit.INSTANCE;
            }, null);
        });
    }

    /** 사용자 포인트, 최소 1개 메시지를 발송하는 데 필요한 포인트를 불러옵니다. */
    private void loadUserInfo() {
        // andThen starts the user request only after the point-property stream completes, so
        // needPoint is set before userPoint; both requests run on the io scheduler and their
        // callbacks on the main thread, where the fields are read.
        final Completable completable = ChatServiceProvider.chatService().getPointProperty()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onPointPropertyLoaded)
                .ignoreElements()
                .andThen(ChatServiceProvider.chatService().getRanchatUser()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(this::onUserDtoLoaded)
                        .ignoreElements()
                );

        // Runs once both streams have completed, redrawing the cost line with the fresh values.
        CompletableKt.subscribe(completable, this, () -> {
            refreshPointText();
            return Unit.INSTANCE;
        }, null);
    }

    /** 포인트 속성을 불러온 경우 호출됩니다. */
    private void onPointPropertyLoaded(final PointProperty property) {
        // The bulk-message price is the points needed for one recipient.
        needPoint = property.getBulkMessagePrice();
    }

    /** 유저 DTO를 불러온 경우 호출됩니다. */
    private void onUserDtoLoaded(final RanchatUserDto userDto) {
        userPoint = userDto.getPoint();
    }

    private void refreshPointText() {
        updatePointText();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow enabled in onCreate closes this screen; any other item falls to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
