package com.gardelix.android;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name string; it must match the name declared in the application manifest.
         */
        public static final String LIVEPROFILE_SERVICE = "com.gardelix.android.LIVEPROFILE_SERVICE";
    }
}
