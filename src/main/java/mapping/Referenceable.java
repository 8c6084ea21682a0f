package mapping;

/**
 * Marker interface
 */
public interface Referenceable
{

}
