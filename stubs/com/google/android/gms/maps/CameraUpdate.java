// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a camera move, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Step {
        CameraPosition apply(CameraPosition camera, int width, int height, float density);
    }

    final Step mStep;

    CameraUpdate(Step step) {
        mStep = step;
    }
}
