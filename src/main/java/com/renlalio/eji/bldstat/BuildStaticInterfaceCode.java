package com.renlalio.eji.bldstat;

import com.renlalio.eji.tre.TreCallMsg;
import com.renlalio.eji.tre.TreChainedException;
import com.renlalio.eji.tre.TreConnection;
import com.renlalio.eji.tre.TreErrorMessages;
import com.renlalio.eji.tre.TreFuncDef;
import com.renlalio.eji.tre.TreParmDef;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class BuildStaticInterfaceCode {
	
	private BuildStaticInterfaceParams params;
	private ArrayList classNames = new ArrayList();
	private ArrayList classValues = new ArrayList();
	private FileOutputStream fileOut;
	private PrintWriter pw;
	private TreConnection treConn;
	private String [] tabs = { "", 
							   "    ", 
							   "        ", 
							   "            ",
							   "                ",
							   "                    " };
	private int tabLvl = 0;
	
	// column indexes within a function info row
	private static final int FUNCNAME_IDX = 0;
	private static final int JAVANAME_IDX = 3;

	public BuildStaticInterfaceCode(BuildStaticInterfaceParams params) {
		this.params = params; 
	}

	/**
	 * Generate the file header lines
	 */
	private void printHeader() {
		if (params.packageName != null) {
			pw.println("package " + params.packageName + ";");
			pw.println("");
		}
		pw.println("import com.renlalio.eji.tre.*;");
		pw.println("import java.util.*;");
		pw.println("");
		pw.println("/**");
		pw.println(" * " + params.className);
		pw.println(" *");
		pw.println(" * Generated on: " + (new Date()).toString());
		pw.println(" * Output File Name: " + params.outputFileName);
		if (params.packageName != null)
			pw.println(" * Package Name: " + params.packageName);
		if (params.whereClause != null)
			pw.println(" * Where Clause: " + params.whereClause);
		if (params.extendClass != null)
			pw.println(" * Extends: " + params.extendClass);
		pw.println(" * Effective Date: " + params.effectiveDate.toString());
		pw.println(" */");
		pw.println("");
		pw.println("public class " + params.className + " extends " 
			+ ((params.extendClass == null) ? "TreConnection" : params.extendClass) + " {");
		pw.println("");
		pw.println(tabs[1] + "public " + params.className + "() throws TreChainedException{");
		pw.println(tabs[2] + "super();");
		pw.println(tabs[1] + "}");
		pw.println("");
		pw.println(tabs[1] + "public " + params.className + "(Properties l_Properties) throws TreChainedException {");
		pw.println(tabs[2] + "super(l_Properties);");
		pw.println(tabs[1] + "}");
	}
	
	/**
	 * Referential routine to retrieve details regarding function to create
	 * @return a List containing function details
	 * @throws Exception the exception
	 */
	private List retrieveFunctionInfo() throws Exception {

  		String sqltext = "SELECT function_defn_name, interface_nr, description " 
		    		   + " FROM function_defn_history"
		    		   + " WHERE remote_call_type_code IS NOT NULL AND "
		    		   + "       remote_service_name NOT LIKE 'tre%' AND "
		    		   + "       :dte BETWEEN effective_start_date AND effective_end_date"
		    		   + ((params.whereClause == null) ? ""
		    			: " AND (" + params.whereClause + ")")
		    		   + " ORDER BY function_defn_name, interface_nr";

		ArrayList param_names  = new ArrayList();
		ArrayList param_values = new ArrayList();
		ArrayList out_param;

		param_names.add("dte"); param_values.add(params.effectiveDate);
		int long_mode = 1;
		int native_mode = 0;
        Object[] parms = new Object[6];
		parms[0] = sqltext;
		parms[1] = param_names;
		parms[2] = param_values;
		parms[3] = new Integer(long_mode);
		parms[4] = new Integer(native_mode);
		parms[5] = (out_param = new ArrayList());

		treConn.treVariantCall("biSQLQueryx&", new Date(), parms);
		return(out_param);
	}

	/**
	 * Get the Java type name for a given SQL type
	 * @param sqltype the SQL type
	 * @return String the Java name corresponding to the SQL type
	 */
	private String getJavaTypeFromType(int sqltype) {
		switch (sqltype) {
			case TreCallMsg.TRE_LONG:   return params.useInteger ?
										"Integer" :
										"Long";
			case TreCallMsg.TRE_DOUBLE: return "Double";
			case TreCallMsg.TRE_STRING: return "String";
			case TreCallMsg.TRE_DATETIME: return "Date";
			case TreCallMsg.TRE_BLOB: return "Blob";
			default: return "Object";
		}
	}

	/**
	 * Get the type description for a given SQL type
	 * @param sqltype the SQL type
	 * @return String the description corresponding to the SQL type
	 */
	private String getTypeDescFromType(int sqltype) {
		switch (sqltype) {
			case TreCallMsg.TRE_LONG:   return params.useInteger ?
										"Integer" :
										"Long";
			case TreCallMsg.TRE_DOUBLE: return "Double";
			case TreCallMsg.TRE_STRING: return "String";
			case TreCallMsg.TRE_DATETIME: return "Date";
			case TreCallMsg.TRE_BLOB: return "Blob";
			default: return "Unknown";
		}
	}

	/**
	 * Get the variable type character (TRE) for a given SQL type
	 * @param sqltype the SQL type
	 * @return String the type character (TRE variable) corresponding to the SQL types
	 */
	private String getVarTypeFromType(int sqltype) {
		switch (sqltype) {
			case TreCallMsg.TRE_LONG: return "&";
			case TreCallMsg.TRE_DOUBLE: return "#";
			case TreCallMsg.TRE_STRING: return "$";
			case TreCallMsg.TRE_DATETIME: return "~";
			case TreCallMsg.TRE_BLOB: return "@";
			default: return "?";
		}
	}

	/**
	 * Trim the type character from the function name
	 * @param name the function name
	 * @return String the trimmed function name
	 */
	private String trimTypeChar(String name) {
		int j = name.indexOf("[]", 0);
		if (j < 0) j = name.indexOf("{}", 0);
		if (j > 0) name = name.substring(0, name.length() - 2);
		return name.substring(0, name.length() - 1);
	}

	/**
	 * Generate code for a single Java static stub
	 * @param name the function name
	 * @param ifcnr the interface number
	 * @param description the function description
	 * @param jname the Java name of the function
	 * @param overld true if the method is overloaded
	 * @throws TreChainedException the TRE chained exception
	 */
	private void printFunctionStub(String name, short ifcnr,
		String description, String jname, boolean overld)
		throws TreChainedException {

		Vector vfd = treConn.getFunctionDefVector(name, params.effectiveDate, false);

		TreFuncDef tfd = null;
		for (int i = 0; i < vfd.size(); i++) {
			tfd = (TreFuncDef)vfd.get(i);
			if (tfd.getInterfaceNr() == ifcnr) break;
			tfd = null;
		}
		if (tfd == null) {
			throw new TreChainedException(TreErrorMessages.EJI_TRE_NO_AUTH,
									new Object[] {name
									+ ((ifcnr > 1) ? " (" + ifcnr + ")." : ".")});
		}

		TreParmDef[] parms = tfd.getParms();

		int flags = tfd.getFlags();

		// asynchronous and queued functions have no return value
		boolean isAVoid =  ((flags & TreFuncDef.TRE_ASYNC) != 0) ||
						   ((flags & TreFuncDef.TRE_QUEUE) != 0);
		StringBuffer indent = new StringBuffer();


		String rtype;
		String prefix = "";
		if (isAVoid) {
			rtype = "void";
		} else if (tfd.isArray()) {
			rtype = "List";
			prefix = getJavaTypeFromType(tfd.getType());
		} else if (tfd.isHash()) {
			rtype = "Map";
			prefix = getJavaTypeFromType(tfd.getType());
		} else {
			rtype = getJavaTypeFromType(tfd.getType());
		}

		String mname = trimTypeChar(jname) +
			(overld ? prefix + rtype : "");

		//
		// Generate commented head block
		//
		pw.println("");
		pw.println(tabs[tabLvl] + "/**");
		String col1 = name + "(";
		indent.setLength(col1.length());
		for (int i = 0; i < col1.length(); i++) indent.setCharAt(i, ' ');
		if (parms.length == 0) {
			pw.println(tabs[tabLvl] + " * " + col1 + ")");
		} else {
			for (int i = 0; i < parms.length; i++) {
				TreParmDef parm = parms[i];
				pw.println(tabs[tabLvl] + " * " + col1 +
					(parm.isVar() ? "var " : "") + parm.getName() +
					getVarTypeFromType(parm.getType()) +
					(parm.isArray() ? "[]" : "") +
					(parm.isHash()  ? "{}" : "") +
					((i < parms.length - 1) ? "," : ")"));
				if (i == 0) col1 = indent.toString();
			}
		}
		pw.println(tabs[tabLvl] + " * ");
		printDesc(description);
		pw.println(tabs[tabLvl] + " */");

		//
		// Generate first method line
		//
		col1 = "public " + rtype + " " + mname + "(";
		indent.setLength(col1.length());
		for (int i = 0; i < col1.length(); i++) indent.setCharAt(i, ' ');
		if (parms.length == 0) {
			pw.println(tabs[tabLvl] + col1 + ") throws TreChainedException {");
		} else {
			for (int i = 0; i < parms.length; i++) {
				String coltype;
				TreParmDef parm = parms[i];
				if (parm.isArray()) {
					coltype = "List";
				} else if (parm.isHash()) {
					coltype = "Map";
				} else if (parm.isVar()) {
					coltype = "TreVar" + getTypeDescFromType(parm.getType());
				} else {
					coltype = getJavaTypeFromType(parm.getType());
				}
				pw.println(tabs[tabLvl] + col1 + coltype + " " + parm.getName() +
					((i < parms.length - 1) ? "," : ") throws TreChainedException {"));
				if (i == 0) col1 = indent.toString();
			}
		}

		tabLvl++;

		if (!isAVoid) {
			pw.println(tabs[tabLvl] + "Object lretval = null;");
		}
		pw.println("");
		pw.println(tabs[tabLvl] + "try {");
		tabLvl++;
		pw.println(tabs[tabLvl] + "Object[] parms = new Object"
			+ "[" + parms.length + "];");

		for (int i = 0; i < parms.length; i++) {
			TreParmDef parm = parms[i];
			pw.println(tabs[tabLvl] + "parms[" + i + "] = " +
				(parm.isArray() ? "(List)" : "") +
				(parm.isHash()  ? "(Map)"  : "") +
				(("".equals(parm.getName())) ? "null" : parm.getName()) +
				((parm.isVar() && !parm.isArray() && !parm.isHash()) ?
					".getValue()" : "") +
				";"
			);
		}
		pw.println("");

		pw.println(tabs[tabLvl] + (isAVoid ? "" : "lretval = ") +
			"treVariantCall(\"" + tfd.getFunctionName() + tfd.getTypeChars() + "\",\n" +
			tabs[tabLvl] + "\t\t\t" + "     new java.util.Date(),\n" +
			tabs[tabLvl] + "\t\t\t" + "     parms);");

		for (int i = 0; i < parms.length; i++) {
			TreParmDef parm = parms[i];
			if (parm.isVar() && !parm.isArray() && !parm.isHash()) {
				pw.println(tabs[tabLvl] + parm.getName() +
					".setValue((" + ((parm.getType() == TreCallMsg.TRE_UNKNOWN) ? "Object" : getTypeDescFromType(parm.getType())) + ")parms[" + i + "]);"
				);
			}
		}
		tabLvl--;

		//
		// Exception clause
		//
		pw.println("");
		pw.println(tabs[tabLvl] + "} catch (Throwable lth) {");
		pw.println(tabs[tabLvl + 1] + "handleThrowable(lth);");
		pw.println(tabs[tabLvl] + "}");

		//
		// Return clause
		//
		if (!isAVoid) {
			String javadd = null;
			if (tfd.isArray()) {
				javadd = "List";
			} else if (tfd.isHash()) {
				javadd = "Map";
			} else {
				javadd = getJavaTypeFromType(tfd.getType());
			}
			pw.println(tabs[tabLvl] +
				"return " + "(" + javadd + ")" + "lretval;");
		}

		//
		// Method epilogue
		//
		tabLvl--;
		pw.println(tabs[tabLvl] + "}");
	}

	/**
	 * Generate the function comment description
	 * @param description the function description
	 */
	private void printDesc(String description) {
		StringTokenizer st = new StringTokenizer(description, " \t\r\n", true);
		StringBuffer sb = new StringBuffer();
		int maxLen = 80 - (tabLvl * 4) - 3;
		while (st.hasMoreTokens()) {
			String w = st.nextToken();
			if (w.equals("\r")) {
				if (st.hasMoreTokens()) {
					w = st.nextToken();
					if (w.equals("\n")) {
						printDescBuffer(sb);
						continue;
					} else {
						sb.append("\r");
					}
				}
			} else if (w.equals("\n")) {
				printDescBuffer(sb);
				continue;
			}
			if (sb.length() + w.length() > maxLen) {
				printDescBuffer(sb);
				if (w.equals(" ")) continue;
			}
			sb.append(w);
		}
		if (sb.length() > 0) printDescBuffer(sb);
	}

	/**
	 * Output the function comment description
	 * @param sb the function description buffer
	 */
	private void printDescBuffer(StringBuffer sb) {
		pw.println(tabs[tabLvl] + " * " + sb.toString());
		sb.setLength(0);
	}

	/**
	 * Get the function name at a given ArrayList index
	 * @param ar the ArrayList
	 * @param idx the index
	 * @return String the function name
	 */
	private String getNameFromList(List ar, int idx) {
		return((String)((List)ar.get(idx)).get(FUNCNAME_IDX));
	}

	/**
	 * Get the function description at a given ArrayList index
	 * @param ar the ArrayList
	 * @param idx the index
	 * @return String the function description
	 */
	private String getDescFromList(List ar, int idx) {
		return((String)((List)ar.get(idx)).get(2));
	}

	/**
	 * Get the interface number at a given ArrayList index
	 * @param ar the ArrayList
	 * @param idx the index
	 * @return short the interface number
	 */
	private short getInterfaceNrFromList(List ar, int idx) {
		return (short)(((Number)((List)ar.get(idx)).get(1)).intValue());
	}

	/**
	 * Get the Java name of the function at a given ArrayList index
	 * @param ar the ArrayList
	 * @param idx the index
	 * @return String the Java name of the function
	 */
	private String getJavaNameFromList(List ar, int idx) {
		return((((List)ar.get(idx)).size() == 4) ?
				(String)((List)ar.get(idx)).get(JAVANAME_IDX) :
				(String)((List)ar.get(idx)).get(FUNCNAME_IDX));
	}

	/**
	 * Process the functions prior to Java stub creation
	 * @param ar the ArrayList of functions
	 * @return List a List containing the updated list
	 */
	private List processFunctions(List ar) {

		if (params.operationMode == BuildStaticInterfaceParams.REPLACING) {

			//
			// Elaborate function names (only "replace" option)
			//
			for (int i = 0; i < ar.size(); i++) {
				String name = getNameFromList(ar, i);
				String modName = null;
				if (name.indexOf(".") != -1)
					modName = name.replace('.', '_');
				if (name.indexOf("::") != -1)
					modName = name.replace(':', '_');
				if (modName != null) ((List)ar.get(i)).add(JAVANAME_IDX, modName);
			}

		} else if (params.operationMode == BuildStaticInterfaceParams.GENERATING) {

			//
			// Change routine (only "generate" option)
			//
			for (int i = 0; i < ar.size(); i++) {
				String name = getNameFromList(ar, i);
				String prefix = null;
				int idx;
				if ((idx = name.indexOf(".")) != -1 ||
					(idx = name.indexOf("::"))!= -1) {
					prefix = name.substring(0, idx);

					//
					// Check for existing prefix
					//
					int prefixIdx = classNames.indexOf(prefix);
					if (prefixIdx != -1) {
						BuildStaticInterfaceParams bsp =
							(BuildStaticInterfaceParams)classValues.get(prefixIdx);
						int len = bsp.whereClause.length();
						bsp.whereClause = bsp.whereClause.substring(0, len - 1);
						bsp.whereClause += ", '" + name.replace("'", "''") + "')";
						classValues.set(prefixIdx, bsp);
					} else {

						//
						// Add a tuple for this prefix
						//
						BuildStaticInterfaceParams bsp = new BuildStaticInterfaceParams();
						bsp.outputFileName = prefix + ".java";
						bsp.className      = prefix;
						bsp.userName       = params.userName;
						bsp.passWord       = params.passWord;
						bsp.packageName    = params.packageName;
						bsp.effectiveDate  = params.effectiveDate;
						bsp.extendClass    = params.extendClass;
						bsp.operationMode  = BuildStaticInterfaceParams.IGNORING;
						bsp.whereClause = ((params.whereClause == null) ? "" :
							"(" + params.whereClause + ") AND ") +
							"function_defn_name IN " +
							"('" + name.replace("'", "''") + "')";
						classNames.add(classNames.size(), prefix);
						classValues.add(classValues.size(), bsp);
					}
				}

				//
				// Remove function from processing
				//
				if (prefix != null) {
					ar.remove(i--);
				}
			}

		} else if (params.operationMode == BuildStaticInterfaceParams.IGNORING) {

			//
			// Adjust function names (only "ignore" option)
			//
			for (int i = 0; i < ar.size(); i++) {
				int idx = 0;
				String name = getNameFromList(ar, i);
				String modName = null;
				if ((idx = name.indexOf(".")) != -1 ||
					(idx = name.indexOf("::")) != -1) {
						modName = name.substring(idx + (name.startsWith("::", idx) ? 2 : 1));
				}
				if (modName != null) ((List)ar.get(i)).add(JAVANAME_IDX, modName);
			}
		}

		return ar;
	}

	/**
	 * Generate the Java stubs for all the functions
	 * @throws Exception the exception
	 */
	private void printFunctionStubs() throws Exception {
		List ar = retrieveFunctionInfo();
		ar = processFunctions(ar);
		params.functionCount = 0;

		for (int i = 0; i < ar.size(); i++) {
			String fname = getNameFromList(ar, i);
			short  ifcnr = getInterfaceNrFromList(ar, i);
			String desc  = getDescFromList(ar, i);
			String jname = getJavaNameFromList(ar, i);

			int count = 0;
			String mname = trimTypeChar(fname);
			for (int j = 0; j < ar.size(); j++) {
				if (trimTypeChar(getNameFromList(ar, j)).equals(mname)) count++;
			}
			printFunctionStub(fname, ifcnr, desc, jname, (count > 1));
			params.functionCount++;
		}
	}

	/**
	 * Generate the trailer lines
	 */
	private void printTrailer() {
		pw.println("");
		pw.println("}");
	}

	/**
	 * Main execution method
	 * @throws IOException Input/Output exception
	 * @throws TreChainedException the TRE chained exception
	 * @throws Exception the exception
	 */
	public void execute() throws IOException, TreChainedException, Exception  {

		fileOut = new FileOutputStream(params.outputFileName);
		pw = new PrintWriter(fileOut);
		try {
			// Open DB connection
			treConn = new TreConnection();
			treConn.treConnect(params.userName, params.passWord, "bldstat", 0);
			try {
				printHeader();
				tabLvl++;
				printFunctionStubs();
				tabLvl--;
				printTrailer();
			} finally {
				treConn.treDisconnect();
			}
		} finally {
			pw.close();
		}

		//
		// Create secondary class files
		//
		for (int i = 0; i < classValues.size(); i++) {
			BuildStaticInterfaceParams bsp = (BuildStaticInterfaceParams)classValues.get(i);
			System.out.println("Generating class " + bsp.className + " ...");
			(new BuildStaticInterfaceCode(bsp)).execute();
			System.out.println(bsp.functionCount + " methods generated.\n");
		}
	}

}
