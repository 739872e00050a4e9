package com.ibm.mqtt.trace;

/**
 * Binary trace constants shared with the decoder.
 */
public class MQeTraceToBinary {

    /**
     * Package abbreviations for class names in binary trace, in pairs: the full package prefix,
     * then the abbreviation that stands for it at the start of a class name. MQeTraceFromBinary
     * expands "MT:MQeTraceFromBinary" to "com.ibm.mqtt.trace.MQeTraceFromBinary".
     */
    public static String[] prefixes = {
        "com.ibm.mqtt.trace.", "MT:",
        "com.ibm.mqtt.", "M:",
        "com.ibm.micro.", "MB:"
    };
}
