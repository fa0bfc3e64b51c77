/*
 * Shows a text field above the owner's list box and keeps the list filtered as the user types.
 * Edits restart a short one-shot timer that hands the field's text to the subclass's
 * updateSuggestions. Results return through showItemsFor, or refreshFor for an empty list; these
 * drop stale results and otherwise refill the showing popup, or open it if a show is pending.
 * complete() requests results immediately and waits briefly for them. Keys in the field drive the
 * list box.
 */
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
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

abstract public class AutoCompletePopup extends LayeredOverlayPanel {
    /**
     * Reads the shared static height that getListHeight also returns.
     */
    public int getPopupHeight() {
        return listHeight;
    }

    private static int listHeight = 100;

    private CopyCutTextField inputField;
    /**
     * Set by complete(); while true, matching results open the hidden popup. It is cleared by
     * hide() and when results open the popup.
     */
    private boolean pendingShow;

    /**
     * Fires on the event thread. The constructor makes it one-shot and each edit restarts it, so a
     * burst of typing yields one updateSuggestions call 20 ms after the last key, using the text
     * as it stands then.
     */
    private Timer refreshTimer = new Timer(20, new ActionListener() {
        public void actionPerformed(final ActionEvent e_) {
            updateSuggestions(getInputText());
        }
    });

    /**
     * Handshake with complete(): waiting is true from when complete() requests results until it
     * stops waiting, and producers clear it and notify.
     */
    private Object lock;
    private boolean waiting;

    public void scheduleRefresh() {
        refreshTimer.restart();
    }

    abstract public void updateSuggestions(String filter);
    abstract public SearchMode getTarget();

