/**
 * Returns the difference of the second pair, or end minus a when that pair is equal.
 */
public class RangeUtils {
  public static int diff(int end, int second_end, int a, int second_a) {
    if(second_end == second_a) return end - a;
    return second_end - second_a;
  }
}
