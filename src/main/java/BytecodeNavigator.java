/**
 * Answers structural and positional queries over the integer-handle tree of SyntaxTree, reading
 * kinds through getOpcode, children through getChild and getChildCount, and the parent through
 * getNext. Small position predicates (containsStartPosition, containsPositionExclusiveStart,
 * isWithinRange, isBeforeStart, setSlot, and containsPosition for entries) decide how a line and
 * column relate to a node or entry. The recursive finders and range collectors combine these
 * predicates to locate the deepest node of a given kind or the run of children a selection covers.
 * Other methods classify nodes by their parent and child shapes, render type text, derive property
 * names and compute access flags. The StringTable given to the constructor is passed to the
 * superclass and also kept here for reading and interning strings.
 */
public class BytecodeNavigator extends SyntaxTree {

    /**
     * The same StringTable handed to the superclass; getPropertyName reads and interns strings
     * through it and getPool returns it.
     */
    private StringTable tree;

    public BytecodeNavigator(StringTable tree)
    {
        super(tree);
        this.tree = tree;
    }

    /**
     * For the listed kinds, returns the index of the doc-comment entry placed closest in front of
     * the node, or -1. An entry is accepted when its end (line, column) lies before the
     * node's start. It must also lie at or after the end of the nearest qualifying previous
     * sibling, checked at its start (line, column).
     */
    public int findMatchingInvokeChild(int node) {
        // Only the listed kinds can own a doc-comment entry; every other kind returns -1 without
        // scanning the entries.
        switch (getOpcode(node)) {
            case 120:
            case 121:
            case 123:
            case 124:
            case 126:
            case 194:
            case 220:
            case 221:
            case 227:
            case 228:
                {
                // For kind 194 the search switches to the parent node, so both the position test
                // and the previous-sibling bound below are taken from that parent rather than from
                // the 194 node.
                if(getOpcode(node)==194){
                    node = getNext(node);
                }
                int method = -1;
                int previousSibling = previousSibling(node);
                // Siblings of kinds 225, 226, 213, 214 and 224 are stepped over, so the bound
                // comes from the nearest earlier sibling of another kind; when none is left the
                // bound is -1 and any doc-comment ending before the node qualifies.
                while(previousSibling != -1 && (getOpcode(previousSibling) == 225 || getOpcode(previousSibling) == 226||getOpcode(previousSibling) == 213 ||getOpcode(previousSibling) == 214 ||getOpcode(previousSibling) == 224)) {
                    previousSibling = previousSibling(previousSibling);
                }
                for(int i = 0; i < getEntryCount(); i++) {
                    if(!isDocComment(i)) continue;
                    if(isBeforeStart(node, getEntryEndLine(i), getEntryEndColumn(i))) {
                        // setSlot holds when the entry starts at or after the sibling's end: a
                        // later line, or the end line with a column at least the end column. With
                        // the sibling ending at (10, 5), entries starting at (10, 5) or (11, 0)
                        // pass and one at (10, 4) fails. An entry failing only this test does not
                        // stop the scan, so a later entry can still be chosen.
                        if(previousSibling == -1 || setSlot(previousSibling, getEntryStartLine(i), getEntryStartColumn(i))) {
                            method = i;
                        }
                    } else break;
                }
                return method;
                }
        }
        return -1;
    }

    /**
     * getNameStartLine, getNameStartColumn and getNameEndColumn map the same kinds to the same
     * child, the declared name: 2 for most, 4 for kind 124, 0 for 194 and 208. Other kinds use the
     * node itself. Keep the three in step.
     */
    public int getNameStartLine(int d) {
        // Kind 126, which findMatchingInvokeChild and findCallNodeIn accept, is not listed, so for
        // it the node's own start is used.
        switch (getOpcode(d)) {
            case 120:
            case 121:
            case 128:
            case 129:
            case 220:
            case 221:
            case 222:
            case 227:
            case 228:
                d = getChild(d, 2);
                break;
            // Uses entries in the order they are stored, so the scan stops at the first
            // doc-comment entry whose end position is not before the node. This
            // relies on entries being sorted by position; the last entry accepted before that stop
            // is returned.
            case 123:
                d = getChild(d, 2);
                break;
            case 124:
                d = getChild(d, 4);
                break;
            case 194:
                d = getChild(d, 0);
                break;
            case 208:
                d = getChild(d, 0);
                break;
        }
        return getStartLine(d);
    }

    /**
     * Returns the start column of the mapped child, under the same kind mapping as getNameStartLine.
     */
    public int getNameStartColumn(int d) {
        switch (getOpcode(d)) {
            case 120:
            case 121:
            case 128:
            case 129:
            case 220:
            case 221:
            case 222:
            case 227:
            case 228:
                d = getChild(d, 2);
                break;
            case 123:
                d = getChild(d, 2);
                break;
            case 124:
                d = getChild(d, 4);
                break;
            case 194:
                d = getChild(d, 0);
                break;
            case 208:
                d = getChild(d, 0);
                break;
        } return getStartColumn(d);
    }

