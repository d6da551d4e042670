// Stand-in for Google Play services Tasks (OnCompleteListener): called with the Task once it completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
