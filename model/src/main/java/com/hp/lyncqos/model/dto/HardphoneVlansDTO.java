/*
 * Holds the VLANs as one unparsed string, null until set.
 */
package com.hp.lyncqos.model.dto;

public class HardphoneVlansDTO {
  private String vlans;

  public String getVlans() {
    return vlans;
  }

  public void setVlans(String vlans) {
    this.vlans = vlans;
  }
}
