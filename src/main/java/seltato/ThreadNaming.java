/*
 * Gives text for thread names: a thread's numeric id as a string, or the current thread's name.
 */
package seltato;

/**
 * Parts of thread names.
 */
public final class ThreadNaming {

    public static String idOf(Thread thread) {
        return String.valueOf(thread.getId());
    }

    public static String current() {
        return Thread.currentThread().getName();
    }
}
