/*
 * Relays distance measurements to observers. Each onDistanceMeasured call wraps the distance and
 * target coordinates in a Message and emits it through one shared ObservableImpl. Any Observer
 * registered on this model receives it until it is unregistered.
 */
package com.jalvivia.yards.ui.utils;

import calranex.styleru.net.leicoconnector.util.ObservableImpl;
import calranex.styleru.net.leicoconnector.util.Observer;

public class DistanceSharedModel {
    private ObservableImpl<Message> mObservable = new ObservableImpl<>();

    public void onDistanceMeasured(double correctedDistance, double[] correctTargetLatLng) {
        mObservable.emit(new Message(correctedDistance, correctTargetLatLng));
    }

    public void registerObserver(Observer<Message> o) {
        mObservable.registerObserver(o);
    }

    public void unregisterObserver(Observer<Message> o) {
        mObservable.unregisterObserver(o);
    }

    public interface Provider {
        DistanceSharedModel providePointDistanceSharedModel();
    }

    public static class Message {
        private final double mDistance;
        private final double[] mLocation;

        public Message(double distance, double[] location) {
            mDistance = distance;
            // The array is stored as passed, not copied, so later writes by the caller show
            // through getLocation.
            mLocation = location;
        }

        public double getDistance() {
            return mDistance;
        }

        public double[] getLocation() {
            return mLocation;
        }
    }
}
