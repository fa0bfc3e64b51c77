/*
 * Swing panel that shows a heading label over a scrolling, single-selection list of the file-tree
 * nodes a refactoring would change. The list holds NamedNode objects, not paths: showFiles looks
 * each path up in the application's file tree and swaps the list contents, and the custom renderer
 * draws each node. The GridBag layout puts the label in row 0 and gives all spare height to the
 * list in row 1.
 */
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class RefactoringPreviewPanel extends NamedComponent
{
	private DefaultListModel listModel;
	private StringListView fileList;
  private AppContext refactoring;
	
	public RefactoringPreviewPanel(AppContext refactoring)
	{
      this.refactoring = refactoring;
			setLayout(new GridBagLayout());
			
			listModel = new DefaultListModel();
			fileList = new StringListView(listModel);
			fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			fileList.setBorder(BorderUtil.emptyBorder(2,2,0,0));
			// The renderer casts every value to NamedNode, so the model must hold only NamedNode
			// elements; focus is always passed as false, so no cell draws a focus state.
			fileList.setCellRenderer(new FileBrowserRenderer(refactoring) {
				public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus)
				{
					configure(list, ((NamedNode)value), isSelected,false,false);
					return this;
				}
								
			});
			ViewportScrollPane fileScroll = new ViewportScrollPane(fileList);
			
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			// With weighty 0 the label row keeps its natural height, and fill NONE keeps the label
			// at its preferred size.
			gbc.weighty = 0.0;
			gbc.insets = new Insets(30,60,0,30);
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.NONE;
			add(new NonFocusableLabel("Performing this refactoring will cause " +
            "changes to the following files:"), gbc);
			
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.weightx = 1.0;
			// weighty 1.0 together with fill BOTH gives the scroll pane all the leftover space.
			gbc.weighty = 1.0;
			gbc.insets = new Insets(5,60,30,30);
			gbc.fill = GridBagConstraints.BOTH;
			add(fileScroll,gbc);
	}
	
	public void showFiles(String[] paths)
	{
		// Clearing first means each call shows only the given paths, in array order.
		listModel.removeAllElements();
		for(int iter = 0; iter < paths.length; iter++)
		{
			NamedNode node = refactoring.getApplication().getFileTree()
				.findNode(paths[iter]);
			listModel.addElement(node);
		}
	}
	
	public String getDisplayName()
	{
		return "Proposed modifications by this refactoring";
	}
}
