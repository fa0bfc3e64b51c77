/*
 * Shows a wizard-style dialog previewing which files a replace will touch, then hands the stored
 * results to the project's replace manager on finish, or cancels there. Callers go through
 * setResults, which reduces results to distinct display names for the preview panel and shows the
 * dialog centred while it sits on the project's window stack.
 */
import java.util.HashSet;
import java.util.List;

public class ReplaceInFilesDialog extends WizardDialog {
    private AppContext project;
    private RefactoringPreviewPanel replacePanel;
    private List results;

    public ReplaceInFilesDialog(AppContext project) {
        super(project, "Replace in files");
        this.project = project;

        replacePanel = new RefactoringPreviewPanel(project);

        updateButtons(false, false, true, true);
        setPage(replacePanel);
    }

    public void dispose() {
        super.dispose();
    }

    public void onBack() {
    }

    public void onNext() {
    }

    public void onFinish() {
        // Until setResults stores a list, finish leaves the dialog open.
        if (results != null) {
            project.getReplaceManager().performReplace(results);
            setVisible(false);
        }
    }

    public void onCancel() {
        project.getReplaceManager().cancelReplace();
        setVisible(false);
    }

    private String[] getDistinctFiles() {
        HashSet files = new HashSet();

        // Each result must be a TokenStyleInfo; names A, B, A give two entries in hash order.
        for (int i=0; i<results.size(); i++)
            files.add(((TokenStyleInfo)results.get(i)).getDisplayName());

        String[] elements = new String[files.size()];
        files.toArray(elements);

        return (String[])elements;
    }

    public void setResults(List results) {
        this.results = results;
        // Strip out duplicates

        String[] uniqueFiles = getDistinctFiles();
        replacePanel.showFiles(uniqueFiles);

        setPage(replacePanel);
        finishButton.requestFocus();

        project.getWindowStack().push(this);
        super.showCentered(project);
        project.getWindowStack().pop();
    }
}
