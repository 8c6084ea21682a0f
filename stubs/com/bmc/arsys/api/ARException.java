/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

/**
 * An error reported by the AR System server (or by the stand-in serving it).
 */
public class ARException extends Exception {

    public ARException(String message) {
        super(message);
    }
}
