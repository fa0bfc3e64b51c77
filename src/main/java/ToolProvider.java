/*
 * Creates compile tasks, finds tools by name, and lists sources and dependencies as raw Lists.
 */
import java.util.List;

public interface ToolProvider {
    CompileTask createTask(String[] sourcePaths, String[] outputPaths, String[] classpathEntries);

    CompilerTool findTool(String toolName);

    List listSources(String searchPath);

    List findDependencies(String location);
}
