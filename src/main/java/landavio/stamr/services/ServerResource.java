package landavio.stamr.services;

import landavio.stamr.common.Resource;

/**
 * A resource as the router holds it: one connection of a principal to the router.
 */
public interface ServerResource extends Resource
{
}
