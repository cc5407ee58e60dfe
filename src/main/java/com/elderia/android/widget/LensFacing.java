package com.elderia.android.widget;

/**
 * Order matters: the view's lens_facing attribute selects a constant by ordinal, with 0 being
 * Front.
 */
public enum LensFacing {
    /**
     * Front-facing camera
     */
    Front,
    /**
     * Back-facing camera
     */
    Back,
    /**
     * External camera
     */
    External
}
