/*
 * findAll returns a Set for three strings; getTimestamp gives a long.
 */
import java.util.Set;

public interface StoreInfo
{

    public Set findAll(String first, String second, String third);

    public long getTimestamp();

}
