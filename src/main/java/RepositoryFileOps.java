/*
 * Runs the configured version-control tools to delete, move or rename a resource, and reports
 * whether each of these commands is available. Each operation looks up a tool by command kind and
 * configured system, builds a ToolProcess for it, starts it with the shared listener, and blocks
 * on the lock. The listener's onFinish stores the exit status and wakes the waiter. The can
 * methods combine a per-system configuration check with the same tool lookup.
 */
import java.io.IOException;
import java.io.OutputStream;

/**
 * Вспомогательный класс с методами для работы с ассоциированным репозиторием версий
 * на уровне файловой системы.
 */
public class RepositoryFileOps
{
  private AppContext context;
  /**
   * Monitor guarding status and failed; the operation methods wait on it and the listener's
   * callbacks synchronize on it.
   */
  private Object lock;
  /**
   * Reset to -1 before each run, so a 0 read afterwards can only come from onFinish.
   */
  private int status;
  private boolean failed;
  private ProcessListener listener;

  /**
   * These static accessors give the anonymous listener access to private fields through its owner
   * reference.
   */
  public static Object getLock(final RepositoryFileOps instance)
  {
    return instance.lock;
  }

  public static void setStatus(final RepositoryFileOps instance, final int status)
  {
    instance.status = status;
  }

  public static void setFailed(final RepositoryFileOps instance, final boolean failed)
  {
    instance.failed = failed;
  }

  public RepositoryFileOps(final AppContext context)
  {
    this.context = context;

    lock = new Object();

    // One listener serves every operation: onFinish records the status and calls notify, while
    // onStop only sets failed and does not notify.
    listener = new ProcessListener()
    {
      private final RepositoryFileOps owner;

      {
        owner = RepositoryFileOps.this;
      }

      @Override
      public void writeOutput(final OutputStream out) {}
  
      @Override
      public void onStart() {}
      
      @Override
      public void onFinish(final int status)
      {
        synchronized(getLock(owner))
        {
          setStatus(owner, status);
          getLock(owner).notify();
        }
      }

      @Override
      public void onStop()
      {
        synchronized(getLock(owner))
        {
          setFailed(owner, true);
        }
      }
    };
  }

  /**
   * Throws IOException when no delete tool is found or the process cannot be configured, and
   * VcsCommandException when the tool exits with a nonzero status.
   */
  public void deleteResource(final AbstractFileEntry entry) throws VcsCommandException, IOException
  {
    final FileSpec spec = findVcsCommand("Delete file");

    if (spec == null)
    {
      throw new IOException();
    }

    final ToolProcess process;

    try
    {
      process = new ToolProcess(context.getApplication(), spec, entry, null, null, null);
    }
    catch (final ConfigurationException ex)
    {
      throw new IOException(ex);
    }

    // The flags are reset and the process started while the monitor is held. If the listener runs
    // on another thread, its notify cannot happen until wait has released the monitor.
    synchronized(lock)
    {
      failed = false;
      status = -1;

      process.write(listener);
      process.start();
      
      try
      {
        // An InterruptedException is caught outside the checks, so after an interrupt this method
        // returns without looking at failed or status.
        lock.wait();

        if (failed)
        {
          throw new IOException();
        }

        if (status != 0)
        {
          throw new VcsCommandException(){};
        }
      }
      catch (final InterruptedException ex) {}
    }
  }

  /**
   * True only when the system passes its configuration check and a matching delete tool exists.
   */
  public boolean canDelete()
  {
    return (isVcsSupported() ? (findVcsCommand("Delete file") != null) : false);
  }

  public boolean canMove()
  {
    return (isVcsSupported() ? (findVcsCommand("Move directory/file") != null) : false);
  }

  public boolean canRename()
  {
    return (isVcsSupported() ? (findVcsCommand("Rename directory/file") != null) : false);
  }

  /**
   * Only CVS, Perforce and BitKeeper need a configuration check; any other system counts as
   * supported.
   */
  private boolean isVcsSupported()
  {
    final AntTaskEntry config = context.getApplication().getClasspathManager().getConfig();

    if (config.versionControlSystem == VcsType.CVS)
    {
      return isCvsRootConfigured();
    }
    else if (config.versionControlSystem == VcsType.PERFORCE)
    {
      return isPerforceConfigured();
    }
    else if (config.versionControlSystem == VcsType.BITKEEPER)
    {
      return isBitKeeperConfigured();
    }

    // Другие системы версий не требуют явной настройки

    return true;
  }

