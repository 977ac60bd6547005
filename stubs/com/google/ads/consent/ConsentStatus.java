/* Stand-in for the consent SDK (com.google.ads.consent): the answers a user can give. */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
