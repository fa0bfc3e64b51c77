import java.io.IOException;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * a tree model over the items of a source.
 * 
 * @see ItemNode
 */
public class ItemTreeModel implements TreeModel, FileSystemListener {

	public static TreeNode rootOf(ItemTreeModel model) {
		return model.root;
	}
	
	public static OptionFilter filterOf(ItemTreeModel model) {
		return model.filter;
	}
	
	/**
	 * get the limit
	 * @return the limit
	 */
	public int getLimit() {
		return 1000;
	}
	
	public Comparator getComparator() {
		return comparator;
	}
	
	public OptionFilter getFilter() {
		return filter;
	}
	
	public void setFilter(OptionFilter filter) {
		this.filter = filter;
		// Changing the filter also detaches the current root, so setRoot must have been called
		// first or this throws NullPointerException.
		root.detach();
	}
	
	private OptionFilter filter;
	private TreeNode root;
	private FileSystem source;
	private Vector listeners; // of TreeModelListener
	private Comparator comparator;
	private ErrorListener errorHandler;
	
	/**
	 * creates a model on the given source, accepting every item.
	 */
	public ItemTreeModel(FileSystem source) {
		this(source, new OptionFilter(){
			public boolean accepts(NamedNode item) {
				return true;
			}
		});
	}
	
	public ItemTreeModel(FileSystem source, OptionFilter filter) {
		this.source = source;
		this.listeners = new Vector();
		setComparator(new NamedNodeComparator(true, true));
		source.addListener(this);
		this.filter = filter;
	}
	
	public void detach() {
		source.removeListener(this);
	}
	
	public void setRoot(TreeNode root) {
		this.root = root;
	}
	
	/**
	 * get the source for this model
	 * @return the source
	 */
	public FileSystem getSource(){
		return source;
	}
	
	public void setErrorHandler(ErrorListener errorHandler) {
		this.errorHandler = errorHandler;
	}
	
	public void setComparator(Comparator comparator) {
		this.comparator = comparator;
	}
	
	public Object getRoot() {
		return root;
	}
	
	public Object getChild(Object parent, int index) {
		return ((TreeNode) parent).getChild(index);
	}
	
	public int getChildCount(Object parent) {
		return ((TreeNode) parent).childCount();
	}
	
	public boolean isLeaf(Object node) {
		return ((TreeNode) node).isLeaf();
	}
	
	public void valueForPathChanged(TreePath path, Object newValue) {
		// The path needs at least a parent component, and only children of a FolderNode can be
		// renamed; any other edit is ignored.
		if(!(path.getPathComponent(path.getPathCount() - 2) instanceof FolderNode)){
			return;
		}
		NamedNode item;
		Object c = path.getLastPathComponent();
		if(c instanceof FolderNode){
			item = ((FolderNode) c).getItem();
		}else if(c instanceof ItemNode){
			item = ((ItemNode) c).getItem();
		}else{
			return;
		}
		if(item.getName().equals(newValue)){//if name not changed
			return;
		}
		// A node that is no longer a child of the edited parent is left alone.
		if(getIndexOfChild(path.getPathComponent(path.getPathCount() - 2), c)==-1){
			return;
		}else{
			// The edited value must be a String; rename failures go to errorHandler, which must
			// be set before any edit or the catch throws NullPointerException.
			String name=(String) newValue;
			try{
				item.renameTo(name);
			}catch(AnalysisException e){
				errorHandler.onError(item, name, e);
			}catch(ReportException e){
				errorHandler.onError(item, name, e);
			}catch(IOException e){
				errorHandler.onError(item, name, e);
			}
		}
	}
	
	public int getIndexOfChild(Object parent, Object child) {
		return ((TreeNode) parent).indexOf((TreeNode) child);
	}
	
	public void addTreeModelListener(TreeModelListener l) {
		listeners.addElement(l);
	}
	
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.removeElement(l);
	}
	
	public void fireNodesRemoved(TreeNode parent, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(this, parent.getPath(), childIndices, children);
		// Listeners are called on the calling thread, in the order they were added.
		for(int i = 0; i < listeners.size(); i++){
			((TreeModelListener) listeners.elementAt(i)).treeNodesRemoved(e);
		}
	}
	
	public void fireNodesInserted(TreeNode parent, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(this, parent.getPath(), childIndices, children);
		for(int i = 0; i < listeners.size(); i++){
			((TreeModelListener) listeners.elementAt(i)).treeNodesInserted(e);
		}
	}
	
	public void fireNodesChanged(TreeNode parent, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(this, parent.getPath(), childIndices, children);
		for(int i = 0; i < listeners.size(); i++){
			((TreeModelListener) listeners.elementAt(i)).treeNodesChanged(e);
		}
	}
	
	/**
	 * notifies listeners that a single node changed, relative to its parent.
	 */
	public void fireNodeChanged(TreeNode node) {
		// The node must have a parent, so this cannot be used for the root.
		fireNodesChanged(node.getParent(), new int[]{node.getParent().indexOf(node)}, new Object[]{node});
	}
	
	// ////////////////////////////////////////////////////////////
	// item listener callbacks
	// ////////////////////////////////////////////////////////////
	
	public void onItemEnabled(final NamedNode item, final boolean enabled) {
		Runnable r = new Runnable() {
			public void run() {
				// The filter is read when the runnable runs, not when the event arrives.
				if (!filterOf(ItemTreeModel.this).accepts(item)) {
					return;
				}
				rootOf(ItemTreeModel.this).entryCreated(item, enabled);
			}
		};
		// Both enabling and disabling are deferred to the event dispatch thread, in arrival order.
		if(enabled) {
			SwingUtilities.invokeLater(r);
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	public void onItemVisible(final NamedNode item, final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(!filterOf(ItemTreeModel.this).accepts(item)){
					return;
				}
				rootOf(ItemTreeModel.this).entryDeleted(item, visible);
			}
		});
	}
	
	public void onItemRenamed(final NamedNode item, final String name) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				// Renames are applied without consulting the filter.
				rootOf(ItemTreeModel.this).entryRenamed(item, name);
			}
		});
	}
	
}