    public AutoCompletePopup(final AppContext context) {
        super(context, false);

        refreshTimer.setRepeats(false);

        inputField = new CopyCutTextField(20);
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
            inputField.setBorder(new ControlBorder());
        else
            inputField.setBorder(UIManager.getBorder("ScrollPane.border"));
        inputField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(final DocumentEvent e) {
                scheduleRefresh();
            }

            public void removeUpdate(final DocumentEvent e) {
                scheduleRefresh();
            }

            public void insertUpdate(final DocumentEvent e) {
                scheduleRefresh();
            }
        });
        inputField.addFocusListener(new FocusListener() {
            public void focusGained(final FocusEvent e) {}

            public void focusLost(final FocusEvent e) {
                hide();
            }
        });
        // Tab then reaches the field as a keystroke instead of moving focus, which would close the
        // popup through focusLost.
        inputField.setFocusTraversalKeysEnabled(false);

        setLayout(new BorderLayout());
        add(inputField, BorderLayout.CENTER);
        setBorder(BorderUtil.thickLineBorder(new NonFocusablePanel().getBackground(), 2));
        lock = new Object();

        registerKeys();
    }

    /**
     * Selects the whole text with the caret at the end, so the next keystroke replaces it.
     */
    public void selectAllText() {
        inputField.getCaret().setDot(0);
        inputField.getCaret().moveDot(inputField.getText().length());
    }

    public String getInputText() {
        return inputField.getText();
    }

    /**
     * Resetting first keeps repeated calls from stacking bindings. All bindings are WHEN_FOCUSED,
     * so the navigation keys move the list selection while typing stays in the field.
     */
    public void registerKeys() {
        inputField.resetKeyboardActions();
        inputField.registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        owner.getListBox().moveUp();
                    }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                JComponent.WHEN_FOCUSED);
        inputField.registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        owner.getListBox().moveDown();
                    }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                JComponent.WHEN_FOCUSED);
        inputField.registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        owner.getListBox().movePageUp();
                    }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
                JComponent.WHEN_FOCUSED);
        inputField.registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        owner.getListBox().movePageDown();
                    }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
                JComponent.WHEN_FOCUSED);
        ActionListener acceptListener = new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                acceptSelection(AutoCompletePopup.this);
            }
        };
        inputField.registerKeyboardAction(acceptListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_FOCUSED);
        // Modifier mask 2 is Ctrl, so Ctrl+Enter accepts as well.
        inputField.registerKeyboardAction(acceptListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 2), JComponent.WHEN_FOCUSED);
        inputField.registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        hide();
                    }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_FOCUSED);
    }

    /**
     * Width and height come from the list box for this target; the origin is fixed at (50, 150).
     */
    public Rectangle computeBounds() {
        Dimension dim = owner.getListBox().computeSize(getTarget());
        Point p = new Point(50, 150);

        return new Rectangle(p, dim);
    }

    /**
     * The popup takes the list's width and sits with its bottom edge on the list's top. With r.y
     * 150 and a preferred height of 30, it goes to y 120.
     */
    public void showPopup(final List elements) {
        final Rectangle r = computeBounds();
        setItems(elements);
        Dimension d = getPreferredSize();
        d.width = r.width;
        Point pos = new Point(50, r.y - d.height);
        selectAllText();
        owner.getListBox().setFilterText(inputField.getText());
        owner.getListBox().positionAt(r);
        showAt(new Rectangle(pos, d));
        inputField.requestFocus();
    }

    public static int getListHeight() {
        return listHeight;
    }

    /**
     * The bound callback accepts the current selection, as Enter does.
     */
    public void setItems(final List elements) {
        owner.getListBox().setItems(elements);
        owner.getListBox().bind(null, new Callback() {
            public void run() {
                acceptSelection(AutoCompletePopup.this);
            }
        }, getTarget());
    }

    public static boolean getPendingShow(final AutoCompletePopup thisRef) {
        return thisRef.pendingShow;
    }

    public static void setPendingShow(final AutoCompletePopup thisRef, final boolean b) {
        thisRef.pendingShow = b;
    }

    /**
     * Clearing pendingShow stops late results from reopening the popup. Focus returns to the focus
     * manager's current owner, or else the owner transfers it onward.
     */
    public void hide() {
        super.hide();
        pendingShow = false;
        owner.getListBox().clear();
        owner.getHintBar().clear();

        if (owner.getFocusManager().getFocusOwner() != null)
            owner.getFocusManager().getFocusOwner().requestFocus();
        else
            owner.transferFocus();
    }

    /**
     * With nothing selected it only beeps, and the popup stays open.
     */
    private void applySelection() {
        final ProgramElement selected = owner.getListBox().getSelectedElement();
        if (selected != null) {
            owner.getSession().navigateTo(selected);
            hide();
        }
        else {
            getToolkit().beep();
        }
    }

    public static void acceptSelection(final AutoCompletePopup thisRef) {
        thisRef.applySelection();
    }

    /**
     * May run off the event thread: it first releases a waiting complete(), then updates the list
     * on the event thread. Results whose filter no longer equals the field's text are dropped. A
     * showing popup is refilled at the list's old bounds; a hidden one opens only if a show is
     * pending.
     */
    public void showItemsFor(final String filter, final List elements) {
        synchronized (lock) {
            if (waiting) {
                waiting = false;
                lock.notify();
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (filter.equals(getInputText())) {
                    if (isShowing()) {
                        Rectangle r = owner.getListBox().getBounds();
                        owner.getListBox().clear();
                        setItems(elements);
                        owner.getListBox().positionAt(r);
                        owner.getListBox().setFilterText(getInputText());
                    }
                    else if (getPendingShow(AutoCompletePopup.this)) {
                        setPendingShow(AutoCompletePopup.this, false);
                        showPopup(elements);
                    }
                }
            }
        });
    }

    /**
     * Same handshake and checks as showItemsFor, but the list gets no items and shows the shared
     * list height in rows.
     */
    public void refreshFor(final String filter) {
        synchronized (lock) {
            if (waiting) {
                waiting = false;
                lock.notify();
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (filter.equals(getInputText())) {
                    if (isShowing()) {
                        Rectangle r = owner.getListBox().getBounds();
                        owner.getListBox().clear();
                        setItems(Sorting.emptyList());
                        owner.getListBox().positionAt(r);
                        owner.getListBox().setVisibleRows(listHeight);
                    }
                    else if (getPendingShow(AutoCompletePopup.this)) {
                        setPendingShow(AutoCompletePopup.this, false);
                        showPopup(Sorting.emptyList());
                        owner.getListBox().setVisibleRows(listHeight);
                    }
                }
            }
        });
    }

    /**
     * waiting is set before updateSuggestions runs. A producer that answers at once, even on this
     * thread, therefore clears it, and the wait below is skipped.
     */
    public void complete() {
        pendingShow = true;
        selectAllText();
        synchronized (lock) {
            waiting = true;
        }
        updateSuggestions(inputField.getText());

        boolean timedOut;
        synchronized (lock) {
            try {
                // wait releases lock so a producer can notify. It blocks this thread for at most
                // 100 ms, and an interrupt counts as a wakeup.
                if (waiting)
                    lock.wait(100);
            }
            catch (InterruptedException e2) {}
            // Still waiting means nothing arrived in time; resetting it stops a late producer from
            // notifying.
            timedOut = waiting;
            waiting = false;
        }

        // Without results, the popup reopens empty with no selection. Later results whose filter
        // still matches find it showing and refill it.
        if (timedOut) {
            if (isShowing())
                hide();
            showPopup(Sorting.emptyList());
            owner.getListBox().clearSelection();
        }
    }
}
