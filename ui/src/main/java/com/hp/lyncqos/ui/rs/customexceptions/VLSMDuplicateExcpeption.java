/*
 * Checked exception whose message reports that one subnet overlaps another, both given as strings.
 */
package com.hp.lyncqos.ui.rs.customexceptions;

public class VLSMDuplicateExcpeption extends Exception {

	private static final long serialVersionUID = 6372767417916080617L;

		public VLSMDuplicateExcpeption(String overlapper, String overlaps) {
	        super("Subenet ["+overlapper+"] overlaps ["+overlaps+"]");
	    }
}
