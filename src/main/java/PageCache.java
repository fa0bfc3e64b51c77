/**
 * Управляет кэшированием записей байт-кода.
 * Методы класса не синхронизированы.
 */
public class PageCache
{
  /**
   * Передается в конструктор новых записей.
   */
  private StringTable provider;

  /**
   * Источник заполнения записей.
   */
  private BuildTask source;

  /**
   * Используется как временное хранилище при перезаполнении записи.
   */
  private BytecodeNavigator buffer;

  /**
   * Запись, возвращаемая методом fetchRegion при совпадении тега.
   */
  private BytecodeNavigator spare;

  /**
   * Полное количество байтов, занятых набором управляемых объектов.
   */
  private int totalSize;

  /**
   * Содержит записи, на которые есть ссылки.
   */
  private IntObjectMap activeMap;

  /**
   * Содержит записи, на которые нет ссылок; они удаляются в первую очередь
   * при превышении лимита или используются повторно.
   */
  private IntObjectMap cacheMap;
  
  /**
   * Ключи записей, находящихся в неактивном хранилище.
   */
  private IntHashSet orderTracker;

  /**
   * Содержит количество ссылок на активные записи; если записи нет - значит
   * ссылок уже нет, и объект можно перенести в хранилище кэшированных объектов.
   */
  private IntMap refCounter;

  /**
   * Создает новое пустое хранилище байт-кода.
   * @param provider используется для создания новых записей
   * @param source загружает информацию для записи
   */
  public PageCache(final StringTable provider, final BuildTask source)
  {
    this.provider = provider;
    this.source = source;

    activeMap = new IntObjectMap();
    cacheMap = new IntObjectMap();
    orderTracker = new IntHashSet();
    refCounter = new IntMap();
    buffer = newEntry();
    spare = newEntry();
  }

  /**
   * <p> Проверяет версии всех записей: устаревшие выгружаются,
   * остальные загружаются.
   */
  public void releaseStale()
  {
    activeMap.iterator.reset();

    while (activeMap.iterator.hasNext())
    {
      final int key = activeMap.iterator.nextKey();
      final BytecodeNavigator page = (BytecodeNavigator)activeMap.iterator.nextValue();

      if (source.getContentHash(key) != page.getStamp())
      {
        page.setDirty(true);
      }
      else
      {
        page.setDirty(false);
      }
    }

    cacheMap.iterator.reset();

    while (cacheMap.iterator.hasNext())
    {
      final int key = cacheMap.iterator.nextKey();
      final BytecodeNavigator page = (BytecodeNavigator)cacheMap.iterator.nextValue();

      if (source.getContentHash(key) != page.getStamp())
      {
        page.setDirty(true);
      }
      else
      {
        page.setDirty(false);
      }
    }
  }
  
  /**
   * Создает и возвращает новую запись.
   */
  public BytecodeNavigator newEntry()
  {
    return new BytecodeNavigator(provider);
  }

  /**
   * Позволяет заполнить запись только указанным диапазоном.
   * @param key идентификатор заполняемой записи
   * @return заполненная запись
   */
  public BytecodeNavigator fetchRegion(final int key, final int pos, final int cons)
  {
    // get() takes a reference on the entry, so the caller must pair this call with release(key).
    final BytecodeNavigator page = get(key);

    source.writeFormatted(buffer, key, false, true, true, true, pos, cons);

    // On a matching tag the region is copied into the single shared spare entry, so the next
    // fetchRegion call overwrites what this one returned.
    if (page.structHash() == buffer.structHash())
    {
      buffer.copyTo(spare);

      // Возвращает указатель на заполненный фрагмент
      return spare;
    }

    // Иначе возвращает полную запись
    return page;
  }
  
  /**
   * Версия метода <code>acquire(...)</code>, запрашивающая чтение.
   * @param key идентификатор заполняемой записи
   * @return заполненная запись
   */
  public BytecodeNavigator get(final int key)
  {
    return acquire(key, true, false);
  }

