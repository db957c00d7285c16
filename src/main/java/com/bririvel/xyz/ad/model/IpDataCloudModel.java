/*
 * Mirrors a nested response shape in which a numeric code and message wrap data.location, a flat
 * set of place, network, time-zone and weather-station fields.
 */
package com.bririvel.xyz.ad.model;

public class IpDataCloudModel {

  public int code;
  public String msg;
  public Data data;

  public static class Data {
    public Location location;
  }

  public static class Location {
    public String country;

    public String country_code;

    public String area_code;

    public String province;

    public String city;

    public String city_code;

    public String district;

    public String street;

    public String zip_code;

    public String continent;

    /**
     * Coordinates and elevation are kept as strings, so a caller must parse them before doing any
     * arithmetic.
     */
    public String latitude;

    public String longitude;

    public String elevation;

    public String time_zone;

    public String weather_station;

    public String isp;

    public String ip;
  }
}
