/*
 * Manages QoE alarm settings: the alarm configuration and the window size with cool-down time each
 * have an update and a get, the configuration can be cleared, and getQoeStatus returns a flag by
 * name.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.QoeAlarmFlag;
import com.hp.lyncqos.model.dto.LyncQoeAlarmConfigDTO;
import com.hp.lyncqos.model.dto.QoeAlarmWindowDTO;

public interface LyncQoeAlarmService {

    public boolean updateQoeAlarmConfig(LyncQoeAlarmConfigDTO config) throws Exception;

    public boolean clearQoeAlarmConfig() throws Exception; 

    public LyncQoeAlarmConfigDTO getQoeAlarmConfig() throws Exception;

    public boolean updateWindowSizeAndCoolDownTime(QoeAlarmWindowDTO window) throws Exception;

    public QoeAlarmWindowDTO getWindowSizeAndCoolDownTime() throws Exception;

    public QoeAlarmFlag getQoeStatus(String name);

    public void refresh();

}
