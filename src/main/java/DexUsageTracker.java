import java.io.IOException;

/**
 * Class for determining which values from a filtered set are used by nodes.
 * Results are cached per node until the node's timestamp changes.
 */
public class DexUsageTracker
{
	private final GraphClosure		 source;
	/** Source of the expression tree for each node */
	private final PageCache	 graph;
	private final BuildTask	 timestamps;
	/** Set of all constant values in the selected set of nodes */
	private IntPairSet				 constantValues;
	/** Set of all values taken from the operands of the selected set of nodes */
	private IntPairSet				 reachableValues;
	/** Set of all values used by the selected set of nodes */
	private IntPairSet				 usedValues;
	/** Set of all nodes for which constant results are cached */
	private IntHashSet		 visitedConstants;
	/** Set of all nodes for which usage results are cached */
	private IntHashSet		 visitedUses;
	/** Timestamp of each node at the time its results were cached */
	private IntLongHashMap2 queue;
	/** Single value searched for when no filter is set */
	private int								targetValue;
	/** Filter for searching for a value.  Will be null if a single value is being searched for. */
	private IntHashSet filter;
	/** Selected nodes that remain to be searched */
	private IntHashSet					pending;

	/**
	 * DexUsageTracker object constructor<br>
	 * This constructor is used to create the object when searching for and caching
	 * constants.
	 * @param dfg Source of the expression trees
	 * @param ts Timestamp container for nodes
	 * @param source Source of the selected nodes
	 */
	public DexUsageTracker(PageCache dfg, BuildTask ts, GraphClosure source)
	{
		this.source = source;
		this.graph = dfg;
		this.timestamps = ts;
		this.constantValues = new IntPairSet();
		this.reachableValues = new IntPairSet();
		this.usedValues = new IntPairSet();
		this.visitedConstants = new IntHashSet();
		this.visitedUses = new IntHashSet();
		this.queue = new IntLongHashMap2();
		this.pending = new IntHashSet();
	}

	/**
	 * DexUsageTracker object constructor<br>
	 * This constructor is used to create the object when reading the data structures
	 * from a stream.
	 * @param dfg Source of the expression trees
	 * @param ts Timestamp container for nodes
	 * @param source Source of the selected nodes
	 * @param in InflatingFileInput stream
	 */
	public DexUsageTracker(PageCache dfg, BuildTask ts, GraphClosure source, InflatingFileInput in) throws IOException
	{
		this.source = source;
		this.graph = dfg;
		this.timestamps = ts;
		this.constantValues = new IntPairSet(in);
		this.reachableValues = new IntPairSet(in);
		this.usedValues = new IntPairSet(in);
		this.visitedConstants = new IntHashSet(in);
		this.visitedUses = new IntHashSet(in);
		this.queue = new IntLongHashMap2(in);
		// The search queue is not stored in the stream. After loading, it stays empty until a
		// reset method fills it, so the match methods return -1 until then.
		this.pending = new IntHashSet();
	}

	/**
	 * Write the data structure to an output stream
	 * @param out Stream to write binary data structure to
	 */
	public void update(DeflatingDataWriter out) throws IOException
	{
		// The write order must match the read order in the stream constructor: the three value
		// sets, the two visited sets, then the timestamps.
		this.constantValues.writeTo(out);
		this.reachableValues.writeTo(out);
		this.usedValues.writeTo(out);
		this.visitedConstants.writeTo(out);
		this.visitedUses.writeTo(out);
		this.queue.write(out);
	}

	/**
	 * Invalidate all constant values and usage information for nodes that have been changed
	 * since the last time that the constant searches were performed.
	 */
	public void processChanges()
	{
		long timestamp;
		int  key;

		// Every node whose results were ever cached has an entry here, holding its timestamp from
		// the latest propagate call. A node whose current timestamp differs loses its cached
		// results, so the next query rebuilds them. Entries are not removed; the next propagate
		// call overwrites them.
		this.queue.iterator.reset();
		while (this.queue.iterator.hasNext())
		{
			key = this.queue.iterator.nextKey();
			// The two caches are checked separately because a node can be in the uses cache
			// without being in the constants cache. propagateUsed runs alone for usage queries.
			if (this.visitedConstants.contains(key))
			{
				timestamp = queue.iterator.value();
				if (this.timestamps.getTimestamp(key) != timestamp)
				{
					// Reachable values are filled in the same pass as constants and share their
					// visited flag, so both are dropped together.
					this.visitedConstants.remove(key);
					this.constantValues.removeByKey(key);
					this.reachableValues.removeByKey(key);
				}
			}
			if (this.visitedUses.contains(key))
			{
				timestamp = queue.iterator.value();
				if (this.timestamps.getTimestamp(key) != timestamp)
				{
					this.visitedUses.remove(key);
					this.usedValues.removeByKey(key);
				}
			}
		}
	}

