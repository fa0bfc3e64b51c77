import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scanning state is built on first use and dropped after a failure or when heap use is high. The
 * public methods are synchronized because they share that state.
 */
public class FileTreeScanner implements ToolProvider
{

    private ScreenLog index;
    private BytecodeNavigator parser;
    private StringTable store;
    private BuildTask session;

    private final boolean verbose = false;

    /**
     * Classifies the source and class roots and collects the files found under them.
     * @param rootPaths roots whose class files are collected when they are not related to a class root
     * @param archives class roots
     * @param sources source roots
     * @return the collected roots and file paths
     */
    @SuppressWarnings("unchecked")
    public synchronized CompileTask createTask(String[] rootPaths, String[] archives, String[] sources)
    {
        CompileTask k = new CompileTask();

        try
        {
            // This either builds the state or clears the existing session, so each call starts
            // from an empty session.
            ensureInitialized();

            int rootId;

            // classify source roots
            if (sources != null)
            {
                for (String root : sources)
                {
                    try
                    {
                        rootId = session.resolvePath(root);
                        // Only a -1 result lets the root through. countNodes gives -1 when a
                        // checked file resolves to another directory or fails to resolve. Any
                        // other result means every checked file resolved to the root itself.
                        if (countNodes(rootId, rootId, false) != -1)
                            continue;
                        IntHashSet attested = new IntHashSet();
                        walkNodes(rootId, false, attested);
                        // A root whose only resolved root is itself is not listed.
                        if (!(attested.isEmpty()) &&
                                !(attested.size() == 1 && attested.first() == rootId))
                        {
                            k.sourceRootList.add(root);
                            // The iterator is a field of the set, so it must be reset before every
                            // pass.
                            for (attested.iterator.reset();
                                 attested.iterator.hasNext();)
                                k.sourceFileList.add(session.getPath(
                                        attested.iterator.next()));
                        }
                    }
                    catch (IOException ignore) // skip unreadable root
                    {
                    }
                }
            } // end classify source roots

            // classify class roots
            if (archives != null)
            {
                for (String root : archives)
                {
                    try
                    {
                        rootId = session.resolvePath(root);
                        // Same test as for source roots, applied to class files.
                        if (countNodes(rootId, rootId, true) != -1)
                            continue;
                        IntHashSet attested = new IntHashSet();
                        walkNodes(rootId, true, attested);
                        if (!(attested.isEmpty()) &&
                                !(attested.size() == 1 && attested.first() == rootId))
                        {
                            k.classRootList.add(root);
                            for (attested.iterator.reset();
                                 attested.iterator.hasNext();)
                                k.classFileList.add(session.getPath(
                                        attested.iterator.next()));
                        }
                    }
                    catch (IOException ignore) // skip unreadable root
                    {
                    }
                }
            } // end classify class roots

            // This block runs only when both arrays are given. Otherwise only the classified roots
            // are returned.
            if (rootPaths != null && archives != null)
            {
                // collect the ids of the class roots
                IntHashSet sourceFileSet = new IntHashSet();
                for (String sourceFile : archives)
                    try
                    {
                        sourceFileSet.add(session.resolvePath(
                                sourceFile));
                    }
                    catch (IOException ignore) // skip unreadable root
                    {
                    }

                // store the class files of every root that neither contains nor is contained by a class root
                for (String sourceFile : rootPaths)
                    try
                    {
                        int sourceFileId = session.resolvePath(
                                sourceFile);
                        sourceFileSet.iterator.reset();
                        // hasNext is tested before next is ever called, so an empty set of class
                        // roots lets every root through.
                        do
                        {
                            if (// not already included or nested
                                    !(sourceFileSet.iterator.hasNext()))
                            {
                                IntHashSet classSet = new IntHashSet();
                                walkNodes(sourceFileId, true, classSet);
                                for (classSet.iterator.reset();
                                     classSet.iterator.hasNext();)
                                {
                                    // convert to path and store
                                    int classFileId = classSet.iterator.next();
                                    if (!session.isArchive(classFileId)) // skip archives
                                        k.allFileList.add(session.getPath(
                                                classFileId));
                                }
                                break;
                            }
                        }
                        while (!session.isDescendant(sourceFileSet.iterator.next(),
                                sourceFileId) &&
                                !session.isDescendant(sourceFileId,
                                        sourceFileSet.iterator.next()));
                    }
                    catch (IOException ignore) // skip unreadable root
                    {
                    }
                return k;
            }
        }
        catch (Throwable exc) // discard the state on failure
        {
            // Clearing the state makes the next call rebuild it from scratch. The result keeps
            // whatever was collected before the failure.
            reset();
        }
        finally
        {
            // The session is null here if the catch block has just reset the state.
            if (session != null)
                session.closeArchives(); // release large structures
            releaseIfLowMemory();
        }
        return k;
    } // end method createTask


