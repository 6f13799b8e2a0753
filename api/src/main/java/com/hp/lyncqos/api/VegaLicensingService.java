package com.hp.lyncqos.api;

/**
 * It will handle all client license calls
 */
public interface VegaLicensingService {

    /**
     * Get the total licensed users allowed for this application
     *
     * @return the total licensed users number
     */
    Integer getTotalLicensedUsers();

    /**
     * Get the Grace Number
     *
     * @return the Grace Number
     */
    Integer getGraceExtension();

    /**
     * Get the concurrent users number available
     *
     * @return the concurrent Users number
     */
    Integer getConcurrentUsers();

    /**
     * Set concurrent users allowed
     *
     * @param concurrentUsers concurrent users number
     */
    void setConcurrentUsers(Integer concurrentUsers);

    /**
     * Get the total licensed users calculated in the Controller
     *
     * @return total licensed users number from Controller
     */
    Integer getTotalLicensedUsersFromCtrl();


    /**
     * @return true if the app is licensed
     */
    boolean isLicensed();

    /**
     * Register a VegaLicenseChangeListener to be notified of license change events.
     */
    void addListener(VegaLicenseChangeListener listener);

    /**
     * Unregisters the given VegaLicenseChangeListener from being notified of license change events.
     */
    void removeListener(VegaLicenseChangeListener listener);

}
