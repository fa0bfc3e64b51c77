/**
 * Text document listener that also measures ranges, applies to a model, and resets.
 */
public interface ResultCollector extends TextDocumentListener {
    int size();

    int rangeLength(int start, int end);

    void apply(ModelBinding model);

    void reset();
}
