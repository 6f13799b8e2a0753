/*
 * Pairs a VLAN payload with a list of strings named meterNotSupported. Setters store the given
 * references as they are, and both fields start null.
 */
package com.hp.lyncqos.model.dto;

import java.util.List;

public class HardphoneVlanUpdateDTO {
  public HardphoneVlansDTO getVlanDTO() {
    return vlanDTO;
  }

  public void setVlanDTO(HardphoneVlansDTO vlanDTO) {
    this.vlanDTO = vlanDTO;
  }

  private HardphoneVlansDTO vlanDTO;

  public List<String> getMeterNotSupported() {
    return meterNotSupported;
  }

  public void setMeterNotSupported(List<String> meterNotSupported) {
    this.meterNotSupported = meterNotSupported;
  }

  private List<String> meterNotSupported;
}
