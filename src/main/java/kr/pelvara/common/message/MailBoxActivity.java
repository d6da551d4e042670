/*
 * Shows the user's message box in a list and keeps it in step with the chat service. loadMessages
 * fetches the whole list and swaps in a fresh MessageAdapter; it runs on creation, on
 * swipe-to-refresh and after blocking a user, while deleting uses the list the delete call
 * returns. Each row's popup menu confirms block or delete through a dialog. Tapping a row fetches
 * the current user before opening SendMailDialog addressed to that message's user. A floating
 * button opens BulkMessageActivity.
 */
package kr.pelvara.common.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import kotlin.Unit;

import kr.pelvara.common.ColorRes;
import kr.pelvara.common.Gender;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.MenuIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.RoomExitEvent;
import kr.pelvara.common.friend.SendMailDialog;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.CompletableKt;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.ObservableKt;
import kr.pelvara.common.util.TextFormatter;

/**
 * 메시지(쪽지) 보관함을 표시하는 액티비티입니다.
 */
public final class MailBoxActivity extends RxAppCompatActivity {

    /**
     * The adapter currently set on the RecyclerView; it is replaced by a new instance on every
     * load or delete rather than updated in place.
     */
    private MessageAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_mail_box);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(StringRes.title_mail_box);

        ((RecyclerView)findViewById(ViewIds.recycler_messages)).setLayoutManager(new LinearLayoutManager(this));
        ((SwipeRefreshLayout)findViewById(ViewIds.swipe_refresh)).setOnRefreshListener(this::onRefreshRequested);
        ((SwipeRefreshLayout)findViewById(ViewIds.swipe_refresh)).setColorSchemeResources(ColorRes.color_refresh);
        // The first load runs here; the refresh listener registered just above calls the same
        // method, and its callback stops the refresh spinner when data arrives.
        loadMessages();

        // Posted on every onCreate, including when the activity is recreated.
        EventBus.getInstance().post(new RoomExitEvent());

        findViewById(ViewIds.fab_bulk_message).setOnClickListener(v -> {
            startActivity(new Intent(this, BulkMessageActivity.class));
        });

    }

    /** 메시지 보관함을 불러옵니다. */
    private void loadMessages() {
        // The callback receives the full message list and builds a new adapter from it each time.
        ObservableKt.subscribe(ChatServiceProvider.chatService().getMessages(), this, it -> {
            adapter = new MessageAdapter(it);
            ((RecyclerView)findViewById(ViewIds.recycler_messages)).setAdapter(adapter);
            ((SwipeRefreshLayout)findViewById(ViewIds.swipe_refresh)).setRefreshing(false);
            // The empty-state text is shown only when the returned list has no messages.
            findViewById(ViewIds.text_empty).setVisibility(it.isEmpty() ? View.VISIBLE : View.GONE);
            return Unit.INSTANCE;
        }, null);
    }

    private void onRefreshRequested() {
        loadMessages();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

        /**
         * Keeps the list passed in by reference; positions index straight into it.
         */
        private final List<MessageDto> messages;

        public MessageAdapter(final List<MessageDto> dataList) {
            messages = dataList;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // The holder inflates its own row layout from the parent.
            return new MessageViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(final MessageViewHolder holder, final int position) {
            final MessageDto data = messages.get(position);
            final View itemView = holder.itemView;
            ((TextView) itemView.findViewById(ViewIds.text_created_at)).setText(TextFormatter.timeAgo(data.getCreatedAt()));
            ((TextView) itemView.findViewById(ViewIds.text_nickname)).setText(data.getNickname());
            ((TextView) itemView.findViewById(ViewIds.text_content)).setText(data.getContent());
            // Listeners are set on every bind because rows are recycled; each lambda captures the
            // data for this position.
            itemView.findViewById(ViewIds.image_more).setOnClickListener(v -> {
                // Anchored to the row's more icon.
                final PopupMenu menu = new PopupMenu(itemView.getContext(), itemView.findViewById(ViewIds.image_more));
                menu.inflate(MenuIds.menu_message);
                menu.setOnMenuItemClickListener(item -> {
                    final int itemId = item.getItemId();
                    // Block asks for confirmation, then calls loadMessages once blockUser
                    // completes, fetching the full list again.
                    if (itemId == ViewIds.menu_block) {
                        new AlertDialog.Builder(MailBoxActivity.this).setMessage(StringRes.confirm_block_user)
                            .setPositiveButton(StringRes.block, (d, i) -> {
                                CompletableKt.subscribe(ChatServiceProvider.chatService().blockUser(data.getUserId()), MailBoxActivity.this, () -> {
                                    loadMessages();
                                    return Unit.INSTANCE;
                                }, null);
                            })
                            .setNegativeButton(StringRes.cancel, null)
                            .show();
                    } else if (itemId == ViewIds.menu_delete) {
                        new AlertDialog.Builder(MailBoxActivity.this).setMessage(StringRes.confirm_delete_message)
                            .setPositiveButton(StringRes.delete, (d, i) -> {
                                // deleteMessage returns the remaining messages, which replace the
                                // adapter directly without a second fetch; the refresh spinner is
                                // not touched on this path.
                                ObservableKt.subscribe(ChatServiceProvider.chatService().deleteMessage(data.getMessageId()), MailBoxActivity.this, deleted -> {
                                    adapter = new MessageAdapter(deleted);
                                    ((RecyclerView) findViewById(ViewIds.recycler_messages)).setAdapter(adapter);
                                    findViewById(ViewIds.text_empty).setVisibility(deleted.isEmpty() ? View.VISIBLE : View.GONE);
                                    return Unit.INSTANCE;
                                }, null);
                            })
                            .setNegativeButton(StringRes.cancel, null)
                            .show();
                    }
                    // Returns true for every item, so the click counts as handled even for an id
                    // that matches neither branch.
                    return true;}
                );

                menu.show();
            });

            // Clearing any pending Glide load first keeps a recycled row from showing the previous
            // message's avatar.
            Glide.with(MailBoxActivity.this).clear((CircleImageView) itemView.findViewById(ViewIds.image_avatar));
            ((CircleImageView) itemView.findViewById(ViewIds.image_avatar)).setBorderColor(data.getGender() == Gender.FEMALE ? ContextUtilKt.getColor(MailBoxActivity.this, ColorRes.female_border) : ContextUtilKt.getColor(MailBoxActivity.this, ColorRes.male_border));
            ((CircleImageView) itemView.findViewById(ViewIds.image_avatar)).setCircleBackgroundColor(data.getGender() == Gender.FEMALE ? ContextUtilKt.getColor(MailBoxActivity.this, ColorRes.female_background) : ContextUtilKt.getColor(MailBoxActivity.this, ColorRes.male_background));
            // The colours above use the female set only for Gender.FEMALE and the male set
            // otherwise; the avatar is then center-cropped and cached on disk with the ALL
            // strategy.
            Glide.with(MailBoxActivity.this)
                .load(data.getAvatarLink())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into((CircleImageView) itemView.findViewById(ViewIds.image_avatar));
            // Removes any click listener left on the avatar view.
            itemView.findViewById(ViewIds.image_avatar).setOnClickListener(null);

            // setUser gets the freshly fetched current user and setRecipientId gets the id of this
            // message's user.
            itemView.setOnClickListener(v -> {
                ObservableKt.subscribe(ChatServiceProvider.chatService().getRanchatUser(), MailBoxActivity.this, user -> {
                    final SendMailDialog sendMailDialog = new SendMailDialog();
                    sendMailDialog.setUser(user);
                    sendMailDialog.setRecipientId(data.getUserId());
                    // Added as a fragment under the tag SendMailDialog without a back-stack entry.
                    getSupportFragmentManager().beginTransaction().add(sendMailDialog, "SendMailDialog").commit();
                    return Unit.INSTANCE;
                }, null);
            });
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * {@link MessageAdapter}에서 사용할 {@link RecyclerView.ViewHolder}입니다.
         */
        public final class MessageViewHolder extends RecyclerView.ViewHolder {

            public MessageViewHolder(final ViewGroup parent) {
                // Inflated with attachToRoot false because RecyclerView attaches the row view
                // itself.
                super(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_message, parent, false));
            }
        }
    }
}
