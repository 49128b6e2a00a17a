/*
 * Receives the records a sync posted and deleted, possibly none, or the failure's message.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

public interface TSSyncCallback {
    void onSuccess(List<LocationModel> records);

    void onFailure(String error);
}
