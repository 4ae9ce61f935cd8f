package org.talrelix.terminal;

public final class R {
    private R() {
    }
}
