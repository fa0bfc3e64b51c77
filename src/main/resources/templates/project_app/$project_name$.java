/**
 * The $project_name$ application.
 */
public class $project_name$ {
    /**
     * Prints one greeting line to standard output and ignores its arguments.
     */
    public static void main(String[] args) {
        System.out.println("Hello from $project_name$!");
    }
}
