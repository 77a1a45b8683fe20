/*
 * Three hooks for a task's start, completion and error, each taking an untyped task.
 */
package net.alnetro.linkus.helper.download;

public interface DownloadCallback {

    public void onStart(Object task);
    public void onComplete(Object task);
    public void onError(Object task);
    
}
