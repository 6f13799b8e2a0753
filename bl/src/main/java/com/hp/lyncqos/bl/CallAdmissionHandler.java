/*
 * Makes one admission decision as a state machine built anew for each check. The constructor
 * creates five CACCallState objects, each sharing this handler, and four of them also share the
 * policy; it starts in the new-session state. Each public step forwards to whichever state is
 * current at that moment. The setters and state getters let code holding the handler change the
 * current state and record the existing-session flag, the existing media type, the consumed type
 * and the result. The caller runs handleCall, then reads canPrioritze and getConsumedBWType.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.bl.util.CACCallState;
import com.hp.lyncqos.bl.util.CallAdmissionPolicy;
import com.hp.lyncqos.bl.util.ConsumeSessionBandwidthState;
import com.hp.lyncqos.bl.util.ExistingSesisonCallState;
import com.hp.lyncqos.bl.util.HandleExisitingAudioSessionState;
import com.hp.lyncqos.bl.util.HandleResultState;
import com.hp.lyncqos.bl.util.NewSessionCallState;
import com.hp.lyncqos.model.dto.SessionMediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallAdmissionHandler {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(CallAdmissionHandler.class);
	/**
	 * The only state field that changes; the five possible states are created once and fixed.
	 */
	CACCallState currentCallState;
	final CACCallState newSessionState;
	final CACCallState existingSessionState;
	final CACCallState handleExisitingAudioSessionState;
	final CACCallState consumBandwidthState;
	final CACCallState handleResultState;

	/**
	 * Stays NONE unless a state sets it, and that is the type CACManager then returns to its
	 * caller.
	 */
	private SessionMediaType consumedBWType = SessionMediaType.NONE;

	private SessionMediaType existingSessionMediaType = SessionMediaType.NONE;

	private boolean hasExistingSession = false;

	private boolean result;

	public CallAdmissionHandler(CallAdmissionPolicy policy) {
		newSessionState = new NewSessionCallState(this, policy);
		existingSessionState = new ExistingSesisonCallState(this, policy);
		handleExisitingAudioSessionState = new HandleExisitingAudioSessionState(
				this, policy);
		consumBandwidthState = new ConsumeSessionBandwidthState(this, policy);
		handleResultState = new HandleResultState(this);
		currentCallState = newSessionState;
	}

	public void checkForExisitingSessions() {
		LOGGER.debug("CAC Call Handling : Current state {}", currentCallState);
		currentCallState.checkForExistingSessions();
	}

	public void hasOngoingAudioSession() {
		LOGGER.debug("CAC Call Handling : Current state {}", currentCallState);
		currentCallState.hasOngoingAudioSession();
	}

	public void handleExistingSessions() {
		LOGGER.debug("CAC Call Handling : Current state {}", currentCallState);
		currentCallState.handleOngoingAudioSession();
	}

	public void consumeBandwidthOrCount() {
		LOGGER.debug("CAC Call Handling : Current state {}", currentCallState);
		currentCallState.consumeBandwidthOrCount();
	}

	/**
	 * Asks the current state rather than returning the stored result field, so the answer depends
	 * on which state the four steps left in place.
	 */
	public boolean canPrioritze() {
		LOGGER.debug("CAC Call Handling : Current state {}", currentCallState);
		return currentCallState.canPrioritze();
	}

	public CACCallState getCurrentCallState() {
		return currentCallState;
	}

	public void setCurrentCallState(CACCallState currentCallState) {
		this.currentCallState = currentCallState;
	}

	public CACCallState getNewSessionState() {
		return newSessionState;
	}

	public SessionMediaType getConsumedBWType() {
		return consumedBWType;
	}

	public void setConsumedBWType(SessionMediaType consumedBWType) {
		this.consumedBWType = consumedBWType;
	}

	public CACCallState getHandleExisitingAudioSessionState() {
		return handleExisitingAudioSessionState;
	}

	public boolean hasExistingSession() {
		return hasExistingSession;
	}

	public void setHasExistingSession(boolean hasExistingSession) {
		this.hasExistingSession = hasExistingSession;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public boolean getResult() {
		return result;
	}

	public CACCallState getHandleResultState() {
		return handleResultState;
	}

	public CACCallState getExistingSessionState() {
		return existingSessionState;
	}

	public CACCallState getConsumBandwidthState() {
		return consumBandwidthState;
	}

	public SessionMediaType getExisitingSessionMediaType() {
		return existingSessionMediaType;
	}

	public void setExistingSessionMediaType(SessionMediaType type) {
		this.existingSessionMediaType = type;
	}

	/**
	 * A utility method in path of call processing to make it look sequential
	 */
	public void handleCall() {
		checkForExisitingSessions();
		hasOngoingAudioSession();
		handleExistingSessions();
		consumeBandwidthOrCount();
	}
}
