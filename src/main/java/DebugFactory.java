/**
 * Enables the access to a debugger view using the factory pattern.
 *
 */
public class DebugFactory {

    public static DebugView createView() {
        return new ViewImpl();
    }

    /**
     * Creates the instance on first use and then returns the same static instance. createView()
     * instead builds a new view on each call.
     */
    public static ReaderSource getModel() {
        if (model != null)
            return model;

        return model = new DecodingReaderFactory();
    }

    public static ToolProvider getSession() {
        if (session != null)
            return session;

        return session = new FileTreeScanner();
    }

    //Private //@formatter:off
    private static DecodingReaderFactory model;
    private static FileTreeScanner session;
    //@formatter:on
}
