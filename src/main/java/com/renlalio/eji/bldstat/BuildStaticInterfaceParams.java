/*
 * Holds one generated class's settings, from the command line or derived per name prefix;
 * functionCount is filled in during generation with the number of methods written.
 */
package com.renlalio.eji.bldstat;

import java.util.Date;

public class BuildStaticInterfaceParams {

	public String outputFileName;
	public String className;
	public String userName;
	public String passWord;
	public String whereClause;
	public String packageName;
	public Date effectiveDate;
	public String extendClass;
	public int functionCount;
	public int operationMode;

	/**
	 * Zero means unset and parseArgs turns it into REPLACING; GENERATING sends prefixed functions
	 * to extra classes built in IGNORING mode.
	 */
	public static final int REPLACING = 1;
	public static final int GENERATING = 2;
	public static final int IGNORING = 3;
	
	/**
	 * Static, so the -i choice also applies to every secondary class.
	 */
	public static boolean useInteger;

}
