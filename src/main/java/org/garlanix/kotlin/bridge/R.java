package org.garlanix.kotlin.bridge;

public final class R {
    private R() {
    }
}
