/*
 * Resolves the types a generic method call produces and decides whether argument types fit a
 * method's parameters, either inferring or accepting bindings for the method's type parameters.
 * The public entry points at the end first normalise the context with resolveType, then hand off
 * to the inner Checker when the method has type parameters; resolveAt always hands off.
 * Checker.bindArgs compares each argument with its parameter through covers, coversInverse and
 * sameOrEqual, which record lower, upper and exact bounds per type variable. propagate then picks
 * one binding per variable, and checkAll tests the bindings against the declared bounds. resolve
 * substitutes the bindings into a return, parameter or exception type. Checker's maps belong to
 * one instance per resolver and keep their contents between calls, so each pass relies on bindArgs
 * clearing the maps it is about to fill.
 */
import java.io.IOException;

/**
 * Builds the argument-driven resolution entry points on the lattice's type queries; none of them
 * infers anything until ctx has gone through resolveType.
 */
public abstract class ParseResolver extends TypeLattice {
    /**
     * Copy of the strict constructor flag, read only through isStrict. fitsExact, fitsBelow and
     * fitsAbove use it to choose between normalising a type with resolvePrimitive and rejecting
     * open types outright.
     */
    private final boolean strict2;
    private final boolean verbose;
    /**
     * One Checker per resolver, so every resolution call on this resolver reads and writes the
     * same bound maps.
     */
    private Checker checker = new Checker();

    /**
     * Static accessor the inner Checker uses to read strict2 from its enclosing resolver.
     */
    public static boolean isStrict(ParseResolver r) { return r.strict2; }

    // Infers bindings for a target's free type parameters from the given argument types
    private final class Checker {
        private ParseResolver outer = ParseResolver.this;
        /**
         * Type variables of the current target, taken from getTypeVariableSet. Only variables in
         * this set gain recorded bounds; any other variable is compared by plain compatibility or
         * identity.
         */
        private IntHashSet reached;
        /**
         * Per variable, how many times it appears directly as a type argument of a parameterized
         * parameter type, or 2 once it is found nested in a non-parameterized parameter type.
         * Example: parameters List-of-T and Map-of-T-T give T a count of 3.
         */
        private IntMap marks = new IntMap();
        /**
         * Variable to chosen binding. It is filled from explicit type arguments or by propagate,
         * and read by resolve, resolveIn's kind test and checkAll.
         */
        private IntMap resolved = new IntMap();
        /**
         * Variable to the argument flag stored by recordBound. resolve copies this flag onto the
         * substituted argument, and checkBound and resolveIn treat kind 4 specially.
         */
        private IntMap kinds = new IntMap();
        /**
         * lowerBounds holds types an argument must accept (from fitsAbove), upperBounds holds
         * types it must fit under (from fitsBelow), and exactBounds holds at most one fixed type
         * per variable (from fitsExact).
         */
        private IntIntMultiMap lowerBounds = new IntIntMultiMap();
        private IntIntMultiMap upperBounds = new IntIntMultiMap();
        private IntIntMultiMap exactBounds = new IntIntMultiMap();

        /**
         * Once binding succeeds, substitutes the bindings into the type getExceptionTypeIn gives
         * for index k. An argument count that differs from the parameter count, or a failed
         * binding, throws LoadException.
         */
        public int resolveAt(int t, int ctx, int k, int[] args, int argOff, int argc,
                             int[] extra, int extraOff, int extraLen) throws LoadException {
            if (argc != outer.getParameterCount(t))
                throw new LoadException();
            if (!bindArgs(t, ctx, args, argc, argOff, extra, extraOff, extraLen))
                throw new LoadException();
            return resolve(outer.getExceptionTypeIn(t, k, ctx));
        }

        /**
         * Same arity and binding steps as resolveAt, but the substitution target is the return
         * type in ctx.
         */
        public int resolveIn(int t, int ctx, int[] args, int argOff, int argc,
                             int[] extra, int extraOff, int extraLen) throws LoadException {
            if (argc != outer.getParameterCount(t))
                throw new LoadException();
            if (!bindArgs(t, ctx, args, argc, argOff, extra, extraOff, extraLen))
                throw new LoadException();
            int found = outer.getReturnTypeIn(t, ctx);
            // A result with kind 4 is returned as getErasure(found), without substitution.
            if (kinds.containsKey(found) && kinds.get(found) == 4)
                return outer.getErasure(found);
            return resolve(found);
        }

        /**
         * Same as resolveAt, but substitutes into parameter k's type in ctx.
         */
        public int resolveFrom(int t, int ctx, int[] args, int argOff, int argc,
                               int k, int[] extra, int extraOff, int extraLen) throws LoadException {
            if (argc != outer.getParameterCount(t))
                throw new LoadException();
            if (!bindArgs(t, ctx, args, argc, argOff, extra, extraOff, extraLen))
                throw new LoadException();
            return resolve(outer.getParameterTypeIn(t, ctx, k));
        }

