/*
 * Lets Java callers attach a callback that receives an EditText's text as a String after every
 * change, through a TextWatcher whose other two hooks do nothing.
 */
package kr.pelvara.common.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EditTextKt {
    public static final void addAfterTextChanged(EditText editText, Function1<? super String, Unit> afterTextChanged) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // String.valueOf turns a null Editable into "null" rather than passing null to the
                // callback.
                afterTextChanged.invoke(String.valueOf(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        editText.addTextChangedListener(watcher);
    }
}
