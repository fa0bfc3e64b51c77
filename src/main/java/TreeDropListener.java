/*
 * Handles drops onto the file panel's tree. While dragging, dragOver stores the entry nearest the
 * pointer as the tree's drop entry; leaving the tree or dropping clears it again. A drop is
 * accepted only as a local transfer: the entry nearest the drop point is the destination, the
 * tree's current selection is the source, and both go to FileTreePanel.moveNode. Tree rows are
 * cast to TreeEntry.
 */
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.tree.TreePath;

/**
 * Tree drop listener. Handles drops onto the file tree.
 */
public class TreeDropListener implements DropTargetListener {
    private final FileTreePanel owner;

    public TreeDropListener(FileTreePanel owner) {
        this.owner = owner;
    }

    public void dragEnter(DropTargetDragEvent e) {
    }

    public void dropActionChanged(DropTargetDragEvent e) {
    }

    public void dragOver(DropTargetDragEvent e) {
        Point p = e.getLocation();
        // The nearest row counts even when the pointer is not on it; the path is null only when
        // the tree has no rows.
        TreePath path = FileTreePanel.getTree(owner).getClosestPathForLocation(p.x, p.y);
        if (path != null) {
            Object last = path.getLastPathComponent();
            if (last != null) {
                TreeEntry e1 = (TreeEntry)last;
                FileTreePanel.getTree(owner).setDropEntry(e1);
            }
        }
    }

    public void drop(DropTargetDropEvent e) {
        // Note: Drop events are only meaningful for internal drags.
        FileTreePanel.getTree(owner).setDropEntry(null);
        if (e.isLocalTransfer()) {
            // The drop is accepted before any path is resolved, so a drop that finds no source or
            // destination is still accepted but reported as incomplete through
            // dropComplete(false).
            e.acceptDrop(e.getDropAction());
            boolean moved = false;
            Point p = e.getLocation();
            TreePath path = FileTreePanel.getTree(owner).getClosestPathForLocation(p.x, p.y);
            if (path != null) {
                Object last = path.getLastPathComponent();
                if (last != null) {
                    TreeEntry e1 = (TreeEntry)last;
                    ProgramElement dest = e1.getNode();
                    // The moved entry comes from the tree selection, not from the transferred
                    // data.
                    path = FileTreePanel.getTree(owner).getSelectionPath();
                    if (path != null) {
                        last = path.getLastPathComponent();
                        if (last != null) {
                            e1 = (TreeEntry)last;
                            ProgramElement source = e1.getNode();
                            FileTreePanel.moveNode(owner, source, dest);
                            moved = true;
                        }
                    }
                }
            }
            e.dropComplete(moved);
        } else {
            // Transfers from outside this JVM are rejected.
            e.rejectDrop();
        }
    }

    public void dragExit(DropTargetEvent e) {
        FileTreePanel.getTree(owner).setDropEntry(null);
    }
}