    /**
     * Collects the files related to the given location.
     * @param sourceLocation file or directory
     * @return the owner name and path with the collected file lists
     */
    @SuppressWarnings("unchecked")
    public synchronized CompilerTool findTool(String sourceLocation)
    {
        CompilerTool k = new CompilerTool();

        try
        {
            ensureInitialized();
            int sourceId = session.resolvePath(sourceLocation);
            // A file location is replaced by its parent directory.
            if (!session.exists(sourceId))
                sourceId = session.getParent(sourceId);
            IntHashSet classSet = new IntHashSet();
            walkNodes(sourceId, true, classSet);
            // switch to a resolved root that contains the location
            for (classSet.iterator.reset();
                 classSet.iterator.hasNext();)
            {
                int candidateId = classSet.iterator.next();
                // If several resolved roots contain the location, the last one the iterator yields
                // wins.
                if (session.isDescendant(candidateId,
                        sourceId))
                    sourceId = candidateId;
            }
            // The sets are rebuilt from the root that may have just been widened.
            classSet = new IntHashSet();
            walkNodes(sourceId, true, classSet);
            IntHashSet sourceSet = new IntHashSet();
            walkNodes(sourceId, false, sourceSet);
            IntHashSet sourceLeafSet = new IntHashSet();
            collectLeaves(sourceId, sourceLeafSet);
            k.ownerName = session.getName(sourceId);
            k.ownerPath = session.getPath(sourceId);
            for (classSet.iterator.reset();
                 classSet.iterator.hasNext();)
            {
                int classId = classSet.iterator.next();
                if (!session.isHidden(classId))
                    k.candidates.add(session.getPath(classId));
                // store classes not contained in any leaf directory
                sourceLeafSet.iterator.reset();
                // An empty leaf set adds every non-archive class root.
                do
                {
                    if (!sourceLeafSet.iterator.hasNext())
                    {
                        if (!session.isArchive(classId))
                            k.dependencies.add(session.getPath(classId));
                        break;
                    }
                }
                while (!session.isDescendant(sourceLeafSet.iterator.next(),
                        classId));
            }
            // store leaf directories not contained in any class root
            for (sourceLeafSet.iterator.reset();
                 sourceLeafSet.iterator.hasNext();)
            {
                int leafId = sourceLeafSet.iterator.next();
                classSet.iterator.reset();
                do
                {
                    if (!classSet.iterator.hasNext())
                    {
                        if (!session.isArchive(leafId))
                            k.dependencies.add(session.getPath(leafId));
                        break;
                    }
                }
                while (!session.isDescendant(classSet.iterator.next(),
                        leafId));
            }
            // store archives among the source roots not contained in any class root
            for (sourceSet.iterator.reset();
                 sourceSet.iterator.hasNext();)
            {
                int ownerId = sourceSet.iterator.next();
                if (!(session.isArchive(ownerId)))
                    continue;
                classSet.iterator.reset();
                do
                {
                    if (!classSet.iterator.hasNext())
                    {
                        k.dependents.add(session.getPath(ownerId));
                        break;
                    }
                }
                while (!session.isDescendant(classSet.iterator.next(),
                        ownerId));
            }
            // Sorting gives callers the paths in natural string order, whatever the set's
            // iteration order.
            Collections.sort(k.dependencies);
            Collections.sort(k.candidates);
            Collections.sort(k.dependents);
            return k;
        }
        catch (Throwable exc) // discard the state on failure
        {
            reset();
        }
        finally
        {
            if (session != null)
                session.closeArchives(); // release large structures
            releaseIfLowMemory();
        }
        return k;
    } // end method findTool


    /**
     * The roots that the location depends on, as findTool collects them.
     */
    public List findDependencies(String location)
    {
        return findTool(location).dependencies;
    }


