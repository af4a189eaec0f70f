package org.ice4j;

/**
 * ice4j's transport enum with SRT added last: this copy comes before the ice4j jar on the class
 * path, and keeps ice4j's constants in their order so the jar's code works on it unchanged.
 */
public enum Transport {
    TCP("tcp"),
    UDP("udp"),
    TLS("tls"),
    DTLS("dtls"),
    SCTP("sctp"),
    SSLTCP("ssltcp"),
    SRT("srt");

    private final String transportName;

    Transport(String transportName) {
        this.transportName = transportName;
    }

    @Override
    public String toString() {
        return transportName;
    }

    public static Transport parse(String transportName) throws IllegalArgumentException {
        for (Transport transport : values()) {
            if (transport.transportName.equals(transportName)) {
                return transport;
            }
        }
        throw new IllegalArgumentException(transportName + " is not a currently supported Transport");
    }
}
