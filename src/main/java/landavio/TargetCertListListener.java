package landavio;

/**
 * Implemented by classes which wish to be notified of changes on a TargetCertListElement.
 *
 */
public interface TargetCertListListener
{
    /**
     * Called from changesToString when removeAllObjects has run since the last notification.
     */
    public void listChanged(TargetCertListElement component);
}
