/*
 * Kinds of geo event; SAGeoEventQueue sends the constant's ordinal as "type".
 */
package nornedex.android.sdk.analytics;

public enum GeoEventType {
    GeoEventTypeNone,
    GeoEventTypeSwipeThrough,
    GeoEventTypeTapThrough,
    GeoEventTypeSent
}
