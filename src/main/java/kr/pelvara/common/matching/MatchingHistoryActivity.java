/*
 * Loads the matching histories once in onCreate and shows them in a list, with an empty-state text
 * when none come back. Each row shows an avatar coloured by gender, the nickname, and a relative
 * time from createdAt. Tapping a row opens a sheet menu. The send-mail item first fetches the user
 * record from getRanchatUser, then opens SendMailDialog aimed at the row's user. The profile item
 * passes the row's user id to RoomAdder.
 */
package kr.pelvara.common.matching;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import kotlin.Unit;
import kr.pelvara.common.ColorRes;
import kr.pelvara.common.Gender;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.MenuIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.friend.SendMailDialog;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.ObservableKt;
import kr.pelvara.common.util.RoomAdder;
import kr.pelvara.common.util.TextFormatter;
import kr.pelvara.common.widget.GridSpacingDecoration;

import ru.whalemare.sheetmenu.SheetMenu;

/**
 * 랜덤채팅 이력 화면
 */
public final class MatchingHistoryActivity extends com.trello.rxlifecycle4.components.support.RxAppCompatActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the list and the empty text are looked up below.
        setContentView(LayoutIds.activityMatchingHistory);
        setTitle(StringRes.matchingHistoryTitle);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((RecyclerView) findViewById(ViewIds.matchingRecyclerView)).setLayoutManager(new LinearLayoutManager(this));
        ((RecyclerView) findViewById(ViewIds.matchingRecyclerView)).addItemDecoration(
                new GridSpacingDecoration(0, 0)
        );
        // 마지막 인자: 오류 콜백 없음
        ObservableKt.subscribe(RetrofitManager.INSTANCE.getChattingApi().getMatchingHistories(), this, (List<MatchingHistoryDto> it) -> {
            ((RecyclerView) findViewById(ViewIds.matchingRecyclerView)).setAdapter(new MatchingHistoryAdapter(it));
            // Visibility is set again on every emitted list. Zero items show the empty text, and
            // three items hide it.
            findViewById(ViewIds.emptyText).setVisibility((it.isEmpty()) ? View.VISIBLE : View.GONE);
            return Unit.INSTANCE;
        }, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 랜덤채팅 이력 어댑터
     */
    public final class MatchingHistoryAdapter extends RecyclerView.Adapter<MatchingHistoryAdapter.MatchingHistoryViewHolder> {
        /**
         * 아이템 리스트
         */
        private final List<MatchingHistoryDto> items;

        /**
         * 생성자
         */
        public MatchingHistoryAdapter(List<MatchingHistoryDto> dataList) {
            // The list is kept as given, and this adapter never modifies it.
            this.items = dataList;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
        * {@inheritDoc}
        */
        @Override
        public void onBindViewHolder(MatchingHistoryViewHolder holder, int position) {
            // The position always falls within 0 to getItemCount() - 1.
            final MatchingHistoryDto item = items.get(position);
            View itemView = holder.itemView;
            // Gender colours use the opposite default from the blocked-user list. Only MALE gets
            // the male colours, and any other value, null included, gets the female ones.
            final MatchingHistoryActivity activity = MatchingHistoryActivity.this;
            ((CircleImageView) itemView.findViewById(ViewIds.avatar)).setBorderColor(
                    ContextUtilKt.getColor(activity, (Gender.MALE == item.getGender())
                            ? ColorRes.maleBorderColor
                            : ColorRes.femaleBorderColor));

            ((CircleImageView) itemView.findViewById(ViewIds.avatar)).setCircleBackgroundColor(
                    ContextUtilKt.getColor(activity, (Gender.MALE == item.getGender())
                            ? ColorRes.maleBackgroundColor
                            : ColorRes.femaleBackgroundColor));
            // Loads the avatar link with a center crop and full disk caching. Calling into() on
            // the same view replaces any request still running for that view.
            Glide.with((CircleImageView) itemView.findViewById(ViewIds.avatar))
                    .load(item.getAvatarLink()).centerCrop()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into((CircleImageView) itemView.findViewById(ViewIds.avatar));
            ((TextView) itemView.findViewById(ViewIds.nickname)).setText(item.getNickname());
            ((TextView) itemView.findViewById(ViewIds.createdAt)).setText(
                    TextFormatter.timeAgo(item.getCreatedAt())
            );
            // The listener is set again on every bind, so a recycled row always acts on the item
            // it now shows.
            itemView.setOnClickListener(view -> showOptionsMenu(item, activity, view));
        }

        /**
         * Builds the sheet from matchingMenu, titled with the nickname. Only the send-mail and
         * profile items act, and any other choice just closes the sheet.
         */
        private static void showOptionsMenu(final MatchingHistoryDto item, final MatchingHistoryActivity owner, View view) {
            new SheetMenu(owner, MenuIds.matchingMenu, item.getNickname(), it -> {
                int itemId = it.getId();
                if (itemId == ViewIds.sendMailItem) {
                    // The user record is fetched first because SendMailDialog needs its point
                    // balance when the dialog's view is created.
                    ObservableKt.subscribe(ChatServiceProvider.chatService().getRanchatUser(), owner, user -> {
                        SendMailDialog dialog = new SendMailDialog();
                        // Both values must be set before the commit below, since onViewCreated
                        // dismisses the dialog when no user is set.
                        dialog.setUser(user);
                        dialog.setRecipientId(item.getUserId());
                        // The dialog is added by a transaction under the tag "SendMailDialog".
                        // commit() schedules the transaction rather than running it at once.
                        owner.getSupportFragmentManager().beginTransaction().add(
                                dialog, "SendMailDialog"
                        ).commit();
                        return Unit.INSTANCE;
                    }, null);
                } else if (itemId == ViewIds.profileItem) {
                    // The row's user id is passed to RoomAdder together with this activity.
                    RoomAdder.INSTANCE.addRoom(owner, item.getUserId());
                }
                return Unit.INSTANCE;
            }, null, new ru.whalemare.sheetmenu.layout.LinearLayoutProvider(true, false), true).show(owner);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MatchingHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each new holder inflates its own row layout.
            return new MatchingHistoryViewHolder(parent);
        }

        /**
         * 랜덤채팅 이력 뷰 홀더
         */
        public final class MatchingHistoryViewHolder extends RecyclerView.ViewHolder {

            /**
             * 생성자
             */
            public MatchingHistoryViewHolder(ViewGroup parent) {
                // The row is inflated without attaching it, because RecyclerView adds the view
                // itself. The parent is still passed so the layout params resolve.
                super(LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.itemMatchingHistory, parent, false));
            }

        }
    }
}
