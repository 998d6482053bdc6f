/*
 * Reads the short message and multimedia message access numbers from the shared Configuration
 * once, at construction, and exposes them through getters.
 */
package com.welrerio.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MMS SMS SP CONFIG
 */

public class MmsSmsSpInfo {
	private static final Log log = LogFactory.getLog(MmsSmsSpInfo.class);
	
	private String spSMAccessNumber= null;
	
	private String spMMAccessNumber = null;
	

	public MmsSmsSpInfo(){
		Configuration config=Configuration.getInstance();
		
		// A null or empty value is logged and leaves the field null, so getters can return null;
		// the check runs before trimming, so a value of only spaces is stored as empty.
		if (config.getConfiguration("sp.sm.access.number")!=null&&!"".equals(config.getConfiguration("sp.sm.access.number")))
			spSMAccessNumber=config.getConfiguration("sp.sm.access.number").trim();
		else
			log.error("invalid spSMAccessNumber as"+config.getConfiguration("sp.sm.access.number"));
		
		if (config.getConfiguration("sp.mm.access.number")!=null&&!"".equals(config.getConfiguration("sp.mm.access.number")))
			spMMAccessNumber=config.getConfiguration("sp.mm.access.number").trim();
		else
			log.error("invalid spMMAccessNumber as"+config.getConfiguration("sp.mm.access.number"));
	}

	public String getSpSMAccessNumber() {
		return spSMAccessNumber;
	}

	public String getSpMMAccessNumber() {
		return spMMAccessNumber;
	}
	
	

}
