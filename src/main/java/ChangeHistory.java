import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * The local change history. Each change keeps, in the history folder, the content that its files
 * had after it; the versions of a file are the changes that wrote it, and undoing changes puts
 * their files back to the versions before them. The settings switch it on and bound the number of
 * changes and of versions of one file that are kept.
 */
public class ChangeHistory {
    private final Configuration settings;
    private final File defaultFolder;
    /** The changes, oldest first; null until loaded. */
    private Vector changes;
    private int updates;
    private int nextId;
    private long lastTime;

    private static class Change {
        HistoryEntry entry;
        /** Per file, the name of its stored content, or null when the change removed the file. */
        String[] contents;
    }

    public ChangeHistory(Configuration settings, File defaultFolder) {
        this.settings = settings;
        this.defaultFolder = defaultFolder;
    }

    private File folder() {
        String name = (String) settings.getValue("CHANGE_HISTORY_DIRECTORY");
        return name == null || name.equals("") ? defaultFolder : new File(name);
    }

    private int limit(String key) {
        return ((Integer) settings.getValue(key)).intValue();
    }

    /** Reads the changes from the history folder. */
    public synchronized void load() throws IOException {
        changes = new Vector();
        nextId = 1;
        File index = new File(folder(), "index");
        if (!index.exists())
            return;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(index), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                String[] f = line.split("\t", -1);
                String[] names = new String[(f.length - 4) / 2];
                String[] contents = new String[names.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = f[4 + 2 * i];
                    contents[i] = f[5 + 2 * i].equals("-") ? null : f[5 + 2 * i];
                }
                add(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[3], Long.parseLong(f[2]), names, contents);
            }
        } finally {
            in.close();
        }
    }

    private Change add(int id, int type, String label, long time, String[] names, String[] contents) {
        Change c = new Change();
        String timeText = DateFormat.getDateTimeInstance().format(new Date(time));
        c.entry = new HistoryEntry(id, type, label == null ? timeText : label, time, timeText, names);
        c.contents = contents;
        changes.addElement(c);
        nextId = Math.max(nextId, id + 1);
        lastTime = Math.max(lastTime, time);
        return c;
    }

    private void save() throws IOException {
        folder().mkdirs();
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder(), "index")), "UTF-8");
        try {
            for (int i = 0; i < changes.size(); i++) {
                Change c = (Change) changes.elementAt(i);
                out.write(c.entry.entryId + "\t" + c.entry.type + "\t" + c.entry.timeStamp + "\t" + c.entry.label);
                for (int j = 0; j < c.contents.length; j++)
                    out.write("\t" + c.entry.fileNames[j] + "\t" + (c.contents[j] == null ? "-" : c.contents[j]));
                out.write('\n');
            }
        } finally {
            out.close();
        }
    }

    private void ensureLoaded() throws IOException {
        if (changes == null)
            load();
    }

    /** Drops what load read; the next use reads the folder again. */
    public synchronized void release() {
        changes = null;
    }

    /** Reads the changes again, as another run of the program may have written them. */
    public void synchronize() throws IOException {
        load();
    }

    /** Changes recorded until the matching endUpdate are written together. */
    public synchronized void beginUpdate() throws IOException {
        ensureLoaded();
        updates++;
    }

    public synchronized void endUpdate() throws IOException {
        if (--updates == 0)
            save();
    }

    /**
     * Records the files as they are on disk now as one change, and forgets the oldest changes and
     * versions beyond the limits. Nothing is recorded while the history is switched off.
     */
    public synchronized HistoryEntry record(int type, String label, String[] files) throws IOException {
        if (!((Boolean) settings.getValue("ENABLE_CHANGE_HISTORY")).booleanValue())
            return null;
        beginUpdate();
        try {
            int id = nextId;
            folder().mkdirs();
            String[] contents = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                File file = new File(files[i]);
                if (file.exists()) {
                    contents[i] = id + "." + i;
                    copy(new FileInputStream(file), new File(folder(), contents[i]));
                }
            }
            Change c = add(id, type, label, Math.max(System.currentTimeMillis(), lastTime + 1), files, contents);
            for (int i = 0; i < files.length; i++) {
                Change[] versions = versionsOf(files[i]);
                for (int j = 0; j < versions.length - limit("CHANGE_FILE_HISTORY_SIZE"); j++)
                    forget(versions[j], files[i]);
            }
            while (changes.size() > limit("CHANGE_GLOBAL_HISTORY_SIZE"))
                forget((Change) changes.firstElement(), null);
            return c.entry;
        } finally {
            endUpdate();
        }
    }

    /** Forgets the change's version of the file, and the change once it has none, or with a null file. */
    private void forget(Change c, String file) {
        Vector names = new Vector();
        Vector contents = new Vector();
        for (int i = 0; i < c.contents.length; i++) {
            if (file != null && !c.entry.fileNames[i].equals(file)) {
                names.addElement(c.entry.fileNames[i]);
                contents.addElement(c.contents[i]);
            } else if (c.contents[i] != null) {
                new File(folder(), c.contents[i]).delete();
            }
        }
        if (names.isEmpty()) {
            changes.removeElement(c);
        } else {
            HistoryEntry e = c.entry;
            c.entry = new HistoryEntry(e.entryId, e.type, e.label, e.timeStamp, e.timeText, (String[]) names.toArray(new String[names.size()]));
            c.contents = (String[]) contents.toArray(new String[contents.size()]);
        }
    }

    private Change[] versionsOf(String file) {
        Vector v = new Vector();
        for (int i = 0; i < changes.size(); i++) {
            Change c = (Change) changes.elementAt(i);
            if (Arrays.asList(c.entry.fileNames).contains(file))
                v.addElement(c);
        }
        return (Change[]) v.toArray(new Change[v.size()]);
    }

    /** The file's content after the change, or null when the change removed it. */
    private byte[] contentOf(Change c, String file) throws IOException {
        String name = c.contents[Arrays.asList(c.entry.fileNames).indexOf(file)];
        if (name == null)
            return null;
        File stored = new File(folder(), name);
        byte[] data = new byte[(int) stored.length()];
        InputStream in = new FileInputStream(stored);
        try {
            for (int n = 0; n < data.length;)
                n += in.read(data, n, data.length - n);
        } finally {
            in.close();
        }
        return data;
    }

    private static byte[] read(File file) throws IOException {
        if (!file.exists())
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(new FileInputStream(file), out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, File to) throws IOException {
        OutputStream out;
        try {
            out = new FileOutputStream(to);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        copy(in, out);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /** Puts the content back in the file; null removes the file. */
    private static void write(String file, byte[] content) throws IOException {
        if (content == null) {
            new File(file).delete();
        } else {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(content);
            } finally {
                out.close();
            }
        }
    }

    /** Records the file as an external change when it differs from its last version. */
    public synchronized void checkFile(String file) throws IOException {
        ensureLoaded();
        Change[] versions = versionsOf(file);
        byte[] now = read(new File(file));
        byte[] last = versions.length == 0 ? null : contentOf(versions[versions.length - 1], file);
        if (versions.length == 0 ? now != null : !Arrays.equals(now, last))
            record(0, null, new String[] { file });
    }

    /** The versions of the file, oldest first; the last is the file as last recorded. */
    public synchronized HistoryEntry[] getEntries(String file) throws IOException {
        ensureLoaded();
        Change[] versions = versionsOf(file);
        HistoryEntry[] entries = new HistoryEntry[versions.length];
        for (int i = 0; i < versions.length; i++)
            entries[i] = versions[i].entry;
        return entries;
    }

    /** All changes, oldest first. */
    public synchronized HistoryEntry[] getEntries() {
        int n = changes == null ? 0 : changes.size();
        HistoryEntry[] entries = new HistoryEntry[n];
        for (int i = 0; i < n; i++)
            entries[i] = ((Change) changes.elementAt(i)).entry;
        return entries;
    }

    /** Puts the file back to its version of that time, and records that as a change. */
    public synchronized void restore(String file, long timeStamp) throws IOException {
        ensureLoaded();
        Change[] versions = versionsOf(file);
        for (int i = 0; i < versions.length; i++) {
            if (versions[i].entry.timeStamp == timeStamp) {
                write(file, contentOf(versions[i], file));
                record(-2, null, new String[] { file });
                return;
            }
        }
        throw new IOException("No version of " + file + " at " + timeStamp);
    }

    /**
     * Undoes the changes: each of their files goes back to its version before the earliest of
     * them, and that is recorded as a global undo. A later change to one of those files must be
     * undone with them: if the ids leave one out, nothing is undone and the ids of all the changes
     * that must go together are returned. Null when no id is known.
     */
    public synchronized int[] undo(int[] ids) throws IOException {
        ensureLoaded();
        Vector chosen = new Vector();
        for (int i = 0; i < changes.size(); i++) {
            Change c = (Change) changes.elementAt(i);
            for (int j = 0; j < ids.length; j++) {
                if (c.entry.entryId == ids[j])
                    chosen.addElement(c);
            }
        }
        if (chosen.isEmpty())
            return null;
        int first = changes.indexOf(chosen.firstElement());
        Vector files = new Vector();
        for (int i = first; i < changes.size(); i++) {
            Change c = (Change) changes.elementAt(i);
            boolean shares = false;
            for (int j = 0; j < c.entry.fileNames.length; j++)
                shares |= files.contains(c.entry.fileNames[j]);
            if (shares && !chosen.contains(c))
                chosen.addElement(c);
            if (chosen.contains(c)) {
                for (int j = 0; j < c.entry.fileNames.length; j++) {
                    if (!files.contains(c.entry.fileNames[j]))
                        files.addElement(c.entry.fileNames[j]);
                }
            }
        }
        int[] affected = new int[chosen.size()];
        for (int i = 0; i < affected.length; i++)
            affected[i] = ((Change) chosen.elementAt(i)).entry.entryId;
        if (affected.length != ids.length)
            return affected;
        for (int i = 0; i < files.size(); i++) {
            String file = (String) files.elementAt(i);
            Change before = null;
            for (int j = 0; j < changes.size(); j++) {
                Change c = (Change) changes.elementAt(j);
                if (!Arrays.asList(c.entry.fileNames).contains(file))
                    continue;
                if (chosen.contains(c))
                    break;
                before = c;
            }
            if (before != null)
                write(file, contentOf(before, file));
        }
        record(-1, null, (String[]) files.toArray(new String[files.size()]));
        return affected;
    }

    /** The files that the changes wrote. */
    public synchronized String[] getChangedFiles(int[] ids) throws IOException {
        ensureLoaded();
        Vector files = new Vector();
        for (int i = 0; i < changes.size(); i++) {
            HistoryEntry e = ((Change) changes.elementAt(i)).entry;
            for (int j = 0; j < ids.length; j++) {
                for (int k = 0; e.entryId == ids[j] && k < e.fileNames.length; k++) {
                    if (!files.contains(e.fileNames[k]))
                        files.addElement(e.fileNames[k]);
                }
            }
        }
        return (String[]) files.toArray(new String[files.size()]);
    }

    // branch buildrun: the undo group JavacRebuildDialog puts a project change in: an update group,
    // whose changes are written together at its end.
    public synchronized void beginUndo() {
        updates++;
    }

    public synchronized void endUndo() {
        try {
            if (--updates == 0 && changes != null)
                save();
        } catch (IOException e) {
        }
    }
}
