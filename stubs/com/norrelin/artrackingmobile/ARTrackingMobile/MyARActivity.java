// Stand-in for the AR tracking engine's activity host: only its type is used.
package com.norrelin.artrackingmobile.ARTrackingMobile;

public interface MyARActivity {
}
