package com.google.ads;

/** Stand-in for the AdMob ad request: carries nothing. */
public class AdRequest {
}
