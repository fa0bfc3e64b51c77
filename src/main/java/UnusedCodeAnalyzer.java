/*
 * Finds symbols that cannot be reached from the project's entry points, members that could be
 * private and methods that could return void, and reports them per file through the reporter.
 * visitTree walks each selected file's bytecode tree and stores reference triples, override
 * quadruples and use pairs in flat int arrays whose freed slots are reused. applyChanges frees the
 * records of removed files and queues files for re-reporting. findUnused recomputes reachability
 * to a fixed point, derives the candidate flags, hashes them per owning file and reports again
 * only files whose hash changed since the previous completed run. The records and saved hashes can
 * be written with writeTo and restored by the second constructor, and subclasses supply
 * isCancelled, which findUnused polls between its phases.
 */
import java.io.IOException;

public abstract class UnusedCodeAnalyzer
{
    /**
     * Fills kept with the selected file ids each time applyChanges runs.
     */
    private final GraphClosure sink;
    /**
     * Interns the segments of qualified names in scanName.
     */
    private final StringTable names;
    /**
     * Answers every symbol query used here: kinds, owners, overrides, exports and source
     * positions, with symbols identified by int ids.
     */
    private final ExtendedSession project;
    /**
     * Decides per file whether declarations scanned in it become reachability seeds.
     */
    private final BuildTask entryPoints;
    private final PageCache context;
    /**
     * Receives the inspection results, labels and text pairs produced by findUnused.
     */
    private final ScreenLog reporter;

    /**
     * Flag arrays indexed by symbol id. findUnused grows them to fit the largest id it sees and
     * clears them on every run.
     */
    private boolean[] unreachable;
    private boolean[] reachable;
    private boolean[] voidCandidates;
    private boolean[] privateCandidates;
    private boolean[] deletable;
    private boolean[] written;

    /**
     * Per owning file, a hash of the flags from the latest findUnused (newHashes) and from the
     * previous completed run (savedHashes). A difference queues the file for re-reporting.
     */
    private IntLongHashMap2 newHashes;
    private IntLongHashMap2 savedHashes;
    /**
     * When false, findUnused returns null at once. initialize sets it, applyChanges sets it when a
     * set is non-empty, and only a completed run clears it.
     */
    private boolean dirty;

    /**
     * deleted holds the file ids whose messages must be cleared and reported again on the next
     * run. kept holds the file ids selected by sink, and references or overrides with an end
     * outside a kept file are not stored.
     */
    private IntHashSet deleted;
    private IntHashSet kept;

    /**
     * Triples (file, from, to), with one kind per triple kept in refKinds at index slot/3.
     * refCount is the number of ints in use, always a multiple of 3, and a triple whose first int
     * is -1 is free. firstFreeRef is the lowest slot that may be free, so addReference starts its
     * search there.
     */
    private int firstFreeRef;
    private int refCount;
    private int[] refs;
    private int[] refKinds;

    /**
     * Quadruples (file, from, to, implied): once from and to are both reachable, implied becomes
     * reachable. Freed entries hold -1 in the first int, as in refs.
     */
    private int firstFreeOverride;
    private int overrideCount;
    private int[] overrides;

    /**
     * Pairs (file, symbol) whose symbols seed reachability in findUnused. A -1 file marks a free
     * pair.
     */
    private int firstFreeFieldUse;
    private IntArrayList fieldUses;

    /**
     * Pairs (file, symbol) for the symbols scanNode resolves at declarations; findUnused checks
     * each of these symbols as a candidate. A -1 file marks a free pair.
     */
    private int firstFreeMethodUse;
    private IntArrayList methodUses;

    /**
     * Polled on each propagation pass and between the phases of findUnused. When it returns true,
     * findUnused returns null without clearing dirty, deleted or savedHashes, so the next call
     * repeats the whole run.
     */
    public abstract boolean isCancelled();

    /**
     * Starts with no saved hashes, so the first findUnused queues every file that ends up owning a
     * flagged symbol.
     */
    public UnusedCodeAnalyzer(StringTable names, BuildTask entryPoints,
      PageCache context, ExtendedSession project, ScreenLog reporter,
      GraphClosure sink)
    {
        this.sink = sink;
        this.names = names;
        this.project = project;
        this.context = context;
        this.entryPoints = entryPoints;
        this.reporter = reporter;

        initialize();

        firstFreeRef = 0;
        refCount = 0;
        // refs starts with room for 3000 triples, matching the 3000 slots of refKinds, and
        // overrides with room for 1000 quadruples.
        refs = new int[9000];
        refKinds = new int[3000];

        firstFreeOverride = 0;
        overrideCount = 0;
        overrides = new int[4000];

        firstFreeFieldUse = 0;
        fieldUses = new IntArrayList();

        firstFreeMethodUse = 0;
        methodUses = new IntArrayList();

        savedHashes = new IntLongHashMap2();
    }

    /**
     * Reads the records and saved hashes in exactly the order writeTo writes them, so the two must
     * change together. The free-slot pointers restart at 0, so the first add scans the records
     * before appending. Since newHashes starts empty and dirty is set, the first findUnused
     * compares fresh hashes against the restored ones and re-reports only the files that differ.
     */
    public UnusedCodeAnalyzer(StringTable names, BuildTask entryPoints,
      PageCache context, ExtendedSession project, ScreenLog reporter,
      GraphClosure sink, InflatingFileInput input)
      throws IOException
    {
        this.sink = sink;
        this.names = names;
        this.project = project;
        this.entryPoints = entryPoints;
        this.context = context;
        this.reporter = reporter;

        initialize();

        firstFreeRef = 0;
        refCount = input.readInt();
        refs = new int[refCount];
        for (int i = 0; i < refs.length; i++)
            refs[i] = input.readInt();
        // refKinds has one entry per triple, so its length is refCount / 3; for example, 30 ints
        // give 10 kinds.
        refKinds = new int[refCount / 3];
        for (int i = 0; i < refKinds.length; i++)
            refKinds[i] = input.readInt();

        firstFreeOverride = 0;
        overrideCount = input.readInt();
        overrides = new int[overrideCount];
        for (int i = 0; i < overrides.length; i++)
            overrides[i] = input.readInt();

        firstFreeFieldUse = 0;
        fieldUses = new IntArrayList(input);

        firstFreeMethodUse = 0;
        methodUses = new IntArrayList(input);

        savedHashes = new IntLongHashMap2(input);
    }

