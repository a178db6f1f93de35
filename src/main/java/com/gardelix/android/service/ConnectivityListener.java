package com.gardelix.android.service;

/**
 * Empty connection-state callbacks, so subclasses override only the events they need.
 */
public class ConnectivityListener {
    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onAuthenticated() {
    }

    public void onConnectivityLost() {
    }

    public void onConnectivityRestored() {
    }
}