    /**
     * Lists the paths of the non-archive files found by walking the tree at the location.
     * @param rootPath the root of the tree
     */
    @SuppressWarnings("unchecked")
    public synchronized List listSources(String rootPath)
    {
        ArrayList mainFiles = new ArrayList();
        try
        {
            ensureInitialized();
            int rootId = session.resolvePath(rootPath);
            IntHashSet sourceSet = new IntHashSet();
            // The set holds the resolved roots of the class files, so the listed paths are those
            // roots, not the class files.
            walkNodes(rootId, true, sourceSet);
            for (sourceSet.iterator.reset();
                 sourceSet.iterator.hasNext();)
            {
                int sourceId = sourceSet.iterator.next();
                if (!(session.isArchive(sourceId))) // don't list archive
                    mainFiles.add(session.getPath(sourceId));
            }
            return mainFiles;
        }
        catch (Throwable ex) // discard the state on failure
        {
            reset();
        }
        finally
        {
            if (session != null)
                session.closeArchives(); // release large structures
            releaseIfLowMemory();
        }
        return mainFiles;
    } // end method listSources


    private void ensureInitialized()
    {
        // The four fields are only ever set and cleared together, so a null index means all of
        // them need building.
        if (index == null) // first call
        {
            index = new ScreenLog();
            store = new StringTable();

            parser = new BytecodeNavigator(store);
            session = new BuildTask(index, store, null, false,
                    "", "", true, true, true,
                    true, new String[0],
                    new boolean[0]);
        }
        else // partially reset structures
        {
            session.reset();
            session.syncTrackedMethods();
        }
    } // end method ensureInitialized


    private void releaseIfLowMemory()
    {
        // Used heap is total minus free memory. Above 80,000,000 bytes the state is dropped so it
        // can be collected.
        if ((float) Runtime.getRuntime().totalMemory() -
                Runtime.getRuntime().freeMemory() > 80000000)
        {
            reset();
            collectGarbage();
        }
    } // end method releaseIfLowMemory


    private void reset()
    {
        index = null;
        store = null;
        parser = null;
        session = null;
    } // end method reset


    private void collectGarbage()
    {
        if ((float) Runtime.getRuntime().totalMemory() -
                Runtime.getRuntime().freeMemory() > 80000000)
            for (int i = 0; i < 10; i++)
            {
                System.gc();
                float totalMemory = Runtime.getRuntime().totalMemory();
                if ((totalMemory - Runtime.getRuntime().freeMemory()) /
                        totalMemory > 0.3f)
                    break;
            }
    } // end method collectGarbage


    // Returns 0 for a non-directory or a skipped directory. Otherwise returns -1 as soon as
    // a subdirectory yields -1, the running sum of the subdirectory results once it exceeds 10,
    // 1 or -1 for the first matching file depending on whether it resolves to targetId,
    // and the sum of the subdirectory results if there is no matching file.
    private int countNodes(int targetId, int rootId, boolean useClasses)
    {
        if (!(session.exists(rootId)))
            return 0;
        String canonicName = session.getName(rootId).toUpperCase();
        // skip version control and recycle bin directories
        if ((canonicName.equals("SCCS")) ||
                (canonicName.equals("VCS")) ||
                (canonicName.equals("RECYCLED")))
            return 0;
        int size = session.getChildCount(rootId);
        int total = 0;
        // Subdirectories are checked before any file here is parsed, so a -1 found deeper ends the
        // walk without parsing these files.
        for (int i = 0; i < size; i++)
        {
            int entryId = session.getChild(rootId, i);
            if (session.exists(entryId))
            {
                int hasEstablishedContainment = countNodes(targetId, entryId, useClasses);
                if (hasEstablishedContainment == -1)
                    return -1;
                else
                    total += hasEstablishedContainment;
                // Once the sum passes 10, the remaining subdirectories and files of this directory
                // are not examined.
                if (total > 10)
                    return total;
            }
        }
        // Only the first matching file whose parse succeeds decides the result.
        for (int i = 0; i < size; i++)
        {
            int entryId = session.getChild(rootId, i);
            if ((session.isClassNode(entryId) && useClasses) ||
                    (session.isJavaNode(entryId) && !(useClasses)))
                try
                {
                    int classRootId = resolveNode(entryId);
                    if (classRootId != -1 && classRootId == targetId)
                        return 1;
                    else
                        return -1;
                }
                catch (Throwable ignore)
                {
                }
        }
        return total;
    } // end method countNodes


