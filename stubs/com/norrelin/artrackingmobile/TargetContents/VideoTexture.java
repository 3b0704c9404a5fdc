// Stand-in for the AR tracking engine's video textures: the stand-in renderer holds none.
package com.norrelin.artrackingmobile.TargetContents;

public class VideoTexture {

	public static void deInitStatic() {
	}
}
