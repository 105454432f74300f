// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): how a new circle looks (the app sets nothing on it).
package com.google.android.gms.maps.model;

public final class CircleOptions {
}
