package com.jalsario.gasus;

public final class Manifest {
    public static final class permission {
        /**
         * The name keeps the com.jalsario.gasbyme prefix, not this class's package.
         */
        public static final String MAPS_RECEIVE="com.jalsario.gasbyme.permission.MAPS_RECEIVE";
    }
}
