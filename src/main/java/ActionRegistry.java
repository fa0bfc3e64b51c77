import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The main window's actions by name. A name is registered when it is first looked up or given its
 * job; its action stays disabled until a job is set.
 */
public class ActionRegistry {
    private final HashMap actions = new HashMap();

    public synchronized Action getAction(String name) {
        NamedAction action = (NamedAction) actions.get(name);
        if (action == null) {
            action = new NamedAction(name);
            actions.put(name, action);
        }
        return action;
    }

    /**
     * Sets the job that the named action runs, and enables it.
     */
    public void setJob(String name, ActionListener job) {
        NamedAction action = (NamedAction) getAction(name);
        action.job = job;
        action.setEnabled(true);
    }

    private static class NamedAction extends AbstractAction {
        private ActionListener job;

        NamedAction(String name) {
            super(name);
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            if (job != null) {
                job.actionPerformed(e);
            }
        }
    }
}
