/*
 * Decodes an exception that may have been encoded on any platform into a Serializable tree. Each
 * XMP2Exception holds a class name, a message, an array of stack trace elements, an optional cause
 * and a list of suppressed exceptions. The constructor recurses into the cause and the suppressed
 * entries, so the depth of the tree follows the input.
 */
package se.obvonia.android.net.Models;

import java.io.Serializable;
import java.util.ArrayList;

import se.obvonia.util.ProtocolBufferInput;

public class XMP2Exception implements Serializable {
    /**
     * Holds one stack frame read from a sub-input keyed by KEY_STACK_TRACE in the enclosing
     * exception.
     */
    static class XMP2StackTraceElement implements Serializable {
        public static final int KEY_DECLARING_CLASS = 1;
        public static final int KEY_METHOD_NAME = 2;
        public static final int KEY_FILE_NAME = 3;
        public static final int KEY_LINE_NUMBER = 4;

        public static final int LINE_NUMBER_NOT_SET = -1;

        public String declaringClass;
        public String methodName;
        public String fileName;
        /**
         * The default of -1 stays in place when the input has no line number.
         */
        public int lineNumber = LINE_NUMBER_NOT_SET;

        public XMP2StackTraceElement(ProtocolBufferInput pbi)
        {
            declaringClass = pbi.getString(KEY_DECLARING_CLASS);
            methodName = pbi.getString(KEY_METHOD_NAME);
            fileName = pbi.getString(KEY_FILE_NAME);
            // The fallback argument keeps LINE_NUMBER_NOT_SET when KEY_LINE_NUMBER is absent.
            lineNumber = pbi.getInt32(KEY_LINE_NUMBER, LINE_NUMBER_NOT_SET);
        }
    }


    //PLATFORM INDEPENDENT EXCEPTION ENCODING
    public static final int KEY_CLASS_NAME = 1;
    public static final int KEY_MESSAGE = 2;
    public static final int KEY_STACK_TRACE = 3;
    public static final int KEY_CAUSE = 4;
    public static final int KEY_SUPPRESSED = 5;
    public String className;
    public String message;
    /**
     * Left null, not empty, when the input has no stack trace entries; the same holds for cause
     * and suppressedList.
     */
    public XMP2StackTraceElement[] stackTraceList;
    public XMP2Exception cause;
    public ArrayList<XMP2Exception> suppressedList;

    public XMP2Exception(ProtocolBufferInput pbi) {
        className = pbi.getString(KEY_CLASS_NAME);
        message = pbi.getString(KEY_MESSAGE);

        ProtocolBufferInput[] stackTracePBIList = pbi.getProtocolBufferInputArray(KEY_STACK_TRACE);

        if (stackTracePBIList != null) {
            stackTraceList = new XMP2StackTraceElement[stackTracePBIList.length];

            for (int i = 0; i < stackTracePBIList.length; i++) {
                stackTraceList[i] = new XMP2StackTraceElement(stackTracePBIList[i]);
            }
        }

        ProtocolBufferInput causePBI = pbi.getProtocolBufferInput(KEY_CAUSE);

        // A nested cause is decoded by the same constructor, so a chain A caused by B caused by C
        // becomes three linked XMP2Exception objects.
        if (causePBI != null)
            cause = new XMP2Exception(causePBI);

        ProtocolBufferInput[] suppressedPBIList = pbi.getProtocolBufferInputArray(KEY_SUPPRESSED);

        if (suppressedPBIList != null) {
            suppressedList = new ArrayList<XMP2Exception>(suppressedPBIList.length);

            for (int i = 0; i < suppressedPBIList.length; i++) {
                // Each suppressed entry is a full XMP2Exception and can carry its own cause and
                // suppressed entries.
                suppressedList.add(new XMP2Exception(suppressedPBIList[i]));
            }
        }
    }
}
