/*
 * Host stand-in: the messaging app's shared queues and callback types. Plain, written from this
 * project's callers.
 */
package org.telegram.messenger;

public class Utilities {

    public static final DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    public static final DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    public interface Callback<T> {
        void run(T arg);
    }
}
