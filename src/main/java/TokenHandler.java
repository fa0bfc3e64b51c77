/**
 * What a TokenWriter is visited with; no member of it is used yet.
 */
public interface TokenHandler
{
}
