/*
 * Checked exception holding a MessageContainer supplied by same-package code, returned unchanged
 * by getExistingContainer.
 */
package landavio.im;

/**
 * Carries the container that already exists.
 */
public class ContainerExistsException extends Exception
{
    protected MessageContainer m_existingContainer;


    ContainerExistsException (MessageContainer existing)
    {
        m_existingContainer = existing;
    }


    public MessageContainer getExistingContainer ()
    {
        return m_existingContainer;
    }
}
