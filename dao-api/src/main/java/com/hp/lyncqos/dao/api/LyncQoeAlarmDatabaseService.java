/*
 * Declares storage for one alarm config, a flag per location, and a window per location whose
 * count is read as a long. The config, the flag table and the window table each have their own
 * clear call, and per-location calls delete one location's window or flag.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.QoeAlarmFlag;
import com.hp.lyncqos.model.dto.LyncQoeAlarmConfigDTO;

public interface LyncQoeAlarmDatabaseService {

	boolean updateQoeAlarmConfig(final LyncQoeAlarmConfigDTO lyncQoeAlarmConfig) throws Exception;
	LyncQoeAlarmConfigDTO getQoeAlarmConfig () throws Exception;
	boolean clearQoeAlarmConfig() throws Exception;
	
	QoeAlarmFlag getQoeAlarmFlag(final String location) throws Exception;
	boolean setQoeAlarmFlag(final String location, final QoeAlarmFlag alarmFlag) throws Exception;
	boolean clearQoeAlarmFlagTable() throws Exception;
	
	long getWindowCount(final String location) throws Exception;
	/**
	 * The window is written as a session id string for one location.
	 */
	boolean updateQoeAlarmWindow(final String location, final String sessionId) throws Exception;
	boolean clearQoeAlarmWindowTable() throws Exception;
	
	boolean deleteLocationWindow(final String location) throws Exception;
	boolean deleteLocationFlag(final String location) throws Exception;
	
	/**
	 * Takes an int size and, unlike the other methods here, declares no checked exception.
	 */
	void changeWindowSize(final int newWindowSize);
	
}
