/*
 * Callback interface through which a Flow is passed to a listener's add.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.Flow;

public interface FlowChangeListener {
	public void add(Flow flow);

}