	/**
	 * Set the constant value to search for in the selected nodes
	 * @param targetValue Constant value to search for
	 */
	public void resetWithTarget(int targetValue)
	{
	  pending.clear();
	  this.source.collectSelected(pending);
		this.pending.iterator.reset();
		// A null filter makes the match methods compare against targetValue.
		this.filter = null;
		this.targetValue = targetValue;
	}

	/**
	 * Set the filter of constant values to search for in the selected nodes
	 * @param valueFilter IntHashSet filter
	 */
	public void resetWithFilter(IntHashSet valueFilter)
	{
	  this.pending.clear();
	  this.source.collectSelected(this.pending);
		this.pending.iterator.reset();
		// targetValue is left unchanged. A non-null filter takes precedence over it until a target
		// reset clears the filter.
		this.filter = valueFilter;
	}

	/**
	 * Get the index of the next node whose operand values match the constant/constants
	 * specified in the reset call
	 * @return Index of the next matching node, or -1 if there is none
	 */
	public int nextRangeMatch()
	{
		int key;

		main_loop:
		while (this.pending.iterator.hasNext())
		{
		  // nextKey advances the queue. Each selected node is tested once per reset, and a later
		  // call resumes after the last match.
		  key = this.pending.iterator.nextKey();
			// This fills the caches for the node before the lookup. Nodes already cached are not
			// scanned again.
			propagateValues(key);
			if (this.filter != null)
			{
				// The filter's own iterator is reset and consumed for every node. Anything else
				// iterating the same filter loses its position.
				this.filter.iterator.reset();
				while (this.filter.iterator.hasNext())
				{
					if (this.reachableValues.contains(key,this.filter.iterator.nextKey()))
						return key;
				}
				continue main_loop;
			}
			else if (this.reachableValues.contains(key,this.targetValue))
				return key;
		}
		// The result stays -1 until the next reset refills the queue.
		return -1;
	}

	/**
	 * Set the filter of constant values to search for in the selected nodes
	 * @param valueFilter IntHashSet filter
	 */
	public void setFilter(IntHashSet valueFilter)
	{
	  this.pending.clear();
	  this.source.collectSelected(this.pending);
		this.pending.iterator.reset();
		this.filter = valueFilter;
	}

	/**
	 * Get the index of the next node containing the constant/constants
	 * specified in the reset call
	 * @return Index of the next matching node, or -1 if there is none
	 */
	public int nextConstantMatch()
	{
		int key;

		main_loop:
		while (this.pending.iterator.hasNext())
		{
		  key = this.pending.iterator.nextKey();
			propagateValues(key);
			if (this.filter != null)
			{
				this.filter.iterator.reset();
				while (this.filter.iterator.hasNext())
				{
					if (this.constantValues.contains(key,this.filter.iterator.nextKey()))
						return key;
				}
				continue main_loop;
			}
			else if (this.constantValues.contains(key,this.targetValue))
				return key;
		}
		return -1;
	}

	/**
	 * Determine if a node with the specified index includes a use of
	 * any of the values in the filter set.
	 * @param node Index of the node to check the use of
	 * @param valueFilter IntHashSet to search usage list for
	 * @return True if any value of the filter is used by this node
	 */
	public boolean containsAnyValue(int node, IntHashSet valueFilter)
	{
		propagateUsed(node);
		valueFilter.iterator.reset();
		while (valueFilter.iterator.hasNext())
		{
			if (this.usedValues.contains(node,valueFilter.iterator.nextKey()))
				return true;
		}
		return false;
	}

	/**
	 * Determine if a node with the specified index includes a use of
	 * <code>value</code>
	 * @param node Index of the node to check the use of
	 * @param value Value to search usage list for
	 * @return True if <code>value</code> is used by this node
	 */
	public boolean usedValueMatches(int node, int value)
	{
		propagateUsed(node);
		if (this.usedValues.contains(node,value))
			return true;
		return false;
	}

	/**
	 * Determine if a node with the specified index has an operand with
	 * a particular value
	 * @param node Index of the node to check for a use of the specified value
	 * @param value Value to search for
	 * @return True if <code>value</code> is among the operand values of this node
	 */
	public boolean isReachableValue(int node, int value)
	{
		propagateValues(node);
		if (this.reachableValues.contains(node,value))
			return true;
		return false;
	}

	/**
	 * Determine if a node with the specified index contains a constant
	 * with a particular value
	 * @param node Index of the node to check for the specified value
	 * @param value Value to search for
	 * @return True if <code>value</code> is among the constants of this node
	 */
	public boolean isConstantValue(int node, int value)
	{
		propagateValues(node);
		if (this.constantValues.contains(node,value))
			return true;
		return false;
	}

