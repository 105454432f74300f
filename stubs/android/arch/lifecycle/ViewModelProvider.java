// Stand-in for android.arch.lifecycle:viewmodel (not served): gets a view model from a store, creating it once.
package android.arch.lifecycle;

public class ViewModelProvider {
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final ViewModelStore mStore;
    private final Factory mFactory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        mStore = store;
        mFactory = factory;
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        // Local and anonymous classes are accepted; the library throws IllegalArgumentException
        // for them.
        String key = ViewModelProvider.class.getName() + ":" + modelClass.getName();
        ViewModel viewModel = mStore.get(key);
        if (modelClass.isInstance(viewModel)) {
            return modelClass.cast(viewModel);
        }
        T created = mFactory.create(modelClass);
        mStore.put(key, created);
        return created;
    }
}
