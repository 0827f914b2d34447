/*
 * Serializable plain holder of nine public boolean flags naming ADF features, with no logic of its
 * own.
 */
package com.epson.lib.escani2;

import java.io.Serializable;

public class AdfCapability implements Serializable {
	public boolean cleaning;
	public boolean shadingDataCalibration;
	public boolean skew;
	public boolean duplex;
	public boolean crop;
	public boolean doubleFeedDetectorLevel1;
	public boolean doubleFeedDetectorLevel2;
	public boolean overscan;
	public boolean paperEndDetector;
}
