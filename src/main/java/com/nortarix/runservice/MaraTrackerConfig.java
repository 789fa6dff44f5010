/*
 * Holds the settings for one run tracker: a user id, a lap distance, an environment code and four
 * on/off feature switches. The constructor is private, so every instance comes from createDefault,
 * and callers then change values through the setters. The class never checks or applies any value;
 * it only stores what it is given.
 */
package com.nortarix.runservice;

public class MaraTrackerConfig {
    public static final int DEFAULT_LAP_DISTANCE = 1000;
    public static final int ENVIRONMENT_INDOOR = 0;
    public static final int ENVIRONMENT_ROAD = 1;
    private String userId;
    /**
     * Starts at 1000 even before createDefault runs, and createDefault leaves it unchanged.
     */
    private int lapDistance = DEFAULT_LAP_DISTANCE;
    private int environment = ENVIRONMENT_ROAD;  // 0 indoor, 1 out.
    private boolean enableAutoPause;
    private boolean enableDistanceProvision;
    private boolean enableHA;
    private boolean enableExceptionalPointFilter;


    /**
     * Private, so createDefault is the only way to obtain a configuration.
     */
    private MaraTrackerConfig()  {}

    /**
     * Sets road environment, turns auto pause off and turns on distance provision, the exceptional
     * point filter and HA; the user id stays null until setUserId is called.
     */
    public static MaraTrackerConfig createDefault() {
        MaraTrackerConfig config = new MaraTrackerConfig();
        config.setEnvironment(ENVIRONMENT_ROAD);
        config.setEnableAutoPause(false);
        config.setEnableDistanceProvision(true);
        config.setEnableExceptionalPointFilter(true);
        config.setEnableHA(true);
        return config;
    }

    public int getEnvironment() {
        return environment;
    }

    /**
     * Accepts any int; only 0 and 1 have named constants.
     */
    public void setEnvironment(int environment) {
        this.environment = environment;
    }

    public boolean isEnableAutoPause() {
        return enableAutoPause;
    }

    public void setEnableAutoPause(boolean enableAutoPause) {
        this.enableAutoPause = enableAutoPause;
    }

    public boolean isEnableDistanceProvision() {
        return enableDistanceProvision;
    }

    public void setEnableDistanceProvision(boolean enableDistanceProvision) {
        this.enableDistanceProvision = enableDistanceProvision;
    }

    public boolean isEnableHA() {
        return enableHA;
    }

    public void setEnableHA(boolean enableHA) {
        this.enableHA = enableHA;
    }

    public boolean isEnableExceptionalPointFilter() {
        return enableExceptionalPointFilter;
    }

    public void setEnableExceptionalPointFilter(boolean enableExceptionalPointFilter) {
        this.enableExceptionalPointFilter = enableExceptionalPointFilter;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getLapDistance() {
        return lapDistance;
    }

    public void setLapDistance(int lapDistance) {
        this.lapDistance = lapDistance;
    }
}
