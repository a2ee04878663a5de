/*
 * Request body for one zone, taking the channel type from the application and the language from
 * the default locale when built.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class ZoneRequest {
	public final String ChannelType;
	public final int DriverId;
	public final String LanguageId;

	public ZoneRequest(int driverId){
		ChannelType = ApplicationMilanoInTaxi.getChannelType();
		LanguageId = Locale.getDefault().getLanguage();
		DriverId = driverId;
	}
}
