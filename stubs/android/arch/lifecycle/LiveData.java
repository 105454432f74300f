// Stand-in for android.arch.lifecycle:livedata-core (not served): keeps a value and tells observers whose owner is started.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<? super T>, Binding> mObservers = new LinkedHashMap<>();
    private int mActiveCount;
    private int mVersion;
    private T mValue;

    private class Binding implements GenericLifecycleObserver {
        final LifecycleOwner mOwner;
        final Observer<? super T> mObserver;
        boolean mActive;
        int mLastVersion = -1;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            mOwner = owner;
            mObserver = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            Lifecycle.State state = mOwner.getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) {
                removeObserver(mObserver);
                return;
            }
            setActive(state.isAtLeast(Lifecycle.State.STARTED));
        }

        void setActive(boolean active) {
            if (active == mActive) {
                return;
            }
            mActive = active;
            mActiveCount += active ? 1 : -1;
            if (active && mActiveCount == 1) {
                onActive();
            } else if (!active && mActiveCount == 0) {
                onInactive();
            }
            if (mActive) {
                deliver(this);
            }
        }
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        // A duplicate observer is ignored here even with another owner; the library throws
        // IllegalArgumentException for that case.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || mObservers.containsKey(observer)) {
            return;
        }
        Binding binding = new Binding(owner, observer);
        mObservers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding binding = mObservers.remove(observer);
        if (binding != null) {
            binding.mOwner.getLifecycle().removeObserver(binding);
            binding.setActive(false);
        }
    }

    /**
     * Each post runs on its own here, so every value arrives in turn; the library keeps one
     * pending post and delivers only the latest.
     */
    protected void postValue(final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }

    protected void setValue(T value) {
        mVersion++;
        mValue = value;
        for (Binding binding : new ArrayList<>(mObservers.values())) {
            if (binding.mActive) {
                deliver(binding);
            }
        }
    }

    public T getValue() {
        return mValue;
    }

    public boolean hasActiveObservers() {
        return mActiveCount > 0;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }

    private void deliver(Binding binding) {
        if (mVersion > 0 && binding.mLastVersion < mVersion) {
            binding.mLastVersion = mVersion;
            binding.mObserver.onChanged(mValue);
        }
    }
}
