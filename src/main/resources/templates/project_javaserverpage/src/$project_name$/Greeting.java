package $project_name$;

/**
 * The bean that sample.jsp shows.
 */
public class Greeting {
    public String getText() {
        return "Hello from $project_name$!";
    }
}