        /**
         * Boolean form of the binding step. A LoadException thrown anywhere inside reports no
         * match instead of propagating.
         */
        public boolean matches(int t, int ctx, int[] args, int argOff, int argc,
                               int[] extra, int extraOff, int extraLen) {
            try {
                if (argc != outer.getParameterCount(t))
                    return false;
                if (!bindArgs(t, ctx, args, argc, argOff, extra, extraOff, extraLen))
                    return false;
                // In inference mode bindArgs has already passed every argument through covers, so
                // success there is enough. With explicit type arguments bindArgs only checked
                // bounds, so the loop below re-checks each argument against its substituted
                // parameter type.
                if (extraLen == 0)
                    return true;
                for (int p = 0; p < argc; p++) {
                    int r = resolve(outer.getParameterTypeIn(t, ctx, p));
                    if (!outer.isSameOrCompatible(outer.resolveType(args[p + argOff]), r))
                        return false;
                }
                return true;
            } catch (LoadException e) {
                return false;
            }
        }

        /**
         * Substitutes current bindings recursively. A bound variable is replaced, an unbound one
         * is kept, parameterized types and arrays are rebuilt from resolved parts, and any other
         * type comes back unchanged. Example: an argument list of [T] with flags [0], where T is
         * bound to X and has kind 2, becomes [X] with flags [2].
         */
        private int resolve(int t) throws LoadException {
            if (outer.isTypeVariable(t)) {
                if (resolved.containsKey(t))
                    return resolved.get(t);
                return t;
            } else if (outer.isParameterized(t)) {
                int[] children = outer.getTypeArguments(t);
                int[] variances = outer.getArgumentFlags(t);
                int[] newChildren = new int[children.length];
                int[] newVariances = new int[children.length];
                for (int p = 0; p < children.length; p++) {
                    newChildren[p] = resolve(children[p]);
                    newVariances[p] = variances[p];
                    if (kinds.containsKey(children[p]))
                        newVariances[p] = kinds.get(children[p]);
                }
                // The raw type stays as it was; only the arguments and their flags change.
                return outer.createParameterized(outer.getRawType(t), newChildren, newVariances);
            } else if (outer.isArray(t)) {
                // The array kind is copied unchanged; only the component type is substituted.
                return outer.createArray(resolve(outer.getComponentType(t)), outer.getArrayKind(t));
            }
            return t;
        }

        /**
         * Runs in one of two modes. When extraLen is above zero, the explicit type arguments
         * become the bindings directly. Otherwise bindings are inferred from the arguments.
         * Returns false rather than throwing for mismatches, and both modes end with checkAll.
         */
        private boolean bindArgs(int t, int ctx, int[] args, int argc,
                                 int argOff, int[] extra, int extraOff, int extraLen) throws LoadException {
            if (extraLen > 0) {
                // The number of explicit type arguments must equal the method's type-parameter
                // count.
                if (outer.getMethodTypeParameterCount(t) != extraLen)
                    return false;
                // reached is set in this mode too because checkBound consults it.
                reached = outer.getTypeVariableSet(t);
                resolved.clear();
                kinds.clear();
                // Binds method type parameter p to extra[extraOff + p], in declaration order.
                for (int p = 0; p < extraLen; p++)
                    resolved.put(outer.getMethodTypeParameter(t, p), extra[extraOff + p]);
                return checkAll(t, ctx);
            }
            try {
                reached = outer.getTypeVariableSet(t);
                // Inference starts from empty bound, kind and mark maps, so nothing from an
                // earlier call can leak into this one.
                lowerBounds.clear();
                upperBounds.clear();
                exactBounds.clear();
                kinds.clear();
                marks.clear();
                int w = outer.getParameterCount(t);
                reached.iterator.clear();
                // Counts how each reached variable occurs across all parameter types. recordBound
                // later accepts a variable only if its count ended at exactly 1.
                while (reached.iterator.hasNext()) {
                    int node = reached.iterator.next();
                    for (int p = 0; p < w; p++) {
                        int c = outer.getParameterTypeIn(t, ctx, p);
                        if (outer.isParameterized(c)) {
                            int[] heads = outer.getTypeArguments(c);
                            for (int q = 0; q < heads.length; q++) {
                                if (node == heads[q]) {
                                    if (!marks.containsKey(node))
                                        marks.put(node, 0);
                                    marks.put(node, marks.get(node) + 1);
                                }
                            }
                        } else if (outer.containsType(c, node)) {
                            // Overwrites any count, so one nested occurrence makes the variable
                            // ineligible for recordBound.
                            marks.put(node, 2);
                        }
                    }
                }
                // Each argument is normalised and checked against its declared parameter with
                // covers. That check records bounds as a side effect, and the first argument that
                // does not fit fails the binding.
                for (int p = 0; p < w; p++) {
                    int c = outer.getParameterTypeIn(t, ctx, p);
                    if (!covers(outer.resolveType(args[p + argOff]), c))
                        return false;
                }
            } catch (LoadException e) {
                return false;
            }
            // Bindings are chosen only after every argument fits, then validated against the
            // variables' declared bounds.
            return propagate() && checkAll(t, ctx);
        }