  /**
   * <p> Возвращает заполненную запись указанного объекта. Записи, содержащиеся в хранилище,
   * являются общими.
   * <p> Будет создана, заполнена (если необходимо) и возвращена новая запись,
   * если она еще не существует.
   *
   * <p> Если запись требует перезагрузки, она будет перезагружена автоматически.
   * @param key идентификатор заполняемой записи
   * @param forReading требует, чтобы запись была готова для чтения
   * @param forWriting требует, чтобы запись была готова для записи
   * @return заполненная запись
   */
  public BytecodeNavigator acquire(final int key, final boolean forReading, final boolean forWriting)
  {
    // activeMap and refCounter hold the same keys, as do cacheMap and orderTracker, and a key is
    // never in both maps at once.
    if (activeMap.containsKey(key))
    {
      refCounter.put(key, refCounter.get(key) + 1);
      
      final BytecodeNavigator page = (BytecodeNavigator)activeMap.get(key);

      // Если не подготовлена к запросу, выгружается
      
      if (forWriting && (page.getMode() & 2) == 0)
      {
        page.setDirty(true);
      }
      
      if (forReading && (page.getMode() & 1) == 0)
      {
        page.setDirty(true);
      }

      // Перезагрузка в случае необходимости

      if (page.isDirty())
      {
        // Выполняется через временный буфер, поэтому сначала
        // удаляется старый размер записи
        
        source.writeFormatted(buffer, key, true, forReading, forWriting, false, 0, 0);

        // copyTo changes the page's size, so the old size is taken out before the copy and the
        // new one added after it, keeping totalSize exact.
        totalSize -= page.usedNodeBytes();
        buffer.copyTo(page);
        totalSize += page.usedNodeBytes();
      }

      // Возврат оригинальной записи

      return page;
    }
    else if (cacheMap.containsKey(key))
    {
      final BytecodeNavigator page = (BytecodeNavigator)cacheMap.get(key);

      // Moving an entry to the active store starts its count at 1 and drops the key from
      // orderTracker, keeping both pairs of collections in step.
      activeMap.put(key, page);
      refCounter.put(key, 1);
      cacheMap.remove(key);
      orderTracker.remove(key);

      // Если не подготовлена к запросу, выгружается

      if (forWriting && (page.getMode() & 2) == 0)
      {
        page.setDirty(true);
      }

      if (forReading && (page.getMode() & 1) == 0)
      {
        page.setDirty(true);
      }

      // Перезагрузка в случае необходимости

      if (page.isDirty())
      {
        // Выполняется через временный буфер, поэтому сначала
        // удаляется старый размер записи
        
        source.writeFormatted(buffer, key, true, forReading, forWriting, false, 0, 0);

        totalSize -= page.usedNodeBytes();
        buffer.copyTo(page);
        totalSize += page.usedNodeBytes();
      }

      // Возврат оригинальной записи

      return page;
    }
    else
    {
      // При достижении лимита количества записей повторно
      // используется одна из неактивных записей

      if ((cacheMap.size() + activeMap.size()) >= 50)
      {
        // The buffer is filled first because the choice of entry to reuse compares sizes against
        // buffer.capacityNodeBytes().
        source.writeFormatted(buffer, key, true, forReading, forWriting, false, 0, 0);

        BytecodeNavigator page = null;
        int deletingKey = -1;

        cacheMap.iterator.reset();

        while (cacheMap.iterator.hasNext())
        {
          final BytecodeNavigator next = (BytecodeNavigator)cacheMap.iterator.nextValue();
          final int nextKey = cacheMap.iterator.nextKey();

          // Выбирается наименьшая из записей, размер которых
          // превышает вместимость буфера
          
          if ((buffer.capacityNodeBytes() < next.usedNodeBytes()) && ((page == null) || (page.usedNodeBytes() > next.usedNodeBytes())))
          {
            page = next;
            deletingKey = nextKey;
          }
        }

        if (page == null)
        {
          // Повторный проход с тем же условием

          cacheMap.iterator.reset();

          while (cacheMap.iterator.hasNext())
          {
            final BytecodeNavigator next = (BytecodeNavigator)cacheMap.iterator.nextValue();
            final int nextKey = cacheMap.iterator.nextKey();

            if ((buffer.capacityNodeBytes() < next.usedNodeBytes()) && ((page == null) || (page.usedNodeBytes() > next.usedNodeBytes())))
            {
              page = next;
              deletingKey = nextKey;
            }
          }
        }

        // Если подходящей записи нет, используется самая большая неактивная запись

        if (page == null)
        {
          long largest = 0;
          int largestKey = -1;
          BytecodeNavigator largestPage = null;

          cacheMap.iterator.reset();

          while (cacheMap.iterator.hasNext())
          {
            final BytecodeNavigator next = (BytecodeNavigator)cacheMap.iterator.nextValue();
            final int nextKey = cacheMap.iterator.nextKey();

            if (largest < next.usedNodeBytes())
            {
              largest = next.usedNodeBytes();
              largestKey = nextKey;
              largestPage = next;
            }
          }

          page = (largestPage != null) ? largestPage : newEntry();
          deletingKey = largestKey;
        }

        totalSize -= page.usedNodeBytes();
        buffer.copyTo(page);
        totalSize += page.usedNodeBytes();

        // The reused entry leaves the inactive store under its old key and is filed as active
        // under the new key.
        cacheMap.remove(deletingKey);
        orderTracker.remove(deletingKey);

        refCounter.put(key, 1);
        activeMap.put(key, page);

        return page;
      }
      else
      {
        // Полная загрузка и возврат

        final BytecodeNavigator page;

        page = newEntry();
        activeMap.put(key, page);
        refCounter.put(key, 1);

        source.writeFormatted(buffer, key, true, forReading, forWriting, false, 0, 0);

        buffer.copyTo(page);

        // New entries only add to totalSize; eviction runs only from clear() and release().
        totalSize += page.usedNodeBytes();

        return page;
      }
    }
  }

