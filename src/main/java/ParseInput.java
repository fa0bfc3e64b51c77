/**
 * What a ValueParser reads its string from; no member of it is used yet.
 */
public interface ParseInput
{
}
