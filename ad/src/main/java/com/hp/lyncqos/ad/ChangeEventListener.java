package com.hp.lyncqos.ad;

/*
 * Changes to the users and group info user to be notified to the caller
 */

public interface ChangeEventListener {

}
