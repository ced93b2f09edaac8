package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

/**
 * Told how a sync of the stored locations ended.
 */
public interface TSSyncCallback {
    /**
     * @param locations the locations that were posted and deleted
     */
    void onSuccess(List<LocationModel> locations);

    /**
     * @param error why the sync failed
     */
    void onFailure(String error);
}
