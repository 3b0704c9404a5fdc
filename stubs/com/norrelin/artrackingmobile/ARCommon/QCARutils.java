// Stand-in for the AR tracking engine's renderer utilities: counts the projection matrix
// updates that it is asked for.
package com.norrelin.artrackingmobile.ARCommon;

public class QCARutils {

	private static QCARutils instance;
	public int projectionMatrixUpdates = 0;

	public static synchronized QCARutils getInstance() {
		if (instance == null)
			instance = new QCARutils();
		return instance;
	}

	public void updateProjectionMatrix() {
		projectionMatrixUpdates++;
	}
}
