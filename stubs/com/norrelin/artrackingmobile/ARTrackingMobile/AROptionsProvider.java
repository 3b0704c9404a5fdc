// Stand-in for the AR tracking engine's options provider: only its type is used.
package com.norrelin.artrackingmobile.ARTrackingMobile;

public interface AROptionsProvider {
}
