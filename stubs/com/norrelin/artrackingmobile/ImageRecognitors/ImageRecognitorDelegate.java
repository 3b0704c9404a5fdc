// Stand-in for the AR tracking engine's recognition delegate: only its type is used.
package com.norrelin.artrackingmobile.ImageRecognitors;

public interface ImageRecognitorDelegate {
}
