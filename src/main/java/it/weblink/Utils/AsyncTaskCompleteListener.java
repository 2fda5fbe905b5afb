/*
 * Callback that receives a finished task's result as an Object.
 */
package it.weblink.Utils;

public interface AsyncTaskCompleteListener<T> {
    public void onTaskComplete(Object result);
}
