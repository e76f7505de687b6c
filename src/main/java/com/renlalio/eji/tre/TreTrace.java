package com.renlalio.eji.tre;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * TreTrace implements the method used to generate a trace file.
 */

public class TreTrace {

    // The class constructor sets the trace file.

    public TreTrace(String traceFile) throws TreTraceException {
        setTraceFile(traceFile);
    }

    // Set the trace file and create the print writer.

    private void setTraceFile(String traceFile) throws TreTraceException {
        try {
            File file = new File(traceFile);
            FileOutputStream fileOutputStream;
            if (file.exists()) {
                fileOutputStream =
                    new FileOutputStream(file);
            } else {
                fileOutputStream =
                    new FileOutputStream(traceFile);
            }
            this.printWriter =
                new PrintWriter(fileOutputStream, false);
        } catch(Exception e) {
            throw new TreTraceException(
                TreErrorMessages.EJI_TRACE_FILE_OPEN,
                new Object[] { traceFile, e.getMessage() },
                e );
        }
    }

    // Close the trace file.

    public void close() {
        this.printWriter.close();
    }

    // currFrame is used to save information
    // about a trace operation that must be
    // restored when the operation ends. traceStack
    // is used to save the currFrame when a
    // new currFrame is required.

    private TreTraceStackFrame currFrame =
        new TreTraceStackFrame();
    private Stack traceStack = new Stack();

    // Set the function definition.

    private TreFuncDef callFunctionDef;
    public void setFunctionDef(TreFuncDef callFunctionDef) {
        this.callFunctionDef = callFunctionDef;
        initParamScan();
    }

    // Initialize the parameter scan index.

    private int paramScanIndex;
    public void initParamScan() {
        this.paramScanIndex = -1;
    }

    // Get the next parameter definition.

    public TreParmDef getNextEncodeDef()
            throws TreTraceException {
        TreParmDef[] parmDefs =
            this.callFunctionDef.getParms();
        if ( this.paramScanIndex == -1 ) {
            this.paramScanIndex = 0;
        }
        if ( this.paramScanIndex >= parmDefs.length ) {
            throw new TreTraceException(
                TreErrorMessages.EJI_TRACE_DECODE_FAILED, null);
        }
        return parmDefs[ this.paramScanIndex++ ];
    }

    // Get the next parameter definition skipping
    // beyond the last VAR parameter definition.

    public TreParmDef getNextDecodeDef()
            throws TreTraceException {
        while ( true ) {
            TreParmDef parmDef = getNextEncodeDef();
            if ( parmDef.isVar() ) {
                return parmDef;
            }
        }
    }

    // currLine accumulates text until a println
    // operation is performed. The current column
    // is updated as the text is accumulated. The
    // maximum column length is used to force a
    // newline when trace data values are formatted.
    // The indent amount is used to control the
    // initial indent amount for all lines.

    private StringBuffer currLine =
        new StringBuffer(256);
    private int colNum;
    private static final int maxStringLen = 80;
    private int indent;

    // Print a string without a new line and start
    // the next output immediately after the end
    // of this string. The current column is updated.

    private void print(String s) {
        this.currLine.append(s);
        this.colNum += s.length();
    }

    // Print a string with a new line and start
    // the next output at column 0. The current
    // column is updated.

    private void println(String s) {
        this.currLine.append(s);
        this.printWriter.println(
            this.currLine.toString());
        this.colNum = 0;
        this.currLine.setLength(0);
    }

    // Print spaces up to the indent amount.

    private void printIndent() {
        for ( int i = 0; i < this.indent; i++ ) {
            print(" ");
        }
    }

    // Print the header line for an operation.

    private static final int nestedIndentAmt = 4;
    private static final int opIndent = 4;
    public void printOperation(String paramName) {
        if ( ! traceStack.empty() ) {
            traceStack.push( currFrame.clone() );
            currFrame.startIndent +=
                this.nestedIndentAmt;
        } else {
            traceStack.push( currFrame.clone() );
        }
        currFrame.startTime =
            System.currentTimeMillis();
        this.indent = currFrame.startIndent;
        if ( this.colNum != 0 ) println( "" );
        printIndent();
        print( paramName );
        print( " at " );
        print( Msg.dateToString( new Date() ) );
        println( " {" );
        this.indent = this.indent + this.opIndent;
    }

    // Print the closing characters for a operation.

    public void printOperationEnd() {
        printOperationEnd(true);
    }

