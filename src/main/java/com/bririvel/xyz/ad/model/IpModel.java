/*
 * Holder for an ip string, a ret status string and a list of strings.
 */
package com.bririvel.xyz.ad.model;

import java.util.List;

public class IpModel {
  public String ret;
  public List<String> data;
  public String ip;
}
