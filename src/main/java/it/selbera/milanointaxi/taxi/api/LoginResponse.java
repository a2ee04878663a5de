/*
 * Server reply to a login. It adds driver and session identity, a verification code, timeouts,
 * shift and version-update data, location refresh limits, driver map settings and a remapping flag
 * to Response. All fields are boxed, so any value the server omits stays null.
 */
package it.selbera.milanointaxi.taxi.api;

public class LoginResponse extends Response {
    public Integer DriverId;
    public String DriverFirstName;
    public String DriverLastName;
    public Integer SessionId;
    public String VerificationCode;
    
    public Integer RideNewTimeout;
    public Integer RideProgressTimeout;
    public Integer TaxiAcceptanceTimeout;
    
    public String Taxi;
    public String ShiftName;
    public Boolean ShiftForced;
    public Integer LatestVersionCode;
    public Boolean LatestVersionMandatory;
    
    public Integer TaxiLocationRefreshMinDistance;
    public Integer TaxiLocationRefreshMinTime;
    public Integer TaxiLocationRefreshMaxTime;

    public Double DriverMapCountMinZoom;
    public Integer DriverMapGestureTimeout;
    public Integer DriverMapRefreshTimeout;

    public Boolean LocationRemapping;
}
