/*
 * Shows the blocked users in a list and lets each one be unblocked. onCreate sets up the action
 * bar and the list, then loadBlockedUsers fetches the users from the chatting API and installs a
 * new BlockedUserAdapter built from the result. Tapping a row opens a sheet menu. Choosing the
 * unblock item calls the chat service, and once that call completes, reloadBlockedUsers fetches
 * the whole list again. Every load replaces the adapter instead of changing the old one.
 */
package kr.pelvara.common.friend;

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
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.CompletableKt;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.ObservableKt;
import kr.pelvara.common.util.TextFormatter;

import ru.whalemare.sheetmenu.SheetMenu;

/**
 * 차단 사용자 화면
 */
public final class BlockedUserActivity extends com.trello.rxlifecycle4.components.support.RxAppCompatActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, because the list lookups below and
        // in loadBlockedUsers search this layout.
        setContentView(LayoutIds.activityBlockedUser);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(StringRes.blockedUsersTitle);
        ((RecyclerView) findViewById(ViewIds.recyclerView)).setLayoutManager(
                new LinearLayoutManager(this));
        // The layout manager is already set at this point, so the adapter installed by the first
        // result lands in a configured list.
        loadBlockedUsers();
    }

    /**
     * Fetches the blocked users and builds a fresh adapter from each emitted list. It runs once
     * from onCreate and again after every completed unblock.
     */
    private void loadBlockedUsers() {
        // 마지막 인자: 오류 콜백 없음
        ObservableKt.subscribe(RetrofitManager.INSTANCE.getChattingApi().getBlockedUsers(), this, (List<OtherUserDto> it) -> {
            ((RecyclerView) findViewById(ViewIds.recyclerView))
                    .setAdapter(new BlockedUserAdapter(it));
            // The callback is a Kotlin function type, so it must return Unit.INSTANCE.
            return Unit.INSTANCE;
        }, null);
    }

    /**
     * This is static so that the static showOptionsMenu, which holds the activity only as a
     * parameter, can reach the private loadBlockedUsers.
     */
    public static void reloadBlockedUsers(BlockedUserActivity activity) {
        activity.loadBlockedUsers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home. Finishing closes the
        // screen, and returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 차단 사용자 어댑터
     */
    public final class BlockedUserAdapter extends RecyclerView.Adapter<BlockedUserAdapter.BlockedUserViewHolder> {
        /**
         * The list is held as passed in and never changed here. A reload swaps in a whole new
         * adapter.
         */
        private final List<OtherUserDto> users;

        public BlockedUserAdapter(List<OtherUserDto> dataList) {
            this.users = dataList;
        }

        /**
        * {@inheritDoc}
        */
        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
        * {@inheritDoc}
        */
        @Override
        public void onBindViewHolder(BlockedUserViewHolder holder, int position) {
            // The position comes from RecyclerView within 0 to getItemCount() - 1, so it indexes
            // the list directly.
            final OtherUserDto dto = users.get(position);
            View itemView = holder.itemView;
            final BlockedUserActivity activity = BlockedUserActivity.this;
            ((TextView) itemView.findViewById(ViewIds.nickname))
                .setText(dto.getNickname());
            ((TextView) itemView.findViewById(ViewIds.country)).setText(TextFormatter.countryName(dto.getCountryCode()));
            // Cancels any load still pending on this recycled avatar, so an earlier row's picture
            // cannot land after this bind. The border and background colours then follow gender.
            // Only FEMALE gets the female colours, and any other value, null included, gets the
            // male ones.
            Glide.with(activity)
                .clear((CircleImageView) itemView.findViewById(ViewIds.avatar));
            ((CircleImageView) itemView.findViewById(ViewIds.avatar)).setBorderColor(
                ContextUtilKt.getColor(activity, (Gender.FEMALE == dto.getGender())
                        ? ColorRes.femaleBorderColor
                        : ColorRes.maleBorderColor));

            ((CircleImageView) itemView.findViewById(ViewIds.avatar)).setCircleBackgroundColor(
                ContextUtilKt.getColor(activity, (Gender.FEMALE == dto.getGender())
                        ? ColorRes.femaleBackgroundColor
                        : ColorRes.maleBackgroundColor));
            // Loads the avatar link with a center crop. DiskCacheStrategy.ALL keeps both the
            // fetched image and the transformed result in the disk cache.
            Glide.with((CircleImageView) itemView.findViewById(ViewIds.avatar))
                .load(dto.getAvatarLink()).centerCrop()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into((CircleImageView) itemView.findViewById(ViewIds.avatar));
            // setOnClickListener also marks a view clickable, even with a null listener. The
            // avatar therefore takes its own taps instead of passing them to the row listener
            // below.
            itemView.findViewById(ViewIds.avatar).setOnClickListener(null);
            // The listener is set again on every bind, so a recycled row always opens the menu for
            // the dto it now shows.
            itemView.setOnClickListener(view ->
                    showOptionsMenu(dto, activity, view)
            );
        }

        /**
         * Builds a sheet menu from blockedUserMenu, titled with the nickname. Only the unblock
         * item does anything, and any other choice just closes the sheet. After unblockUser
         * completes for the row's getRanchatUserId, the list is fetched again from the server.
         */
        private static void showOptionsMenu(final OtherUserDto data, final BlockedUserActivity owner, View view) {
            new SheetMenu(owner, MenuIds.blockedUserMenu, data.getNickname(), (ru.whalemare.sheetmenu.ActionItem it) -> {
                if (it.getId() == ViewIds.unblockItem) {
                    CompletableKt.subscribe(ChatServiceProvider.chatService().unblockUser(data.getRanchatUserId()), owner, () -> {
                        BlockedUserActivity.reloadBlockedUsers(owner);
                        return Unit.INSTANCE;
                    }, null);
                }
                return Unit.INSTANCE;
            }, null, new ru.whalemare.sheetmenu.layout.LinearLayoutProvider(true, false), true).show(owner);
        }

        /**
        * {@inheritDoc}
        */
        @Override
        public BlockedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each new holder inflates its own row layout.
            return new BlockedUserViewHolder(parent);
        }

        /**
         * 차단 사용자 아이템 뷰 홀더
         */
        public final class BlockedUserViewHolder extends RecyclerView.ViewHolder {

            /**
             * The row is inflated with parent so its layout params resolve correctly. attachToRoot
             * is false because RecyclerView adds the view itself.
             */
            public BlockedUserViewHolder(ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.itemBlockedUser, parent, false));
            }
        }

    }
}
