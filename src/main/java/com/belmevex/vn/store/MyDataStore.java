/*
 * Wraps a single Preferences DataStore file, "VersionStore", behind generic put and get calls. The
 * first instance built creates the static store, later instances reuse it, and one predefined key
 * holds a version string.
 */
package com.belmevex.vn.store;

import android.content.Context;
import android.util.Log;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.preferences.rxjava3.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava3.RxDataStore;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

public class MyDataStore {
    /**
     * Shared by every instance; putValue and getValue need at least one constructor call first, or
     * this is still null.
     */
    private static RxDataStore<Preferences> dataStore = null;
    private static final String FILE_NAME = "VersionStore";

    public static final Preferences.Key<String> WebVersion_KEY = PreferencesKeys.stringKey("version");

    public MyDataStore(Context context) {
        // Only the first context passed in is used to build the store.
        if (dataStore == null) {
            dataStore = new RxPreferenceDataStoreBuilder(context, /*name=*/ FILE_NAME).build();
        }
    }

    /**
     * Returns at once without waiting; the write runs asynchronously by copying the current
     * preferences, setting the key and handing the copy back as the new data.
     */
    public <T> void putValue(Preferences.Key<T> key, T value) {
        dataStore.updateDataAsync(new Function<Preferences, Single<Preferences>>() {
            @Override
            public Single<Preferences> apply(Preferences preferences) throws Throwable {
                MutablePreferences mutablePreferences = preferences.toMutablePreferences();
                mutablePreferences.set(key, value);
                Log.e("DataStore_Demo", "\u5beb\u5165\u6578\u64da__" + key + "->" + value);
                return Single.just(mutablePreferences);
            }
        });
    }

    /**
     * Blocks the calling thread until the store emits its first snapshot, then returns that key's
     * value from it.
     */
    public <T> T getValue(Preferences.Key<T> key) {
        return dataStore.data().map(new Function<Preferences, T>() {
            @Override
            public T apply(Preferences preferences) throws Throwable {
                return preferences.get(key);
            }
        }).blockingFirst();
    }
}
