// Stand-in for android.arch.lifecycle:viewmodel (not served): keeps view models by key and clears them.
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {
    private final Map<String, ViewModel> mMap = new HashMap<>();

    ViewModel get(String key) {
        return mMap.get(key);
    }

    void put(String key, ViewModel viewModel) {
        ViewModel old = mMap.put(key, viewModel);
        if (old != null && old != viewModel) {
            old.onCleared();
        }
    }

    public final void clear() {
        for (ViewModel viewModel : mMap.values()) {
            viewModel.onCleared();
        }
        mMap.clear();
    }
}