        /**
         * Tests whether argument type left fits parameter type right, recording bounds for reached
         * variables along the way. A left value of 10 is accepted against any right for which
         * isValid holds.
         */
        private boolean covers(int left, int right) {
            if (left == 10)
                return outer.isValid(right);
            if (left == right)
                return true;
            if (outer.isTypeVariable(right)) {
                // For a reached variable, left becomes a lower bound, provided it fits every upper
                // bound already recorded.
                if (reached.contains(right))
                    return fitsAbove(right, left);
                return outer.isSameOrCompatible(left, right);
            } else if (outer.isParameterized(right)) {
                if (outer.isParameterized(left)) {
                    // Same raw type: each type-argument pair is compared according to the left and
                    // right flags.
                    int head = outer.getRawType(right);
                    if (head == outer.getRawType(left)) {
                        int[] rightArgs = outer.getTypeArguments(right);
                        int[] leftArgs = outer.getTypeArguments(left);
                        int[] rightVars = outer.getArgumentFlags(right);
                        int[] leftVars = outer.getArgumentFlags(left);
                        for (int p = 0; p < rightArgs.length; p++) {
                            switch (leftVars[p]) {
                            case 0:
                                // Left flag 0: a right flag of 0 requires equality, 2 or 3 recurse
                                // with covers, and 4 recurses with coversInverse.
                                switch (rightVars[p]) {
                                case 0:
                                    if (!sameOrEqual(leftArgs[p], rightArgs[p]))
                                        return false;
                                    break;
                                case 2:
                                case 3:
                                    if (!covers(leftArgs[p], rightArgs[p]))
                                        return false;
                                    break;
                                case 4:
                                    if (!coversInverse(leftArgs[p], rightArgs[p]))
                                        return false;
                                    break;
                                }
                                break;
                            case 2:
                            case 3:
                                // Left flag 2 or 3 against right flag 0 is accepted only for a
                                // reached variable that passes recordBound. The exact-bound result
                                // for this position is then returned, and later positions are not
                                // compared.
                                switch (rightVars[p]) {
                                case 0:
                                    if (!outer.isTypeVariable(rightArgs[p]) || !reached.contains(rightArgs[p]))
                                        return false;
                                    if (!recordBound(rightArgs[p], leftVars[p]))
                                        return false;
                                    return fitsExact(rightArgs[p], leftArgs[p]);
                                case 4:
                                    return false;
                                case 2:
                                case 3:
                                    if (!covers(leftArgs[p], rightArgs[p]))
                                        return false;
                                    break;
                                }
                                break;
                            case 4:
                                // Left flag 4 mirrors the branch above, except that right flags 2
                                // and 3 accept only the object type.
                                switch (rightVars[p]) {
                                case 0:
                                    if (!outer.isTypeVariable(rightArgs[p]) || !reached.contains(rightArgs[p]))
                                        return false;
                                    if (!recordBound(rightArgs[p], leftVars[p]))
                                        return false;
                                    return fitsExact(rightArgs[p], leftArgs[p]);
                                case 2:
                                case 3:
                                    try {
                                        return rightArgs[p] == outer.getObjectType();
                                    } catch (LoadException e) {
                                    }
                                    // A LoadException from getObjectType leads here, and
                                    // comparison continues with the next position.
                                    break;
                                case 4:
                                    if (!coversInverse(leftArgs[p], rightArgs[p]))
                                        return false;
                                    break;
                                }
                                break;
                            }
                        }
                        return true;
                    }
                    // Different raw types: walks left's supertypes. The right type itself, a class
                    // node equal to right's raw head, or the first parameterized supertype with
                    // that head decides the result; the last case substitutes it against left and
                    // compares again.
                    IntHashSet supers = outer.getClassSupertypes(left);
                    supers.iterator.clear();
                    while (supers.iterator.hasNext()) {
                        int node = supers.iterator.next();
                        if (node == right)
                            return true;
                        if (outer.isClass(node)) {
                            if (node == head)
                                return true;
                        } else if (outer.getRawType(node) == head) {
                            try {
                                return covers(outer.substitute(node, left, true), right);
                            } catch (LoadException e) {
                            }
                        }
                    }
                    // Reached when no supertype matched, or when every substitution threw.
                    return outer.isSameOrCompatible(left, right);
                } else if (outer.isClass(left)) {
                    // Non-parameterized class argument: several shortcuts accept first. After
                    // that, the first parameterized supertype sharing right's raw type decides the
                    // result through covers.
                    if (left == outer.getRawType(right))
                        return true;
                    if (outer.isCompatibleArgs(left, right))
                        return true;
                    if (outer.isCompatibleArgs(left, outer.getRawType(right)))
                        return true;
                    if (outer.isRaw(left) && outer.extendsType(left, outer.getRawType(right)))
                        return true;
                    IntHashSet bounds = outer.getClassSupertypes(left);
                    bounds.iterator.clear();
                    while (bounds.iterator.hasNext()) {
                        int node = bounds.iterator.next();
                        if (node == right)
                            return true;
                        if (outer.isParameterized(node) && outer.getRawType(node) == outer.getRawType(right))
                            return covers(node, right);
                    }
                    return outer.isSameOrCompatible(left, right);
                } else if (outer.isIntersection(left)) {
                    // Intersection argument: the first member whose erasure is compatible with
                    // right's erasure decides the result.
                    int count = outer.getIntersectionSize(left);
                    for (int p = 0; p < count; p++) {
                        try {
                            int member = outer.getIntersectionBound(left, p);
                            if (outer.isSameOrCompatible(outer.getErasure(member), outer.getErasure(right)))
                                return covers(member, right);
                        } catch (LoadException e) {
                        }
                    }
                    return outer.isSameOrCompatible(left, right);
                } else if (outer.isTypeVariable(left)) {
                    // Type-variable argument: works like the intersection case over its bounds,
                    // but fails outright when no bound's erasure fits.
                    int count = outer.boundCount(left);
                    for (int p = 0; p < count; p++) {
                        try {
                            int bound = outer.boundAt(left, p);
                            if (outer.isSameOrCompatible(outer.getErasure(bound), outer.getErasure(right)))
                                return covers(bound, right);
                        } catch (LoadException e) {
                        }
                    }
                    return false;
                }
                return outer.isSameOrCompatible(left, right);
            } else if (outer.isArray(right)) {
                if (outer.isArray(left)) {
                    int leftBound = outer.getComponentType(left);
                    int rightBound = outer.getComponentType(right);
                    int leftKind = outer.getArrayKind(left);
                    int rightKind = outer.getArrayKind(right);
                    // Either component failing isValid rejects the pair before the kind tables are
                    // consulted.
                    if (!outer.isValid(leftBound))
                        return false;
                    if (!outer.isValid(rightBound))
                        return false;
                    // Left kind 5 is handled like 0, and right kind 5 like 2. Combinations not
                    // listed fall to the final false; for example, left kind 2 against right kind
                    // 0 is rejected.
                    switch (leftKind) {
                    case 0: case 5:
                        switch (rightKind) {
                        case 0:
                            return sameOrEqual(leftBound, rightBound);
                        case 2: case 5:
                            return covers(leftBound, rightBound);
                        case 4:
                            return coversInverse(leftBound, rightBound);
                        }
                        break;
                    case 2:
                        switch (rightKind) {
                        case 2: case 5:
                            return covers(leftBound, rightBound);
                        case 4: case 0:
                            return false;
                        }
                        break;
                    case 4:
                        switch (rightKind) {
                        case 0:
                            return false;
                        case 2: case 5:
                            // Left kind 4 against right kind 2 or 5 is accepted only when right's
                            // component is the object type; a LoadException rejects it.
                            try {
                                return rightBound == outer.getObjectType();
                            } catch (LoadException e) {
                                return false;
                            }
                        case 4:
                            return coversInverse(leftBound, rightBound);
                        }
                        break;
                    }
                    return false;
                }
                return false;
            }
            // Any other parameter type is decided by plain compatibility.
            return outer.isSameOrCompatible(left, right);
        }

