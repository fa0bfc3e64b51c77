/*
 * Declares an editor contract for a collection of string-keyed items. Single-item calls take a key
 * or item string, bulk calls take an untyped List, and loadTable and setVector accept a Hashtable
 * or Vector; no implementation or required call order is given here.
 */
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public interface ItemEditor
{
    void reset();
    void addEntry(String item1, String item2);
    void removeAll(List set);
    void removeEntry(String key);
    void flush();
    void appendList(List items);
    void selectItem(String key);
    void deleteItem(String key);
    void insertItem(String item);
    void setItems(List list);
    void renameItem(String key);
    void markItem(String item);
    void replaceItems(List list);
    void appendItem(String item);
    void sortItems(List list);
    void discardItem(String key);
    void mergeItems(List list);
    void addItem(String item);
    void removeItems(List list);
    void loadTable(Hashtable table1);
    void setAll(List list);
    void findItem(String key);
    void filterItems(List list);
    void collectItems(List list);
    void importItems(List list);
    void setVector(Vector vector);
}