    /**
     * Shared by both constructors: it resets the per-run state, and each constructor then sets up
     * the stored records. The flag arrays start at 10000 entries.
     */
    private void initialize()
    {
        dirty = true;

        deleted = new IntHashSet();
        kept = new IntHashSet();
        newHashes = new IntLongHashMap2();

        unreachable = new boolean[10000];
        reachable = new boolean[10000];
        voidCandidates = new boolean[10000];
        privateCandidates = new boolean[10000];
        deletable = new boolean[10000];
        written = new boolean[10000];
    }

    /**
     * Writes each count followed by only the used part of its array, with freed -1 entries
     * included, in the order the second constructor reads them.
     */
    public void writeTo(DeflatingDataWriter out)
      throws IOException
    {
        out.writeInt(refCount);
        for (int i = 0; i < refCount; i++)
            out.writeInt(refs[i]);
        for (int i = 0; i < (refCount / 3); i++)
            out.writeInt(refKinds[i]);

        out.writeInt(overrideCount);
        for (int i = 0; i < overrideCount; i++)
            out.writeInt(overrides[i]);

        fieldUses.writeTo(out);
        methodUses.writeTo(out);
        savedHashes.write(out);
    }

    /**
     * Refreshes the selection and frees the records of removed files. kept is refreshed first
     * because the use pairs below are also freed when their file is no longer selected. Freed
     * slots are only marked -1 and never compacted, so the counts stay the same and later adds
     * refill the slots from the lowest freed position.
     */
    public void applyChanges(IntHashSet removed, IntHashSet added)
    {
        kept.clear();
        sink.collectSelected(kept);

        // Added files are only queued for reporting; their records come from later visitTree
        // calls.
        if (added.size() > 0) {
            dirty = true;
            deleted.addAllSet(added);
        }

        if (removed.size() > 0) {
            dirty = true;

            // A triple belongs to the file in its first int. Lowering firstFreeRef to the earliest
            // freed slot lets addReference reuse it: freeing the triple at slot 6 while the
            // pointer stands at 12 moves the pointer back to 6.
            for (int i = 0; i < refCount; i += 3) {
                if (removed.contains(refs[i])) {
                    if (firstFreeRef > i)
                        firstFreeRef = i;
                    refs[i] = -1;
                }
            }

            for (int i = 0; i < overrideCount; i += 4) {
                if (removed.contains(overrides[i])) {
                    if (firstFreeOverride > i)
                        firstFreeOverride = i;
                    overrides[i] = -1;
                }
            }

            // Unlike refs and overrides, use pairs are also dropped when their file has left the
            // selection.
            for (int i = 0; i < methodUses.size(); i += 2) {
                int file = methodUses.get(i);

                if (removed.contains(file) || !kept.contains(file)) {
                    if (firstFreeMethodUse > i)
                        firstFreeMethodUse = i;
                    methodUses.set(i, -1);
                }
            }

            for (int i = 0; i < fieldUses.size(); i += 2) {
                int file = fieldUses.get(i);

                if (removed.contains(file) || !kept.contains(file)) {
                    if (firstFreeFieldUse > i)
                        firstFreeFieldUse = i;
                    fieldUses.set(i, -1);
                }
            }
        }
    }

    /**
     * Records the references found in the nodes of a given file.
     * Visitation starts at the root node of the file.
     *
     * @param tree
     *   the tree of the file
     */
    public void visitTree(BytecodeNavigator tree)
    {
        // Trees of unselected files are not scanned. Scanning starts with scope -1, so
        // addReference drops any reference met before the first resolved declaration.
        if (kept.contains(tree.getDepth()))
            scanNode(tree, tree.getRoot(), -1);
    }