    // Collects into attestations the resolved roots of the matching files below rootId,
    // keeping only the outermost ones.
    private void walkNodes(int rootId, boolean getJars, IntHashSet attestations)
    {
        int tmpCanonicId;
        // Nothing under rootId is visited once a collected root contains it.
        for (attestations.iterator.reset();
             attestations.iterator.hasNext();)
        {
            if (session.isDescendant(
                    attestations.iterator.next(),
                    rootId)) // already covered
                return;
        }
        if ((session.isClassNode(rootId) && getJars) ||
                (session.isJavaNode(rootId) && !getJars))
            try
            {
                tmpCanonicId = resolveNode(rootId);
                if (tmpCanonicId != -1)
                {
                    // Roots nested inside the new one are removed after the pass, so the set is
                    // not changed while its iterator is in use.
                    IntHashSet redundantAttestations = new IntHashSet();
                    for (attestations.iterator.reset();
                         attestations.iterator.hasNext();)
                    {
                        int attestedId = attestations.iterator.next();
                        if (session.isDescendant(
                                attestedId,
                                tmpCanonicId)) // already covered
                            return;
                        if (session.isDescendant(
                                tmpCanonicId,
                                attestedId))
                            redundantAttestations.add(
                                    attestedId);
                    }
                    // This keeps only the outermost roots. A new root replaces every collected
                    // root it contains.
                    for (redundantAttestations.iterator.reset();
                         redundantAttestations.iterator.hasNext();)
                        attestations.remove(
                                redundantAttestations.iterator.next());
                    attestations.add(tmpCanonicId);
                }
            }
            catch (Throwable ignore)
            {
            }
        if (session.exists(rootId))
        {
            // skip version control and recycle bin directories
            String canonicName = session.getName(rootId).toUpperCase();
            if ((canonicName.equals("SCCS")) ||
                    (canonicName.equals("VCS")) ||
                    (canonicName.equals("RECYCLED")))
                return;
            int size = session.getChildCount(rootId);
            // Subdirectories are walked before this directory's files. Roots collected there can
            // make later calls for the files return at once.
            for (int i = 0; i < size; i++)
            {
                int entryId = session.getChild(rootId, i);
                if (session.exists(entryId))
                    walkNodes(entryId, getJars, attestations);
            }
            for (int i = 0; i < size; i++)
            {
                int entryId = session.getChild(rootId, i);
                if (!(session.exists(entryId)))
                    walkNodes(entryId, getJars, attestations);
            }
        }
    } // end method walkNodes


    // Parses the file and walks up from its directory once per declared package part;
    // returns the directory reached, or -1 on a name mismatch or when the root is reached.
    private int resolveNode(int nodeId)
    {
        session.writeFormatted(parser, nodeId, false, true,
                false, false, 0, 0);
        // Children are compared at every second index, counting down from count - 2. For example,
        // 5 children compare indices 3 and then 1, each match moving up one directory.
        int classDeclId = parser.getChild(parser.getRoot(), 0),
                uniqueFindings = parser.getChildCount(classDeclId),
                ownerId;
        // With no children, the file's own directory is the result.
        if (uniqueFindings == 0)
            return session.getParent(nodeId);
        else
        {
            ownerId = session.getParent(nodeId);
            for (int currFinding = uniqueFindings - 2;
                 currFinding >= 1;
                 currFinding -= 2)
            {
                if (parser.getStringRef(parser.getChild(classDeclId, currFinding)) == session.getNameId(ownerId))
                {
                    // Reaching the tree root before all parts are matched gives -1.
                    if (session.getRootId() == ownerId)
                        return -1;
                    else
                        ownerId = session.getParent(ownerId);
                }
                else
                    return -1; // package mismatch
            }
            return ownerId;
        }
    }


    // Adds every directory below ownerId that directly contains a file, without descending
    // below such a directory.
    private void collectLeaves(int ownerId, IntHashSet csrcSet)
    {
        int size = session.getChildCount(ownerId);
        for (int i = 0; i < size; i++)
        {
            int entryId = session.getChild(ownerId, i);
            // One file is enough to make this a leaf. Its subdirectories are not visited.
            if (!session.exists(entryId))
            {
                csrcSet.add(ownerId);
                return;
            }
        }
        for (int i = 0; i < size; i++)
        {
            int entryId = session.getChild(ownerId, i);
            if (session.exists(entryId))
                collectLeaves(entryId, csrcSet);
        }
    } // end method collectLeaves

}
