import java.util.HashSet;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/** This is a combo box list model that maintains a fixed number of last-used
 * entries. When new items are entered, they are added to the list, and, if the
 * number of items in the list would exceed the configured limit, the oldest
 * item is discarded. */
public class RecentItemsModel extends AbstractListModel implements ComboBoxModel {
    /**
     * items holds the order and itemSet mirrors it for duplicate checks, so both are changed
     * together.
     */
    private Vector items;
    
    private HashSet itemSet;
    
    private Object selectedItem;
    
    private int maxSize;

    public RecentItemsModel() {
        this.items = new Vector();
        this.itemSet = new HashSet();
        // -1 means unbounded, because items.size() never equals it.
        this.maxSize = -1;
    }
    
    public RecentItemsModel(int maxSize) {
        this.items = new Vector(maxSize);
        this.itemSet = new HashSet();
        this.maxSize = maxSize;
    }
    
    /** Drops the oldest item by shifting the others to the front, leaving the
     * last slot to be overwritten. */
    private void evictOldest() {
        // After the shift, the last slot still holds the old last item until the caller overwrites
        // it.
        this.itemSet.remove((String) this.items.elementAt(0));
        for (int i = 1; i < this.items.size(); i++) {
            this.items.setElementAt((String) this.items.elementAt(i), i - 1);
        }
    }
    
    /** Adds the specified item to the end of the list model. If the item is
     * already in the list, nothing happens. */
    public void addItem(String item) {
        if (!itemSet.contains(item)) {
            // When the list is full, the oldest item is dropped. With a limit of 3, adding d to
            // [a,b,c] gives [b,c,d].
            if (this.items.size() == this.maxSize) {
                // remove first item to make space for the new one
                evictOldest();
                this.items.setElementAt(item, this.maxSize - 1);
                this.fireContentsChanged(this, 0, this.maxSize - 1);
            } else {
                // plain append
                this.items.addElement(item);
                this.fireIntervalAdded(this, this.items.size() - 1,
                    this.items.size() - 1);
            }
            
            this.itemSet.add(item);
        }
    }

    /** Return the items in this model as an array of strings, suitable for
     * passing to setItems(). */
    public String [] getItems() {
        String[] array = new String [this.items.size()];
        this.items.copyInto(array);
        return array;
    }
    
    /** Copies the items from the array to the combo box items. */
    public void setItems(String [] items) {
        // clear any old items
        if (this.items.size() != 0) {
            int oldSize = this.items.size();
            this.items.removeAllElements();
            this.itemSet.clear();
            // The removal event uses the size taken before clearing.
            this.fireIntervalRemoved(this, 0, oldSize - 1);
        }
        for (int i = 0; i < items.length; i++) {
            // Duplicates in the input are dropped and the first occurrence is kept. maxSize is not
            // applied here.
            if (!this.itemSet.contains(items[i])) {
                this.items.addElement(items[i]);
                this.itemSet.add(items[i]);
            }
        }
        if (this.items.size() != 0) {
            this.fireIntervalAdded(this, 0, this.items.size() - 1);
        }
        this.setSelectedItem(null);
    }
    
    public Object getElementAt(int index) {
        return (String) this.items.elementAt(index);
    }
    
    public int getSize() {
        return this.items.size();
    }

    public Object getSelectedItem() {
        return this.selectedItem;
    }

    public void setSelectedItem(Object selectedItem) {
        // A String is added to the list first, which may evict the oldest item. Values that are
        // neither a String nor null leave the selection unchanged, but the event still fires.
        if (selectedItem instanceof String) {
            this.addItem((String) selectedItem);
            this.selectedItem = selectedItem;
        } else if (selectedItem == null) {
            this.selectedItem = selectedItem;
        }
        this.fireContentsChanged(this, -1, -1);
    }
}
