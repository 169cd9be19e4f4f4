package com.selsaren.platform.solaris;

import com.sun.jna.Native;

import java.util.Arrays;

/**
 * Turns the errno left by the last native call into an exception.
 */
public final class Errno {

    private Errno() {
    }

    /**
     * Always throws: an {@link IllegalStateException} naming the function, its arguments and
     * the errno of the last native call of this thread.
     */
    public static void throwLastError(String function, Object... args) {
        final int errno = Native.getLastError();
        throw new IllegalStateException(function + " failed with errno " + errno + ", arguments: " + Arrays.toString(args));
    }
}
