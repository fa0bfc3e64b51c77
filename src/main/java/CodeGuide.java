/**
 * Program entry point that passes its command-line arguments unchanged to Launcher.main.
 */
public class CodeGuide
{
    public static void main(String args[]) throws Exception
    {
        Launcher.main(args);
    }
}
