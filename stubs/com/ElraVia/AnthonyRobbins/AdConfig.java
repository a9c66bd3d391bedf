/*
 * Stand-in for the ad service's configuration: ads are a service that is not rebuilt here, so
 * only the placement the screens name exists.
 */
package com.ElraVia.AnthonyRobbins;

public class AdConfig {
    public enum Placement {
        CONTENT
    }
}
