/*
 * Turns the nullable fields of a SessionCriteriaDTO into the typed conditions that a SessionFilter
 * stores. Each create method follows one pattern: a null input yields a null condition. Otherwise
 * the method wraps the value in an EQUAL EqualityCondition, an IN SetCondition built from a
 * HashSet copy, or an IN IntervalCondition. createSessionFilter calls nine of these in turn and
 * stores each result, so an absent criterion just leaves that filter field null.
 */
package com.hp.lyncqos.model;

import com.hp.lyncqos.model.dto.ConnectionType;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.lyncqos.model.dto.VPNType;
import com.hp.util.Interval;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.IntervalCondition;
import com.hp.util.filter.SetCondition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SessionFilterFactory {
	
	/**
	 * Both limits are open. Active means a state strictly below 1, and inactive means a state
	 * strictly above 0. With whole values, 0 and below count as active, and 1 and up count as
	 * inactive.
	 */
	public static final Long ACTIVE_SESSION_RIGHT_LIMIT = 1L;
	public static final Long INACTIVE_SESSION_RIGHT_LIMIT = 0L;

	/**
	 * A beginAt of 1000 gives the interval [1000, +∞), so a call that starts at exactly 1000 is
	 * inside.
	 */
	public IntervalCondition<Long> createSessionCallStartCondition(Long beginAt) {
		IntervalCondition<Long> callStartCondition = null;
		if (beginAt != null) {
			final Interval<Long> callStartInterval = Interval.valueOfLeftClosedRightUnbounded(beginAt);
			callStartCondition =
					new IntervalCondition<Long>(callStartInterval, IntervalCondition.Mode.IN);
		}
		return callStartCondition;
	}
	
	/**
	 * An endAt of 2000 gives (−∞, 2000], so an end time equal to 2000 still matches.
	 */
	public IntervalCondition<Long> createSessionCallEndCondition(Long endAt) {
		IntervalCondition<Long> callEndCondition = null;
		if (endAt != null) {
			final Interval<Long> callEndInterval = Interval.valueOfLeftUnboundedRightClosed(endAt);
			callEndCondition =
					new IntervalCondition<Long>(callEndInterval, IntervalCondition.Mode.IN);
		}
		return callEndCondition;
	}
	
	/**
	 * The list is copied into a HashSet, so two equal entries collapse into one. An empty list
	 * gives a condition with an empty set, not null.
	 */
	public SetCondition<String> createSessionMediaTypeCondition(List<String> mediaTypeList) {
		SetCondition<String> mediaTypeCondition = null;
		if (mediaTypeList != null) {
			final Set<String> mediaTypes = new HashSet<>(mediaTypeList);
			mediaTypeCondition = new SetCondition<String>(mediaTypes, SetCondition.Mode.IN);
		}
		
		return mediaTypeCondition;
	}

	/**
	 * The comparison ignores case, so "Active" and "ACTIVE" both build the active range. Any other
	 * text, such as "idle", fails both checks and returns null, the same as a null state. The two
	 * checks cannot both match, so at most one interval is built.
	 */
	public IntervalCondition<Long> createSessionStateCondition(String state) {
		IntervalCondition<Long> stateCondition = null;
		if (state != null) {
			if (state.equalsIgnoreCase("active")) {
				final Interval<Long> statusInterval =
						Interval.valueOfLeftUnboundedRightOpen(ACTIVE_SESSION_RIGHT_LIMIT);
				stateCondition = new IntervalCondition<Long>(statusInterval, IntervalCondition.Mode.IN);
			}
			if (state.equalsIgnoreCase("inactive")) {
				final Interval<Long> statusInterval =
						Interval.valueOfLeftOpenRightUnbounded(INACTIVE_SESSION_RIGHT_LIMIT);
				stateCondition = new IntervalCondition<Long>(statusInterval, IntervalCondition.Mode.IN);
			}
		}
		return stateCondition;
	}

	/**
	 * An empty string is not null, so it still produces an EQUAL condition.
	 */
	public EqualityCondition<String> createSessionIdCondition(String sessionId) {
		EqualityCondition<String> sessionIdCondition = null;
		if (sessionId != null) {
			sessionIdCondition = new EqualityCondition<String>(sessionId, EqualityCondition.Mode.EQUAL);
		}
		return sessionIdCondition;
	}
	
	/**
	 * Follows the same copy-to-set rule as the media types, so duplicate ids collapse into one.
	 */
	public SetCondition<String> createSessionIdsSetCondition(List<String> sessionIds) {
		SetCondition<String> sessionIdsCondition = null;
		if (sessionIds != null) {
			final Set<String> ids = new HashSet<>(sessionIds);
			sessionIdsCondition = new SetCondition<String>(ids, SetCondition.Mode.IN);
		}
		return sessionIdsCondition;
	}
	
	public SetCondition<SessionQoe> createSessionQoeCondition(List<SessionQoe> qoe) {
		SetCondition<SessionQoe> sessionQoeCondition = null;
		if (qoe != null) {
			final Set<SessionQoe> qoes = new HashSet<>(qoe);
			sessionQoeCondition = new SetCondition<SessionQoe>(qoes, SetCondition.Mode.IN);
		}
		return sessionQoeCondition;
	}

	/**
	 * A startedBefore of 500 gives (−∞, 500], and an endedAfter of 500 gives [500, +∞). Both ends
	 * are inclusive.
	 */
	public IntervalCondition<Long> createStartedBeforeCondition(Long startedBefore) {
		IntervalCondition<Long> startedBeforeCondition = null;
		if (startedBefore != null) {
			final Interval<Long> startedBeforeInterval =
					Interval.valueOfLeftUnboundedRightClosed(startedBefore);
			startedBeforeCondition =
					new IntervalCondition<Long>(startedBeforeInterval, IntervalCondition.Mode.IN);
		}
		return startedBeforeCondition;
	}
	
	public IntervalCondition<Long> createEndedAfterCondition(Long endedAfter) {
		IntervalCondition<Long> endedAfterCondition = null;
		if (endedAfter != null) {
			final Interval<Long> endedAfterInterval =
					Interval.valueOfLeftClosedRightUnbounded(endedAfter);
			endedAfterCondition =
					new IntervalCondition<Long>(endedAfterInterval, IntervalCondition.Mode.IN);
		}
		return endedAfterCondition;
	}
	
	/**
	 * One method serves both the source and the destination connection condition.
	 * createVpnTypeCondition likewise serves both VPN fields.
	 */
	public EqualityCondition<ConnectionType> createConnTypeCondition(ConnectionType connType) {
		EqualityCondition<ConnectionType> connTypeCondition = null;
		if (connType != null) {
			connTypeCondition = new EqualityCondition<ConnectionType>(connType, EqualityCondition.Mode.EQUAL);
		}
		return connTypeCondition;
	}
	
	public EqualityCondition<VPNType> createVpnTypeCondition(VPNType vpnType) {
		EqualityCondition<VPNType> vpnTypeCondition = null;
		if (vpnType != null) {
			vpnTypeCondition = new EqualityCondition<VPNType>(vpnType, EqualityCondition.Mode.EQUAL);
		}
		return vpnTypeCondition;
	}

	/**
	 * criteria must not be null, since its getters are called directly. The connection and VPN
	 * conditions are not set here, so they stay null on the returned filter.
	 */
	public SessionFilter createSessionFilter(SessionCriteriaDTO criteria) {
		final SessionFilter filter = new SessionFilter();
		
		filter.setCallStartCondition(createSessionCallStartCondition(criteria.getBeginAt()));
		filter.setCallEndCondition(createSessionCallEndCondition(criteria.getEndAt()));
		filter.setMediaTypeCondition(createSessionMediaTypeCondition(criteria.getMediaTypes()));
		filter.setStateCondition(createSessionStateCondition(criteria.getState()));
		filter.setSessionIdCondition(createSessionIdCondition(criteria.getSessionId()));
		filter.setSessionIdsCondition(createSessionIdsSetCondition(criteria.getSessionIds()));
		filter.setSessionQoeCondition(createSessionQoeCondition(criteria.getQoeStatus()));
		filter.setStartedBeforeCondition(createStartedBeforeCondition(criteria.getStartedBefore()));
		filter.setEndAfterCondition(createEndedAfterCondition(criteria.getEndAfter()));

		return filter;
	}

}