  /**
   * <p> Переносит все активные записи в неактивное хранилище и сбрасывает счетчики ссылок.
   * <p> Если превышен лимит памяти, неактивные записи удаляются.
   */
  public void clear()
  {
    activeMap.iterator.reset();

    while (activeMap.iterator.hasNext())
    {
      final int key = activeMap.iterator.nextKey();
      final BytecodeNavigator page = (BytecodeNavigator)activeMap.iterator.nextValue();

      cacheMap.put(key, page);
      orderTracker.add(key);
    }

    refCounter.clear();
    activeMap.clear();

    evictIfOverLimit();
  }

  /**
   * <p> Освобождает одну ссылку на запись.
   * <p> Если на запись больше нет ссылок, она переносится в неактивное хранилище.
   * @param key запись, которую следует освободить
   */
  public void release(final int key)
  {
    // When the count reaches zero the entry moves to the inactive store and becomes a candidate
    // for eviction.
    final int count = refCounter.get(key) - 1;

    if (count == 0)
    {
      final BytecodeNavigator page = (BytecodeNavigator)activeMap.get(key);

      refCounter.remove(key);

      activeMap.remove(key);
      cacheMap.put(key, page);
      orderTracker.add(key);

      evictIfOverLimit();
    }
    else
    {
      refCounter.put(key, count);
    }
  }

  private void evictIfOverLimit()
  {
    // Eviction starts only above 12000000 bytes and then removes inactive entries until totalSize
    // is at most 8000000 or no inactive entries remain; active entries are never
    // evicted.
    if (totalSize > 12000000)
    {
      while (totalSize > 8000000 && cacheMap.size() > 0)
      {
        // The iterator is reset on every pass, so each pass removes whichever entry the map's
        // iteration yields first.
        cacheMap.iterator.reset();
        cacheMap.iterator.hasNext();

        final BytecodeNavigator page = (BytecodeNavigator)cacheMap.iterator.nextValue();
        final int key = cacheMap.iterator.nextKey();

        cacheMap.remove(key);
        orderTracker.remove(key);

        totalSize -= page.usedNodeBytes();
      }
    }
  }

  public IntHashSet getOrderTracker()
  {
    return orderTracker;
  }

  public String toString()
  {
    // Integer division truncates, e.g. 12000000 bytes prints as 11718 kb.
    return ((totalSize / 1024) + " kb / " + (cacheMap.size() + activeMap.size()) + " files");
  }
}
