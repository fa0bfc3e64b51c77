/*
 * Two-method callback: implementers receive either an untyped List or a String.
 */
import java.util.List;

public interface ParseCallback {
    void receiveList(List list);
    void receiveText(String text);
}