        /**
         * Mirror of covers with the direction reversed: left must be accepted by right. Reached
         * variables get an upper bound through fitsBelow, and the compatibility fallbacks test
         * right against left.
         */
        private boolean coversInverse(int left, int right) {
            if (left == 10)
                return outer.isValid(right);
            if (left == right)
                return true;
            if (outer.isTypeVariable(right)) {
                if (reached.contains(right))
                    return fitsBelow(right, left);
                return outer.isSameOrCompatible(right, left);
            } else if (outer.isParameterized(right)) {
                if (outer.isParameterized(left)) {
                    int head = outer.getRawType(right);
                    int leftHead = outer.getRawType(left);
                    if (head == leftHead) {
                        int[] rightArgs = outer.getTypeArguments(right);
                        int[] leftArgs = outer.getTypeArguments(left);
                        int[] rightVars = outer.getArgumentFlags(right);
                        int[] leftVars = outer.getArgumentFlags(left);
                        for (int p = 0; p < rightArgs.length; p++) {
                            // The outer switch is on the right flag here, the opposite of covers,
                            // and flag 4 on either side sends the pair back to covers.
                            switch (rightVars[p]) {
                            case 0:
                                switch (leftVars[p]) {
                                case 0:
                                    if (!sameOrEqual(leftArgs[p], rightArgs[p]))
                                        return false;
                                    break;
                                case 2:
                                case 3:
                                    if (!coversInverse(leftArgs[p], rightArgs[p]))
                                        return false;
                                    break;
                                case 4:
                                    if (!covers(leftArgs[p], rightArgs[p]))
                                        return false;
                                    break;
                                }
                                break;
                            case 2:
                            case 3:
                                switch (leftVars[p]) {
                                case 0:
                                case 4:
                                    return false;
                                case 2:
                                case 3:
                                    if (!coversInverse(leftArgs[p], rightArgs[p]))
                                        return false;
                                    break;
                                }
                                break;
                            case 4:
                                switch (leftVars[p]) {
                                case 0:
                                    return false;
                                case 2:
                                case 3:
                                    // Right flag 4 against left flag 2 or 3 is accepted only when
                                    // left's argument is the object type. A LoadException moves on
                                    // to the next position.
                                    try {
                                        return leftArgs[p] == outer.getObjectType();
                                    } catch (LoadException e) {
                                    }
                                    break;
                                case 4:
                                    if (!covers(leftArgs[p], rightArgs[p]))
                                        return false;
                                    break;
                                }
                                break;
                            }
                        }
                        return true;
                    }
                    // Different raw types: walks the parameter side's supertypes for left's raw
                    // head, then substitutes and compares again.
                    IntHashSet supers = outer.getClassSupertypes(right);
                    supers.iterator.clear();
                    while (supers.iterator.hasNext()) {
                        int node = supers.iterator.next();
                        if (node == left)
                            return true;
                        if (outer.isClass(node)) {
                            if (node == leftHead)
                                return true;
                        } else if (outer.getRawType(node) == leftHead) {
                            try {
                                return coversInverse(left, outer.substitute(node, right, true));
                            } catch (LoadException e) {
                            }
                        }
                    }
                    return outer.isSameOrCompatible(right, left);
                } else if (outer.isClass(left)) {
                    if (left == outer.getRawType(right))
                        return true;
                    IntHashSet supers = outer.getClassSupertypes(right);
                    supers.iterator.clear();
                    while (supers.iterator.hasNext()) {
                        int node = supers.iterator.next();
                        if (node == left)
                            return true;
                        if (outer.isClass(node)) {
                            if (node == left)
                                return true;
                        } else if (outer.getRawType(node) == left) {
                            try {
                                return coversInverse(left, outer.substitute(node, right, true));
                            } catch (LoadException e) {
                            }
                        }
                    }
                    return outer.isSameOrCompatible(right, left);
                }
                return outer.isSameOrCompatible(right, left);
            } else if (outer.isArray(right)) {
                if (outer.isArray(left)) {
                    int leftBound = outer.getComponentType(left);
                    int rightBound = outer.getComponentType(right);
                    int leftKind = outer.getArrayKind(left);
                    int rightKind = outer.getArrayKind(right);
                    if (!outer.isValid(leftBound))
                        return false;
                    if (!outer.isValid(rightBound))
                        return false;
                    // The array tables mirror covers with left and right swapped. Unlisted kind
                    // pairs, or a LoadException for left kind 2 or 5 against right kind 4, end in
                    // false.
                    switch (rightKind) {
                    case 0: case 5:
                        switch (leftKind) {
                        case 0:
                            return sameOrEqual(leftBound, rightBound);
                        case 2: case 5:
                            return coversInverse(leftBound, rightBound);
                        case 4:
                            return covers(leftBound, rightBound);
                        }
                        break;
                    case 2:
                        switch (leftKind) {
                        case 2: case 5:
                            return coversInverse(leftBound, rightBound);
                        case 4: case 0:
                            return false;
                        }
                        break;
                    case 4:
                        switch (leftKind) {
                        case 0:
                            return false;
                        case 2: case 5:
                            try {
                                return leftBound == outer.getObjectType();
                            } catch (LoadException e) {
                            }
                            break;
                        case 4:
                            return covers(leftBound, rightBound);
                        }
                        break;
                    }
                    return false;
                }
                return outer.isSameOrCompatible(right, left);
            }
            return outer.isSameOrCompatible(right, left);
        }

