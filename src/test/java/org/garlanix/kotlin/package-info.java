/**
 * One graphics mode for every test: Robolectric makes a class loader per configuration, and the
 * engine's native library can be loaded by only one class loader in a JVM.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package org.garlanix.kotlin;

import org.robolectric.annotation.GraphicsMode;
