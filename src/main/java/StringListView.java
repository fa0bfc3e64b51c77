/*
 * A JList whose paint first applies TextAntialiasing.applyNonMacHint. The List constructor and
 * setItems wrap the caller's list in a model that reads its size and elements on each call,
 * without copying the list and without firing change events.
 */
import java.awt.Graphics;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Simple list view suitable for displaying a list of strings.
 *
 */
public class StringListView extends JList {
	public StringListView() {
	}

	public StringListView(final Object[] list) {
		super(list);
	}

	public StringListView(final List items) {
		this(new AbstractListModel() {
			public int getSize() {
				return items.size();
			}
			public Object getElementAt(final int idx) {
				return items.get(idx);
			}
		});
	}

	public void setItems(final List items) {
		setModel(new AbstractListModel() {
			public int getSize() {
				return items.size();
			}
			public Object getElementAt(final int idx) {
				// setItems casts each element to String, unlike the constructor's model.
				return (String) items.get(idx);
			}
		});
	}

	public StringListView(final ListModel dataModel) {
		super(dataModel);
	}

    public void paint(Graphics g) {
        TextAntialiasing.applyNonMacHint(g);
        super.paint(g);
    }
}
