package com.hp.lyncqos.model;

import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.util.ip.Subnet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * broadcasting event object to notify the registered listeners of changes to
 * Subnet lists and bandwidth templates
 * 
 * e.g., SubnetList created, SubnetList updated, SubnetList deleted, BW Template
 * updated/deleted
 */
public class LocationBWTemplatesChangeEvent {

	public enum TemplateChangeEvent {
		SUBNETLIST_ADD_EVT, /* A SubnetList is created */
		SUBNETLIST_UPDATE_EVT_SUBNETLIST_CHANGED, /* A SubnetList is updated */
		SUBNETLIST_UPDATE_EVT_BW_TEMPLATE_CHANGED, /* A SubnetList is updated */
		SUBNETLIST_UPDATE_EVT_SUBNETLIST_AND_BW_TEMPLATE_CHANGED, /*
																 * A SubnetList is
																 * updated
																 */
		SUBNETLIST_DELETED_EVT, /* A SubnetList is deleted */
		BW_TEMPLATE_UPDATE_EVT, /* A BW Template is Updated */
		BW_TEMPLATE_DELETE_EVT /* BW Template gets deleted */
	};

	private final TemplateChangeEvent evt;

	private final SubnetListDTO changedSubnets;

	private final BandwidthTemplateDTO changedBWTemplate;

	// These fields are valid only when the SubnetList itself was updated

	private List<Subnet> newlyAdddedSubnets = new ArrayList<Subnet>();

	/**
	 * Both lists start empty, so their getters return null only if a setter was given null.
	 */
	private List<Subnet> removedSubnets = new ArrayList<Subnet>();

	public LocationBWTemplatesChangeEvent(TemplateChangeEvent evt, SubnetListDTO subnets,
			BandwidthTemplateDTO bwTemplates) {
		this.evt = evt;
		this.changedSubnets = subnets;
		this.changedBWTemplate = bwTemplates;
	}

	public TemplateChangeEvent getEvent() {
		return evt;
	}

	public SubnetListDTO getAssociatedSubnetList() {
		return changedSubnets;
	}

	public BandwidthTemplateDTO getAssociatedBWTemplate() {
		return changedBWTemplate;
	}

	/**
	 * The caller's list is stored without copying, so later changes to it show through this event.
	 */
	public void setNewlyAddedSubnets(List<Subnet> subnets) {
		this.newlyAdddedSubnets = subnets;
	}

	public void setRemovedSubnets(List<Subnet> subnets) {
		this.removedSubnets = subnets;
	}

	public List<Subnet> getNewlyAddedSubnets() {
		// The added and removed lists are exposed only for the two update events that change the
		// subnet list. Every other event gets an immutable empty list, even if the setters were
		// called. A null event type throws NullPointerException here.
		if (this.evt.equals(TemplateChangeEvent.SUBNETLIST_UPDATE_EVT_SUBNETLIST_CHANGED)
				|| this.evt
						.equals(TemplateChangeEvent.SUBNETLIST_UPDATE_EVT_SUBNETLIST_AND_BW_TEMPLATE_CHANGED)) {
			return newlyAdddedSubnets;
		}

		return Collections.emptyList();
	}

	public List<Subnet> getRemovedSubnets() {
		if (this.evt.equals(TemplateChangeEvent.SUBNETLIST_UPDATE_EVT_SUBNETLIST_CHANGED)
				|| this.evt
						.equals(TemplateChangeEvent.SUBNETLIST_UPDATE_EVT_SUBNETLIST_AND_BW_TEMPLATE_CHANGED)) {
			return this.removedSubnets;
		}

		return Collections.emptyList();
	}

}
