/*
 * A serializable, distributable message that carries one team configuration change between
 * members: a type tag plus the payload that type needs.
 */
package com.hp.lyncqos.bl.team;

import com.hp.api.Distributable;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.SettingsDTO;

import java.io.Serializable;

public class TeamConfigEvent implements Distributable, Serializable{

    private static final long serialVersionUID = 1704030732545424387L;

    public enum Type {
        FE_SERVER_CONFIG_ADD,
        FE_SERVER_CONFIG_DELETE,
        HARD_PHONE_VLANS_CHANGED,
        EDGE_CLASSIFYING_VLANS_CHANGED
    }

    /**
     * Add and delete events read only lyncServerDto, and both VLAN events read only settingsDto,
     * so the payload field a type doesn't use may stay null.
     */
    Type type;
    LyncServerDTO lyncServerDto;
    SettingsDTO settingsDto;

    public Type getType() {
        return type;
    }
    public void setType(Type type) {
        this.type = type;
    }
    public LyncServerDTO getLyncServerDto() {
        return lyncServerDto;
    }
    public void setLyncServerDto(LyncServerDTO lyncServerDto) {
        this.lyncServerDto = lyncServerDto;
    }
    public SettingsDTO getSettingsDto() {
        return settingsDto;
    }
    public void setSettingsDto(SettingsDTO settingsDto) {
        this.settingsDto = settingsDto;
    }

}
