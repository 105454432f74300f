// Stand-in for android.arch.lifecycle:viewmodel (not served): the base of objects kept in a ViewModelStore.
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
