import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The completion popup window.
 */
public class CompletionPopup extends LayeredOverlayPanel {

	private NonFocusableLabel results;

	/**
	 * Set by awaitUpdate and cleared whenever the popup closes. A list arriving while hidden is
	 * shown only while this is true.
	 */
	private boolean selecting;

	/**
	 * Monitor for the handshake between awaitUpdate and setCandidates; waiting is only read or
	 * written while holding it.
	 */
	private Object lock;

	private boolean waiting;

	/**
	 * Constructor.
	 * @param xcontext the application context
	 */
	public CompletionPopup(AppContext xcontext) {
		super(xcontext, false);

		this.results = new NonFocusableLabel("Search results");
		final CompletionPopup popup = this;
		// The key bindings are WHEN_FOCUSED, so the label must be able to take focus for them to
		// fire.
		this.results.setFocusable(true);
		this.results.setOpaque(true);
		if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
			this.results.setBorder(new ControlBorder());
		} else {
			this.results.setBorder(UIManager.getBorder("ScrollPane.border"));
		}
		this.results.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent event) {
				// Empty.
			}

			// Losing focus ends the completion and closes the popup, just as Escape does.
			public void focusLost(FocusEvent event) {
				popup.selecting = false;
				popup.owner.getCompletion().close();
				popup.dismiss();
			}
		});
		// Without this, Tab would move focus away and close the popup through focusLost.
		this.results.setFocusTraversalKeysEnabled(false);
		setLayout(new BorderLayout());
		add(this.results, BorderLayout.CENTER);
		setBorder(BorderUtil.thickLineBorder(new NonFocusablePanel().getBackground(), 2));
		this.lock = new Object();
		registerKeys();
	}

	/**
	 * Register key actions for navigating, accepting and closing.
	 */
	private void registerKeys() {
		// Start from a clean set of keyboard actions:
		this.results.resetKeyboardActions();
		final CompletionPopup popup = this;
		ActionListener actionPrevious = new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				popup.owner.getListBox().moveUp();
			}
		};
		// All bindings act only while the results label has focus, which showList requests.
		this.results.registerKeyboardAction(actionPrevious, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
				JComponent.WHEN_FOCUSED);
		ActionListener actionNext = new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				popup.owner.getListBox().moveDown();
			}
		};
		this.results.registerKeyboardAction(actionNext, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
				JComponent.WHEN_FOCUSED);
		ActionListener actionUp = new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				popup.owner.getListBox().movePageUp();
			}
		};
		this.results.registerKeyboardAction(actionUp, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
				JComponent.WHEN_FOCUSED);
		ActionListener actionDown = new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				popup.owner.getListBox().movePageDown();
			}
		};
		this.results.registerKeyboardAction(actionDown, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
				JComponent.WHEN_FOCUSED);
		ActionListener actionSelected = new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				acceptSelected(popup);
			}
		};
		this.results.registerKeyboardAction(actionSelected, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		// Ctrl+Enter accepts the selection exactly as Enter does.
		this.results.registerKeyboardAction(actionSelected, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK),
				JComponent.WHEN_FOCUSED);
		ActionListener actionClosed = new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				popup.selecting = false;
				popup.owner.getCompletion().close();
				popup.dismiss();
			}
		};
		this.results.registerKeyboardAction(actionClosed, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_FOCUSED);

	}

	/**
	 * Returns the bounds for the popup.
	 * @return the bounds
	 */
	public Rectangle getPopupBounds() {
		Dimension size = super.owner.getListBox().computeSize(SearchMode.SEARCH_RESULTS_MODE);
		// The position is fixed; only the size comes from the results component.
		Point location = new Point(50, 150);
		return new Rectangle(location, size);
	}

	/**
	 * Shows a list of choices for the user to select from and focuses
	 * the popup so that it receives the keys.
	 * @param choices the list of choices
	 */
	private void showList(List<ProgramElement> choices) {
		Rectangle bounds = getPopupBounds();

		// Show it:
		setItems(choices);
		Dimension dim = getPreferredSize();
		dim.width = bounds.width;
		// Places the popup just above the results: bounds.y 150 and a preferred height of 40 give
		// y 110. The width matches the results.
		Point loc = new Point(50, bounds.y - dim.height);
		super.owner.getListBox().setFilterText("");
		super.owner.getListBox().positionAt(bounds);
		showAt(new Rectangle(loc, dim));

		// Focus, so we can capture keys:
		this.results.requestFocus();
	}

	/**
	 * Besides loading the items, this makes accepting the selection the default action of the
	 * results.
	 */
	private void setItems(List<ProgramElement> items) {
		super.owner.getListBox().setItems(items);

		// Establish default action:
		final CompletionPopup popup = this;
		super.owner.getListBox().bind(null, new Callback() {

			public void run() {
				acceptSelected(popup);
			}

		}, SearchMode.SEARCH_RESULTS_MODE);
	}

	/**
	 * Dismisses the popup and returns the focus.
	 */
	public void dismiss() {
		// Clears the results and search after hiding. Focus goes back to the focus target, or
		// moves on from the owner if there is none.
		super.dismiss();
		super.owner.getListBox().clear();
		super.owner.getHintBar().clear();
		if (super.owner.getFocusManager().getFocusOwner() != null) {
			// Return focus to the focus target:
			super.owner.getFocusManager().getFocusOwner().requestFocus();
		} else {
			super.owner.transferFocus();
		}
	}

	/**
	 * With nothing selected, the accept is refused with a beep and the popup stays open.
	 */
	private void acceptSelected() {
		ProgramElement target = super.owner.getListBox().getSelectedElement();
		if (target != null) {
			super.owner.getCompletion().navigateTo(target);
			this.selecting = false;
			super.owner.getCompletion().close();
			dismiss();
		} else {
			getToolkit().beep();
		}
	}

	/**
	 * Called to indicate that the user selected something.
	 */
	public static void acceptSelected(CompletionPopup popup) {
		popup.acceptSelected();
	}

	/**
	 * Supplies completion candidates. The display is updated on the
	 * event dispatch thread.
	 * @param candidates the candidates to offer to the user
	 */
	public void setCandidates(final List<ProgramElement> candidates) {
		// Clearing waiting before notify tells awaitUpdate that candidates arrived rather than the
		// wait timing out.
		synchronized (this.lock) {
			if (this.waiting) {
				// We no longer need to wait:
				this.waiting = false;
				this.lock.notify();
			}
		}

		// Display the candidates.
		final CompletionPopup popup = this;
		// The update runs later on the event dispatch thread, so it may run after awaitUpdate has
		// already returned.
		Runnable update = new Runnable() {

			public void run() {
				// A single candidate is navigated to directly. An empty list takes the list path
				// below.
				if (candidates.size() == 1) {
					// Only one candidate - go to it directly:
					if (popup.isShowing()) {
						popup.selecting = false;
						popup.owner.getCompletion().close();
						popup.dismiss();
					}
					popup.owner.getCompletion().navigateTo(candidates.get(0));
				} else {
					if (popup.isShowing()) {
						// Keeps the results at their current bounds while the items are replaced.
						Rectangle oldBounds = popup.owner.getListBox().getBounds();
						popup.owner.getListBox().clear();
						setItems(candidates);
						popup.owner.getListBox().positionAt(oldBounds);
						popup.owner.getListBox().setFilterText("");
					} else {
						// A hidden popup opens only once per awaitUpdate, since the flag is
						// cleared before showing.
						if (popup.selecting) {
							popup.selecting = false;
							showList(candidates);
						}
					}
				}
			}
		};
		SwingUtilities.invokeLater(update);
	}

	/**
	 * Waits briefly for candidates to arrive; shows an empty list if
	 * none arrive in time.
	 */
	private void awaitUpdate() {
		// Blocks the calling thread for at most 100 ms, waiting for setCandidates.
		this.selecting = true;
		boolean timeout;
		synchronized (this.lock) {
			try {
				if (this.waiting)
					this.lock.wait(100);
			} catch (InterruptedException ex) {
				// Ignore.
			}
			// If waiting is still true, no notify came: the wait ran out or was interrupted.
			timeout = this.waiting;
			this.waiting = false;
		}
		if (timeout) {
			// Timeout while waiting for candidates.
			// Close the completion popup if it's up:
			if (isShowing()) {
				dismiss();
			}
			// Blank the candidate list:
			showList(Sorting.<ProgramElement> emptyList());

			// After a timeout, an empty list is shown and then the results are closed.
			super.owner.getListBox().clearSelection();
		}
	}

	/**
	 * Set before each request, so candidates that come before awaitUpdate still count.
	 */
	private void expectUpdate() {
		synchronized (this.lock) {
			this.waiting = true;
		}
	}

	/**
	 * Convenience method.
	 * @see Completion#insert(String, int, int)
	 */
	public void insertText(String path, int line, int offset) {
		expectUpdate();
		super.owner.getCompletion().insert(path, line, offset);
		// Every edit method forwards to the completion and then waits briefly for candidates.
		awaitUpdate();
	}

	/**
	 * Convenience method.
	 * @see Completion#remove(String, int, int)
	 */
	public void removeText(String path, int line, int offset) {
		expectUpdate();
		super.owner.getCompletion().remove(path, line, offset);
		awaitUpdate();
	}

	/**
	 * Convenience method.
	 * @see Completion#replace(String, int, int)
	 */
	public void replaceText(String path, int line, int offset) {
		expectUpdate();
		super.owner.getCompletion().replace(path, line, offset);
		awaitUpdate();
	}

	/**
	 * Convenience method.
	 * @see Completion#apply(String, int, int)
	 */
	public void applyEdit(String path, int line, int offset) {
		expectUpdate();
		super.owner.getCompletion().apply(path, line, offset);
		awaitUpdate();
	}

	/**
	 * Convenience method.
	 * @see Completion#delete(String, int, int)
	 */
	public void deleteText(String path, int line, int offset) {
		expectUpdate();
		super.owner.getCompletion().delete(path, line, offset);
		awaitUpdate();
	}

}
