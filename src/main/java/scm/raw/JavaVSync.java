/*
 * Loads the native javavsync library once, when the class initializes; vsync waits for vertical
 * sync through it only if that load succeeded, and otherwise returns at once.
 */
package scm.raw;

public class JavaVSync {
    private static boolean inited = false;
    
    static {
        try {
            System.loadLibrary("javavsync");
            inited = true;
        } catch (Throwable e) {
            System.err.println("Cannot load javavsync library");
        } 
    }
    
    private static native void waitForVSync();
    
    public static void vsync() {
        if (inited) waitForVSync();
    }
    
    public static boolean exists() {
        return inited;
    }
}
