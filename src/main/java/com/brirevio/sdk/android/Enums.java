/*
 * Gathers the callback interfaces and small enumerations the SDK classes share: session-completion
 * and registration callbacks, plus the protocol, request command and processing-state values.
 */
package com.brirevio.sdk.android;

public class Enums {
    protected interface OnSessionComplete {
        void onComplete(final ProxySession session, final ConnectionStats stats);
    }

    protected interface OnRegistration {
        void onDone(final RegistrationCache registrationCache, boolean forceDisconnect);
    }

    protected enum Protocol {
        HTTP, HTTPS, RAW, UNDEF
    }

    protected enum RequestCommand {
        GET, POST, CONNECT
    }

    protected enum States {
        NOT_STARTED, START, PROCESS_HEADER, REMOTE_CONNECT, PROCESS, WAIT, FINISH, INTERRUPTED, NOT_ALLOWED, NO_CONNECT
    }
}