    public void printOperationEnd(boolean showElapsed) {
        if ( this.colNum != 0 ) {
            println( "" );
        }
        if ( showElapsed ) {
            String elapsed = Long.toString( System.currentTimeMillis() - currFrame.startTime );
            elapsed += " ms";
            printParam( "Elapsed", elapsed );
        }
        this.indent = currFrame.startIndent;
        printIndent();
        println( "}" );
        if ( ! traceStack.empty() ) {
            currFrame = (TreTraceStackFrame) traceStack.pop();
        }
    }

    // Return values are traced as name/value
    // pairs with the name prepended with "-> ".

    // Print the parameter name.

    private static final String returnPrefix =
        "-> ";
    public void printName(String returnName) {
        if ( this.colNum != 0 ) println( "" );
        this.indent = currFrame.startIndent + this.opIndent;
        if ( returnName.length() >= returnPrefix.length() &&
             returnName.substring(0, returnPrefix.length()).equals(returnPrefix) ) {
            this.indent -= returnPrefix.length();
        }
        printIndent();
        print(returnName);
        this.indent = this.colNum + 1;
    }

    // Print the name and value for a parameter.

    public void printParam(String paramName,
            String paramVal) {
        printName( paramName );
        if ( paramName.length() > 0 ) print(" ");
        println(paramVal);
    }

    // Print the name and value for a return parameter.

    public void printReturnParam(String returnName,
            String returnVal) {
        printName( returnPrefix + returnName );
        if ( returnName.length() > 0 ) print(" ");
        println(returnVal);
    }

    // Print a string, first printing the indent
    // when at column 0.

    private void printi(String s) {
        if ( this.colNum == 0 ) {
            printIndent();
        }
        print(s);
    }

    // Print the next encode function parameter name
    // retrieved from the function definition locally
    // managed by TreTrace.

    private void printNextEncodeName()
            throws TreTraceException {
        TreParmDef parmDef =
            getNextEncodeDef();
        printName( parmDef.getName() );
    }

    // Print the next decode function parameter name
    // retrieved from the function definition locally
    // managed by TreTrace. The return value is
    // printed first.

    private void printNextDecodeName()
            throws TreTraceException {
        if ( this.paramScanIndex == -1 ) {
            this.paramScanIndex = 0;
            printName( returnPrefix + "ReturnValue" );
        } else {
            TreParmDef parmDef =
                getNextDecodeDef();
            printName( returnPrefix +
                parmDef.getName() );
        }
    }

    // The following methods are used to print
    // parameter values passed to TreTrace methods.

    // Print a String parameter value.

    public void printValue(String paramVal) {
        printi(" ");
        if ( paramVal == null ) {
            print( "null" );
        } else {
            print( "\"" );
            StringTokenizer stringTokenizer =
                new StringTokenizer( paramVal, " \t\r\n", true );
            while ( stringTokenizer.hasMoreTokens() ) {
                String token = stringTokenizer.nextToken();
                if ( token.equals("\r") ) {
                    if ( stringTokenizer.hasMoreTokens() ) {
                        token = stringTokenizer.nextToken();
                        if ( token.equals("\n") ) {
                            println("");
                            continue;
                        } else {
                            print("\r");
                        }
                    }
                } else if ( token.equals("\n") ) {
                    println("");
                    continue;
                }
                int tokenLen = token.length();
                if ( ( this.colNum + tokenLen ) >
                        (this.indent + maxStringLen) ) {
                    println("");
                }
                int startIndex = 0;
                int endIndex;
                while (true) {
                    endIndex = startIndex + maxStringLen;
                    if ( endIndex > tokenLen ) {
                        endIndex = tokenLen;
                    }
                    printi( token.substring( startIndex,
                        endIndex ) );
                    startIndex = endIndex;
                    if ( startIndex < tokenLen ) {
                        println("\\");
                    } else {
                        break;
                    }
                }
            }
            print("\"");
        }
    }

    // Print an Integer parameter value.

    public void printValue(Integer paramVal) {
        printi(" ");
        if ( paramVal == null ) {
            print( "null" );
        } else {
            print( paramVal.toString() );
        }
    }

    // Print a Long parameter value.

    public void printValue(Long paramVal) {
        printi(" ");
        if ( paramVal == null ) {
            print( "null" );
        } else {
            print( paramVal.toString() );
        }
    }

    // Print a Double parameter value.

    public void printValue(Double paramVal) {
        printi(" ");
        if ( paramVal == null ) {
            print( "null" );
        } else {
            printi( paramVal.toString() );
        }
    }

    // Print a Date parameter value.

    public void printValue(Date paramVal) {
        printi(" ");
        if ( paramVal == null ) {
            print( "null" );
        } else {
            print( Msg.dateToString(paramVal) );
        }
    }

    // Print a List parameter value.

