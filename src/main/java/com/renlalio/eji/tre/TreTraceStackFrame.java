package com.renlalio.eji.tre;

/**
 * TreTraceStackFrame maps the trace data
 * associated with a trace operation. An
 * instance is pushed on the trace stack
 * when a trace operation is started and
 * popped when the operation is complete.
 */

class TreTraceStackFrame {
    int startIndent;
    long startTime;
    public Object clone() {
        TreTraceStackFrame treTraceStackFrame =
            new TreTraceStackFrame();
        treTraceStackFrame.startIndent = this.startIndent;
        treTraceStackFrame.startTime = this.startTime;
        return treTraceStackFrame;
    }
}
