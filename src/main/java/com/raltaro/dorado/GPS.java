/*
 * Holds one latitude and longitude pair as doubles. The fixed serialVersionUID keeps previously
 * saved records readable.
 */
package com.raltaro.dorado;

import java.io.Serializable;

/**
 * A latitude and longitude fixed on a record. Serializable, since records are saved with it.
 */
public class GPS implements Serializable{

	private static final long serialVersionUID = 2316461730520434573L;

	double lat;
	double lon;

	public GPS(double _lat, double _lon) {
		lat = _lat;
		lon = _lon;
	}
}
