/*
 * Static Java entry points that pass their arguments unchanged to matching native methods. Each
 * callback is a single-method interface that receives String values, so a lambda can be passed.
 * LIB_NAME holds the name of the native library.
 */
package org.garlanix.kotlin.generated;

public final class MaiKotlinBridge {
    static final String LIB_NAME = "MaiKotlinBridge";

    public static void maiStart(Object context, String firstArg, String secondArg, maiStart.update onUpdate) {
		$maiStart(context, firstArg, secondArg, onUpdate);
	}

    public static class maiStart {
        @FunctionalInterface
        public interface update {
            void apply(String value);

            /**
             * Delegates to apply, so a lambda that implements apply also serves callers that use
             * invoke.
             */
            default void invoke(String value) {
                apply(value);
            }
        }
    }
    /**
     * A JVM throws UnsatisfiedLinkError on the first call if no loaded library provides this
     * method.
     */
    private static native void $maiStart(Object context, String firstArg, String secondArg, maiStart.update onUpdate);
    public static void maiExecute(String command) {
		$maiExecute(command);
	}

    private static native void $maiExecute(String command);
    /**
     * The reply callback receives String values for this request.
     */
    public static void maiWebRequest(String request, maiWebRequest.reply onReply) {
		$maiWebRequest(request, onReply);
	}

    public static class maiWebRequest {
        @FunctionalInterface
        public interface reply {
            void apply(String value);

            default void invoke(String value) {
                apply(value);
            }
        }
    }
    private static native void $maiWebRequest(String request, maiWebRequest.reply onReply);
}
