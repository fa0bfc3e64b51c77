/*
 * Connects the IDE's editor, source view, debug browser and menus to a DebuggerSession opened by
 * attachSocket, and keeps a three-valued state that decides which requests reach that session.
 * Breakpoint, step, resume and inspection methods check the state or the current thread, then call
 * the session. Methods such as showMessage, clearSelection, addItems, addItemsWithContext,
 * disconnect, terminate and refresh move the state and post view and menu refreshes to the Swing
 * event thread. Every method that writes state holds this object's lock. The one posted runnable
 * that reads state takes that lock again, so it sees the value left when the posting method
 * returned. Jsp sources are mapped both ways between bare file names and the packaged
 * org/apache/jsp form.
 */
import java.io.File;
import java.net.Socket;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DebugController implements EditorOperations {
	/**
	 * Host application; it supplies the configuration, type loader, source view, debug browser,
	 * messages and action manager used throughout.
	 */
	private AppContext controller;
	/**
	 * Null until attachSocket, and set back to null by disconnect, terminate and refresh; some
	 * methods test it directly, others only test that state is non-zero.
	 */
	private DebuggerSession connection;
	// 0 = not connected, 1 = running, 2 = stopped with thread information
	private int state;
	/**
	 * Thread that step and expression requests act on; it is assigned only through
	 * setCurrentThreadView and cleared when addItems finds it missing or the views are reset.
	 */
	private DebuggerThreadInfo currentThread;
	/**
	 * Replaced by loadStepExclusions and passed unchanged to every step request.
	 */
	private String stepExclusions[] = new String[0];
	/**
	 * The org, apache and jsp names joined by the platform separator, with a trailing one, e.g.
	 * org/apache/jsp/ on Unix-like systems; prepended to jsp source paths.
	 */
	private String jspPackagePrefix;
	/**
	 * Location given to the session by attachSocket through startAt; its line is stored as passed,
	 * without the + 1 that addBreakpoint applies.
	 */
	private SourceFileRef pendingBreakpoint;

	
	public synchronized DebuggerThreadInfo getCurrentThread() {
		return currentThread;
	}

	public DebugController(AppContext controller) {
		this.controller = controller;
	
		loadStepExclusions();
		// Before any session, Run and Run to cursor start one; steps and Suspend wait for it.
		updateMenuEnablement();
		jspPackagePrefix = "org" + File.separatorChar + "apache" +
			File.separatorChar + "jsp" + File.separatorChar;
	}

	/**
	 * Copies the configured DEBUGGING_STEP_EXCLUSION_LIST array into a fresh String array, casting
	 * each entry to String.
	 */
	public void loadStepExclusions() {
		Object list[] = (Object[])
		controller.getApplication().getConfiguration().getValue("DEBUGGING_STEP_EXCLUSION_LIST");
		
		stepExclusions = new String[list.length];
		for (int i = 0; i < list.length; ++i)
			stepExclusions[i] = (String) list[i];
	}

	/**
	 * Records where the next attachSocket should start the session, and a null path clears it.
	 * Paths ending in _jsp.java or $jsp.java get the package prefix first, e.g. index_jsp.java
	 * becomes org/apache/jsp/index_jsp.java.
	 */
	public synchronized void setPendingBreakpoint(String path, int number) { 
		// Rename jsp source file to the fully packaged name
		if ((path != null) &&
				path.matches(".*[\\$_]jsp.java"))
			path = jspPackagePrefix + path;
		
		if (path == null)
			pendingBreakpoint = null;
		else
			pendingBreakpoint = new SourceFileRef(path, number);

	}
	
	/**
	 * Builds the session and reloads the type loader before the session starts, then starts it
	 * either plainly or at the pending breakpoint. State is not changed here; it moves only when a
	 * method such as showMessage or addItems runs.
	 */
	public synchronized void attachSocket(Socket socket) {
		connection = new DebuggerSession(this, socket);

		// Pick up any pending class updates
		controller.getTypeLoader().reload();

		// Is there a pending breakpoint to acknowledge?
		if (pendingBreakpoint == null)
			connection.startProcessing();
		else
			connection.startAt(pendingBreakpoint);
			
	}

	public synchronized boolean sendBreakpoint(String path, int number) {
		// Rename jsp source file to the fully packaged name
		if ((path != null) &&
				path.matches(".*[\\$_]jsp.java"))
			path = jspPackagePrefix + path;
		
		if ((state == 2) &&
				(connection != null) &&
				(currentThread != null)) {
			if (path == null)
				return true;
		
			// Clear any selections in the file editor
			controller.getSourceView().clearMarks();
			
			// Move to new stopped location
			connection.resumeAt(new SourceFileRef(path, number + 1));
		}

		if (state == 0)
			return false;
		else
			return true;
	}
	
	public synchronized int getStateValue() {
		return state;
	}
	
	public synchronized void resumeRun() {	
		if (state == 1)
			connection.connect();
	}
	
	/**
	 * Only while stopped, it clears the editor marks and resets the debug browser before resuming,
	 * so a stale stop location and stale variables are not left on screen while the VM runs. It
	 * returns false only in state 0.
	 */
	public synchronized boolean stepDebugger() {
		if (state == 2) {

			// Clear any selections in the file editor
			controller.getSourceView().clearMarks();
			controller.getDebugBrowser().resetView();
			
			connection.resume();
		}
		
		if (state == 0)
			return false;
		else
			return true;
	}
	
	
	/**
	 * Calls clearCaches on the session in any non-zero state; sendMapUpdate also goes through here
	 * after redefining classes.
	 */
	public synchronized void suspendRun() {
		if (state != 0)
			connection.clearCaches();
	}
	
	/**
	 * Guarded by the connection, not by state. It adds the location at number + 1 and, for jsp
	 * sources, a second copy under the packaged path: index_jsp.java at 4 registers both
	 * index_jsp.java:5 and org/apache/jsp/index_jsp.java:5.
	 */
	public synchronized void addBreakpoint(String path, int number) {
		if(connection != null) {	
			connection.addLocation(new SourceFileRef(path, number + 1));
			
			// Also add the breakpoint under the fully-packaged
			// name of the jsp java source
			if ((path != null) &&
					path.matches(".*[\\$_]jsp.java")) {
				String jspPath = jspPackagePrefix + path;
				connection.addLocation(new SourceFileRef(jspPath, number + 1));
			}
		}
	}

	/**
	 * Removes the same pair of locations that addBreakpoint adds, but is gated by a non-zero state
	 * rather than by a non-null connection.
	 */
	public synchronized void removeBreakpoint(String path, int number) {
		if(state != 0) {
			// Remove normal format
			connection.removeLocation(new SourceFileRef(path, number + 1));
			
			// Remove extra jsp breakpoint
			if ((path != null) &&
					path.matches(".*[\\$_]jsp.java")) {
				String jspPath = jspPackagePrefix + path;
				connection.removeLocation(new SourceFileRef(jspPath, number + 1));
			}
		}
	}

	/**
	 * This and each request forwarder down to requestResume sends only in state 2 and is ignored
	 * otherwise. The lock keeps the state check and the call together, so the synchronized
	 * disconnect or terminate cannot null the connection between them.
	 */
	public void setCurrentThreadAndUpdate(DebuggerThreadInfo thread) {
		synchronized(this) {
			if (state == 2)
				connection.reportFrames(thread);
		}
	}

	public void sendStackFrame(ObjectHandle handle) {
		synchronized(this) {
			if (state == 2)
				connection.requestFrameLocation(handle);
		}
	}

	public void sendCommand(String vector) {
		synchronized(this) {
			if (state == 2)
				connection.requestStaticFields(vector);
		}
	}

	public void requestFrameUpdate(ObjectHandle handle) {
		synchronized(this) {
			if (state == 2)
				connection.requestFrameVariables(handle);
		}
	}

	public void sendVariableRange(TypedValue parent, int min, int max) {
		synchronized(this) {
			if (state == 2)
				connection.requestArrayElements(parent, min, max);
		}
	}

	public void sendVariable(TypedValue parent) {
		synchronized(this) {
			if (state == 2)
				connection.requestObjectFields(parent);
		}
	}

	public void requestVariableUpdate(TypedValue parent) {
		synchronized(this) {
			if (state == 2)
				connection.requestStringValue(parent);
		}
	}

	public void requestResume() {
		synchronized(this) {
			if (state == 2)
				connection.listLoadedTypeNames();
		}
	}

	/**
	 * Needs a session and a current thread but not state 2; the expression is evaluated in that
	 * thread.
	 */
	public synchronized void sendExpression(NameExpression symbol) {
		if(connection != null && currentThread != null) {
			connection.requestValue(currentThread, symbol);
		}
	}

	public synchronized boolean isAttached() {
			return connection != null && connection.isAlive();
	}

	/**
	 * Does nothing when detached or when the map is empty. Otherwise the session redefines the
	 * mapped classes, its caches are cleared through suspendRun, and the type loader is reloaded,
	 * the same reload attachSocket performs.
	 */
	public synchronized void sendMapUpdate(Map updates) {
		if (!isAttached() || (updates.size() == 0))
			return;
		
		connection.defineClasses(updates);

		// Pick up any pending class updates
		suspendRun();
		controller.getTypeLoader().reload();
	}

	/**
	 * Each of the three step requests needs a session and a current thread, clears the editor
	 * marks, and passes that thread with the exclusion list; they differ only in which session
	 * filter method they call.
	 */
	public synchronized void stepOutRequest() {
		if(connection != null && currentThread != null) {
			controller.getSourceView().clearMarks();
			connection.setFieldFilter(currentThread, stepExclusions);
		}
	}

	public synchronized void stepOverRequest() {
		if(connection != null && currentThread != null) {
			controller.getSourceView().clearMarks();
			connection.setExcludeFilter(currentThread, stepExclusions);
		}
	}

	public synchronized void stepIntoRequest() {
		if(connection != null && currentThread != null) {
			controller.getSourceView().clearMarks();
			connection.setIncludeFilter(currentThread, stepExclusions);
		}
	}

  /**
   * With a location, highlights its path and line in the source view. Without one, it clears the
   * marks and shows a dialog naming class.method from frameInfo.
   */
  public void showBreakpointLocation(SourceFileRef location, StackFrameInfo frameInfo) {
    if (location != null) {
      String path = location.getPath();
      int number = location.getNumber();
      controller.getSourceView().showLocation(path, number);
    }
    else {
      controller.getSourceView().clearMarks();
      showNoLineInfoWarning(frameInfo);
		}
 }

  private void showNoLineInfoWarning(StackFrameInfo frameInfo) {
		JOptionPane.showMessageDialog(
			controller,
			"The active thread stopped in "
			+ frameInfo.getSimpleClassName()
			+ "." + frameInfo.getMethodName()
			+ " which does not contain any line number information.",
			"Warning",
			JOptionPane.WARNING_MESSAGE
		);
  }

	/**
	 * Compares by reference, so passing the object already held does nothing. Otherwise it stores
	 * the thread, posts a menu update and, if a browser exists, posts a request to show the
	 * thread. It is reached both under the lock and from the runnable in resetDebuggerViews.
	 */
	public synchronized void setCurrentThreadView(DebuggerThreadInfo info) {
		if (currentThread == info)
			return;
		
		currentThread = info;	
		updateMenuEnablement();
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run () {
				if (controller.getDebugBrowser() != null)
					controller.getDebugBrowser().showCurrentThread();
			}
		});
	}


	/**
	 * refreshCallStackView and refreshVariablesView post the same browser resetView.
	 */
	private void refreshCallStackView() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run () {
				controller.getDebugBrowser().resetView();
			}
		});
	}
	
	private void refreshVariablesView() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run () {
				controller.getDebugBrowser().resetView();
			}
		});
	}

	private void refreshWindowsAfterRun() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run () {
					// Clear any associated source selections
				controller.getSourceView().clearMarks();
				controller.getDebugBrowser().resetView();
				
					}
				});
	}
	
	/**
	 * Relies on invokeLater running runnables in the order they were posted. The current thread is
	 * cleared first, so the menu update posted next already sees no thread and disables the steps,
	 * and the full browser refresh runs last.
	 */
	private void resetDebuggerViews() {
			
		SwingUtilities.invokeLater(new Runnable() { 
			public void run () { 
				setCurrentThreadView((DebuggerThreadInfo) null);
			}
		});
		
		updateMenuEnablement();
		
		refreshWindowsAfterRun();
		refreshVariablesView();	
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run () {
				controller.getDebugBrowser().refreshAll();
			}
		});
	}

	/**
	 * Reads state and the thread together under the lock on the event thread. suspended is true
	 * only in state 1: Break is enabled then, Run and Run to cursor otherwise, and the steps need
	 * a thread outside state 1. For example, state 2 with a thread gives Break off and everything
	 * else on, while state 2 without a thread gives only Run and Run to cursor.
	 */
	private void updateMenuEnablement() {
			// Update menu item enablement
			SwingUtilities.invokeLater(new Runnable() {
				public void run () {
					
					boolean suspended;
					boolean enableSteps;
					
					synchronized(DebugController.this) {
 						
						suspended = (state == 1);
						
						enableSteps =
							(getCurrentThread() != null && !suspended);
						
					}
					
					// Set the enabled state of menu items.
					AppContext.getActionManager(controller).getAction("break").setEnabled(suspended);
					
					AppContext.getActionManager(controller).getAction("runInDebugger").setEnabled(!suspended);
					AppContext.getActionManager(controller).getAction("runToCursor").setEnabled(!suspended);
					
					AppContext.getActionManager(controller).getAction("stepInto").setEnabled(enableSteps);
					AppContext.getActionManager(controller).getAction("stepOver").setEnabled(enableSteps);
					AppContext.getActionManager(controller).getAction("stepOut").setEnabled(enableSteps);
					
					controller.loadMenus();

					}
				});
			
	}

	/**
	 * Drops the org.apache.jsp package from jsp locations, the reverse of the prefix added on the
	 * way in, so the file name alone is shown. With a location, the browser shows it, receives the
	 * thread list with false as its second argument, and the source view then highlights the line.
	 */
	private void showStoppedLocation (final DebuggerThreadInfo threads[],
																		SourceFileRef location,
																		final StackFrameInfo frameInfo) { 			
	
		// Jsp source hack. See above.
		if((location != null) && (location.getPackageName().trim().equals("org.apache.jsp")))
			location = new SourceFileRef(location.getFileName(), location.getNumber());
	
		final SourceFileRef finalLocation = location;
		SwingUtilities.invokeLater(new Runnable() {
			public void run () {
				// Without a source location, step over instead of showing it
				if (finalLocation == null) {
					stepOverRequest();
					return;
				}
				
				if(finalLocation != null) {
					controller.getDebugBrowser().showLocation(finalLocation);
				}
				else
					controller.getDebugBrowser().resetView();
				
				// Make sure call stack is up-to-date
				controller.getDebugBrowser().setItems(threads, false);
				
				// Display where (or why if there is no location) thread stopped
				showBreakpointLocation(finalLocation, frameInfo);
			} 
		});
	}

	public void dispose() { }
	
	public void hide() { }

	/**
	 * No-op when already disconnected. It shuts the connection down without calling exitVm, unlike
	 * terminate.
	 */
	public synchronized void disconnect() { 
		if(state != 0) {
			if (connection != null)
				connection.shutdown();
			
			connection = null;
			state = 0;
				
			resetDebuggerViews();
		}	
	}

	/**
	 * Calls exitVm before shutdown, then resets to state 0 and clears the views.
	 */
	public synchronized void terminate() {
		if(state != 0) {
			if(connection != null) {
				connection.exitVm();
				connection.shutdown();
			}
			
			connection = null;
			state = 0;

			resetDebuggerViews();
		}	
	}

	/**
	 * Ignores the message text; it enters state 1 (running) and refreshes the menus.
	 */
	public synchronized void showMessage(String message) { 
		state = 1;
		updateMenuEnablement();
	}

	/**
	 * Unlike disconnect, this shuts down and drops any session even when state is already 0; the
	 * views are reset only when leaving a non-zero state.
	 */
	public void refresh() { 
		synchronized(this) {
			if(connection != null) {
				connection.shutdown();
				connection = null;
			}

			if(state != 0) {
				state = 0;
				resetDebuggerViews();
			}
		}
	}

	/**
	 * Enters state 1 like showMessage and also resets the call stack view.
	 */
	public synchronized void clearSelection() { 
		state = 1;
		updateMenuEnablement();
		
		refreshCallStackView();	
	}

	/**
	 * Clears the current thread if equals matches none of the new threads, then posts the list to
	 * the browser and a menu update. Because the lock is held until return, that menu runnable
	 * cannot read state before it is 2.
	 */
	public synchronized void addItems(DebuggerThreadInfo threads[]) { 		
		if(currentThread != null) {
			boolean threadStillPresent = false;
			for (int i = 0; i < threads.length; i++) {
				if (threads[i].equals(currentThread)) {
					threadStillPresent = true;
					break;
				}
			}
			
			if (!threadStillPresent)
				// The thread we were working on is gone, so don't
				// leave pointers to it.
				setCurrentThreadView((DebuggerThreadInfo) null);
		}
		
		final DebuggerThreadInfo finalThreads[] = threads;
			SwingUtilities.invokeLater(new Runnable() {
				public void run () {
					controller.getDebugBrowser().setItems(finalThreads, true);
				} 
			});
	
		updateMenuEnablement();
				
		// Set state after tree updater posts AWT runnable		
		state = 2;	
	}

	/**
	 * Selects the thread and posts the stop display before entering state 2; as in addItems, the
	 * posted menu updates read state only after the lock is released, so they see 2.
	 */
	public synchronized void addItemsWithContext(DebuggerThreadInfo threads[], DebuggerThreadInfo selectedThread, StackFrameInfo frameInfo, SourceFileRef location) { 
		
			
		// Set selected thread and set source location
		setCurrentThreadView(selectedThread);		
		showStoppedLocation(threads, location, frameInfo);
		updateMenuEnablement();
		
		// Ensure debugger knows that the VM has been suspended
		state = 2;

	}

	/**
	 * The forwarders from here through select run on the caller's thread, take no lock and do not
	 * check state.
	 */
	public void replaceChildren(DebuggerThreadInfo threadInfo, ObjectHandle parent[]) { 
		controller.getDebugBrowser().replaceChildren(threadInfo, parent);
	}

	public void addGroup(String vector, String values[], TypedValue type[]) {
		controller.getDebugBrowser().addGroup(vector, values, type);
	}

	public void addGroupEntry(TypedValue parent, String values[], TypedValue type[]) { 
		controller.getDebugBrowser().addGroupEntry(parent, values, type); 
	}
	
	/**
	 * Hands the types to the browser before the index, the reverse of this method's parameter
	 * order.
	 */
	public void insertEntry(TypedValue parent, int index, TypedValue type[]) { 
		controller.getDebugBrowser().insertEntry(parent, type, index);
	}

	/**
	 * Drops the org.apache.jsp package as showStoppedLocation does before handing the frame and
	 * location to the browser.
	 */
	public void attach(ObjectHandle frame, SourceFileRef location) { 
		// Jsp source hack. See above.
		if((location != null) && (location.getPackageName().trim().equals("org.apache.jsp")))
			location = new SourceFileRef(location.getFileName(), location.getNumber());
		controller.getDebugBrowser().attach(frame, location); 
	}

	public void addHandler(ObjectHandle frame, String symbols[], TypedValue type[]) { 
		controller.getDebugBrowser().addHandler(frame, symbols, type); 
	}

	public void addNames(String names[]) { 
		controller.getDebugBrowser().addNames(names);
	}


	public void removeEntry(TypedValue delete) {
	}

	/**
	 * Forwarded as addHandler with empty name and value arrays for the frame.
	 */
	public void select(ObjectHandle location) {
		controller.getDebugBrowser().addHandler(location, new String[0], new TypedValue[0]);
	}

	/**
	 * Ignored once disconnected. The views are emptied before the warning is shown. Errors and
	 * failures below follow the same pattern.
	 */
	public void reportWarning(Exception cause) {
		if (state != 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run () {
					controller.getDebugBrowser().refreshAll();
					controller.getMessages().showDebuggerNotResponding();
				}
			});
		}
	}

	public void reportError(Exception cause) {
		if (state != 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run () {
					controller.getDebugBrowser().refreshAll();
					controller.getMessages().showDebuggerActionFailed();
				}
			});
		}
	}
	
	public void reportFailure(Exception cause) {
		if (state != 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run () {
					controller.getDebugBrowser().refreshAll();
					controller.getMessages().showDebuggerCommError();
				}
			});
		}
	}

	public void setLabel(TypedValue value, String label) {
		controller.getDebugBrowser().setLabel(value, label);
	}

	public void setValue(NameExpression symbol, TypedValue value) {	
		controller.getDebugBrowser().evaluate(symbol, value);
	}
	
	/**
	 * Modes 0 to 7 say why HotSwap failed: no support, the change the VM refuses, or modified
	 * classes that could not be read. Any other value changes nothing.
	 */
	public void setMode(int mode) {
		switch (mode) {
			case 0:
				controller.getMessages().showHotSwapUnsupported();
				break;
			case 1:
				controller.getMessages().showVmNoAddedMethods();
				break;
			case 2:
	    	controller.getMessages().showVmNoSchemaChanges();
	    	break;
			case 3:
				controller.getMessages().showVmNoHierarchyChanges();
				break;
			case 4:
				controller.getMessages().showVmNoRemovedMethods();
				break;
			case 5:
				controller.getMessages().showVmNoClassModifierChanges();
				break;
			case 6:
				controller.getMessages().showVmNoMethodModifierChanges();
				break;
			case 7:
				controller.getMessages().showModifiedClassesIoError();
				break;
		}
	}
}
