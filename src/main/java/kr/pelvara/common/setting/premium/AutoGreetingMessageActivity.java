/*
 * Lists the stored auto-greeting messages and lets the user add, delete and switch the feature on
 * or off. The switch state is kept in the "auto.greeting.message" preference. Adding goes through
 * AddGreetingDialog, and deleting goes through a confirmation dialog. After each add or delete the
 * list is rebuilt by installing a new adapter filled from
 * AutoGreetingMessageManager.getAllMessages. Adding a message also turns the switch on, and the
 * switch's listener then writes true to the preference.
 */
package kr.pelvara.common.setting.premium;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.RecreateActivity;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.common.AppContextHolder;
import kr.pelvara.common.entity.AutoGreetingMessage;
import kr.pelvara.common.entity.dao.AutoGreetingMessageManager;
import kr.pelvara.common.util.DimenUtil;
import kr.pelvara.common.util.Prefs;
import kr.pelvara.common.widget.GridSpacingDecoration;

public final class AutoGreetingMessageActivity extends RecreateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.autoGreetingActivity);
        setTitle(StringRes.autoGreetingMessage);

        ((RecyclerView)this.findViewById(ViewIds.messageList)).setLayoutManager(new LinearLayoutManager(this));
        ((RecyclerView)this.findViewById(ViewIds.messageList)).addItemDecoration(new GridSpacingDecoration(DimenUtil.dpToPx(3), 0));

        // The spacing decoration uses 3 dp converted to pixels as item spacing. It is added once
        // here, and later refreshes only swap the adapter, so the spacing is not added again.
        RecyclerView recyclerView = this.findViewById(ViewIds.messageList);
        // This is the initial load; every later refresh goes through loadMessages.
        List allMessages = AutoGreetingMessageManager.INSTANCE.getAllMessages();

        recyclerView.setAdapter(new MessageAdapter(allMessages));
        this.findViewById(ViewIds.addButton).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onAddClick(AutoGreetingMessageActivity.this, view);
            }
        });
        ((Switch)findViewById(ViewIds.autoGreetingSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Every change is written straight to preferences. Because this listener is registered
            // before the saved value is applied, restoring a value that changes the switch fires
            // it once and writes back the value just read.
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                onAutoGreetingToggled(button, isChecked);
            }
        });
        ((Switch)findViewById(ViewIds.autoGreetingSwitch)).setChecked(Prefs.getBoolean("auto.greeting.message", false));
    }

    /**
     * The Up button simply finishes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The dialog is added with a fragment transaction under the tag "AddAutoGreetingDialog", and
     * its completion callback is set before commit, so a save always finds it. commit schedules
     * the transaction, so the dialog appears once the fragment manager runs it.
     */
    private static final void onAddClick(final AutoGreetingMessageActivity activity, View it) {
        AddGreetingDialog dialog = new AddGreetingDialog();

        // The callback captures the activity so it can refresh the list after a successful save.
        final class AddDialogCompleteCallback extends Lambda implements Function0 {
            AddDialogCompleteCallback() {
                super(0);
            }

            @Override
            public Object invoke() {
                this.applyNewMessage();
                return Unit.INSTANCE;
            }

            public final void applyNewMessage() {
                // The callback first reloads the list so it includes the new message, then checks
                // the switch. Checking the switch runs onAutoGreetingToggled and stores true.
                AutoGreetingMessageActivity.refreshList(activity);
                ((Switch)activity.findViewById(ViewIds.autoGreetingSwitch)).setChecked(true);
            }
        }

        dialog.setOnConfirm(new AddDialogCompleteCallback());
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "AddAutoGreetingDialog").commit();
    }

    /**
     * Static and independent of the activity; it only mirrors the switch state into the
     * preference.
     */
    private static final void onAutoGreetingToggled(CompoundButton button, boolean isChecked) {
        Prefs.putBoolean("auto.greeting.message", isChecked);
    }

    /**
     * Gives the static callbacks a way to reach the private loadMessages.
     */
    public static final void refreshList(AutoGreetingMessageActivity activity) {
        activity.loadMessages();
    }


    /**
     * Rather than editing the current list, it builds a new adapter from a fresh getAllMessages
     * call. The screen therefore shows exactly what the manager holds after each add or delete.
     */
    private final void loadMessages() {
        ((RecyclerView)this.findViewById(ViewIds.messageList)).setAdapter(
                new MessageAdapter(AutoGreetingMessageManager.INSTANCE.getAllMessages())
        );
    }


    /**
     * A non-static inner class, because binding needs AutoGreetingMessageActivity.this to open the
     * delete dialog.
     */
    public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        private final List<AutoGreetingMessage> messages;

        public MessageAdapter(List<? extends AutoGreetingMessage> dataList) {
            this.messages = (List<AutoGreetingMessage>) dataList;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            // The bound message is captured per bind, so a tap deletes the item shown in that row
            // at bind time.
            final AutoGreetingMessage data = this.messages.get(position);
            View itemView = holder.itemView;
            ((TextView)itemView.findViewById(ViewIds.messageText)).setText(data.getMessage());
            // Tapping a message's text is the only way to start deleting it.
            itemView.findViewById(ViewIds.messageText).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    MessageAdapter.showDeleteConfirm(AutoGreetingMessageActivity.this, data, view);
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.messages.size();
        }

        /**
         * Title, message and button labels are read through AppContextHolder. The negative button
         * has no listener, so it only closes the dialog.
         */
        private static final void showDeleteConfirm(final AutoGreetingMessageActivity activity, final AutoGreetingMessage data, View it) {
            (new AlertDialog.Builder(activity)).setTitle(AppContextHolder.getString(StringRes.autoGreetingMessage))
                    .setMessage(AppContextHolder.getString(StringRes.deleteAutoGreetingMessage))
                    .setPositiveButton(AppContextHolder.getString(StringRes.confirm), new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            deleteMessage(data, activity, dialog, which);
                        }
                    }).setNegativeButton(AppContextHolder.getString(StringRes.cancel), null).show();
        }

        /**
         * A null id throws before anything is deleted.
         */
        private static final void deleteMessage(AutoGreetingMessage data, AutoGreetingMessageActivity activity, DialogInterface dialog, int which) {
            AutoGreetingMessageManager manager = AutoGreetingMessageManager.INSTANCE;
            Number id = data.getId();

            // The id is unboxed to long for the manager. The list is then rebuilt so the deleted
            // row disappears.
            manager.deleteMessage(id.longValue());
            AutoGreetingMessageActivity.refreshList(activity);
        }

        /**
         * The row layout is inflated with attachToRoot false, because RecyclerView attaches item
         * views itself.
         */
        public final class MessageViewHolder extends RecyclerView.ViewHolder {
            public MessageViewHolder(ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.messageItem, parent, false));
            }
        }
    }
}