    /**
     * Recomputes reachability and reports unreachable fields, methods and
     * types, members that can be private and methods that can be void
     *
     * @return
     *   the files whose messages changed, or null if nothing is to be
     *   done or the scan was cancelled
     */
    public IntHashSet findUnused()
    {
        // Nothing has changed since the last completed run, so the caller gets null rather than an
        // empty set.
        if (!dirty)
            return(null);

        /*
         * Enlarge structures according to found indices
         */
        int max = 0;
        // Freed triples and quadruples are not skipped here, so their old ids can only enlarge
        // max. Growing to max * 3 / 2 leaves room for index max; for example, max 12000 gives
        // 18000 entries.
        for (int i = 0; i < refCount; i += 3) {
            if (refs[i + 1] > max)
                max = refs[i + 1]; /* from */
            if (refs[i + 2] > max)
                max = refs[i + 2]; /* to */
        }
        for (int i = 0; i < overrideCount; i += 4) {
            if (overrides[i + 1] > max)
                max = overrides[i + 1];
            if (overrides[i + 2] > max)
                max = overrides[i + 2];
            if (overrides[i + 3] > max)
                max = overrides[i + 3];
        }
        for (int i = 0; i < methodUses.size(); i += 2) {
            if (methodUses.get(i) != -1 && methodUses.get(i + 1) > max)
                max = methodUses.get(i + 1);
        }

        if (max >= unreachable.length)
            unreachable = new boolean[(max * 3) / 2];
        if (max >= reachable.length)
            reachable = new boolean[(max * 3) / 2];
        if (max >= voidCandidates.length)
            voidCandidates = new boolean[(max * 3) / 2];
        if (max >= privateCandidates.length)
            privateCandidates = new boolean[(max * 3) / 2];
        if (max >= deletable.length)
            deletable = new boolean[(max * 3) / 2];
        if (max >= written.length)
            written = new boolean[(max * 3) / 2];

        // Every flag is recomputed from scratch, because arrays that were not reallocated still
        // hold the previous run's results.
        for (int i = 0; i < unreachable.length; i++)
            unreachable[i] = false;
        for (int i = 0; i < reachable.length; i++)
            reachable[i] = false;
        for (int i = 0; i < voidCandidates.length; i++)
            voidCandidates[i] = false;
        for (int i = 0; i < privateCandidates.length; i++)
            privateCandidates[i] = false;
        for (int i = 0; i < deletable.length; i++)
            deletable[i] = false;
        for (int i = 0; i < written.length; i++)
            written[i] = false;

        /*
         * Unused code, part 1
         */
        for (int i = 0; i < fieldUses.size(); i += 2) {
            // Every symbol in a live field-use pair counts as reachable before propagation starts.
            if (fieldUses.get(i) != -1)
                reachable[fieldUses.get(i + 1)] = true;
        }

        boolean changed;
        // Repeats full passes until one adds nothing. The loop ends because every pass that
        // continues sets at least one more flag.
        do {
            if (isCancelled())
                return(null);

            /*
             * Propagate reachability
             */
            changed = false;
            for (int i = 0, k = 0; i < refCount; i += 3, k++) {
                if (refs[i] == -1)
                    continue;

                // A reference carries reachability from its source to its target, except kind 2
                // references, which never do.
                if (reachable[refs[i + 1]] && !reachable[refs[i + 2]] &&
                  refKinds[k] != 2) {
                    reachable[refs[i + 2]] = true;
                    changed = true;
                }
            }

            for (int i = 0; i < overrideCount; i += 4) {
                if (overrides[i] == -1)
                    continue;

                // An override makes implied reachable only when both from and to are. For example,
                // with from 5 and to 9 reachable, implied 12 becomes reachable, and the next pass
                // spreads it further along refs.
                if (reachable[overrides[i + 1]] &&
                  reachable[overrides[i + 2]] && !reachable[overrides[i + 3]]) {
                    reachable[overrides[i + 3]] = true;
                    changed = true;
                }
            }
        } while (changed);

        /*
         * Unused code, part 2
         */
        for (int i = 0; i < methodUses.size(); i += 2) {
            // A symbol recorded at a declaration that propagation never reached is unreachable.
            if (methodUses.get(i) != -1 && !reachable[methodUses.get(i + 1)])
                unreachable[methodUses.get(i + 1)] = true;
        }

        if (isCancelled())
            return(null);

        /*
         * Unused code, part 3
         */
        for (int i = 0; i < unreachable.length; i++) {
            // A method must be neither exported nor abstract, and its owner must not be
            // unreachable. A field must not be exported, and its owner must not be unreachable.
            // Any other non-class symbol qualifies. A class qualifies only when it is not nested
            // and is either an interface or has an enclosing class that is not unreachable.
            // Requiring a live owner means an unreachable member of an unreachable owner is not
            // flagged itself.
            if (unreachable[i] && (project.isMethod(i) ?
              !project.isMethodExported(i) && !project.isAbstractMethod(i) &&
              !unreachable[project.getMethodOwner(i)] : project.isField(i) ?
              !project.isFieldExported(i) &&
              !unreachable[project.getFieldOwner(i)] :
              !project.isClass(i) || !project.isNestedClass(i) &&
              (project.isInterface(i) ||
              !unreachable[project.getEnclosingClass(i)])))
                deletable[i] = true;
        }

        if (isCancelled())
            return(null);

        /*
         * Void methods
         */
        for (int i = 0; i < methodUses.size(); i += 2) {
            // Candidates are reachable, non-constructor methods with an access level other than 9
            // and no overridden methods. A LoadException just leaves the symbol out.
            if (methodUses.get(i) == -1)
                continue;

            int file = methodUses.get(i + 1);
            try {
                if (project.isMethod(file) && !project.isConstructor(file) &&
                  project.getAccessLevel(file) != 9 &&
                  project.getOverriddenMethods(file).size() == 0 && reachable[file])
                    voidCandidates[file] = true;
            } catch (LoadException e) {
            }
        }

        // Any live kind 3 reference to a method rules it out again, whichever file the reference
        // comes from.
        for (int i = 0, k = 0; i < refCount; i += 3, k++) {
            if (refs[i] == -1)
                continue;

            if (refKinds[k] == 3)
                voidCandidates[refs[i + 2]] = false;
        }

        if (isCancelled())
            return(null);

        /*
         * Scopes for private
         */
        for (int i = 0; i < methodUses.size(); i += 2) {
            // Reachability is tested last in each branch, so an unreachable symbol that meets a
            // branch's conditions still stops the else-if chain.
            if (methodUses.get(i) == -1)
                continue;

            int file = methodUses.get(i + 1);
            // Private candidates must be reachable. Methods need no referrers and a base method
            // that is not an entry point. Fields need an owner that is neither an entry point nor
            // has an initializer. Classes must be member classes (only those can be private),
            // non-sealed, non-interface and non-native.
            if (project.isMethod(file) && !project.isSyntheticMethodPlaceholder(file) &&
              !project.isEntryPoint(project.getMethodOwner(file)) &&
              project.getOverriddenMethods(file).size() == 0) {
                if (reachable[file])
                    privateCandidates[file] = true;
            } else if (project.isField(file) && !project.isSynthetic(file) &&
              !project.isEntryPoint(project.getFieldOwner(file)) &&
              !project.hasInitializer(project.getFieldOwner(file))) {
                if (reachable[file])
                    privateCandidates[file] = true;
            } else if (project.isClass(file) && !project.isSealed(file) &&
              !project.isInterface(file) && project.isNestedClass(file) &&
              !project.isNativeClass(file) &&
              !project.isEntryPoint(project.getEnclosingClass(file))) {
                if (reachable[file])
                    privateCandidates[file] = true;
            }
        }

        if (isCancelled())
            return(null);

        /*
         * Referrers located in kept files can not be private
         */
        for (int i = 0; i < methodUses.size(); i += 2) {
            // The symbols cleared here are the methods being overridden, not the overrider from
            // the pair. An overrider keeps its candidacy if it qualified above.
            if (methodUses.get(i) == -1)
                continue;

            int file = methodUses.get(i + 1);
            if (project.isMethod(file) && project.getOverriddenMethods(file).size() > 0) {
                IntHashSet set = project.getOverriddenMethods(file);
                set.iterator.reset();
                while (set.iterator.hasNext()) {
                    int key = set.iterator.nextKey();
                    if (kept.contains(project.getOwnerIndex(key)))
                        privateCandidates[key] = false;
                }
            }
        }

        if (isCancelled())
            return(null);

        // A reference whose source and target fail sameSlot removes the target from the
        // candidates. For kinds 1 and 2 the target's field owner is removed too, and for kinds 3
        // to 5 its method owner. Other kinds clear nothing here. For example, a kind 4 reference
        // from 40 to method 41, owned by 30, clears both 41 and 30 when sameSlot is false.
        for (int i = 0, k = 0; i < refCount; i += 3, k++) {
            if (refs[i] == -1)
                continue;

            if (privateCandidates[refs[i + 2]]) {
                switch (refKinds[k]) {
                case 0:
                    if (!project.sameSlot(refs[i + 1], refs[i + 2]))
                        privateCandidates[refs[i + 2]] = false;
                    break;
                case 1:
                case 2:
                    if (!project.sameSlot(refs[i + 1], refs[i + 2])) {
                        privateCandidates[refs[i + 2]] = false;
                        privateCandidates[project.getFieldOwner(refs[i + 2])] =
                          false;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (!project.sameSlot(refs[i + 1], refs[i + 2])) {
                        privateCandidates[refs[i + 2]] = false;
                        privateCandidates[project.getMethodOwner(refs[i + 2])] =
                          false;
                    }
                    break;
                }
            }
        }

        // No reachability seed is offered as private.
        for (int i = 0; i < fieldUses.size(); i += 2) {
            if (fieldUses.get(i) != -1)
                privateCandidates[fieldUses.get(i + 1)] = false;
        }

        // The from symbol of each live override is marked; these symbols are reported below with
        // an empty message and code 30.
        for (int i = 0; i < overrideCount; i += 4) {
            if (overrides[i] != -1)
                written[overrides[i + 1]] = true;
        }

        if (isCancelled())
            return(null);

        /*
         * Calculate module hashes
         */
        newHashes.clear();

        // Each owner file gets one long built from its flagged ids, taken in the fixed order
        // written, void, private, deletable, with offsets 1, 3, 5 and 7 so the same id hashes
        // differently per category. For example, an owner whose only flags are written id 4 and
        // void id 4 gets 0 * 37 ^ 5 = 5, then 5 * 37 ^ 7 = 185 ^ 7 = 190.
        for (int i = 0; i < written.length; i++) {
            if (!written[i])
                continue;

            int owner = project.getOwnerIndex(i);
            if (!newHashes.containsKey(owner))
                newHashes.put(owner, 0);
            newHashes.put(owner, newHashes.get(owner) * 37 ^ (i + 1));
        }

        for (int i = 0; i < voidCandidates.length; i++) {
            if (!voidCandidates[i])
                continue;

            int owner = project.getOwnerIndex(i);
            if (!newHashes.containsKey(owner))
                newHashes.put(owner, 0);
            newHashes.put(owner, newHashes.get(owner) * 37 ^ (i + 3));
        }

        for (int i = 0; i < privateCandidates.length; i++) {
            if (!privateCandidates[i])
                continue;

            int owner = project.getOwnerIndex(i);
            if (!newHashes.containsKey(owner))
                newHashes.put(owner, 0);
            newHashes.put(owner, newHashes.get(owner) * 37 ^ (i + 5));
        }

        for (int i = 0; i < deletable.length; i++) {
            if (!deletable[i])
                continue;

            int owner = project.getOwnerIndex(i);
            if (!newHashes.containsKey(owner))
                newHashes.put(owner, 0);
            newHashes.put(owner, newHashes.get(owner) * 37 ^ (i + 7));
        }

        // An owner whose hash is new or different from the saved one is queued in deleted,
        // together with any files queued by applyChanges.
        newHashes.iterator.reset();
        while (newHashes.iterator.hasNext()) {
            int key = newHashes.iterator.nextKey();
            long value = newHashes.iterator.nextValue();
            if (!savedHashes.containsKey(key) || savedHashes.get(key) != value)
                deleted.add(key);
        }

        // This direction catches owners that had flags in the previous run but have none now, so
        // their old messages get cleared.
        savedHashes.iterator.reset();
        while (savedHashes.iterator.hasNext()) {
            int key = savedHashes.iterator.nextKey();
            long value = savedHashes.iterator.nextValue();
            if (!newHashes.containsKey(key) || newHashes.get(key) != value)
                deleted.add(key);
        }

        /*
         * Group the flagged symbols of the changed files
         */
        IntIntMultiMap deletable = new IntIntMultiMap();
        // These locals shadow the fields deletable and written, so the fields are reached below as
        // this.deletable and this.written. Only flagged symbols whose owner is queued are grouped.
        IntIntMultiMap private_ = new IntIntMultiMap();
        IntIntMultiMap void_ = new IntIntMultiMap();
        IntIntMultiMap written = new IntIntMultiMap();

        for (int i = 0; i < voidCandidates.length; i++) {
            if (!voidCandidates[i])
                continue;
            int owner = project.getOwnerIndex(i);
            if (deleted.contains(owner))
                void_.putUnique(owner, i);
        }

        for (int i = 0; i < this.written.length; i++) {
            if (!this.written[i])
                continue;
            int owner = project.getOwnerIndex(i);
            if (deleted.contains(owner))
                written.putUnique(owner, i);
        }

        for (int i = 0; i < privateCandidates.length; i++) {
            if (!privateCandidates[i])
                continue;

            int owner = project.getOwnerIndex(i);
            if (deleted.contains(owner))
                private_.putUnique(owner, i);
        }

        for (int i = 0; i < this.deletable.length; i++) {
            if (!this.deletable[i])
                continue;

            int owner = project.getOwnerIndex(i);
            if (deleted.contains(owner))
                deletable.putUnique(owner, i);
        }

        if (isCancelled())
            return(null);

        /*
         * Report the messages of the changed files
         */
        deleted.iterator.reset();
        // clearSevere is called for each queued file before its current results are added. Files
        // that are not queued are not touched.
        while (deleted.iterator.hasNext()) {
            int key = deleted.iterator.nextKey();
            reporter.clearSevere(key);

            written.iterator.startAt(key);
            while (written.iterator.hasNext()) {
                int value = written.iterator.nextValue();
                int startLine = project.getStartLine(value);
                int startOffset = project.getStartColumn(value);
                int endOffset = project.getEndColumn(value);

                // Symbols whose start and end columns match have no span to mark and are skipped;
                // the same test guards the other categories below.
                if (startOffset == endOffset)
                    continue;

                // Written symbols get a result with an empty message and code 30.
                reporter.addInspectionResult(key, startLine, startOffset, startLine,
                  endOffset, "", 30);
            }

            deletable.iterator.startAt(key);
            while (deletable.iterator.hasNext()) {
                int value = deletable.iterator.nextValue();
                int startLine = project.getStartLine(value);
                int startOffset = project.getStartColumn(value);
                int endOffset = project.getEndColumn(value);
                String name = project.getDisplayName(value);
                String message;

                if (startOffset == endOffset)
                    continue;

                // Fields and methods are reported with code 19 and classes with code 18. Each also
                // gets a Safe delete label on the symbol.
                if (project.isField(value)) {
                    message = "There is no access to field <C>" + name;
                    message += "</C> which can be reached from the project's";
                    message += " entry points";
                    reporter.addInspectionResult(key, startLine, startOffset,
                      startLine, endOffset, message, 19);
                    reporter.addLabel(value, "Safe delete");
                } else if (project.isClass(value)) {
                    message = "There is no usage of class <C>" + name;
                    message += "</C> which can be reached from the project's";
                    message += " entry points";
                    reporter.addInspectionResult(key, startLine, startOffset,
                      startLine, endOffset, message, 18);
                    reporter.addLabel(value, "Safe delete");
                } else if (project.isMethod(value) &&
                  project.isConstructor(value)) {
                    // Synthetic constructors without parameters are not reported.
                    if (project.isSyntheticCtor(value) &&
                      project.getParameterCount(value) == 0)
                        continue;

                    message = "This constructor can not be reached from the";
                    message += " project's entry points";
                    reporter.addInspectionResult(key, startLine, startOffset,
                      startLine, endOffset, message, 19);
                    reporter.addLabel(value, "Safe delete");
                } else if (project.isMethod(value) &&
                  !project.isConstructor(value)) {
                    message = "Method <C>" + name;
                    message += "</C> can not be reached from the project's";
                    message += " entry points";
                    reporter.addInspectionResult(key, startLine, startOffset,
                      startLine, endOffset, message, 19);
                    reporter.addLabel(value, "Safe delete");
                }
            }

            /*
             * Report private scopes
             */
            private_.iterator.startAt(key);
            while (private_.iterator.hasNext()) {
                int value = private_.iterator.nextValue();
                int declLine = project.getDeclLine(value);
                int declEndLine = project.getDeclEndLine(value);
                int declColumn = project.getDeclColumn(value);
                int declEndColumn = project.getDeclEndColumn(value);
                String name = project.getDisplayName(value);
                String message;

                // Private candidates are reported at their declaration range, but are skipped when
                // the symbol's start and end columns match.
                if (project.getStartColumn(value) ==
                  project.getEndColumn(value))
                    continue;

                if (project.isField(value)) {
                    message = "Field <C>" + name;
                    message += "</C> can be private. There is no access";
                    message += " outside of this file";

                    // An empty declaration range is widened by two columns for the highlight; each
                    // branch below repeats the same test.
                    if (declLine == declEndLine && declColumn == declEndColumn)
                        reporter.addInspectionResult(key, declLine, declColumn,
                          declEndLine, declEndColumn + 2, message,
                          21);
                    else
                        reporter.addInspectionResult(key, declLine, declColumn,
                          declEndLine, declEndColumn, message,
                          21);
                } else if (project.isClass(value)) {
                    message = "Class <C>" + name;
                    message += "</C> can be private. There is no usage";
                    message += " outside of this file";
                    if (declLine == declEndLine && declColumn == declEndColumn)
                        reporter.addInspectionResult(key, declLine, declColumn,
                          declEndLine, declEndColumn + 2, message,
                          20);
                    else
                        reporter.addInspectionResult(key, declLine, declColumn,
                          declEndLine, declEndColumn, message,
                          20);
                } else if (project.isMethod(value) &&
                  !project.isConstructor(value)) {
                    message = "Method <C>" + name;
                    message += "</C> can be private. There is no call";
                    message += " outside of this file";

                    if (declLine == declEndLine && declColumn == declEndColumn)
                        reporter.addInspectionResult(key, declLine, declColumn,
                          declEndLine, declEndColumn + 2, message,
                          21);
                    else
                        reporter.addInspectionResult(key, declLine, declColumn,
                          declEndLine, declEndColumn, message,
                          21);
                } else if (project.isMethod(value) &&
                  project.isConstructor(value)) {
                    if (project.getStartColumn(value) ==
                      project.getEndColumn(value))
                        continue;

                    message = "This constructor can be private. There is";
                    message += " no call outside of this file";
                    if (declLine == declEndLine && declColumn == declEndColumn)
                        reporter.addInspectionResult(key, declLine, declColumn,
                          declEndLine, declEndColumn + 2, message,
                          21);
                    else
                        reporter.addInspectionResult(key, declLine, declColumn,
                          declEndLine, declEndColumn, message,
                          21);
                }

                // The text pair follows the same empty-range test: it carries "private " with a
                // trailing space for an empty range and "private" otherwise. It is added for every
                // candidate that reaches this point.
                if (declLine == declEndLine && declColumn == declEndColumn)
                    reporter.addTextPair(key, declLine, declColumn, declEndLine,
                      declEndColumn, "private ", "Make private");
                else
                    reporter.addTextPair(key, declLine, declColumn, declEndLine,
                      declEndColumn, "private", "Make private");
            }

            /*
             * Report void methods
             */
            void_.iterator.startAt(key);
            while (void_.iterator.hasNext()) {
                int value = void_.iterator.nextValue();
                int startLine = project.getStartLine(value);
                int startColumn = project.getStartColumn(value);
                int endColumn = project.getEndColumn(value);
                String name = project.getDisplayName(value);

                String message = "Method <C>" + name;
                message += "</C> can be void. The returned value is";
                message += " never used";
                // The void message spans from startColumn to endColumn + 2 on the start line.
                if (startColumn != endColumn)
                    reporter.addInspectionResult(key, startLine, startColumn, startLine,
                      endColumn + 2, message, 22);
            }
        }

        // The returned set is a separate set, so clearing deleted afterwards leaves it intact.
        // savedHashes then takes the current hashes as the baseline for the next run.
        IntHashSet result = new IntHashSet();

        result.addAllSet(deleted);

        deleted.clear();
        dirty = false;
        savedHashes.clear();
        savedHashes.putAll(newHashes);

        return(result);
    }

    /**
     * Collects the symbols that transitively refer to a given symbol.
     *
     * @param cls
     *   the index of the symbol to start from
     * @return
     *   a set containing the symbol and its referring symbols
     */
    public IntHashSet collectReachable(int cls)
    {
        /*
         * Expand the set by the sources of references to its members
         */
        IntHashSet reachable = new IntHashSet();
        // Grows the set backwards along references: any live reference whose target is in the set
        // adds its source, except kinds 7 and 2. Passes repeat until the size stops changing. For
        // example, with references 3 to 5 and 5 to 8, starting at 8 adds 5, then 3, in one or two
        // passes depending on their order in refs. It reads only the record arrays and does not
        // depend on findUnused.
        reachable.add(cls);

        scan:
        while (true) {
            int size = reachable.size();

            for (int i = 0, k = 0; i < refCount; i += 3, k++) {
                if (refs[i] == -1)
                    continue;

                if (reachable.contains(refs[i + 2]) &&
                  refKinds[k] != 7 &&
                  refKinds[k] != 2 &&
                  !reachable.contains(refs[i + 1])) {
                    reachable.add(refs[i + 1]);
                }
            }

            if (size == reachable.size())
                break scan;
        }

        return(reachable);
    }

    /**
     * Traverses a subtree rooted at some node to record references
     * to/from entities. This is performed by recognizing patterns and
     * adding the appropriate records when patterns are met.
     *
     * @param tree
     *   the tree of the file
     * @param node
     *   the node to traverse
     * @param scope
     *   the scope which is inherited for child nodes
     */
    private void scanNode(BytecodeNavigator tree, int node, int scope)
    {
        int ref;
        int name;

        // The opcode picks the pattern. Cases that break reach the loop at the end, which scans
        // every child with the possibly updated scope; cases that return handle their children
        // themselves.
        switch (tree.getOpcode(node)) {
        case 1:
            // The first slot chooses the kind of the reference from scope to the second slot's
            // symbol. First-slot values not listed record nothing.
            switch (tree.getFirstSlot(node)) {
            case 8:
            case 9:
            case 10:
            case 17:
                addReference(tree.getDepth(), scope, tree.getSecondSlot(node),
                  0);
                break;
            case 16:
                // Kind 2 is used for a last child; findUnused does not propagate reachability
                // along kind 2, and collectReachable does not follow it.
                if (!tree.isLastChild(node)) {
                    addReference(tree.getDepth(), scope, tree.getSecondSlot(node),
                      1);
                } else {
                    addReference(tree.getDepth(), scope, tree.getSecondSlot(node),
                      2);
                }
                break;
            case 20:
                // Kind 4 is recorded when the node two siblings further has opcode 146, and kind 3
                // otherwise. Only kind 3 disqualifies the target as a void candidate in
                // findUnused.
                if (tree.getOpcode(tree.getNext(tree.getNext(node))) == 146) {
                    addReference(tree.getDepth(), scope, tree.getSecondSlot(node),
                      4);
                } else {
                    addReference(tree.getDepth(), scope, tree.getSecondSlot(node),
                      3);
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                addReference(tree.getDepth(), scope, tree.getSecondSlot(node),
                  5);
                // A default constructor has no declaration (123) to link it to its class.
                if (project.isSyntheticCtor(tree.getSecondSlot(node)))
                    addReference(tree.getDepth(), tree.getSecondSlot(node),
                      project.getMethodOwner(tree.getSecondSlot(node)), 6);
                break;
            }
            break;
        case 2:
            scanName(tree, node, scope);
            break;
        case 120:
        case 121:
        case 220:
            // The resolved symbol becomes the scope for every child, is recorded as a method use
            // so findUnused examines it, and becomes a seed when the file is an entry point. If
            // resolveSymbol throws, nothing is recorded and the children keep the old scope.
            try {
                ref = project.resolveSymbol(tree.getDepth(),
                  tree.getOperand(node));
                /* Child nodes are scanned within the resolved symbol */
                scope = ref;
                if (entryPoints.isEntryPoint(tree.getDepth()))
                    addFieldUse(tree.getDepth(), ref);
                addMethodUse(tree.getDepth(), ref);

                // Every overrider of such a symbol is seeded as reachable too. A LoadException
                // here does not skip the override records below.
                try {
                    /*
                     * Overriders of symbols below these types count as used
                     */
                    if (project.isSubtypeOf(ref, project.getObjectType()) ||
                      project.isSubtypeOf(ref, project.getSerializableType())) {
                        IntHashSet set = project.getOverriders(ref);
                        set.iterator.reset();
                        while (set.iterator.hasNext())
                            addFieldUse(tree.getDepth(), set.iterator.nextKey());
                    }
                } catch (LoadException e) {
                }

                /*
                 * Add overriding/refinement
                 */
                name = ref;
                // For each parameter slot, an override record makes the slot reachable once the
                // slot's owner and an overrider of the symbol, or the symbol itself when it has
                // none, are reachable. A symbol with 2 slots and 3 overriders adds up to 6
                // records.
                int slots = project.getParameterCount(name);
                for (int i = 0; i < slots; i++) {
                    ref = project.getParamSlot(name, i);
                    int method = project.getParamOwner(name, i);

                    IntHashSet set = project.getOverriders(name);
                    set.iterator.reset();
                    while (set.iterator.hasNext())
                        addOverride(tree.getDepth(), method,
                          set.iterator.nextKey(), ref);
                    if (set.size() == 0)
                        addOverride(tree.getDepth(), method,
                          name, ref);
                }
            } catch (LoadException e) {}
            break;
        // Besides the usual declaration records, a kind 6 reference ties the symbol to its method
        // owner; no overrides are recorded here.
        case 123:
            try {
                ref = project.resolveSymbol(tree.getDepth(),
                  tree.getOperand(node));
                /* Child nodes are scanned within the resolved symbol */
                scope = ref;

                if (entryPoints.isEntryPoint(tree.getDepth()))
                    addFieldUse(tree.getDepth(), ref);
                addReference(tree.getDepth(), ref, project.getMethodOwner(ref),
                  6);
                addMethodUse(tree.getDepth(), ref);
            } catch (LoadException e) {}
            break;
        // Also seeds virtual symbols. For each method the symbol overrides: if that method's file
        // is unselected, kind 7 references run from the overriders of the owner, or from the owner
        // itself, to the symbol. findUnused propagates these, but collectReachable ignores them.
        // If the file is selected, override records instead make the symbol reachable once the
        // overridden method and an overrider are.
        case 124:
            try {
                ref = project.resolveSymbol(tree.getDepth(),
                  tree.getOperand(node));
                /* Child nodes are scanned within the resolved symbol */
                scope = ref;
                addReference(tree.getDepth(), ref, project.getMethodOwner(ref),
                  6);
                addMethodUse(tree.getDepth(), ref);

                if (entryPoints.isEntryPoint(tree.getDepth()))
                    addFieldUse(tree.getDepth(), ref);
                else if (project.isVirtual(ref))
                    addFieldUse(tree.getDepth(), ref);

                IntHashSet set = project.getOverriddenMethods(ref);
                set.iterator.reset();
                while (set.iterator.hasNext()) {
                    int method = set.iterator.nextKey();

                    int base = project.getMethodOwner(ref);
                    if (!kept.contains(project.getOwnerIndex(method))) {
                        IntHashSet after = project.getOverriders(base);
                        after.iterator.reset();
                        while (after.iterator.hasNext())
                            addReference(tree.getDepth(),
                              after.iterator.nextKey(), ref, 7);
                        if (after.size() == 0)
                            addReference(tree.getDepth(), base,
                              ref, 7);
                    } else {
                        IntHashSet after = project.getOverriders(base);
                        after.iterator.reset();
                        while (after.iterator.hasNext())
                            addOverride(tree.getDepth(), method,
                              after.iterator.nextKey(), ref);
                        if (after.size() == 0)
                            addOverride(tree.getDepth(), method,
                              base, ref);
                    }
                }
            } catch (LoadException e) {}
            break;
        // Like opcodes 120, 121 and 220, but a kind 6 link goes to the enclosing class and no
        // overriders are seeded.
        case 128:
        case 129:
        case 221:
        case 222:
        case 227:
        case 228:
            /*
             * Add override/refinement
             */
            try {
                ref = project.resolveSymbol(tree.getDepth(),
                  tree.getOperand(node));
                /* Child nodes are scanned within the resolved symbol */
                scope = ref;
                if (entryPoints.isEntryPoint(tree.getDepth()))
                    addFieldUse(tree.getDepth(), ref);
                addMethodUse(tree.getDepth(), ref);

                /*
                 * Record enclosing
                 */
                addReference(tree.getDepth(), ref, project.getEnclosingClass(ref),
                  6);

                /*
                 * Add overriding/refinement
                 */
                name = ref;
                int slots = project.getParameterCount(name);
                for (int i = 0; i < slots; i++) {
                    ref = project.getParamSlot(name, i);
                    int method = project.getParamOwner(name, i);

                    IntHashSet set = project.getOverriders(name);
                    set.iterator.reset();
                    while (set.iterator.hasNext())
                        addOverride(tree.getDepth(), method,
                          set.iterator.nextKey(), ref);
                    if (set.size() == 0)
                        addOverride(tree.getDepth(), method,
                          name, ref);
                }
            } catch (LoadException e) {}
            break;
        // Children 0 and 1 are not scanned; the rest keep the inherited scope, and the default
        // child loop is bypassed.
        case 126:
            /*
             * Propagate scope
             */
            name = tree.getChildCount(node);
            for (int i = 2; i < name; i++)
                scanNode(tree, tree.getChild(node, i), scope);
            return;
        // When the first child has children, break sends every child through the default loop with
        // the current scope. Otherwise child 1 is scanned once per overrider of the symbol named
        // two siblings further, each time with that overrider as scope, and the other children are
        // not scanned.
        case 127:
            /*
             * Only when the first child has no children of its own
             */
            if (tree.getChildCount(tree.getChild(node, 0)) != 0)
                break;

            /*
             * Scan the second child within each overrider
             */
            try {
                ref = project.resolveSymbol(tree.getDepth(),
                  tree.getOperand(tree.getNext(tree.getNext(node))));
                IntHashSet set = project.getOverriders(ref);
                set.iterator.reset();
                while (set.iterator.hasNext())
                    scanNode(tree, tree.getChild(node, 1), set.iterator.nextKey());
                if (set.size() == 0)
                    scanNode(tree, tree.getChild(node, 1), ref);
            } catch (LoadException e) {}
            return;
        // Child 1 of the next sibling is scanned with the resolved symbol as scope. The node's own
        // children get no default scan, and after a LoadException nothing below this node is
        // scanned.
        case 194:
            try {
                ref = project.resolveSymbol(tree.getDepth(), tree.getOperand(node));

                if (entryPoints.isEntryPoint(tree.getDepth()))
                    addFieldUse(tree.getDepth(), ref);
                addReference(tree.getDepth(), ref, project.getFieldOwner(ref),
                  6);
                addMethodUse(tree.getDepth(), ref);
                scanNode(tree, tree.getChild(tree.getNext(node), 1), ref);

                /*
                 * Add overriding/refinement
                 */
                if (tree.getChildCount(node) > 3) {
                    // For an instance field, the fourth child is scanned under each overrider of
                    // the field's owner. For a static field it is scanned once under the owner,
                    // and only when child 0 has a column span.
                    if (!project.isStaticField(ref)) {
                        name = project.getFieldOwner(ref);
                        IntHashSet set = project.getOverriders(name);
                        set.iterator.reset();
                        while (set.iterator.hasNext())
                            scanNode(tree, tree.getChild(node, 3),
                              set.iterator.nextKey());
                        if (set.size() == 0)
                            scanNode(tree, tree.getChild(node, 3), name);
                    } else {
                        name = project.getFieldOwner(ref);
                        if (tree.getStartColumn(tree.getChild(node, 0)) !=
                          tree.getEndColumn(tree.getChild(node, 0)))
                            scanNode(tree, tree.getChild(node, 3), name);
                    }
                }
                return;
            } catch (LoadException e) {}
            return;
        // The kind 6 reference is added from the enclosing scope before scope switches to the
        // resolved symbol, so it links the outer symbol to this one, and the children are then
        // scanned under the new symbol.
        case 177:
            /*
             * Add static reference to method
             */
            try {
                ref = project.resolveSymbol(tree.getDepth(),
                  tree.getOperand(node));
                addMethodUse(tree.getDepth(), ref);
                addReference(tree.getDepth(), scope, ref, 6);
                scope = ref;
            } catch (LoadException e) {}
            break;
        }

        // The children get the scope chosen above, such as a declaration's symbol for the cases
        // that resolve one.
        int children = tree.getChildCount(node);
        for (int i = 0; i < children; i++)
            scanNode(tree, tree.getChild(node, i), scope);
    }

    /**
     * Scans the subnodes of a name node
     *
     * @param tree
     *   the tree of the file
     * @param node
     *   the name node
     * @param scope
     *   the scope
     */
    private void scanName(BytecodeNavigator tree, int node, int scope)
    {
        // The characters examined run from stringEnd + 1 for stringSize - 2 chars; a size of 2
        // leaves nothing to resolve.
        char text[] = tree.getStringChars(node);
        int start = tree.getStringEnd(node) + 1;
        int length = tree.getStringSize(node) - 2;
        if (length == 0)
            return;

        length += start;
        int parent = project.getRootNode();
        try {
            // Resolves a dotted name segment by segment from the root node. The inner loop stops
            // at a dot or at the end, and the outer loop's increment steps over the dot. Any
            // character that cannot start or continue a Java identifier abandons the whole name,
            // as does an empty segment, as in "a..b".
            for (int i = start; i < length; i++) {
                if (!Character.isJavaIdentifierStart(text[i]))
                    return;
                int j = i;

                for (i++; i < length && text[i] != '.'; i++) {
                    if (!Character.isJavaIdentifierPart(text[i]))
                        return;
                }
                // A name whose first segment is also its last is not resolved, so only qualified
                // names record references.
                if (i == length && parent == project.getRootNode())
                    return;

                int child = names.internChars(text, j, i - j);
                // Each segment is resolved within the result of the previous one: as a member
                // under a package, and through findNested otherwise.
                if (project.isPackage(parent)) {
                    /*
                     * Try a top-level item
                     */
                    parent = project.getMember(parent, child);
                } else {
                    /*
                     * Try to resolve the name in the enclosed scopes
                     */
                    parent = project.findNested(parent, child,
                      project.getRootNode());
                }
            }

            // Only a resolved class whose name index is selected is recorded; it and each of its
            // overriders get a kind 8 reference from scope. SettingsException and LoadException
            // abandon the name without recording anything.
            if (project.isClass(parent) && kept.contains(project.getNameIndex(parent))) {
                addReference(tree.getDepth(), scope, parent, 8);
                IntHashSet set = project.getOverriders(parent);
                set.iterator.reset();
                while (set.iterator.hasNext())
                    addReference(tree.getDepth(), scope,
                      set.iterator.nextKey(), 8);
            }
        } catch (SettingsException e) {
        } catch (LoadException e) {}
    }

    /**
     * Adds a reference to the related data structure
     *
     * @param file
     *   the file the reference is in
     * @param from
     *   source index of a symbol
     * @param to
     *   target index of a symbol
     * @param kind
     *   the kind of reference
     */
    private void addReference(int file, int from, int to, int kind)
    {
        // Scope -1 means no enclosing declaration has been resolved yet, so there is no source to
        // record.
        if (from == -1)
            return;

        /*
         * Ignore references to symbols of files that are not kept
         */
        if (!kept.contains(project.getOwnerIndex(to)) ||
          !kept.contains(project.getOwnerIndex(from)))
            return;

        /*
         * Find the next free slot
         */
        while (firstFreeRef < refCount && refs[firstFreeRef] != -1)
            firstFreeRef += 3;

        /*
         * Add reference
         */
        if (firstFreeRef >= refCount) {
            // The new refs length is a multiple of 3, and refKinds is sized from the new refs
            // length.
            if (refCount + 3 >= refs.length) {
                int array[] = new int[(refs.length * 2) / 3 * 3 + 3];
                System.arraycopy(refs, 0, array, 0, refs.length);
                refs = array;

                array = new int[(refs.length / 3) + 1];
                System.arraycopy(refKinds, 0, array, 0, refKinds.length);
                refKinds = array;
            }

            // Appended when the search from firstFreeRef reached refCount, meaning no freed triple
            // remains. firstFreeRef stays put, and the next search steps over this triple.
            refs[refCount] = file;
            refs[refCount + 1] = from;
            refs[refCount + 2] = to;
            refKinds[refCount / 3] = kind;

            refCount += 3;
        } else {
            // Refills a freed triple and moves past it, so the next search starts after it.
            refs[firstFreeRef] = file;
            refs[firstFreeRef + 1] = from;
            refs[firstFreeRef + 2] = to;
            refKinds[firstFreeRef / 3] = kind;

            firstFreeRef += 3;
        }
    }

    /**
     * Adds an override to the related data structure
     *
     * @param file
     *   the file the reference is in
     * @param from
     *   source index of a symbol
     * @param to
     *   target index of a symbol
     * @param implied
     *   the symbol that becomes reachable once from and to are reachable
     */
    private void addOverride(int file, int from, int to, int implied)
    {
        // Records with no source, or from a symbol to itself, are not stored.
        if (from == -1 || from == to)
            return;

        /*
         * Ignore references to symbols of files that are not kept
         */
        if (!kept.contains(project.getOwnerIndex(to)) ||
          !kept.contains(project.getOwnerIndex(from)))
            return;

        /*
         * Find the next free slot
         */
        while (firstFreeOverride < overrideCount &&
          overrides[firstFreeOverride] != -1) {
            firstFreeOverride += 4;
        }

        /*
         * Add reference
         */
        if (firstFreeOverride >= overrideCount) {
            if (overrideCount + 4 >= overrides.length) {
                // Roughly doubles the capacity and keeps it a multiple of 4; for example, 4000
                // ints become 8004.
                int array[] = new int[(overrides.length * 2) / 4 * 4 + 4];
                System.arraycopy(overrides, 0, array, 0, overrides.length);
                overrides = array;
            }

            overrides[overrideCount] = file;
            overrides[overrideCount + 1] = from;
            overrides[overrideCount + 2] = to;
            overrides[overrideCount + 3] = implied;

            overrideCount += 4;
        } else {
            overrides[firstFreeOverride] = file;
            overrides[firstFreeOverride + 1] = from;
            overrides[firstFreeOverride + 2] = to;
            overrides[firstFreeOverride + 3] = implied;

            firstFreeOverride += 4;
        }
    }

    /**
     * Stores the pair in the first free pair at or after firstFreeMethodUse, or appends it. Unlike
     * references there is no kept filter, and an identical pair is stored again.
     */
    private void addMethodUse(int file, int method)
    {
        /*
         * Find the next free slot
         */
        while (firstFreeMethodUse < methodUses.size() &&
          methodUses.get(firstFreeMethodUse) != -1)
            firstFreeMethodUse += 2;

        /*
         * Add reference
         */
        if (firstFreeMethodUse >= methodUses.size()) {
            methodUses.add(file);
            methodUses.add(method);
        } else {
            methodUses.set(firstFreeMethodUse, file);
            methodUses.set(firstFreeMethodUse + 1, method);

            firstFreeMethodUse += 2;
        }
    }

    /**
     * Uses the same slot reuse as addMethodUse, for reachability seeds. The pointer moves only
     * when a freed pair is refilled.
     */
    private void addFieldUse(int file, int field)
    {
        /*
         * Find the next free slot
         */
        while (firstFreeFieldUse < fieldUses.size() &&
          fieldUses.get(firstFreeFieldUse) != -1)
            firstFreeFieldUse += 2;

        /*
         * Add reference
         */
        if (firstFreeFieldUse >= fieldUses.size()) {
            fieldUses.add(file);
            fieldUses.add(field);
        } else {
            fieldUses.set(firstFreeFieldUse, file);
            fieldUses.set(firstFreeFieldUse + 1, field);

            firstFreeFieldUse += 2;
        }
    }
}
