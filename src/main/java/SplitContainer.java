import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

/**
 * Shows the first component alone, the second alone, or both in a split pane, always as the single
 * child in the BorderLayout center. A new container is in mode 0 but holds no child until a first
 * component is set.
 */
public class SplitContainer extends JComponent {
	private JSplitPane splitPane;
	private JComponent firstComponent;
	private JComponent secondComponent;
	// Current mode: 0 shows only the first component, 1 only the second
	// component, 2 both components in the split pane
	private int mode;
	/**
	 * Cached <code>splitPane</code>'s location of divider. Used to keep
	 * location of that divider when switching between modes.
	 */
	private int dividerLocation = -1;
	// Set when the divider location has to be applied on the next paint
	private boolean pendingLayout;
	/**
	 * Location of the divider relative to the container size. Used if
	 * <code>dividerLocation</code> is not set, so that the divider appears
	 * in the right location when shown in split mode.
	 */
	private double dividerRatio;

	// A split pane whose divider takes no keys from the components inside: the window's key chords
	// and menus get them.
	static class KeylessSplitPane extends JSplitPane {
		KeylessSplitPane(int orientation, Component first, Component second) {
			super(orientation, first, second);
		}

		protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
			return condition != WHEN_ANCESTOR_OF_FOCUSED_COMPONENT && super.processKeyBinding(ks, e, condition, pressed);
		}
	}

	public SplitContainer() {
		this(0.5);
	}

	public SplitContainer(double dividerRatio) {
		this.dividerRatio = dividerRatio;
		setLayout(new BorderLayout());
		// Only the divider strips get the split pane's background; with setOpaque(false) the split
		// pane paints nothing else.
		splitPane = new KeylessSplitPane(JSplitPane.HORIZONTAL_SPLIT, null, null) {
			// Paints only the background of the divider components
			public void paintComponent(Graphics g) {
				for (int i = 0; i < getComponentCount(); i++) {
					Component comp = getComponent(i);
					if (comp instanceof BasicSplitPaneDivider) {
						Rectangle r = comp.getBounds();
						g.setColor(getBackground());
						g.fillRect(r.x, r.y, r.width, r.height);
					}
				}
			}
		};
		splitPane.setOpaque(false);
		splitPane.setContinuousLayout(true);
	}

	public void paintComponent(Graphics g) {
		// Nothing to paint; the contained components paint themselves
	}

	public void showFirst() {
		applyMode(0);
	}

	public void showSplit() {
		applyMode(2);
	}

	public void showSecond() {
		applyMode(1);
	}

	public void setMode(int mode) {
		// Accepted values are 0, 1 and 2, the same ones showFirst, showSecond and showSplit pass.
		if (mode < 0 || mode > 2) {
			throw new IllegalArgumentException("Invalid state");
		}
		applyMode(mode);
	}

	public int getMode() {
		return mode;
	}

	public void setOrientation(int orientation) {
		splitPane.setOrientation(orientation);
	}

	public void setDividerLocation(int location) {
		// The cached and applied location is the given one
		this.dividerLocation = location;
		splitPane.setDividerLocation(dividerLocation);
	}

	public int getDividerLocation() {
		return splitPane.getDividerLocation();
	}

	public void setResizeWeight(double weight) {
		splitPane.setResizeWeight(weight);
	}

	public void setFirstComponent(JComponent comp) {
		// Compared by identity, so passing the current component again changes nothing. In mode 1
		// the new first component is only recorded, and applyMode attaches it on a later switch.
		if (this.firstComponent != comp) {
			switch (mode) {
				case 0:
					// When only the first component is shown, we need to
					// substitute it manually
					if (this.firstComponent != null) {
						remove(this.firstComponent);
					}
					add(comp, BorderLayout.CENTER);
					repaint();
					break;
				case 2:
					splitPane.setLeftComponent(comp);
					break;
			}
			this.firstComponent = comp;
		}
	}

	public void setSecondComponent(JComponent comp) {
		if (this.secondComponent != comp) {
			switch (mode) {
				case 1:
					// When only the second component is shown, we need to
					// substitute it manually
					if (this.secondComponent != null) {
						remove(this.secondComponent);
					}
					add(comp, BorderLayout.CENTER);
					repaint();
					break;
				case 2:
					splitPane.setRightComponent(comp);
					break;
			}
			this.secondComponent = comp;
		}
	}

	public void paint(Graphics g) {
		// When switching into split mode the divider location can't be
		// set while the components are not in the hierarchy, so it is set
		// right before the paint call if we are in pending state.
		if (mode == 2 && pendingLayout) {
			pendingLayout = false;
			// Unspecified divider location means ratio of the whole
			// container size.
			if (dividerLocation == -1) {
				if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
					// Example: a width of 800 and a ratio of 0.5 give 400. The result is cached,
					// so the ratio is used only while no location exists, and later resizes don't
					// reapply it.
					dividerLocation = (int) (getWidth() * dividerRatio);
				} else {
					dividerLocation = (int) (getHeight() * dividerRatio);
				}
			}
			splitPane.setDividerLocation(dividerLocation);
		}
		// Proceed with paint call
		super.paint(g);
	}

	/**
	 * Delivers updateUI to the components that are not currently in the
	 * hierarchy of this container.
	 */
	public void updateUI() {
		super.updateUI();
		switch (mode) {
			case 0:
				if (secondComponent != null) {
					SwingUtilities.updateComponentTreeUI(secondComponent);
				}
				SwingUtilities.updateComponentTreeUI(splitPane);
				break;
			case 1:
				if (firstComponent != null) {
					SwingUtilities.updateComponentTreeUI(firstComponent);
				}
				SwingUtilities.updateComponentTreeUI(splitPane);
				break;
			case 2:
				// In split mode the divider location is applied again on
				// the next paint
				pendingLayout = true;
				break;
		}
		// Cached so the next entry into split mode restores this location instead of deriving one
		// from the ratio.
		dividerLocation = splitPane.getDividerLocation();
	}

	/**
	 * Switch container in the given mode.
	 *
	 * @param newMode 0 for the first component only, 1 for the second
	 *                component only, 2 for both components
	 */
	private void applyMode(int newMode) {
		// Switching to the current mode does nothing, so the cached divider location and the
		// children stay as they are.
		if (this.mode != newMode) {
			// Remember the divider location when leaving split mode
			if (this.mode == 2) {
				dividerLocation = splitPane.getDividerLocation();
			}
			// Ensure that JSplitPane does not contain any component.
			if (firstComponent != null) {
				// removeAll only detaches direct children. The split pane is one of them and would
				// keep holding the components, so they are taken out of it first.
				splitPane.remove(firstComponent);
			}
			if (secondComponent != null) {
				splitPane.remove(secondComponent);
			}
			removeAll();
			// Add components according to the new mode.
			switch (newMode) {
				case 0:
					if (firstComponent != null) {
						add(firstComponent, BorderLayout.CENTER);
					}
					break;
				case 1:
					if (secondComponent != null) {
						add(secondComponent, BorderLayout.CENTER);
					}
					break;
				case 2:
					splitPane.setLeftComponent(firstComponent);
					splitPane.setRightComponent(secondComponent);
					add(splitPane, BorderLayout.CENTER);
					// The location can only be applied once the split pane sits in this container
					// and has a size, so paint applies it.
					pendingLayout = true;
					break;
			}
			invalidate();
			validate();
			repaint();
			// Assigned after validate, so code that reads getMode during validate still sees the
			// old mode.
			this.mode = newMode;
		}
	}
}
