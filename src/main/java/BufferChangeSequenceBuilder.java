/**
 * Builds a sequence of changes to a text buffer; only its range type, which SimpleOffsetRange extends, is used
 * yet.
 */
public class BufferChangeSequenceBuilder
{
    /** A range of the buffer, by lines and columns and by offsets, with its description. */
    public abstract class OffsetRange
    {
        public OffsetRange(Object source)
        {
        }

        public abstract int getStart();

        public abstract int getEnd();

        public abstract int getStartOffset();

        public abstract int getEndOffset();

        public abstract String getDescription();
    }
}
