/**
 * "[k]" in a watch expression: the index is the value of another watch expression.
 */
public class ExpressionIndex extends Expression {
    private final NameExpression indexName;

    public ExpressionIndex(NameExpression indexName) {
        this.indexName = indexName;
    }

    public NameExpression getIndexName() {
        return indexName;
    }
}