        /**
         * Invariant comparison. A reached variable must take left as its exact bound. An unreached
         * variable matches only itself. Arrays compare their components without looking at kinds.
         * Parameterized types need the same raw type and, position by position, equal flags and
         * equal arguments.
         */
        private boolean sameOrEqual(int left, int right) {
            if (left == 10)
                return outer.isValid(right);
            if (left == right)
                return true;
            if (outer.isTypeVariable(right)) {
                if (reached.contains(right))
                    return fitsExact(right, left);
                return left == right;
            } else if (outer.isArray(right)) {
                if (outer.isArray(left))
                    return sameOrEqual(outer.getComponentType(left), outer.getComponentType(right));
                return false;
            } else if (outer.isParameterized(right)) {
                if (outer.isParameterized(left) && outer.getRawType(right) == outer.getRawType(left)) {
                    int[] leftArgs = outer.getTypeArguments(left);
                    int[] rightArgs = outer.getTypeArguments(right);
                    int[] rightVars = outer.getArgumentFlags(right);
                    int[] leftVars = outer.getArgumentFlags(left);
                    for (int p = 0; p < leftArgs.length; p++) {
                        if (rightVars[p] != leftVars[p])
                            return false;
                        if (!sameOrEqual(leftArgs[p], rightArgs[p]))
                            return false;
                    }
                    return true;
                }
                return false;
            } else {
                return left == right;
            }
        }

