// Stand-in for android.arch.lifecycle:livedata-core (not served): told of each new LiveData value.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
