/*
 * Keeps one Runnable in a final field, set once by the constructor.
 */
package com.mivorio.dev230101.app214458;

/**
 * Holds the step that blinks a view, for the screen that runs it.
 */
final class BlinkRunner {
    final Runnable blink;

    BlinkRunner(Runnable blink) {
        this.blink = blink;
    }
}
