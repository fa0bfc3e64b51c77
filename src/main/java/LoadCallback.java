/*
 * Receives load progress: start, finish, the loaded map, or an I/O error.
 */
import java.io.IOException;
import java.util.Map;

public interface LoadCallback
{
   void onStart();
   void onFinish();
   void onLoaded(Map map);
   void onError(IOException e);
}