        /**
         * Accepts a variable only if its occurrence count is exactly 1, since 0 is never stored;
         * the flag is then kept as its kind. Example: a count of 2 from a nested occurrence is
         * refused.
         */
        private boolean recordBound(int node, int kind) {
            if (!marks.containsKey(node) || marks.get(node) > 1)
                return false;
            kinds.put(node, kind);
            return true;
        }

        /**
         * Fixes type as the variable's exact bound. A type value of 10 is accepted without
         * recording anything. An existing exact bound must equal type. Otherwise every recorded
         * lower bound must be compatible with type and type compatible with every upper bound,
         * after which both lists are dropped and type is stored. Example: lower A and upper B with
         * type C require both A to C and C to B.
         */
        private boolean fitsExact(int node, int type) {
            if (type == 10)
                return true;
            if (ParseResolver.isStrict(outer))
                type = outer.resolvePrimitive(type);
            else if (outer.isOpen(type))
                return false;
            if (exactBounds.containsKey(node))
                return exactBounds.get(node) == type;
            lowerBounds.iterator.start(node);
            int lower;
            while (true) {
                // Lower bounds are checked first. Once they run out, the upper bounds are checked;
                // a failure in either list returns false and leaves the maps unchanged.
                if (!lowerBounds.iterator.hasNext()) {
                    lowerBounds.removeKey(node);
                    upperBounds.iterator.start(node);
                    while (true) {
                        int upper;
                        if (!upperBounds.iterator.hasNext()) {
                            upperBounds.removeKey(node);
                            exactBounds.put(node, type);
                            return true;
                        }
                        upper = upperBounds.iterator.current();
                        if (!outer.isSameOrCompatible(type, upper))
                            return false;
                    }
                }
                lower = lowerBounds.iterator.current();
                if (!outer.isSameOrCompatible(lower, type))
                    return false;
            }
        }

        /**
         * Records type as an upper bound. It must be accepted by an existing exact bound, or else
         * every lower bound must be compatible with it.
         */
        private boolean fitsBelow(int node, int type) {
            if (type == 10)
                return true;
            if (ParseResolver.isStrict(outer))
                type = outer.resolvePrimitive(type);
            else if (outer.isOpen(type))
                return false;
            if (exactBounds.containsKey(node))
                return outer.isSameOrCompatible(exactBounds.get(node), type);
            lowerBounds.iterator.start(node);
            int lower;
            do {
                if (!lowerBounds.iterator.hasNext()) {
                    upperBounds.putUnique(node, type);
                    return true;
                }
                lower = lowerBounds.iterator.current();
            } while (outer.isSameOrCompatible(lower, type));
            return false;
        }

        /**
         * Records type as a lower bound. It must fit an existing exact bound, or else every upper
         * bound must accept it.
         */
        private boolean fitsAbove(int node, int type) {
            if (type == 10)
                return true;
            if (ParseResolver.isStrict(outer))
                type = outer.resolvePrimitive(type);
            else if (outer.isOpen(type))
                return false;
            if (exactBounds.containsKey(node))
                return outer.isSameOrCompatible(type, exactBounds.get(node));
            upperBounds.iterator.start(node);
            int upper;
            do {
                if (!upperBounds.iterator.hasNext()) {
                    lowerBounds.putUnique(node, type);
                    return true;
                }
                upper = upperBounds.iterator.current();
            } while (outer.isSameOrCompatible(type, upper));
            return false;
        }

