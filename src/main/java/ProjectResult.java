/**
 * A project made by ProjectTemplates.createProject: the template kind, the project file's path,
 * the settings written to it and the user's own data of the project.
 */
public class ProjectResult {
    public int kind;
    public String path;
    public AntTaskEntry config;
    public ProjectInfo info;
}
