// Stand-in for the Facebook Audience Network ad SDK: ad services are not rebuilt in this project.
package com.facebook.ads;

/**
 * Stand-in for an ad object: the type the ad listeners are handed back.
 */
public interface Ad {
}
