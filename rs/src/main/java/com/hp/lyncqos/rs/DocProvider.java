/*
 * Registers REST documentation under the name "lyncqos" from "rsdoc" resources found through this
 * class's class loader, and is declared as an SCR component.
 */
package com.hp.lyncqos.rs;

import com.hp.sdn.adm.rsdoc.SelfRegisteringRSDocProvider;

import org.apache.felix.scr.annotations.Component;

@Component
public class DocProvider extends SelfRegisteringRSDocProvider {
  public DocProvider() {
    super("lyncqos", "rsdoc", DocProvider.class.getClassLoader());
  }
}
