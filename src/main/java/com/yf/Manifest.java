/*
 * Holds the custom JPush message permission name as a constant.
 */
package com.yf;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
		public static final String JPUSH_MESSAGE = "com.yf.permission.JPUSH_MESSAGE";
    }
}
