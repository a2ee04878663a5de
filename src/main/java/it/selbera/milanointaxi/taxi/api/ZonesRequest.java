/*
 * Request body for the zone list, carrying the driver id, whether to sort by name, the
 * application's channel type and the default locale's language.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class ZonesRequest {
	public final int DriverId;
	public final boolean OrderByName;
	public final String ChannelType;
	public final String LanguageId;

	public ZonesRequest(int driverId, boolean orderByName){
		ChannelType = ApplicationMilanoInTaxi.getChannelType();
		LanguageId = Locale.getDefault().getLanguage();
		DriverId = driverId;
		OrderByName = orderByName;
	}
}