    public void printValue(List paramVal) {
        printi(" ");
        if ( paramVal == null ) {
            print( "null" );
        } else {
            int saveIndent = this.indent;
            this.indent = this.colNum + 2;
            print( "[" );
            for ( int i = 0; i < paramVal.size(); i++ ) {
                if ( i == 0 ) {
                    print( " " );
                } else {
                    println( "" );
                }
                printi( Integer.toString(i) );
                printValue( paramVal.get(i) );
            }
            print( " ]" );
            this.indent = saveIndent;
        }
    }

    // Print a Map parameter value.

    public void printValue(Map paramVal) {
        printi(" ");
        if ( paramVal == null ) {
            print( "null" );
        } else {
            int saveIndent = this.indent;
            this.indent = this.colNum + 2;
            print( "{" );
            int entryCtr = 0;
            TreeMap treeMap =
                new TreeMap( paramVal );
            Set entrySet = treeMap.keySet();
            for ( Iterator i = entrySet.iterator();
                    i.hasNext(); ) {
                String mapKey = (String) i.next();
                if ( entryCtr++ == 0 ) {
                    print( " " );
                } else {
                    println( "" );
                }
                printi( "\"" );
                print( mapKey );
                print( "\"" );
                Object mapVal = paramVal.get(mapKey);
                printValue( mapVal );
            }
            print( " }" );
            this.indent = saveIndent;
        }
    }

    // Determine the parameter type and
    // call the appropriate printValue method.

    public void printValue(Object paramVal) {
        if ( paramVal == null ) {
            printi( " null" );
        } else if ( paramVal instanceof String ) {
            printValue( (String) paramVal );
        } else if ( paramVal instanceof Integer ) {
            printValue( (Integer) paramVal );
        } else if ( paramVal instanceof Long ) {
            printValue( (Long) paramVal );
        } else if ( paramVal instanceof Double ) {
            printValue( (Double) paramVal );
        } else if ( paramVal instanceof Date ) {
            printValue( (Date) paramVal );
        } else if ( paramVal instanceof List ) {
            printValue( (List) paramVal );
        } else if ( paramVal instanceof Map ) {
            printValue( (Map) paramVal );
        } else {
            printi(" ");
            print( paramVal.getClass().getName() );
        }
    }

    // These perform a print operation using the
    // next parameter definition.

    public void printEncodeValue(String paramVal)
            throws TreTraceException {
        printNextEncodeName();
        printValue( paramVal );
    }

    public void printEncodeValue(Integer paramVal)
            throws TreTraceException {
        printNextEncodeName();
        printValue( paramVal );
    }

    public void printEncodeValue(Long paramVal)
            throws TreTraceException {
        printNextEncodeName();
        printValue( paramVal );
    }

    public void printEncodeValue(Double paramVal)
            throws TreTraceException {
        printNextEncodeName();
        printValue( paramVal );
    }

    public void printEncodeValue(Date paramVal)
            throws TreTraceException {
        printNextEncodeName();
        printValue( paramVal );
    }

    public void printEncodeValue(List paramVal)
            throws TreTraceException {
        printNextEncodeName();
        printValue( paramVal );
    }

    public void printEncodeValue(Map paramVal)
            throws TreTraceException {
        printNextEncodeName();
        printValue( paramVal );
    }

    public void printEncodeValue(Object paramVal)
            throws TreTraceException {
        printNextEncodeName();
        printValue( paramVal );
    }

    // These perform a print operation using the
    // next decode parameter definition. All decode
    // parameters are printed with "-> " prepended
    // by the printNextDecodeName method.

    public void printDecodeValue(String paramVal)
            throws TreTraceException {
        printNextDecodeName();
        printValue( paramVal );
    }

    public void printDecodeValue(Integer paramVal)
            throws TreTraceException {
        printNextDecodeName();
        printValue( paramVal );
    }

    public void printDecodeValue(Double paramVal)
            throws TreTraceException {
        printNextDecodeName();
        printValue( paramVal );
    }

    public void printDecodeValue(Date paramVal)
            throws TreTraceException {
        printNextDecodeName();
        printValue( paramVal );
    }

    public void printDecodeValue(List paramVal)
            throws TreTraceException {
        printNextDecodeName();
        printValue( paramVal );
    }

    public void printDecodeValue(Map paramVal)
            throws TreTraceException {
        printNextDecodeName();
        printValue( paramVal );
    }

    public void printDecodeValue(Object paramVal)
            throws TreTraceException {
        printNextDecodeName();
        printValue( paramVal );
    }

    // The PrintWriter instance used to
    // write text to the trace file.

    private PrintWriter printWriter;

}
