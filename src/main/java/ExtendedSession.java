/*
 * Adds nothing to ConstantEvaluator: both constructors pass every argument straight to the
 * matching superclass constructor. The second one also forwards a parser and the IOException that
 * constructor may throw.
 */
import java.io.IOException;

public class ExtendedSession extends ConstantEvaluator {

    public ExtendedSession(boolean hasFloat, boolean hasDouble, boolean hasInit, PageCache tree, StringTable reader, BuildTask writer, GraphClosure resourceResolver2) {
        super(hasFloat, hasDouble, hasInit, tree, reader, writer, resourceResolver2);
    }

    public ExtendedSession(boolean hasFloat, boolean hasDouble, boolean hasInit, PageCache tree, StringTable reader, BuildTask writer,
                        GraphClosure resourceResolver2, InflatingFileInput parser) throws IOException {
        super(hasFloat, hasDouble, hasInit, tree, reader, writer, resourceResolver2, parser);
    }
}
