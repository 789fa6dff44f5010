/*
 * Receives the outcome of an authentication attempt as a success flag and a message.
 */
package com.nortarix.runservice.engine;

@FunctionalInterface
public interface MaraAuthenticationCallBack {
    void authResult(boolean result, String message);
}
