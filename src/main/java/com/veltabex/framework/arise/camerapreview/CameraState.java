package com.veltabex.framework.arise.camerapreview;

/**
 * Enumeration for the possible state of this preview.
 */
public enum CameraState {
    /**
     * Exactly three states; any switch on this enum must cover each.
     */
    NOT_CONNECTED,
    PREVIEWING,
    STOPPED
}
