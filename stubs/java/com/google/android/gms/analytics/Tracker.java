// Replaces com.google.android.gms.analytics.Tracker (play-services-analytics, not served here):
// the app only declares a field of this type.
package com.google.android.gms.analytics;

public class Tracker {
}
