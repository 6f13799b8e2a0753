/*
 * Offers session bandwidth operations as a Felix SCR component and service by delegating each call
 * to SessionBandwidthDao. It converts IpAddress values to their short string form and media types
 * to their string values before the DAO sees them. Every ConnectionException is caught and logged:
 * writes report false, reads return 0 or NONE, and delete only logs. Callers therefore see no
 * exceptions from these methods, only defaults that can also mean the data is absent.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.SessionBandwidthService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.BandwidthInfo;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.util.ip.IpAddress;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DAO for Lync Qos Session bandwidth
 *
 */
@Component
@Service
public class SessionBandwidthManager implements SessionBandwidthService {

    /**
     * One DAO per manager, built in the constructor, which may create the table.
     */
    SessionBandwidthDao sessionBandwidthDao;
    private static final Logger log = LoggerFactory.getLogger(SessionBandwidthManager.class);

    /**
     * Builds against the given keyspace; a ConnectionException from table creation escapes and no
     * manager is made.
     */
    public SessionBandwidthManager(Keyspace ks) throws ConnectionException {
        sessionBandwidthDao = new SessionBandwidthDao(ks);
    }

    /**
     * Uses the shared keyspace from CQLKeyspaceProvider, with the same table check as the other
     * constructor.
     */
    public SessionBandwidthManager() throws ConnectionException {
        sessionBandwidthDao = new SessionBandwidthDao(CQLKeyspaceProvider.KEYSPACE);
    }

    @Override
    public boolean addSessionBandwidth(String sessionId, IpAddress fromIp, IpAddress toIp, SessionMediaType type, double avgBandwidth, double accBandwidth) {
        boolean result = true;
        try {
            // toShortString is the key text for every method here, so reads find rows only if
            // writes used this same conversion.
            sessionBandwidthDao.addSessionBandwidth(sessionId, fromIp.toShortString(), toIp.toShortString(),type.getValue(), avgBandwidth, accBandwidth);
        } catch (ConnectionException e) {
            result = false;
            // Failure is logged at info level with the driver's original message, and the caller
            // only gets false.
            log.info("Exception adding avgbandwidth {} accbandwidth {} for session {} message {}", avgBandwidth, accBandwidth, sessionId, e.getOriginalMessage());
        }
        return result;
    }

    @Override
    public boolean updateAvgSessionBandwidth(String sessionId, IpAddress fromIp, IpAddress toIp, double avgBandwidth) {
        boolean result = true;
        try {
            sessionBandwidthDao.updateAvgSessionBandwidth(sessionId, fromIp.toShortString(), toIp.toShortString(), avgBandwidth);
        } catch (ConnectionException e) {
            result = false;
            log.debug("Exception Updating avgbandwidth {} for session {}", avgBandwidth, sessionId);
        }
        return result;
    }

    @Override
    public boolean updateAccSessionBandwidth(String sessionId, IpAddress fromIp, IpAddress toIp, double accBandwidth) {
        boolean result = true;
        try {
            sessionBandwidthDao.updateAccSessionBandwidth(sessionId, fromIp.toShortString(), toIp.toShortString(), accBandwidth);
        } catch (ConnectionException e) {
            result = false;
            log.debug("Exception updating accbandwidth {} for session {}", accBandwidth, sessionId);
        }
        return result;
    }

    @Override
    public double getAvgBandwithForSession(String sessionId, IpAddress fromIp, IpAddress toIp) {
        double avgBW = 0;
        try {
            BandwidthInfo result = sessionBandwidthDao.getBandWidthForSession(sessionId, fromIp.toShortString(), toIp.toShortString());
            if (null != result) {
                avgBW = result.getAvgBandwidth();
            }
        } catch (ConnectionException ex) {
            log.debug("Exception Getting AVG bandwidth for session {}", sessionId);
        }
        return avgBW;
    }
    @Override
    public double getAccBandwidthForSession(String sessionId, IpAddress fromIp, IpAddress toIp) {
        double accBW = 0;
        try {
            BandwidthInfo result = sessionBandwidthDao.getBandWidthForSession(sessionId, fromIp.toShortString(), toIp.toShortString());
            if (null != result) {
                accBW = result.getAccBandwidth();
            }
        } catch (ConnectionException ex) {
            log.debug("Exception Getting ACC bandwidth for session {}", sessionId);
        }
        return accBW;
    }

    @Override
    public SessionMediaType getConsumedBandwidthTypeForSession(String sessionId, IpAddress fromIp, IpAddress toIp) {
        SessionMediaType type = SessionMediaType.NONE;
        try {
            BandwidthInfo result = sessionBandwidthDao.getBandWidthForSession(sessionId, fromIp.toShortString(), toIp.toShortString());
            if (null != result) {
                type = result.getConsumedBandwidthMediaType();
            }
        } catch (ConnectionException ex) {
            log.debug("Exception Getting Comsumed bandwidth type for session {} messgae {}", sessionId, ex.getOriginalMessage());
        }
        return type;
    }

    @Override
    public double getAvgBandwithForSessionMediaType(String sessionId, SessionMediaType type , IpAddress fromIp, IpAddress toIp) {
        double avgBW = 0;
        try {
            avgBW = sessionBandwidthDao.getBandwidthForSession(sessionId,type.getValue(),fromIp.toShortString(), toIp.toShortString());
        } catch (ConnectionException ex) {
            log.debug("Exception Getting Comsumed bandwidth type for session {} Mediatype {}", sessionId, type.getValue());
        }
        return avgBW;
    }

    @Override
    public void deleteSessionBandwidth(String sessionId, IpAddress fromIp, IpAddress toIp) {
        try {
            sessionBandwidthDao.deleteSessionBandwidth(sessionId,fromIp.toShortString(), toIp.toShortString());
        } catch (ConnectionException ex) {
            log.debug("Exception Deleting Entry for session {}, from ip {}, to ip {}", sessionId, fromIp.toShortString(), toIp.toShortString());
        }
    }
}
