/*
 * Wraps a replaceable Action: actionPerformed and isEnabled go to the current delegate, and while
 * attached it listens to that delegate and passes its "enabled" changes on to its own listeners.
 * With no delegate it is disabled and ignores actions; it holds no values of its own, and putValue
 * and setEnabled throw InternalError.
 */
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;

public class DelegatingAction implements Action, PropertyChangeListener
{
    private Action m_delegate;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void setDelegate(Action delegate)
    {
        // Detaches from the old delegate and remembers its enabled state before the swap, so the
        // state can be compared afterwards.
        if(m_delegate != null)
            m_delegate.removePropertyChangeListener(this);
        boolean enabled = false;
        if(m_delegate != null)
            enabled = m_delegate.isEnabled();
        m_delegate = delegate;
        if(m_delegate != null)
            m_delegate.addPropertyChangeListener(this);
        // Fires only when the state differs: going from a disabled or absent delegate to an
        // enabled one fires false to true.
        if(enabled ? !isEnabled() : isEnabled())
            fireChange("enabled", new Boolean(enabled), new Boolean(isEnabled()));
    }

    public Object getValue(String key)
    {
        // Always null, so no name, icon or other property comes from this action.
        return null;
    }

    public void putValue(String key, Object value)
    {
        throw new InternalError("putValue() not supported in AdapterAction");
    }

    public void setEnabled(boolean value)
    {
        throw new InternalError("setEnabled() not supported in AdapterAction");
    }

    public boolean isEnabled()
    {
        return m_delegate != null && m_delegate.isEnabled();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void actionPerformed(ActionEvent e)
    {
        if(m_delegate != null)
            m_delegate.actionPerformed(e);
    }

    private void fireChange(String property, Object oldValue, Object newValue)
    {
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        if(e.getPropertyName().equals("enabled"))
            fireChange("enabled", e.getOldValue(), e.getNewValue());
    }

}
