package com.ibm.micro.eventlog;

import java.net.URL;

/**
 * Defines the interface for a component that handles first
 * failure data capture (FFDC). An implementation can be set on a
 * ComponentLog to provide FFDC for that log.
 */
public interface FFDC {
    /**
     * Set the ffdc location in the current environment.
     * @param location The location for ffdc storage
     */
    public abstract void setFFDCLocation(URL location);

    /**
     * Set the ffdc location in the current environment.
     * @param location The location for ffdc storage
     */
    public abstract void setFFDCLocation(String location);

    /**
     * Performs FFDC on the given throwable.
     */
    public abstract void performFFDC(Thread errorThread, Throwable errorThrowable);
}
