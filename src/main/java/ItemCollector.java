/**
 * What an ItemsHandler hands its items to; no member of it is used yet.
 */
public interface ItemCollector
{
}
