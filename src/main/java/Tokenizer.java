/**
 * Owner of TokenCharSequence; no member of it is used yet.
 */
public class Tokenizer
{
}
