/*
 * Callback for an operation that either succeeds or fails with an error message.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSCallback {
    void onSuccess();

    void onFailure(String error);
}
