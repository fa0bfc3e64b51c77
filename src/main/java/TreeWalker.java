/*
 * Walks a tree of NamedNode objects depth first and calls overridable hooks: visitLeaf for file
 * entries, and enterBranch and exitBranch around each container. Inside a container, all files are
 * walked before all folders. The filter is asked about every node, and a rejected node is skipped
 * together with its subtree.
 */
import java.util.Enumeration;

public class TreeWalker {
		
		private OptionFilter filter;
	
		public void visitLeaf(AbstractFileEntry f) { }
		public void enterBranch(FileContainer d) { }
		public void exitBranch(FileContainer d) { }

		public TreeWalker() {
			this(false);
		}

		public TreeWalker(boolean ignoreZipNodes) {

			if (ignoreZipNodes)
				// Apply default node filter that rejects all zip 'pseudo' nodes
				filter = new OptionFilter() {
						public boolean accepts(NamedNode node) {
								if (node instanceof ZipFileNode)
									return false;
										
								return true;
						}
				};
			else
				// Apply an accept-all default filter
				filter = new OptionFilter() {
						public boolean accepts(NamedNode node) { return true; }
				};
		}

		/**
		 * aFilter must be non-null, since walk calls it on every node.
		 */
		public TreeWalker(OptionFilter aFilter) {
				filter = aFilter;
		}


		/**
		 * Only the rejected branch ends; the enclosing loop still walks its siblings. A node that
		 * is neither a file entry nor a container is ignored.
		 */
		public void walk(NamedNode node) {
				// Skip nodes rejected by the filter
				if (!filter.accepts(node))
						// Rejected node encountered, terminate walk operation
						return;
			
				if (node instanceof AbstractFileEntry)
						visitLeaf((AbstractFileEntry) node);
				else if (node instanceof FileContainer) {
						enterBranch((FileContainer) node);
			
						for (Enumeration e = ((FileContainer) node).enumerateFiles(); e.hasMoreElements();)
								walk((AbstractFileEntry) e.nextElement());
			
						for (Enumeration e = ((FileContainer) node).enumerateFolders(); e.hasMoreElements();)
								walk((FileContainer) e.nextElement());
			
						exitBranch((FileContainer) node);
				}
		}
	
}