	/**
	 * Determine if a node with the specified index contains a constant
	 * with any of the values in the filter
	 * @param node Index of the node to check for the specified values
	 * @param valueFilter Set of values to search for
	 * @return True if any value of the filter is among the constants of this node
	 */
	public boolean matchesAnyConstant(int node, IntHashSet valueFilter)
	{
		propagateValues(node);
		valueFilter.iterator.reset();
		while (valueFilter.iterator.hasNext())
		{
			if (this.constantValues.contains(node,valueFilter.iterator.nextKey()))
				return true;
		}
		return false;
	}

	/**
	 * Set the constant value to search for in the selected nodes
	 * @param value Constant value to search for
	 */
	public void resetTargetValue(int value)
	{
	  this.pending.clear();
	  this.source.collectSelected(this.pending);
		this.pending.iterator.reset();
		this.targetValue = value;
		this.filter = null;
	}

	/**
	 * Generate a set of all values used by a node
	 * @param idx Index of the node
	 */
	private void propagateUsed(int idx)
	{
		if (!this.visitedUses.contains(idx))
		{
			BytecodeNavigator dfg;

			// The node is marked before the tree is scanned, and its timestamp is recorded with
			// the cached result, so processChanges can invalidate it later.
			this.visitedUses.add(idx);
			this.queue.put(idx,this.timestamps.getTimestamp(idx));
			dfg = this.graph.get(idx);
			collectUsedValues(dfg,idx,dfg.getRoot());
			this.graph.release(idx);
		}
	}

	/**
	 * Generate the sets of all used values and constant values of a node
	 * @param idx Index of the node
	 */
	public void propagateValues(int idx)
	{
		// Usage is cached as well, so after this call both caches and the timestamp entry exist
		// for the node.
		this.propagateUsed(idx);
		if (!this.visitedConstants.contains(idx))
		{
			BytecodeNavigator dfg;

			this.visitedConstants.add(idx);
			this.queue.put(idx,this.timestamps.getTimestamp(idx));
			dfg = this.graph.get(idx);
			collectConstants(dfg,idx,dfg.getRoot());
			this.graph.release(idx);
		}
	}

	/**
	 * Internal method for extracting all constants and operand values from
	 * a subtree of a node's expression
	 * @param dfg Expression tree
	 * @param idx Index of the node
	 * @param node Tree element to search
	 */
	private void collectConstants(BytecodeNavigator dfg, int idx, int node)
	{
		switch (dfg.getOpcode(node))
		{
			case 1:
				// Opcode 1 contributes its own value to the constants. The recursion below still
				// visits its children.
				this.constantValues.add(idx,dfg.getStringRef(node));
				break;

			case 120:
			case 121:
			case 128:
			case 129:
			case 220:
			case 221:
			case 222:
			case 227:
			case 228:
				// These opcodes record the value of child 2, opcode 124 that of child 4, and
				// opcode 194 that of child 0, as reachable values. Their whole subtree is still
				// scanned.
				this.reachableValues.add(idx,dfg.getStringRef(dfg.getChild(node,2)));
				break;

			case 124:
				this.reachableValues.add(idx,dfg.getStringRef(dfg.getChild(node,4)));
				break;

			case 194:
				this.reachableValues.add(idx,dfg.getStringRef(dfg.getChild(node,0)));
				break;
		}
		// The recursion depth equals the depth of the expression tree.
		int childCount = dfg.getChildCount(node);
		for (int i=0; i < childCount; i++)
		{
			collectConstants(dfg,idx,dfg.getChild(node,i));
		}
	}

	/**
	 * Internal method for extracting all values being used
	 * in a subtree of a node's expression
	 * @param dfg Expression tree
	 * @param idx Index of the node
	 * @param node Tree element to search
	 */
	private void collectUsedValues(BytecodeNavigator dfg, int idx, int node)
	{
		switch (dfg.getOpcode(node))
		{
			case 1:
				this.usedValues.add(idx,dfg.getStringRef(node));
				break;

			// For these opcodes, nothing below the node is recorded when its modifiers (child 0) hold private.
			case 120:
			case 121:
			case 123:
			case 124:
			case 126:
			case 220:
			case 221:
			case 227:
			case 228:
				// Search the subtree only if the declaration is not private
				if (!dfg.isEmptyNode(dfg.getChild(node,0)))
					return;
				break;

			// The subtrees of these opcodes never contribute used values.
			case 133:
			case 195:
				return;

			// Only child 1 is scanned, and the generic loop over all children is skipped.
			case 191:
				// Only the second child is searched
				collectUsedValues(dfg,idx,dfg.getChild(node,1));
				return;
		}
		int childCount = dfg.getChildCount(node);
		for (int i=0; i < childCount; i++)
		{
			collectUsedValues(dfg,idx,dfg.getChild(node,i));
		}
	}
}
