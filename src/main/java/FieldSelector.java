/**
 * ".name" in a watch expression.
 */
public class FieldSelector extends Expression {
    /**
     * The name that follows the dot, stored exactly as the constructor receives it.
     */
    private final String fieldName;

    public FieldSelector(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