    /**
     * Returns the end column of the mapped child, under the same kind mapping as getNameStartLine.
     */
    public int getNameEndColumn(int n) {
        switch (getOpcode(n)) {
            case 120:
            case 121:
            case 128:
            case 129:
            case 220:
            case 221:
            case 222:
            case 227:
            case 228:
                n = getChild(n, 2);
                break;
            case 123:
                n = getChild(n, 2);
                break;
            case 124:
                n = getChild(n, 4);
                break;
            case 194:
                n = getChild(n, 0);
                break;
            case 208:
                n = getChild(n, 0);
                break;
        }
        return getEndColumn(n);
    }

    /**
     * Collects the run of children of the innermost kind-133 node (from findNodeAt) that the range
     * touches. Returns null when there is no such node, when either scan finds no bound, when the
     * bounds cross, or when any child in the run has kind 143 or 144.
     */
    public IntArrayList collectRangeNodes(int startLine, int startCol, int endLine, int endCol) {
        int node = findNodeAt(startLine, startCol, endLine, endCol);
        if (node == -1) return null;
        int foundS = -1;
        int foundE = -1;
        int resultS = -1;
        int resultE = -1;
        // Only indices 1 to count - 2 are ever scanned, so the first and last child never enter
        // the result; with fewer than three children both scans are empty and the method returns
        // null.
        int endInd = getChildCount(node);
        int startInd = 1;
        // Forward scan: the start bound is the first child that contains the start position or
        // begins after it, so a start lying in a gap between children snaps forward to the next
        // child.
        for (int i = 1; i < endInd - 1; i++) {
            int p = getChild(node, i);
            if (foundS == -1) {
                if (containsStartPosition(p, startLine, startCol)) {
                    foundS = p;
                    startInd = i;
                    break;
                } else if (isBeforeStart(p, startLine, startCol)) {
                    foundS = p;
                    startInd = i;
                    break;
                }
            }
        }

        for (int i = endInd - 2; i > 0; i--) {
            int p = getChild(node, i);
            if (foundE == -1) {
                if (containsStartPosition(p, endLine, endCol)) {
                    foundE = p;
                    endInd = i;
                    break;
                } else if (setSlot(p, endLine, endCol)) {
                    foundE = p;
                    endInd = i;
                    break;
                }
            }
        }
        if (foundS != -1 && foundE != -1) {
            if (startInd <= endInd) {
                IntArrayList result = new IntArrayList();
                for (int i = startInd; i <= endInd; i++) {
                    int p = getChild(node, i);
                    // A child of kind 143 or 144 anywhere in the run discards the whole result
                    // rather than being skipped.
                    switch (getOpcode(p)) {
                        case 143:
                        case 144:
                            return null;
                        default:
                            result.add(getChild(node, i));
                    }
                }
                return result;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /** Returns the first child of the enclosing node that contains or follows
     *  the start position; otherwise the last child (or the node itself if it has none).*/
    public int findEnclosingNode(int startLine, int startCol, int endLine, int endCol)
    {
        int node = findNodeAt(startLine, startCol, endLine, endCol);
        if (node == -1) return -1;

        int childCount = getChildCount(node);
        // Same forward rule as the start scan of collectRangeNodes, over indices 1 to count - 2.
        for(int i = 1; i < childCount - 1; i++) {
            int c = getChild(node, i);
            if (containsStartPosition(c, startLine, startCol) ||
                   isBeforeStart(c, startLine, startCol)) {
                return c;
            }
        }

        // Fallback when no inner child qualifies, including when the node has one or two children
        // and the loop never runs: the node itself only for a childless node, otherwise its last
        // child.
        if(childCount == 0) {
                return node;
        } else {
                return getChild(node, childCount - 1);
        }
    }

    /** Returns the set of statements at outer level in the given code range. */
    public IntArrayList collectNodesInRange(int startLine, int startCol, int endLine, int endCol) {
        // Same two-scan bounding as collectRangeNodes, but the enclosing node is the innermost
        // kind-122 node from findStatementAt.
        int node = findStatementAt(startLine, startCol, endLine, endCol);
        if (node == -1) return null;

        int foundS = -1;
        int foundE = -1;
        int resultS = -1;
        int resultE = -1;
        int endInd = getChildCount(node);
        int startInd = 1;

        for(int i = 1; i < endInd - 1; i++) {
            int p = getChild(node, i);
            if(foundS == -1) {
                if (containsStartPosition(p, startLine, startCol)) {
                    foundS = p;
                    startInd = i;
                    break;
                } else if (isBeforeStart(p, startLine, startCol)) {
                    foundS = p;
                    startInd = i;
                    break;
                }
            }
        }

        for(int i = endInd - 2; i > 0; i--) {
            int p = getChild(node, i);
            if(foundE == -1) {
                if (containsStartPosition(p, endLine, endCol)) {
                    foundE = p;
                    endInd = i;
                    break;
                } else if (setSlot(p, endLine, endCol)) {
                    foundE = p;
                    endInd = i;
                    break;
                }
            }
        }
        if(foundS != -1 && foundE != -1) {
            if(startInd <= endInd) {
                IntArrayList result = new IntArrayList();
                // Unlike collectRangeNodes, no child kind aborts the result here; every child
                // between the bounds is returned.
                for(int i = startInd; i <= endInd; i++) result.add(getChild(node, i));
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /** Returns the innermost node of kind 133 enclosing the given range. */
    public int findNodeAt(int startLine, int startCol, int endLine, int endCol)
    {
        return findFieldNodeAt(getRoot(), startLine, startCol, endLine, endCol);
    }

	/** Returns the innermost expression node enclosing the given range. */
	public int findLeafAt(int startLine, int startCol, int endLine, int endCol)
	{
		return findMethodNodeAt(getRoot(), startLine, startCol, endLine, endCol);
	}
    /** Returns the innermost node of kind 122 enclosing the given range. */
    public int findStatementAt(int startLine, int startCol, int endLine, int endCol)
    {
        return findVariableNodeAt(getRoot(), startLine, startCol, endLine, endCol);
    }

    /** Returns the index of the first entry which encloses the
     *  given position, or -1.
     */
    public int findChildIndexAt(int startLine, int startCol)
    {
        // just walk the entry array
        for(int j = 0; j < getEntryCount(); j++) {
            if (containsPosition(j, startLine, startCol)) {
                return j;
            }
        }
        return -1;
    }

    /** Returns the innermost node of kind 123, 124 or 127 enclosing the given range.
     *  Or -1 for none.
     */
    public int findEnclosingAt(int startLine, int startCol, int endLine, int endCol) {
        return findDeepAssignAt(getRoot(), startLine, startCol, endLine, endCol);
    }

    /** Returns true if n is a descendent of p (or the same node).
     */
    public boolean isDescendantOf(int p, int n) {
        // n walks up the getNext chain until it reaches p. Reaching the root first gives false;
        // when p is the root itself, the loop ends on the root and returns true.
        if (n == p) return true;
        do {
            if (n == getRoot()) return false;
            n = getNext(n);
        } while (n != p);
        return true;
    }

    /** Returns the innermost call-like node enclosing this position,
     *  or one that starts after it right behind a sibling ending before it.
     */
    public int findMethodCallNode(int startLine, int startCol) {
        return findCallNodeIn(getRoot(), startLine, startCol);
    }

    /** Returns the first name node covering the given position. */
    public int findNameInRange(int startLine, int startCol) {
        return findNameNodeIn(getRoot(), startLine, startCol);
    }

    /** Returns the innermost node of kind 197 enclosing the given position,
     *  or -1 if the innermost match is of kind 122.
     */
    public int findAssignmentTarget(int startLine, int startCol) {
        // findStatementIn is post-order, so it returns the deepest kind-197 or kind-122 node
        // holding the position with the start column excluded; a 197 enclosing a matching 122 is
        // never returned, because the inner 122 is found first and yields -1.
        int statement = findStatementIn(getRoot(), startLine, startCol);
        if (statement != -1)
            if(getOpcode(statement) == 122) {
                return -1;
            }
        return statement;
    }

    public boolean isFirstChild(int child) {
        // True exactly when child is not index 0 of its parent, i.e. when previousSibling can find
        // a sibling; findCallNodeIn tests it before calling previousSibling.
        return getChild(getNext(child), 0) != child;
    }

    public int previousSibling(int child) {
        // Linear scan of the parent's children from index 1; returns -1 when child is the first
        // child or is not found among them.
        int parent = getNext(child);
        for(int i = 1; i < getChildCount(parent); i++) {
            if(getChild(parent, i) == child) {
                return getChild(parent, i - 1);
            }
        }
        return -1;
    }

    public int nextSibling(int child) {
        int parent = getNext(child);
        // Scans up to the second-to-last child, so the last child gets -1.
        for(int i = 0; i < getChildCount(parent) - 1; i++) {
            if(getChild(parent, i) == child) {
                return getChild(parent, i + 1);
            }
        }
        return -1;
    }

    /** Returns true if entry i contains the given position. */
    public boolean containsPosition(int i, int line, int col) {
        // Works on entries, not nodes: a start line of 0 means the entry has no position and
        // contains nothing.
        final int scopeStartLine = getEntryStartLine(i);
        if( scopeStartLine == 0)
        {
            return false;
        }
        if(line < getEntryStartLine(i)) return false;
        if(line > getEntryEndLine(i)) return false;
        if(getEntryStartLine(i) == getEntryEndLine(i)) {
            if(col < getEntryStartColumn(i)) return false;
            if(col >= getEntryEndColumn(i)) return false;
        }
        else {
            if((line == getEntryStartLine(i))&&(col < getEntryStartColumn(i))) return false;
            if((line == getEntryEndLine(i))&&(col >= getEntryEndColumn(i))) return false;
        }
        return true;
    }

    public boolean containsStartPosition(int i, int line, int col) {
        // Node version of containsPosition with the same half-open rule. The kind-133, 122 and
        // 123/124/127 searches test the range end with it too, so a range ending exactly at a
        // node's end column does not count as inside that node.
        if(getStartLine(i) == 0) return false;
        if(line < getStartLine(i)) return false;
        if(line > getEndLine(i)) return false;
        if(getStartLine(i) == getEndLine(i)) {
            if(col < getStartColumn(i)) return false;
            if(col >= getEndColumn(i)) return false;
        }
        else {
            if((line == getStartLine(i))&&(col < getStartColumn(i))) return false;
            if((line == getEndLine(i))&&(col >= getEndColumn(i))) return false;
        }
        return true;
    }

    public boolean containsPositionExclusiveStart(int i, int line, int col) {
        // Like containsStartPosition but the start column is excluded as well, so a position
        // exactly at the node's first character is outside; findStatementIn uses it.
        if(getStartLine(i) == 0) return false;
        if(line < getStartLine(i)) return false;
        if(line > getEndLine(i)) return false;
        if(getStartLine(i) == getEndLine(i)) {
            if(col <= getStartColumn(i)) return false;
            if(col >= getEndColumn(i)) return false;
        }
        else {
            if((line == getStartLine(i))&&(col <= getStartColumn(i))) return false;
            if((line == getEndLine(i))&&(col >= getEndColumn(i))) return false;
        }
        return true;
    }

    public boolean isWithinRange(int i, int line, int col) {
        // Both ends inclusive and no start-line-0 guard. findMethodNodeAt checks the range end
        // with it, so for a node from (5, 2) to (5, 8) the end (5, 8) is accepted here, though
        // containsStartPosition would reject it.
        if(line < getStartLine(i)) return false;
        if(line > getEndLine(i)) return false;
        if(getStartLine(i) == getEndLine(i)) {
            if(col < getStartColumn(i)) return false;
            if(col > getEndColumn(i)) return false;
        }
        else {
            if((line == getStartLine(i))&&(col < getStartColumn(i))) return false;
            if((line == getEndLine(i))&&(col > getEndColumn(i))) return false;
        }
        return true;
    }

    public boolean setSlot(int c, int line, int col) {
        if(getStartLine(c) == 0) return false;
        if(line < getEndLine(c)) return false;
        if(line > getEndLine(c)) return true;
        if(getEndColumn(c) <= col) return true;
        return false;
    }

    public boolean isBeforeStart(int c, int line, int col) {
        // True only when the position lies strictly before the node's start; a position at the
        // start column gives false.
        if(line > getStartLine(c)) return false;
        if(line < getStartLine(c)) return true;
        if(getStartColumn(c) > col) return true;
        return false;
    }

    /** Returns true if the parent of 'child' passes isSimpleReturn and 'child' is its last child. */
    public boolean isLastChild(int child) {
        final int next = getNext(child);
        // isSimpleReturn is applied to the parent, so it inspects the grandparent: the parent must
        // be child 0 of a kind-172 node whose child 1 is kind 17.
        if (!isSimpleReturn(next)) return false;
        int lastChild = getChild(getNext(child), getChildCount(next) - 1);
        return (lastChild == child);
    }

    public boolean isConditionalCheck() {
        // Tests root child 2 against kinds 213, 214, 225 and 226; isCompact tests root child 1
        // against the same set, and findMatchingInvokeChild skips siblings of these kinds.
        switch (getOpcode(getChild(getRoot(), 2))) {
            case 213:
            case 214:
            case 225:
            case 226:
                return true;
        } return false;
    }

    public boolean isEqualTree(int n1, int n2) {
        // Structural equality: same kind and child count first, then a kind-specific check.
        if (getOpcode(n1) != getOpcode(n2)) return false;
        final int childCount = getChildCount(n1);
        if (childCount != getChildCount(n2)) return false;

        switch (getOpcode(n1)) {
            case 1:
            {
                // Kind-1 names compare by string reference number only, so they match when both
                // point at the same table entry; their children are not compared.
                if (getStringRef(n1) != getStringRef(n2)) return false;
                break;
            }

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                // Kinds 2 to 7 compare text character by character, reading getStringSize
                // characters from offset getStringEnd in each node's buffer; children are not
                // visited.
                char[] cr1 = getStringChars(n1);
                int s1 = getStringEnd(n1);
                int l1 = getStringSize(n1);
                char[] cr2 = getStringChars(n2);
                int s2 = getStringEnd(n2);
                if (l1 != getStringSize(n2)) return false;
                for(int i = 0; i < l1; i++) {
                    if (cr1[s1 + i] != cr2[s2 + i]) return false;
                }

                break;
            }

            default:
                // Any other kind recurses pairwise over the children in order, stopping at the
                // first mismatch.
                for(int i = 0; i < childCount; i++) {
                    if (!isEqualTree(getChild(n1, i), getChild(n2, i))) return false;
                }
        }

        return true;
    }

    public boolean isNotSimpleReturn(int n) {
        return !isSimpleReturn(n);
    }

    public boolean isSimpleReturn(int n) {
        // True when n is child 0 of a kind-172 parent whose child 1 is kind 17.
        return ((getOpcode(getNext(n)) == 172) &&
               (getOpcode(getChild(getNext(n), 1)) == 17) &&
               (getChild(getNext(n), 0) == n));
    }

    public boolean isLiteralValue(int n) {
        // Three parent shapes count: n as child 0 of a kind-172 parent whose child 1 is in the
        // listed set, a kind-171 parent whose child 1 is 22 or 28, or a kind-170 parent whose
        // child 0 is 22 or 28. For the last two, n's own place is not checked. findMethodNodeAt
        // uses this to exclude nodes from its expression search.
        if ((getOpcode(getNext(n)) == 172) &&
               (getChild(getNext(n), 0) == n)) {
            switch (getOpcode(getChild(getNext(n), 1))) {
                case 17:
                case 20:
                case 23:
                case 29:
                case 31:
                case 33:
                case 37:
                case 40:
                case 43:
                case 47:
                case 52:
                case 53:
                    return true;
            }
        }

        if (getOpcode(getNext(n)) == 171) {
            switch (getOpcode(getChild(getNext(n), 1))) {
                case 22:
                case 28:
                    return true;
            }
        }

        if (getOpcode(getNext(n)) == 170) {
            switch (getOpcode(getChild(getNext(n), 0))) {
                case 22:
                case 28:
                    return true;
            }
        }

        return false;
    }

    public boolean feedStructure(int d) {
        // Same parent shapes and child tests as isArrayTypeNode, except that under a kind-200
        // parent the parent must also have more than two children; in that case child 0 of the
        // grandparent is read, not of the parent.
        if (getOpcode(getNext(d)) == 200) {
            return (getChildCount(getChild(getNext(getNext(d)), 0)) != 0)&&(getChildCount(getNext(d)) > 2);
        }
        else if (getOpcode(getNext(d)) == 191) {
            return (getChildCount(getChild(getNext(d), 0)) != 0);
        }
        else if (getOpcode(getNext(d)) == 204) {
            return (getChildCount(getChild(getNext(d), 2)) != 0);
        } else {
            return false;
        }
    }

    public int getPropertyName(int name) {
        int result = -1;
        // Finds a name string, then normalises it. Kind 1 uses its own string; kinds 165 and 176
        // first try child 0 and child 2. Failing that, the last kind-1 child is used, and after
        // that each child from last to first is searched recursively. A value from a recursive
        // call is already normalised and is returned at once, so normalisation happens once, where
        // the string was found.
        switch (getOpcode(name)) {
            case 1:
                result = getStringRef(name);
                break;
            case 165:
                result = getPropertyName(getChild(name, 0));
                if (result != -1) return result;
                break;
            case 176:
                result = getPropertyName(getChild(name, 2));
                if (result != -1) return result;
                break;
        }

        if (result == -1) {
            for(int i = getChildCount(name) - 1; i >= 0; i--) {
                int c = getChild(name, i);
                if (getOpcode(c) == 1) {
                    result = getStringRef(c);
                    break;
                }
            }
        }
        if (result == -1) {
            for(int i = getChildCount(name) - 1; i >= 0; i--) {
                result = getPropertyName(getChild(name, i));
                if (result != -1) return result;
            }
        }
        if (result != -1) {
            String toString = tree.getString(result);
            // A get or set prefix followed by at least one more character is dropped and the next
            // letter lowercased: getFooBar becomes fooBar. Any other non-empty string only has its
            // first letter lowercased, so Count becomes count; the result is interned to get its
            // reference.
            if ((toString.startsWith("get")||toString.startsWith("set"))&&(toString.length() > 3)) {
                toString = new StringBuffer().append(toString.substring(3, 4).toLowerCase()).append(toString.substring(4, toString.length())).toString();
                result = tree.intern(toString);
            } else {
                if (toString.length() > 0) {
                    toString = new StringBuffer().append(toString.substring(0, 1).toLowerCase()).append(toString.substring(1, toString.length())).toString();
                    result = tree.intern(toString);
                }
            }
        }
        return result;
    }

    public boolean isArrayTypeNode(int d) {
        // True when the dimension child chosen by the parent's kind is non-empty: grandparent
        // child 0 under kind 200, parent child 0 under 191, parent child 2 under 204; false under
        // any other parent.
        if (getOpcode(getNext(d)) == 200) {
            return getChildCount(getChild(getNext(getNext(d)), 0)) != 0;
        }
        else if (getOpcode(getNext(d)) == 191) {
            return (getChildCount(getChild(getNext(d), 0)) != 0);
        }
        else if (getOpcode(getNext(d)) == 204) {
            return (getChildCount(getChild(getNext(d), 2)) != 0);
        } else {
            return false;
        }
    }

    public String pruneNode(int node) {
        // Renders a type node as text. A primitive or void kind in child 0 returns its name at
        // once. Otherwise the children come in groups of three, of which the first (name) and
        // second (type arguments) are read, and the names are joined with dots.
        switch (getOpcode(getChild(node, 0))) {
            case 57:
                return "int";
            case 60:
                return "byte";
            case 62:
                return "char";
            case 65:
                return "long";
            case 69:
                return "void";
            case 76:
                return "float";
            case 77:
                return "short";
            case 81:
                return "double";
            case 89:
                return "boolean";
        }
        String result = "";
        for(int i = 0; i < getChildCount(node); i+=3) {
            if (result.length() != 0) {
                result = new StringBuffer().append(result).append(".").toString();
            }
            result = new StringBuffer().append(result).append(getStringConstant(getChild(node, i))).toString();
            // Type argument children are read from index 1 in groups of four: wildcard, type,
            // dimensions. A wildcard child of kind 21 writes +, 27 writes -, the type recurses
            // into pruneNode, and each three children of the dimension node add one []. For List
            // with one argument String whose dimension node has three children, the text is
            // List<String[]>.
            int typeArguments = getChild(node, i + 1);
            if (getChildCount(typeArguments) > 0) {
                int comment = getChildCount(typeArguments);
                result = new StringBuffer().append(result).append("<").toString();
                for(int j = 1; j < comment; j+=4) {
                    if (!result.endsWith("<")) {
                        result = new StringBuffer().append(result).append(", ").toString();
                    }
                    int wildcard = getChild(typeArguments, j);
                    if (getChildCount(wildcard) > 0) {
                        switch (getOpcode(getChild(wildcard, 0))) {
                            case 21:
                                result = new StringBuffer().append(result).append("+").toString();
                                break;
                            case 27:
                                result = new StringBuffer().append(result).append("-").toString();
                                break;
                        }
                    }
                    result = new StringBuffer().append(result).append(pruneNode(getChild(typeArguments, j + 1))).toString();
                    int dims = getChild(typeArguments, j + 2);
                    for(int k = 0; k < getChildCount(dims) / 3; k++) {
                        result = new StringBuffer().append(result).append("[]").toString();
                    }
                }
                result = new StringBuffer().append(result).append(">").toString();
            }
        }
        return result;
    }

    public String getCastTypeName(int n) {
        String result = "";
        // Only kind 194 gives a result; others return an empty string. The base type comes from
        // the parent's child 1, and the dimension count adds n's child 1 and the parent's child 2,
        // one [] per three children: six and three children give [][][].
        if (getOpcode(n) == 194) {
            result = pruneNode(getChild(getNext(n), 1));
            int dims = getChildCount(getChild(n, 1)) / 3;
            dims += getChildCount(getChild(getNext(n), 2)) / 3;
            for(int i = 0; i < dims; i++) {
                result = new StringBuffer().append(result).append("[]").toString();
            }
        }
        return result;
    }

    public String getNewArrayTypeName(int n) {
        String result = "";
        // Base type and dimensions depend on the parent kind: 200 takes the type from grandparent
        // child 1 and dimensions from parent child 1 plus grandparent child 2; 191 takes parent
        // child 1 with dimensions from its children 2 and 4; 204 takes parent child 3 and adds
        // none. Each three children make one []; other parents give an empty string.
        if (getOpcode(getNext(n)) == 200) {
            result = pruneNode(getChild(getNext(getNext(n)), 1));
            int dims = getChildCount(getChild(getNext(n), 1)) / 3;
            dims += getChildCount(getChild(getNext(getNext(n)), 2)) / 3;
            for(int i = 0; i < dims; i++) result = new StringBuffer().append(result).append("[]").toString();
        } else if (getOpcode(getNext(n)) == 191) {
            result = pruneNode(getChild(getNext(n), 1));
            int dims = getChildCount(getChild(getNext(n), 2)) / 3;
            dims += getChildCount(getChild(getNext(n), 4)) / 3;
            for(int i = 0; i < dims; i++) {
                result = new StringBuffer().append(result).append("[]").toString();
            }
        } else if (getOpcode(getNext(n)) == 204) {
            result = pruneNode(getChild(getNext(n), 3));
        }
        return result;
    }

    public boolean isDeclaredName(int n) {
        int parent = getNext(n);
        // True only when the parent is kind 161, 156 or 180 and n is its child 0.
        if((getOpcode(parent) != 161)
               &&(getOpcode(parent) != 156)
               &&(getOpcode(parent) != 180)) return false;

        return (getChild(parent, 0) == n);
    }

    public String getArraySuffix(int n) {
        String result = "";
        // One [] per direct child of kind 10; other children and deeper nodes are ignored.
        for(int i = 0; i < getChildCount(n); i++) {
            if (getOpcode(getChild(n, i)) == 10) {
                result = new StringBuffer().append(result).append("[]").toString();
            }
        }
        return result;
    }

    public String getTypeOrNameOf(int n) {
        // If child 0 is a name (kind 1), the text of the second-to-last child is returned, not
        // that of child 0; otherwise the keyword spelling of child 0's kind from AccessFlags.
        if (getOpcode(getChild(n, 0)) == 1) {
            return getStringConstant(getChild(n, getChildCount(n) - 2));
        }
        else {
            return AccessFlags.kindName(getOpcode(getChild(n, 0)));
        }
    }

	private int findMethodNodeAt(int node, int startLine, int startCol, int endLine, int endCol) {
		// Post-order: children are searched first and the first one yielding a match wins, so the
		// deepest qualifying expression is returned. A node qualifies when it has an expression
		// kind, isLiteralValue is false, it holds the start half-open and it holds the end
		// inclusively.
		int childCount = getChildCount(node);
		for(int i = 0; i < childCount; i++) {
			int p = findMethodNodeAt(getChild(node, i), startLine, startCol, endLine, endCol);
			if(p != -1) return p;
		}

		if (AccessFlags.isExpression(getOpcode(node))&&
			(!isLiteralValue(node))&&
			(containsStartPosition(node, startLine, startCol))&&
			(isWithinRange(node, endLine, endCol))) return node;

		return -1;
	}

    private int findFieldNodeAt(int node, int startLine, int startCol, int endLine, int endCol) {
        // Same post-order search for kind 133, with both range ends tested by
        // containsStartPosition.
        int childCount = getChildCount(node);
        for(int i = 0; i < childCount; i++) {
            int p = findFieldNodeAt(getChild(node, i), startLine, startCol, endLine, endCol);
            if(p != -1) return p;
        }

        if ((getOpcode(node) == 133)&&
               (containsStartPosition(node, startLine, startCol))&&
               (containsStartPosition(node, endLine, endCol)))
            return node;
        return -1;
    }

    private int findVariableNodeAt(int node, int startLine, int startCol, int endLine, int endCol) {
        // As findFieldNodeAt, but for kind 122.
        int childCount = getChildCount(node);
        for(int i = 0; i < childCount; i++) {
            int p = findVariableNodeAt(getChild(node, i), startLine, startCol, endLine, endCol);
            if(p != -1) return p;
        }

        if ((getOpcode(node) == 122)&&
               (containsStartPosition(node, startLine, startCol))&&
               (containsStartPosition(node, endLine, endCol)))
            return node;
        return -1;
    }

    private int findDeepAssignAt(int node, int startLine, int startCol, int endLine, int endCol) {
        // As findFieldNodeAt, but accepts kinds 123, 124 and 127.
        int childCount = getChildCount(node);
        for(int i = 0; i < childCount; i++) {
            int p = findDeepAssignAt(getChild(node, i), startLine, startCol, endLine, endCol);
            if(p != -1) return p;
        }

        switch (getOpcode(node)) {
            case 123:
            case 124:
            case 127:
                if ((containsStartPosition(node, startLine, startCol))&&
                    (containsStartPosition(node, endLine, endCol)))
                    return node;
        }
        return -1;
    }

    private int findCallNodeIn(int node, int startLine, int startCol) {
        // Post-order search over the call-like kinds. Besides containing the position, a node also
        // matches when the position sits in the gap before it: it has a previous sibling, and the
        // position is at or after that sibling's end and strictly before the node's start.
        // Example: sibling ends at (4, 10) and node starts at (6, 0); position (5, 3) returns the
        // node.
        int childCount = getChildCount(node);
        for(int i = 0; i < childCount; i++) {
            int p = findCallNodeIn(getChild(node, i), startLine, startCol);
            if(p != -1) return p;
        }

        switch (getOpcode(node)) {
            case 120:
            case 121:
            case 123:
            case 124:
            case 126:
            case 220:
            case 221:
            case 222:
            case 227:
            case 228:
                if ((containsStartPosition(node, startLine, startCol))||
                        (isFirstChild(node) && setSlot(previousSibling(node), startLine, startCol) && isBeforeStart(node, startLine, startCol)))
                    return node;
                break;
        }
        return -1;
    }

    private int findNameNodeIn(int node, int startLine, int startCol) {
        // Pre-order, unlike the other finders: a node is tested before its children, so the first
        // kind-1 node met in tree order wins. isWithinRange makes the end inclusive, so for a name
        // from (2, 5) to (2, 8) column 8 still matches.
        if ((getOpcode(node) == 1)&&
               (isWithinRange(node, startLine, startCol))) return node;

        int childCount = getChildCount(node);
        for(int i = 0; i < childCount; i++) {
            int p = findNameNodeIn(getChild(node, i), startLine, startCol);
            if(p != -1) return p;
        }
        return -1;
    }

    private int findStatementIn(int node, int startLine, int startCol) {
        // Post-order search over kinds 197 and 122 using the start-exclusive test;
        // findAssignmentTarget filters the kind afterwards.
        int childCount = getChildCount(node);
        for(int i = 0; i < childCount; i++) {
            int p = findStatementIn(getChild(node, i), startLine, startCol);
            if(p != -1) return p;
        }

        if (((getOpcode(node) == 197) || (getOpcode(node) == 122))&&
               (containsPositionExclusiveStart(node, startLine, startCol))) return node;
        else return -1;
    }

    /**
     * True when a modifiers node holds no private keyword (kind 94), so the declaration it
     * belongs to can be used from other classes.
     */
    public boolean isEmptyNode(int modifiers) {
        // A modifiers node with no children yields true.
        for (int i = 0; i < getChildCount(modifiers); i++) {
            if (getOpcode(getChild(modifiers, i)) == 94) return false;
        }
        return true;
    }

    public StringTable getPool() {
        return tree;
    }

    /** True when n is the last identifier among its parent's children. */
    public boolean isLastInName(int n) {
        int parent = getNext(n);
        // Scans from the last child back; the first kind-1 child found decides, and a parent
        // without kind-1 children gives false.
        for (int i = getChildCount(parent) - 1; i >= 0; i--) {
            if (getOpcode(getChild(parent, i)) == 1) return getChild(parent, i) == n;
        }
        return false;
    }

    /** True for a name that declares a variable: its link kind is 1. */
    public boolean isDeclaration(int n) {
        return getOpcode(n) == 1 && getFirstSlot(n) == 1;
    }

    public int getDeclaredVar(int n) {
        // Reads the node's second slot; isDeclaration reads the first slot of the same node.
        return getSecondSlot(n);
    }

    /** The source text of a type, with a blank only where two words meet and after commas. */
    public String getTypeText(int n) {
        StringBuffer text = new StringBuffer();
        appendText(n, text);
        return text.toString();
    }

    /** The text of the dimensions after a type or name, such as "[][]" or "...". */
    public String getTrailingText(int n) {
        // Delegates unchanged to getTypeText, so the same spacing rule applies.
        return getTypeText(n);
    }

    private void appendText(int n, StringBuffer text) {
        int kind = getOpcode(n);
        // Inner nodes write nothing themselves and only recurse into their children in order; each
        // leaf writes one token.
        if (!AccessFlags.isLeaf(kind)) {
            for (int i = 0; i < getChildCount(n); i++) appendText(getChild(n, i), text);
            return;
        }
        // A kind-1 leaf writes its string constant, a kind that carries a value writes that value,
        // and any other leaf writes the fixed spelling of its kind.
        String token = kind == 1 ? getStringConstant(n) : AccessFlags.hasValue(kind) ? getStringValue(n) : AccessFlags.kindName(kind);
        if (token.length() == 0) return;
        char last = text.length() == 0 ? ' ' : text.charAt(text.length() - 1);
        // A blank goes in after a comma, or between two identifier characters: final then int
        // gives final int, Map then < gives Map<, and a comma then String gives , String. The
        // first token never gets a leading blank, because the assumed last character is a space.
        if (last == ',' || Character.isJavaIdentifierPart(last) && Character.isJavaIdentifierPart(token.charAt(0))) text.append(' ');
        text.append(token);
    }

    /** True when the file already holds imports, so added ones join them without a blank line. */
    public boolean isCompact() {
        switch (getOpcode(getChild(getRoot(), 1))) {
            case 213:
            case 214:
            case 225:
            case 226:
                return true;
        }
        return false;
    }

    /**
     * The name node of a declaration: child 2 of types and constructors, child 4 of methods,
     * child 0 of declarators and enum constants; -1 for other kinds.
     */
    public int getNameItem(int declaration) {
        // Uses the same child indexes as getNameStartLine for its kinds and also maps 200 and 209
        // to child 0; unlike getNameStartLine it returns -1 rather than the node for other kinds,
        // 126 among them.
        switch (getOpcode(declaration)) {
            case 124:
                return getChild(declaration, 4);
            case 194:
            case 200:
            case 208:
            case 209:
                return getChild(declaration, 0);
            case 120:
            case 121:
            case 123:
            case 128:
            case 129:
            case 220:
            case 221:
            case 222:
            case 227:
            case 228:
                return getChild(declaration, 2);
        }
        return -1;
    }

    /**
     * Position in this array is the bit number: the kind at index i sets 1 << i. So 84 gives 0x1,
     * 94 gives 0x2, and 97 at index 11 gives 0x800.
     */
    private static final int[] MODIFIER_KINDS = {84, 94, 100, 86, 75, 104, 98, 101, 83, 99, 95, 97};

    /**
     * The class-file access bits of a declaration's modifiers (public 1, private 2 ... strictfp
     * 0x800); an interface adds 0x200 and 0x400, and members of interfaces are public.
     */
    public int getAccessFlags(int declaration) {
        int kind = getOpcode(declaration);
        // A kind-194 node takes the modifiers from its parent's child 0; every other kind reads
        // its own child 0.
        int modifiers = kind == 194 ? getChild(getNext(declaration), 0) : getChild(declaration, 0);
        int flags = 0;
        // Each modifier child is matched against the table: kinds 94 and 75 set bits 1 and 4,
        // giving 0x12, and kinds not in the table add nothing.
        for (int i = 0; i < getChildCount(modifiers); i++) {
            int k = getOpcode(getChild(modifiers, i));
            for (int bit = 0; bit < MODIFIER_KINDS.length; bit++) {
                if (MODIFIER_KINDS[bit] == k) flags |= 1 << bit;
            }
        }
        // Kinds 121, 129 and 228 add 0x200 and 0x400 together; getSuperclass also treats 121 and
        // 228 as having no superclass.
        if (kind == 121 || kind == 129 || kind == 228) flags |= 0x600;
        if (kind == 220 || kind == 222 || kind == 227) flags |= 0x4000;
        // Bit 1 is added when isPublic(modifiers) holds, except for kinds 120, 121 and 220, whose
        // public bit comes only from their own modifier children.
        if (isPublic(modifiers) && !(kind == 120 || kind == 121 || kind == 220)) flags |= 1;
        return flags;
    }

    /** The extends clause of a type declaration: 'extends' and the types, commas between. */
    public int getTypeList(int declaration) {
        return getChild(declaration, 4);
    }

    /** The implements clause of a type declaration. */
    public int getInterfaceList(int declaration) {
        return getChild(declaration, 5);
    }

    /** The type a class extends, or -1. */
    public int getSuperclass(int declaration) {
        // The extends list is child 4; its child 1 is taken as the superclass only when the list
        // has more than one child and the declaration is not kind 121 or 228.
        int list = getChild(declaration, 4);
        return getChildCount(list) > 1 && getOpcode(declaration) != 121 && getOpcode(declaration) != 228 ? getChild(list, 1) : -1;
    }
}
