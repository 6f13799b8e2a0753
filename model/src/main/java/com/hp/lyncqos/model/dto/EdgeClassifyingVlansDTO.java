package com.hp.lyncqos.model.dto;

import java.util.List;

/**
 * Edge classifying VLANs held as one unparsed string, with the dpids of the switches that
 * cannot apply them (meterNotSupported). Both start null, and the setter keeps the caller's
 * list reference.
 */
public class EdgeClassifyingVlansDTO {
  private String vlans;
  private List<String> meterNotSupported;

  public String getVlans() {
    return vlans;
  }

  public void setVlans(String vlans) {
    this.vlans = vlans;
  }

  public List<String> getMeterNotSupported() {
    return meterNotSupported;
  }

  public void setMeterNotSupported(List<String> meterNotSupported) {
    this.meterNotSupported = meterNotSupported;
  }
}
