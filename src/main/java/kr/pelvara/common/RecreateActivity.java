/*
 * Base activity that recreates itself each time a NoticeEvent is published on the shared EventBus,
 * and sets up its action bar with no elevation and an up arrow. Events are delivered on the
 * Android main thread, where recreate must run. bindToLifecycle disposes the subscription at
 * onDestroy, the event paired with onCreate. Each recreated instance subscribes again in its own
 * onCreate.
 */
package kr.pelvara.common;

import android.os.Bundle;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.NoticeEvent;

public class RecreateActivity extends RxAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme gives no action bar, and the styling is then
        // skipped.
        if (actionBar != null) {
            // Zero elevation removes the bar's shadow.
            actionBar.setElevation(0.0f);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        /* subscribe notice event */
        EventBus.getInstance()
                .observeEvent(NoticeEvent.class)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(event -> recreate());
    }
}
