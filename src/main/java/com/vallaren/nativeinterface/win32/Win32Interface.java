package com.vallaren.nativeinterface.win32;

import java.io.File;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/** This class implements some Win32 Specific functions like mouse wheel
 *  handling and listing of available drives. */

public class Win32Interface {
    /** Returns the interface or null if the underlying code could not
        be loaded (e.g., if we're not on Windows) */
    public static Win32Interface getInterface() {
        // Later calls return the cached instance; a failed load leaves it null, so every call
        // retries the whole search.
        if (instance != null) {
            return instance;
        }

        String osName = System.getProperty("os.name");
        if (osName.indexOf("Windows") == -1) {
            return null;
        }

        // Search the classpath
        String fullClasspath = System.getProperty("java.class.path");
        StringTokenizer izer = new StringTokenizer(fullClasspath, File.pathSeparator);
        while (izer.hasMoreTokens()) {
            String curPath = izer.nextToken();
            // Substring match on each classpath entry; only the first matching entry is tried, and
            // then the search stops.
            if (curPath.indexOf(NATIVE_JAR_FILENAME) != -1) {
                File f = new File(curPath);
                String curPathParent = f.getParent();
                if (curPathParent != null) {
                    String dllLocation = curPathParent + File.separator +
                                         LIBARARY_NAME + ".dll";

                    File dll = new File(dllLocation);
                    if (dll.exists()) {
                        try {
                            // System.load needs an absolute path. Catching Throwable also covers
                            // UnsatisfiedLinkError. Wheel capture starts as part of getting the
                            // interface.
                            System.load(dll.getAbsolutePath());
                            instance = new Win32Interface();
                            instance.startCaptureWheelMessagesImpl();
                            return instance;
                        } catch (Throwable t) {
                            // The library may not have correctly loaded.
                            instance = null;
                        }
                    }
                }

                // We found the JAR file for the native code but couldn't
                // load the DLL next to it. Stop searching the classpath.
                break;
            }
        }

        // Try using loadLibrary to see if it works.
        try {
            // Fallback used when no native jar is on the classpath or its DLL did not load:
            // searches java.library.path for the library by name.
            System.loadLibrary(LIBARARY_NAME);
            instance = new Win32Interface();
            instance.startCaptureWheelMessagesImpl();
            return instance;
        } catch (Throwable e) {
            instance = null;
        }
        return null;
    }

    public void setMouseWheelListener(Win32MouseWheelListener listener) {
        this.listener = listener;
    }

    /** Returns a bit vector indicating logical drive availability. A
        value of 1 at bit position 0 ('1') indicates that drive A: is
        present; 1 at bit position 1 ('2') indicates drive B:, and so
        on. */
    public int getLogicalDrives() {
        // For example, 5 (binary 101) means A: and C: are present.
        return listDrivesImpl();
    }

    /** Returns the number of days this installation of CodeGuide has been used. */
    public int getDaysOfUse() {
        return getDaysOfUseImpl();
    }

    /** Returns the location of the current user's profile directory. */
    public String getUserProfileDirectory() {
        return getUserProfileDirectoryImpl();
    }

    private static Win32Interface instance;
    private static final boolean DEBUG = false;
    private static final String NATIVE_JAR_FILENAME = "native.jar";
    private static final String LIBARARY_NAME = "CodeGuideWin32";

    private native void startCaptureWheelMessagesImpl();
    private native void stopCaptureWheelMessagesImpl();
    private native int listDrivesImpl();
    private native void setCurrentDirectoryImpl(byte[] path);
    private native int getDaysOfUseImpl();
    private native String getUserProfileDirectoryImpl();

    private Win32MouseWheelListener listener = null;

    /**
     * Does nothing until a listener is set.
     */
    private synchronized void onWheelMoved(int detent, int x, int y, int criteria) {
        if (listener != null) {
            listener.mouseWheelMoved(detent, x, y, criteria);
        }
    }

    private native String getJava11HomeImpl();
    private native String getJava12HomeImpl();
    private native String getJava13HomeImpl();
    private native String getJava14HomeImpl();
    private native String getJava15HomeImpl();

    private native String getBrowserImpl();

    /** Returns the path of the browser executable, or null if none
        could be determined. */
    public String getBrowser() {
        String browser = getBrowserImpl();
        if (browser == null || browser.equals("")) {
            return null;
        }
        // Cut off any arguments following the executable path.
        String tmp = browser.toUpperCase(Locale.US);
        // Upper-casing with Locale.US makes the match case-insensitive. For example,
        // "C:\Apps\Web.exe" -new %1 becomes C:\Apps\Web.exe once it is cut after ".exe" and the
        // quotes are removed.
        int idx = tmp.indexOf(".EXE");
        if (idx != -1) {
            browser = browser.substring(0, idx + 4);
            
            // Remove quotes around the path
            browser = browser.replace('\"', ' ').trim();
            return browser;
        }
        
        // A value with no ".exe" counts as no browser.
        return null;
    }

    /** Returns an array of Paths for all JDKs installed as SDKs. */
    public String[] getJavaHomes() {
        final Vector v = new Vector();

        String tmp = getJava11HomeImpl();
        // Each lookup must return a non-null string; an empty one means that version is absent.
        if (!tmp.equals("")) {
            v.addElement(tmp);
        }

        tmp = getJava12HomeImpl();
        if (!tmp.equals("")) {
            v.addElement(tmp);
        }

        tmp = getJava13HomeImpl();
        if (!tmp.equals("")) {
            v.addElement(tmp);
        }

        tmp = getJava14HomeImpl();
        if (!tmp.equals("")) {
            v.addElement(tmp);
        }

        tmp = getJava15HomeImpl();
        if (!tmp.equals("")) {
            v.addElement(tmp);
        }

        // Results run from 1.1 to 1.5; the array is empty if none are found.
        final String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }
}
