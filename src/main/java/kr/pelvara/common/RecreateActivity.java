package kr.pelvara.common;

import android.os.Bundle;

import d.f.a.f.a.RxAppCompatActivity;

import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.NoticeEvent;

/**
 * Any NoticeEvent rebuilds this activity through recreate(). The event's contents are ignored.
 */
public class RecreateActivity extends RxAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.appcompat.app.ActionBar actionBar = V();
        if (actionBar != null) {
            actionBar.s(0.0f);
            actionBar.r(true);
        }

        /* subscribe notice event */
        EventBus.getInstance()
                .observe(NoticeEvent.class)
                .d0(e.a.a.j.Schedulers.a())
                .P(e.a.a.a.d.AndroidSchedulers.b())
                .n(f0())
                .a0(event -> recreate());
    }
}
