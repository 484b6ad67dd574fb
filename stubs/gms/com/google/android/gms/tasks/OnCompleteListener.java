// Stand-in for Google Play services Tasks (part of the sign-in service, not rebuilt).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