        /**
         * Picks one binding per reached variable, starting from getBound(node). An exact bound
         * wins. With no lower bound, a single upper bound is used, or among several the one
         * compatible with all the others. One lower bound is taken as is, and several are joined.
         * Every reached variable ends with an entry in resolved.
         */
        private boolean propagate() {
            resolved.clear();
            reached.iterator.clear();
            while (reached.iterator.hasNext()) {
                int node = reached.iterator.next();
                int chosen = outer.getBound(node);
                int result = chosen;
                if (exactBounds.containsKey(node)) {
                    result = exactBounds.get(node);
                } else if (lowerBounds.countKey(node) == 0) {
                    if (upperBounds.countKey(node) == 1) {
                        result = upperBounds.get(node);
                    } else if (upperBounds.countKey(node) > 1) {
                        upperBounds.iterator.start(node);
                        // This first hasNext positions the walk on the first upper bound, so the
                        // loop below compares from the second one onward.
                        upperBounds.iterator.hasNext();
                        result = upperBounds.iterator.current();
                        while (upperBounds.iterator.hasNext()) {
                            int bound = upperBounds.iterator.current();
                            // A bound compatible with the current choice is narrower and replaces
                            // it. An incomparable pair fails propagation. Example: uppers A then
                            // B, with B compatible with A, give B.
                            if (outer.isSameOrCompatible(bound, result)) {
                                result = bound;
                            } else if (!outer.isSameOrCompatible(result, bound)) {
                                return false;
                            }
                        }
                    }
                } else if (lowerBounds.countKey(node) == 1) {
                    result = lowerBounds.get(node);
                } else if (lowerBounds.countKey(node) > 1) {
                    // Several lower bounds. If any is a wildcard, all must be wildcards of one
                    // depth. A non-wildcard mixed in, a depth mismatch, or an open upper bound at
                    // depth 1 sets the result to errorType. That skips the join below, because the
                    // result is marked as failed. A LoadException here keeps whatever result
                    // was reached so far.
                    try {
                        // wildDepth of -1 means no array bound has been seen yet. wildFlag notes
                        // an array with an open element type, and mixed notes a conflict found
                        // during the scan.
                        int wildDepth = -1;
                        int wildFlag = 0;
                        boolean mixed = false;
                        lowerBounds.iterator.start(node);
                        while (lowerBounds.iterator.hasNext()) {
                            int bound = lowerBounds.iterator.current();
                            if (outer.isArray(bound)) {
                                // For an array whose element type is open, the counted depth drops
                                // by one. A drop to zero, a depth that differs from an earlier
                                // array bound, or a non-array after an array each sets the result
                                // to the object type.
                                int depth = outer.getArrayDepth(bound);
                                if (outer.isOpen(outer.getElementType(bound))) {
                                    wildFlag = 1;
                                    if (--depth == 0) {
                                        result = outer.getObjectType();
                                        mixed = true;
                                    }
                                }
                                if (wildDepth != -1 && wildDepth != depth) {
                                    result = outer.getObjectType();
                                    mixed = true;
                                }
                                wildDepth = depth;
                            } else if (wildDepth != -1) {
                                result = outer.getObjectType();
                                mixed = true;
                            }
                        }
                        // A result still equal to chosen is read as "no bound taken yet". When
                        // nothing conflicted and open arrays were seen, the result is the object
                        // type wrapped in wildDepth arrays of kind 0. Example: two bounds of depth
                        // 2 with open elements give an array of the object type.
                        if (result == chosen && !mixed) {
                            if (wildFlag != 0) {
                                result = outer.getObjectType();
                                for (int p = 0; p < wildDepth; p++)
                                    result = outer.createArray(result, 0);
                            } else {
                                // Otherwise array bounds are reduced to their element types and
                                // joined. A wider bound replaces the result, a narrower one is
                                // skipped, and an unrelated pair goes through leastUpperBound
                                // unless either side is open, which fails propagation.
                                lowerBounds.iterator.start(node);
                                while (lowerBounds.iterator.hasNext()) {
                                    int bound = lowerBounds.iterator.current();
                                    if (outer.isArray(bound))
                                        bound = outer.getElementType(bound);
                                    if (result == chosen) {
                                        result = bound;
                                    } else if (outer.isSameOrCompatible(result, bound)) {
                                        result = bound;
                                    } else if (outer.isSameOrCompatible(bound, result)) {
                                        // keep existing result
                                    } else {
                                        if (outer.isOpen(bound) || outer.isOpen(result))
                                            return false;
                                        result = outer.leastUpperBound(bound, result);
                                    }
                                }
                                // Wraps the joined element type back into as many kind-0 arrays as
                                // the array bounds had.
                                if (wildDepth != -1) {
                                    for (int p = 0; p < wildDepth; p++)
                                        result = outer.createArray(result, 0);
                                }
                            }
                        }
                    } catch (LoadException e) {
                    }
                }
                // Stored even when the block above ended early through a LoadException, keeping
                // whatever result had been reached.
                resolved.put(node, result);
            }
            return true;
        }

        /**
         * Walks every binding in resolved, pairing each key from next() with the value from
         * current(), and stops at the first binding that checkBound rejects.
         */
        private boolean checkAll(int t, int ctx) {
            resolved.iterator.clear();
            while (resolved.iterator.hasNext()) {
                if (!checkBound(t, ctx, resolved.iterator.next(), resolved.iterator.current()))
                    return false;
            }
            return true;
        }

        /**
         * Tests a binding against each declared bound of its variable after substituting the
         * current bindings into that bound. A bound that carries a recorded kind is refused, as is
         * a reached-variable bound for a variable that has a kind. A variable of kind 4 is checked
         * as the object type. A LoadException ends the check as accepted.
         */
        private boolean checkBound(int t, int ctx, int node, int type) {
            try {
                int count = outer.boundCount(node);
                for (int p = 0; p < count; p++) {
                    int arg = outer.getBound(node, ctx, p);
                    int resolvedArg = resolve(arg);
                    if (kinds.containsKey(arg))
                        return false;
                    if (reached.contains(arg) && kinds.containsKey(node))
                        return false;
                    // The replacement carries over to every later bound of this variable.
                    if (kinds.containsKey(node) && kinds.get(node) == 4)
                        type = outer.getObjectType();
                    if (!outer.isSameOrCompatible(type, resolvedArg))
                        return false;
                }
            } catch (LoadException e) {
            }
            return true;
        }
    }

