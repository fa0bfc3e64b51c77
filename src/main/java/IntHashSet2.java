/**
 * Хэш-множество целочисленных значений с открытой адресацией (двойное хэширование);
 * значение 0 служит признаком пустой ячейки.
 */
public class IntHashSet2
{
  /**
   * Массив хранения значений.
   */
  private int[] slots;

  /**
   * Коэффициент загрузки для хранилища.
   */
  private float loadFactor = 0.75F;

  /**
   * Текущий порог; при его достижении массив хранения
   * перераспределяется методом <code>rehash()</code>.
   */
  private int threshold;

  /**
   * Текущий размер коллекции.
   */
  private int count;
  
  /**
   * Строит пустую хэш-таблицу; размер округляется вверх до простого числа.
   * @param initialCapacity начальный размер таблицы
   */
  public IntHashSet2(final int initialCapacity)
  {
    // Capacities below 5 are rejected.
    if ((initialCapacity < 5) || (loadFactor <= 0.0))
    {
      throw new IllegalArgumentException();
    }

    // The capacity is rounded up to the next prime, e.g. 10 becomes 11.
    int primeCapacity = initialCapacity;

    while (!PrimeUtil.isPrime(primeCapacity))
    {
      ++primeCapacity;
    }

    // For example, 11 slots give a threshold of (int) 8.25 = 8.
    threshold = (int) (primeCapacity * loadFactor);
    slots = new int[primeCapacity];
  }

  /**
   * Увеличивает таблицу (до простого размера не меньше удвоенного) и
   * переиндексирует записи.
   */
  private void rehash()
  {
    final int oldCapacity = slots.length;
    final int[] oldTable = slots;
    // The new size is at least double plus one, e.g. 11 becomes 23, and 13 gives 27, then the
    // prime 29.
    int newCapacity = oldCapacity * 2 + 1;

    while (!PrimeUtil.isPrime(newCapacity))
    {
      newCapacity += 2;
    }

    final int[] newTable = new int[newCapacity];

    slots = newTable;
    threshold = (int) (newCapacity * loadFactor);
    
    for (int i = oldCapacity - 1; i >= 0; i--)
    {
      final int old = oldTable[i];

      if (old != 0)
      {
        final int index = Math.floorMod(old, newCapacity);
        // The step lies between 1 and newCapacity - 2 and is never 0; with a prime length the
        // probe can reach every slot.
        final int hash2 = Math.floorMod(old, newCapacity - 2) + 1;

        for (int ii = index;;)
        {
          if (newTable[ii] == 0)
          {
            newTable[ii] = old;
            break;
          }

          ii = (ii + hash2) % newCapacity;
        }
      }
    }
  }

  /**
   * Проверяет, входит ли значение <code>key</code> в хэш-таблицу.
   * @param   key   значение, которое следует найти.
   * @return  <code>true</code> если <code>key</code>
   *          принадлежит хэш-таблице;
   *          <code>false</code> в обратном случае.
   *
   */
  public final boolean contains(final int key)
  {
    final int[] table = slots;
    final int length = table.length;
    // 0 marks an empty slot, so 0 can never be found as a member.
    final int index = Math.floorMod(key, length);
    final int hash2 = Math.floorMod(key, length - 2) + 1;

    for (int ii = index;;)
    {
      // Probing stops at the first empty slot, and the threshold keeps some slots free, so the
      // loop ends.
      if (table[ii] == 0)
      {
        return false;
      }

      if (table[ii] == key)
      {
        return true;
      }

      ii = (ii + hash2) % length;
    }
  }

  /**
   * Вносит в хэш-таблицу новое значение <code>key</code>.
   * @param   key   значение, которое следует добавить в таблицу.
   * @return  <code>true</code> если значение уже было в таблице;
   *          <code>false</code> в обратном случае.
   */
  public final boolean add(final int key)
  {
    // Unlike java.util.Set.add, this returns true when the key was already present.
    final int[] table = slots;
    final int length = table.length;
    final int index = Math.floorMod(key, length);
    final int hash2 = Math.floorMod(key, length - 2) + 1;

    for (int ii = index;;)
    {
      if (table[ii] == 0)
      {
        table[ii] = key;
        ++count;

        // Growth happens after the insert once count reaches the threshold, e.g. on the 8th
        // distinct key in 11 slots.
        if (count >= threshold)
        {
          // Увеличение таблицы при достижении порога

          rehash();
        }

        return false;
      }

      if (table[ii] == key)
      {
        return true;
      }

      ii = (ii + hash2) % length;
    }
  }
}
