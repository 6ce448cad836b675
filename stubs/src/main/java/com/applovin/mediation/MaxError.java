/*
 * Stand-in (stubs/) for com.applovin.mediation.MaxError of the AppLovin SDK (not served).
 */
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
