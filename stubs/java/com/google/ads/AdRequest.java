/*
 * Stand-in for com.google.ads.AdRequest of the legacy AdMob SDK. No ad service is reached.
 */
package com.google.ads;

public class AdRequest {
}
