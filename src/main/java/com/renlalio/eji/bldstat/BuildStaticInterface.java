package com.renlalio.eji.bldstat;

import com.renlalio.eji.tre.Msg;
import com.renlalio.eji.tre.TreChainedException;

import java.io.IOException;
import java.util.Date;

public class BuildStaticInterface {

	/**
	 * BuildStaticInterface utility main method.
	 * @param args the command line string arguments
	 * @throws IOException Input/Output exception
	 * @throws TreChainedException
	 * @throws Exception
	 */
	public static void main(String[] args) throws IOException, TreChainedException, Exception {

		BuildStaticInterfaceParams params = parseArgs(args);

		System.out.println("BuildStaticInterface - method generator for remote function calls");
		System.out.println("Creating " + params.outputFileName);
		new BuildStaticInterfaceCode(params).execute();
		System.out.println(Integer.toString(params.functionCount) + " methods created for main class " + params.className);

	}

	/**
	 * Parse command line arguments
	 * @param args the command line string arguments
	 * @return  a BuildStaticInterfaceParams object containing the command line parameters
	 */
	private static BuildStaticInterfaceParams parseArgs(String[] args) {

		BuildStaticInterfaceParams params = new BuildStaticInterfaceParams();

		// Initialize parameters
		params.outputFileName = null;
		params.whereClause    = null;
		params.packageName    = null;
		params.className      = null;
		params.effectiveDate  = null;
		params.extendClass    = null;
		params.userName       = null;
		params.passWord       = null;
		params.operationMode  = 0;
		BuildStaticInterfaceParams.useInteger = false;

		// Loop throught the argument
		for (int i = 0; i < args.length; i++) {

			// Process -u flag (username)
			if (args[i].equals("-u")) {
				if (params.userName!=null) showUsage();
				if (++i >= args.length) showUsage();
				String parmUname = args[i];
				try {
					int idx = parmUname.indexOf("/");
					params.userName = parmUname.substring(0, idx);
					params.passWord = parmUname.substring(idx + 1);
				} catch (IndexOutOfBoundsException e) {
					showUsage();
				}
			// Process -w flag (where_clause)
			} else if (args[i].equals("-w")) {
				if (params.whereClause!=null) showUsage();
				if (++i >= args.length) showUsage();
				params.whereClause = args[i];
			// Process -i flag (use integer)
			} else if (args[i].equals("-i")) {
				BuildStaticInterfaceParams.useInteger = true;
			// Process -p flag (package name)
			} else if (args[i].equals("-p")) {
				if (params.packageName!=null) showUsage();
				if (++i >= args.length) showUsage();
				params.packageName = args[i];
			// Process -c flag (class name)
			} else if (args[i].equals("-c")) {
				if (params.className!=null) showUsage();
				if (++i >= args.length) showUsage();
				params.className = args[i];
			// Process -d flag (effective date)
			} else if (args[i].equals("-d")) {
				if (params.effectiveDate!=null) showUsage();
				if (++i >= args.length) showUsage();
				try {
					params.effectiveDate = Msg.stringToDate(args[i]);
				} catch (Throwable l_th) {
					System.err.println("Error in effective date value");
					System.err.println(l_th.getMessage());
					showUsage();
				}
			// Process -x flag (extends class)
			} else if (args[i].equals("-x")) {
				if (params.extendClass!=null) showUsage();
				if (++i >= args.length) showUsage();
				params.extendClass = args[i];
			// Process -m flag (operation mode)
			} else if (args[i].equals("-m")) {
				if (params.operationMode!=0) showUsage();
				if (++i >= args.length) showUsage();
				try {
					params.operationMode = Integer.parseInt(args[i]);
				} catch (Throwable l_th) {
					System.err.println("Error in operation mode value");
					System.err.println(l_th.getMessage());
					showUsage();
				}
			// Process output file name
			} else {
				if (params.outputFileName!=null) showUsage();
				params.outputFileName = args[i];
			}

		}

		// Validate and set parameter defaults if necessary
		if (params.outputFileName == null || params.userName == null || params.passWord == null) showUsage();
		if (params.className == null) params.className = ExtractBaseFileName(params.outputFileName);
		if (params.className == null) showUsage();
		if (params.effectiveDate == null) params.effectiveDate = new Date();
		if (params.operationMode == 0) params.operationMode = BuildStaticInterfaceParams.REPLACING;
		return(params);

	}

	/**
	 * Display usage message
	 */
	private static void showUsage() {
		System.err.println("usage: BuildStaticInterface <filename> -u <username/password>");
		System.err.println("[-w <where_clause> -p <package_name>");
		System.err.println(" -c <class_name> -d <effective_date>");
		System.err.println(" -x <extend_class> -m <operation_mode>");
		System.err.println(" -i ]");
		System.exit(1);
	}

	/**
	 * Get the class name from the output file name
	 * @param fn the output file name
	 * @return String the class name
	 */
	private static String ExtractBaseFileName(String fn) {
		try {
			int idx1 = fn.lastIndexOf("/");
			if (idx1 == -1) idx1 = fn.lastIndexOf("\\");	// WIN
			if (idx1 == -1) idx1 = fn.lastIndexOf(":");     // Mac
			String fn2 = (idx1 == -1) ? fn : fn.substring(idx1 + 1);
			int idx2 = fn2.lastIndexOf(".");
			return ((idx2 == -1) ? fn2 : fn2.substring(0, idx2));
		} catch (IndexOutOfBoundsException e) {
			return ("");
		}
	}

}
