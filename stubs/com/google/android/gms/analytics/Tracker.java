/*
 * Stand-in for Google Play services analytics, not served here: an empty type that only lets
 * the app's code compile.
 */
package com.google.android.gms.analytics;

/**
 * Empty, unlike the real Tracker, which sends hits.
 */
public class Tracker {
}