  /**
   * The first CVS Commit tool whose parameters contain $CVSROOT$ decides the result: true if the
   * configured repository is nonempty. With no such tool, the result is false.
   */
  private boolean isCvsRootConfigured()
  {
    final AntTaskEntry config = context.getApplication().getClasspathManager().getConfig();
    final ToolList tools = context.getApplication().getTools();

    for (int i = 0; i < tools.size(); i++)
    {
      final FileSpec tool = tools.getTool(i);

      if (tool.console.equals("CVS") && tool.name.equals("Commit") && (tool.parameters.indexOf("$CVSROOT$") != -1))
      {
        return !config.repository.equals("");
      }
    }

    return false;
  }

  private boolean isPerforceConfigured()
  {
    final AntTaskEntry config = context.getApplication().getClasspathManager().getConfig();
    final ToolList tools = context.getApplication().getTools();

    for (int i = 0; i < tools.size(); i++)
    {
      final FileSpec tool = tools.getTool(i);

      if (tool.console.equals("Perforce") && tool.name.equals("Submit changes") && (tool.parameters.indexOf("$P4PORT$") != -1))
      {
        return !config.server.equals("");
      }
    }

    return false;
  }

  /**
   * Unlike the CVS and Perforce checks, a match that fails does not end the scan. True needs a
   * matching checkin tool plus a repository directory that resolves to a readable folder.
   */
  private boolean isBitKeeperConfigured()
  {
    final ClasspathManager cmgr = context.getApplication().getClasspathManager();
    final AntTaskEntry config = cmgr.getConfig();
    final ToolList tools = context.getApplication().getTools();

    for (int i = 0; i < tools.size(); i++)
    {
      final FileSpec tool = tools.getTool(i);

      if (tool.console.equals("BitKeeper") && tool.name.equals("Checkin tool") && (tool.workingDir.indexOf("$BKREPOSITORY$") != -1))
      {
        final NamedNode co = cmgr.findEntry(config.repositoryDirectory);

        if ((co != null) && co.isFolder() && co.canRead())
        {
          return true;
        }
      }
    }

    return false;
  }

  public void moveResource(final NamedNode entry, final FileContainer container) throws VcsCommandException, IOException
  {
    final FileSpec spec = findVcsCommand("Move directory/file");

    if (spec == null)
    {
      throw new IOException();
    }

    final ToolProcess process;

    try
    {
      process = new ToolProcess(context.getApplication(), spec, entry, null, container, null);
    }
    catch (final ConfigurationException ex)
    {
      throw new IOException(ex);
    }

    synchronized(lock)
    {
      failed = false;
      status = -1;

      process.write(listener);
      process.start();

      try
      {
        // The checks here come after the catch, so an interrupted wait still reaches them. With
        // status still -1 and failed false, that throws VcsCommandException.
        lock.wait();
      }
      catch (final InterruptedException ex) {}

      if (failed)
      {
        throw new IOException();
      }

      if (status != 0)
      {
        throw new VcsCommandException(){};
      }
    }
  }

  public void renameResource(final NamedNode entry, final String name) throws VcsCommandException, IOException
  {
    final FileSpec spec = findVcsCommand("Rename directory/file");

    if (spec == null)
    {
      throw new IOException();
    }

    final ToolProcess process;

    try
    {
      process = new ToolProcess(context.getApplication(), spec, entry, null, null, name);
    }
    catch (final ConfigurationException ex)
    {
      throw new IOException(ex);
    }

    synchronized(lock)
    {
      failed = false;
      status = -1;

      process.write(listener);
      process.start();

      try
      {
        lock.wait();

        if (failed)
        {
          throw new IOException();
        }

        if (status != 0)
        {
          throw new VcsCommandException(){};
        }
      }
      catch (final InterruptedException ex) {}
    }
  }

  /**
   * Returns the first tool whose kind matches. With a known system, its console must equal that
   * system's name; otherwise any console except exactly CVS, BitKeeper or Perforce qualifies.
   * Example: system PERFORCE and delete tools with consoles "CVS" then "Perforce" gives the second
   * tool.
   */
  private FileSpec findVcsCommand(final String kind)
  {
    String vcs = null;
    final AntTaskEntry config = context.getApplication().getClasspathManager().getConfig();

    if (config.versionControlSystem == VcsType.CVS)
    {
      vcs = "CVS";
    }
    else if (config.versionControlSystem == VcsType.PERFORCE)
    {
      vcs = "Perforce";
    }
    else if (config.versionControlSystem == VcsType.BITKEEPER)
    {
      vcs = "BitKeeper";
    }

    final ToolList tools = context.getApplication().getTools();

    for (int i = 0; i < tools.size(); i++)
    {
      if (tools.getTool(i).kind.equals(kind))
      {
        if (vcs == null)
        {
          if (!tools.getTool(i).console.matches("^CVS$|^BitKeeper$|^Perforce$"))
          {
            return tools.getTool(i);
          }
        }
        else if (vcs.equals(tools.getTool(i).console))
        {
          return tools.getTool(i);
        }
      }
    }

    // No tool matched, which the operations turn into IOException and the can methods into false.
    return null;
  }
}
