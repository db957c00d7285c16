/*
 * Plain mutable holder for one resolved place: address text, administrative names and codes, a
 * rectangle string and coordinates.
 */
package com.bririvel.xyz.ad.model;

public class GDInfo {
    public String address;
    public String province;
    public String city;
    public String cityCode;
    public String adcode;
    public boolean isAccuracy = false;
    public String country;
    public String district;
    public String rectangle;
    public double longitude;
    public double latitude;
}
