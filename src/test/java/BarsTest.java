/*
 * Tests the left bar of the shared TestApp window, running each check on the event thread through
 * TestApp.onEventThread. The recursive find walks the content pane's component tree to locate the
 * bar group, its panels and a panel's close button. The first test clicks the bar's buttons by
 * index, checks which panel is present, and checks that a divider location read from the settings
 * is written back by saveBarStates. The second test hides the bar through the toggle item and
 * shows it again through ToggleSelectionAction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

import org.junit.Test;

/**
 * The main window's bars: the left bar's buttons and panels, their kept sizes, and "Show bars".
 */
public class BarsTest {
    /**
     * Searches depth-first in child order and returns the first match. A matching component is
     * returned without looking inside it, and null comes back when nothing matches, including for
     * an empty container.
     */
    private static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component f = type.isInstance(c.getComponent(i)) ? c.getComponent(i)
                : c.getComponent(i) instanceof Container ? find((Container) c.getComponent(i), type) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void theLeftBarsButtonsSwitchItsPanelsWhichKeepTheirSizes() throws Exception {
        final AppContext window = TestApp.get().getWindow();
        final Configuration settings = TestApp.get().getConfiguration();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                ToolBarButtonGroup left = (ToolBarButtonGroup) find(window.getContentPane(), ToolBarButtonGroup.class);
                // The test expects the Files panel to be selected when it starts.
                assertTrue(left.isSelectedName("Files"));
                // The bar's second button is the structure view's; its panel takes the files' place.
                Container bar = (Container) ((BorderLayout) window.getContentPane().getLayout()).getLayoutComponent(BorderLayout.WEST);
                ((AbstractButton) bar.getComponent(1)).doClick(0);
                assertTrue(left.isSelectedName("Structure"));
                // After the switch the structure panel is in the tree and the file browser is
                // gone, so only the selected panel of the bar is laid out.
                assertTrue(find(window.getContentPane(), FileTreePanel.class) != null);
                assertTrue(find(window.getContentPane(), FileBrowser.class) == null);
                // The size read from the settings comes back when the files panel is chosen again.
                settings.setValue("FILEBROWSER_STATE", new Integer(201));
                // loadStates has to run after the setting is written, so that the group holds 201
                // before the Files button is clicked again.
                left.loadStates();
                ((AbstractButton) bar.getComponent(0)).doClick(0);
                assertEquals(201, left.getDividerLocation());
                // Saving writes the current divider location back under the same key, so 201 makes
                // the whole round trip.
                window.saveBarStates();
                assertEquals(new Integer(201), settings.getValue("FILEBROWSER_STATE"));
                // The panel's close button hides it, as a second click on its button does.
                ((AbstractButton) find(left.getSelectedComponent(), ToolbarButton.class)).doClick(0);
                // The close button is the first ToolbarButton found inside the selected panel.
                assertFalse(left.isSelectedName("Files"));
                assertTrue(find(window.getContentPane(), FileBrowser.class) == null);
                ((AbstractButton) bar.getComponent(0)).doClick(0);
                assertTrue(left.isSelectedName("Files"));
            }
        });
    }

    @Test
    public void showBarsHidesTheBarsButtonsAndItsKeysActionShowsThemAgain() throws Exception {
        final AppContext window = TestApp.get().getWindow();
        TestApp.onEventThread(new Runnable() {
            public void run() {
                Component bar = ((BorderLayout) window.getContentPane().getLayout()).getLayoutComponent(BorderLayout.WEST);
                // Clicking the toggle item hides the WEST component of the content pane.
                AppContext.getToggleItem(window).doClick(0);
                assertFalse(bar.isVisible());
                // The action runs with a null event and must both show the bar and select the
                // toggle item again.
                new ToggleSelectionAction(window).actionPerformed(null);
                assertTrue(AppContext.getToggleItem(window).isSelected());
                assertTrue(bar.isVisible());
            }
        });
    }
}