    /**
     * Both constructors differ only in whether input is passed to the lattice; each copies strict
     * into strict2.
     */
    public ParseResolver(boolean permissive, boolean strict, boolean verbose,
                         PageCache pageCache, StringTable strings, BuildTask buildTask,
                         GraphClosure graph, InflatingFileInput input) throws IOException {
        super(permissive, strict, verbose, pageCache, strings, buildTask, graph, input);
        this.strict2 = strict;
        this.verbose = verbose;
    }

    public ParseResolver(boolean permissive, boolean strict, boolean verbose,
                         PageCache pageCache, StringTable strings, BuildTask buildTask,
                         GraphClosure graph) {
        super(permissive, strict, verbose, pageCache, strings, buildTask, graph);
        this.strict2 = strict;
        this.verbose = verbose;
    }

    /**
     * Unlike resolveIn and resolveFrom, this always goes through the checker, so arity is checked
     * even when the method has no type parameters.
     */
    public int resolveAt(int t, int ctx, int k, int[] args, int argOff, int argc,
                         int[] extra, int extraOff, int extraLen) throws LoadException {
        int resolved = resolveType(ctx);
        return checker.resolveAt(t, resolved, k, args, argOff, argc, extra, extraOff, extraLen);
    }

    public int resolveIn(int t, int ctx, int[] args, int argOff, int argc,
                         int[] extra, int extraOff, int extraLen) throws LoadException {
        int resolved = resolveType(ctx);
        // Without method type parameters, the return type in the resolved context is returned with
        // no argument checks.
        if (getMethodTypeParameterCount(t) > 0)
            return checker.resolveIn(t, resolved, args, argOff, argc, extra, extraOff, extraLen);
        return getReturnTypeIn(t, resolved);
    }

    public int resolveFrom(int t, int ctx, int[] args, int argOff, int argc,
                           int k, int[] extra, int extraOff, int extraLen) throws LoadException {
        int resolved = resolveType(ctx);
        // Same shortcut as resolveIn, applied to parameter k's type.
        if (getMethodTypeParameterCount(t) > 0)
            return checker.resolveFrom(t, resolved, args, argOff, argc, k, extra, extraOff, extraLen);
        return getParameterTypeIn(t, resolved, k);
    }

    /**
     * Decides applicability. It checks explicit type-argument count and arity (allowing varargs),
     * then direct compatibility for varargs methods and for non-generic methods; non-varargs
     * generic methods go to the checker instead. Any LoadException counts as not applicable.
     */
    public boolean matchesPrefix(int t, int ctx, int[] args, int argOff, int argc,
                                 int[] extra, int extraOff, int extraLen) {
        try {
            int resolved = resolveType(ctx);
            if (extraLen > 0 && getMethodTypeParameterCount(t) != extraLen)
                return false;
            int w = getParameterCount(t);
            // At least w - 1 arguments are required, and exactly w unless the method is varargs.
            // Example: with w = 3, a varargs method accepts 2 or more arguments, and a non-varargs
            // method accepts exactly 3.
            if (argc < w - 1)
                return false;
            if (argc != w && !isVarargs(t))
                return false;
            if (hasConflict(t, resolved, args, argOff, argc))
                return false;
            int c;
            if (isVarargs(t)) {
                // In the varargs path every fixed parameter is checked directly with
                // isSameOrCompatible, without type-parameter inference.
                for (int p = 0; p < w - 1; p++) {
                    c = getParameterTypeIn(t, resolved, p);
                    if (!isSameOrCompatible(resolveType(args[p + argOff]), c))
                        return false;
                }
                c = getParameterTypeIn(t, resolved, w - 1);
                if (!isArray(c))
                    return false;
                // With exactly w arguments, a last argument that fits the array type itself is
                // accepted as that array.
                if (w == argc && isSameOrCompatible(resolveType(args[w - 1 + argOff]), c))
                    return true;
                int bound = getComponentType(c);
                // Otherwise each trailing argument must fit the component type. Example: w = 2 and
                // argc = 4 checks arguments 1 to 3 against it; with argc = 1 the loop does not run
                // and the call matches.
                for (int p = w - 1; p < argc; p++) {
                    if (!isSameOrCompatible(resolveType(args[p + argOff]), bound))
                        return false;
                }
                return true;
            } else {
                // Generic non-varargs methods go through the checker, which binds and validates
                // the type parameters.
                if (getMethodTypeParameterCount(t) > 0)
                    return checker.matches(t, resolved, args, argOff, argc, extra, extraOff, extraLen);
                for (int p = 0; p < w; p++) {
                    c = getParameterTypeIn(t, resolved, p);
                    if (!isSameOrCompatible(resolveType(args[p + argOff]), c))
                        return false;
                }
                return true;
            }
        } catch (LoadException e) {
            return false;
        }
    }
}
