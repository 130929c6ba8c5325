/*
 * Holds two signal-strength integers, currentRssi and lasrRssi, with plain getters and setters
 * that accept any int without validation.
 */
package com.renranor.datalock_resources.models;

public class RSSIModel {
    int currentRssi;

    public RSSIModel(int currentRssi, int lasrRssi) {
        this.currentRssi = currentRssi;
        this.lasrRssi = lasrRssi;
    }

    public int getCurrentRssi() {
        return currentRssi;
    }

    public void setCurrentRssi(int currentRssi) {
        this.currentRssi = currentRssi;
    }

    public int getLasrRssi() {
        return lasrRssi;
    }

    public void setLasrRssi(int lasrRssi) {
        this.lasrRssi = lasrRssi;
    }

    /**
     * Declared after the accessors but, like currentRssi, has package-private access.
     */
    int lasrRssi;

}
