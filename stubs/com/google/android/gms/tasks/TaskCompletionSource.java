// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Google Play services Tasks API):
// the other stand-ins create their Tasks through it and complete them with what their calls computed.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }
}
