package com.welriren.sio.core;

/**
 * Holds the pipe bound to the current worker thread.
 */
public final class PipeContext {

    /**
     * Package-private: each PipeWorker thread sets it at the start of run, and other threads read
     * null.
     */
    static ThreadLocal<Pipe> pipeTL = new ThreadLocal<>();

    public static Pipe pipe(){
        return pipeTL.get();
    }
}
