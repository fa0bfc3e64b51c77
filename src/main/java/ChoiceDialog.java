/*
 * Shows a wizard page listing the distinct display names of a list of matches, and on next or
 * finish hands the whole list to the controller's replace manager, while cancel tells that manager
 * to cancel. Finish does nothing until show has stored the matches.
 */
import java.util.HashSet;
import java.util.List;

public class ChoiceDialog extends WizardDialog {
	
	private AppContext controller; 
	private RefactoringPreviewPanel selector;
	private List matches;
	
	public ChoiceDialog(AppContext controller, String title){
		super(controller, title);
		this.controller = controller;
		this.selector = new RefactoringPreviewPanel(controller);
	}

	public void onNext(){
		onFinish();
	}
	
	/**
	 * The dialog stays open when show has not yet supplied a list.
	 */
	public void onFinish(){
		if (this.matches != null) {
			this.controller.getReplaceManager().performReplace(this.matches);
			setVisible(false);
		}
	}
	
	public void onCancel(){
		this.controller.getReplaceManager().cancelReplace();
		setVisible(false);
	}
	
	/**
	 * Each match must be a TokenStyleInfo, and duplicates collapse: names A, A, B give two
	 * entries, ordered by the HashSet rather than by the list.
	 */
	private String[] uniqueNames() {
		HashSet names = new HashSet();
		for (int i = 0; i < this.matches.size(); i++) {
			((TokenStyleInfo)this.matches.get(i)).getDisplayName().toUpperCase();
			names.add(((TokenStyleInfo)this.matches.get(i)).getDisplayName());
		}
		String[] result = new String[names.size()];
		names.toArray(result);
		return result;
	}
	
	public void show(List matches, boolean skipIfOnlyOne) {
		this.matches = matches;
		String[] displayNames = uniqueNames();
		// With exactly one distinct name and skipping allowed, the replace runs at once and no
		// dialog is added or shown.
		if (skipIfOnlyOne && displayNames.length == 1) {
			this.controller.getReplaceManager().performReplace(matches);
		}
		else {
			selector.showFiles(displayNames);
			setPage(selector);
			setOptions();
			finishButton.requestFocus();
			setPage(this.selector);
			setOptions();
			
			this.controller.getDialogManager().add(this);
			super.placeRelativeTo(this.controller);
			
			this.controller.getDialogManager().refresh();
		}
	}
	
	private void setOptions() {
		updateButtons(false, true, true, true);
	}

}
