/**
 * Computes sets of variable and node ids for a selection of sibling nodes (the root list) in a
 * tree reached through a BytecodeNavigator, where getChild descends and getNext is followed toward
 * nav.getRoot() or a given bound. The shared model expands object and variable ids into their
 * fields and decides when one variable is covered by another, which addIfNew and removeKilled use
 * to keep a definition set free of covered entries. Each public method feeds every selected node
 * to a recursive collector that branches on opcode and slot values, and controlDependents filters
 * one collector's result by two others.
 */
public class DependenceAnalyzer {
  private final ExtendedSession model;

  public DependenceAnalyzer(ExtendedSession model) {
    this.model = model;
  }

  /**
   * Unions the definitions of every selected subtree into one set, so a variable covered by one
   * already found is not added again.
   */
  public IntHashSet reachingDefs(BytecodeNavigator nav, IntArrayList root) {
    IntHashSet defs = new IntHashSet();

    for (int i = 0; i < root.size(); i++) {
      addDefs(nav, root.get(i), defs);
    }

    return defs;
  }

  public IntHashSet reachingUses(BytecodeNavigator nav, IntArrayList root) {
    IntHashSet uses = new IntHashSet();

    // Every element is bounded by the node after the first element, so all walks stop at the same
    // node; an empty list returns an empty set without reading root.get(0).
    for (int i = 0; i < root.size(); i++)
      collectBarrier(nav, root.get(i), nav.getNext(root.get(0)), uses);

    return uses;
  }

  public IntArrayList defsOf(BytecodeNavigator nav, IntArrayList root) {
    IntHashSet defSet = new IntHashSet();
    IntArrayList defs = new IntArrayList();

    // Uses the same shared bound as reachingUses; the set only guards the list against duplicates,
    // so the result keeps discovery order, children before parents.
    for (int i = 0; i < root.size(); i++)
      collectDefsUpTo(nav, root.get(i), nav.getNext(root.get(0)), defSet, defs);

    return defs;
  }

  public IntHashSet controlDependents(BytecodeNavigator nav, IntArrayList root) {
    IntHashSet depInst = new IntHashSet();
    IntHashSet subRoot = new IntHashSet();

    // ctl starts at the first selected node and stays there if no opcode 123, 124 or 127 node lies
    // on the walk.
    int i = root.get(0), ctl = i;

    // walk up to the root, remembering the innermost enclosing control node
    for (; i != nav.getRoot(); i = nav.getNext(i)) {
      subRoot.add(i);
      // ctl is overwritten on every match, so it ends as the matching node found last, the one
      // nearest nav.getRoot().
      switch (nav.getOpcode(i)) {
        case 123:
        case 124:
        case 127:
          ctl = i;
      }
    }

    // subRoot, the nodes on the walk, is the path set that tells collectVars which children of an
    // opcode-133 node lead toward the selection.
    collectVars(nav, ctl, root, subRoot, false, true, depInst);

    IntHashSet deps = new IntHashSet();
    IntHashSet preDefVars = collectFirstDefs(nav, root);
    IntHashSet usedVars = collectUses(nav, root);

    // The iterator is a field shared by all users of depInst, so it is reset first and nothing in
    // the loop may iterate depInst.
    for (depInst.iterator.reset(); depInst.iterator.hasNext();) {
      i = depInst.iterator.next();
      // A collected variable is kept only if the selection uses it or gives it a literal first
      // definition.
      if (usedVars.contains(i) || preDefVars.contains(i))
        deps.add(i);
    }

    return deps;
  }

  private IntHashSet collectFirstDefs(BytecodeNavigator nav, IntArrayList root) {
    IntHashSet defs = new IntHashSet();
    for (int i = 0; i < root.size(); i++)
      collectPreDefs(nav, root.get(i), defs);

    return defs;
  }

  public IntHashSet collectUses(BytecodeNavigator nav, IntArrayList root) {
    IntHashSet uses = new IntHashSet();
    for (int i = 0; i < root.size(); i++)
      collectPostDefs(nav, root.get(i), uses);

    return uses;
  }

  /**
   * For opcode-1 nodes only the fields of the named object are added, never the id itself; a field
   * that fails to load is skipped.
   */
  private void addDefs(BytecodeNavigator nav, int test, IntHashSet defs) {
    if (nav.getOpcode(test) == 1) {
        if(nav.getFirstSlot(test) == 20) {
           int objId = nav.getSecondSlot(test);
           int fieldCount = model.getFieldCount(objId);

           for (int i = 0; i < fieldCount; i ++) {
              try {
                 int field = model.getField(objId, i);
                 addIfNew(defs, field);
              } catch (LoadException e) {
              }
           }
        }
      if (nav.getFirstSlot(test) == 22 ||
          nav.getFirstSlot(test) == 25 ||
          nav.getFirstSlot(test) == 24 ||
          nav.getFirstSlot(test) == 23) {
        int varId = nav.getSecondSlot(test);
        int fieldCount = model.getFieldCount(varId);

        for (int i = 0; i < fieldCount; i++) {
          try {
            addIfNew(defs, model.getField(varId, i));
          } catch (LoadException e) {
          }
        }
      }
    }
    else if (nav.getOpcode(test) == 142) {
      for (int i = 0, len = nav.getChildCount(test); i < len; i++) {
        addDefs(nav, nav.getChild(test, i), defs);
      }
      if (nav.isDeclaration(nav.getChild(test, 1))) {
        int varId = nav.getDeclaredVar(nav.getChild(test, 1));
        addIfNew(defs, varId);
      }
    }
    else if (nav.getOpcode(test) == 150) {
      // Definitions under child 1 are gathered apart, then any covered by a variable declared in
      // child 3 of an opcode-204 child (index 2 on) are dropped; e.g. if child 1 defines a field
      // of v and a later 204 child declares v, that field is gone before the merge.
      IntHashSet defsInner = new IntHashSet();

      addDefs(nav, nav.getChild(test, 1), defsInner);

      //delete vars defined from this var dec set
      for (int i = 2, len = nav.getChildCount(test); i < len; i++) {
        int varDecSet = nav.getChild(test, i);

        if (nav.getOpcode(varDecSet) == 204) {
          int structure = nav.getChild(varDecSet, 3);
          if (nav.isDeclaration(structure)) {
            int varId = nav.getDeclaredVar(structure);
            removeKilled(defsInner, varId);
         }
        }
      }
      // addAllSet does not go through addIfNew, so merged entries are not checked against what
      // defs already holds; child 0 of an opcode-150 node is never visited.
      defs.addAllSet(defsInner);

      for (int i = 2, len = nav.getChildCount(test); i < len; i++) {
        int varDecSet = nav.getChild(test, i);
        addDefs(nav, varDecSet, defs);
      }
    }
    else if (nav.getOpcode(test) == 122) {
    }
    else {
      for (int i = 0, len = nav.getChildCount(test); i < len; i++) {
        addDefs(nav, nav.getChild(test, i), defs);
      }
    }
  }

  /**
   * Removes every entry covered by id; non-variables leave the set unchanged.
   */
  private void removeKilled(IntHashSet defs, int id) {
    if (!model.isVariable(id)) {
      return;
    }
    IntHashSet killList = null;
    // Hits are gathered first and removed after the loop, so the set does not change while its
    // shared iterator walks it.
    for (defs.iterator.reset(); defs.iterator.hasNext();) {
      int i = defs.iterator.next();
      if (model.isCoveredBy(i, id)) {
        if (killList == null) {
          killList = new IntHashSet();
        }
        killList.add(i);
      }
    }
    if (killList != null) {
      defs.removeAllSet(killList);
    }
  }

  /**
   * If an entry already covers id nothing changes; otherwise entries covered by id are removed and
   * id is added. Example: with {a} where a covers b, adding b does nothing; if b covers a instead,
   * the set becomes {b}.
   */
  private void addIfNew(IntHashSet defs, int id) {
    if (!model.isVariable(id)) {
      return;
    }
    boolean newId = true;
    for (defs.iterator.reset(); defs.iterator.hasNext();) {
      int i = defs.iterator.next();
      if (model.isCoveredBy(id, i)) {
        newId = false; break;
      }
    }
    if (newId) {
      removeKilled(defs, id);
      defs.add(id);
    }
  }

  /**
   * Collects node ids, not variables: opcode-85 nodes always, and opcode 138/139 nodes unless the
   * walk from them to root finds a cancelling node; opcode-122 subtrees are skipped and no
   * collected node is descended into.
   */
  private void collectBarrier(BytecodeNavigator nav, int test, int root, IntHashSet barr) {
    switch (nav.getOpcode(test)) {
      case 122:
        break;
      case 138:
      case 139:
        // With two children, any opcode 137, 145, 147, 149 or 211 node on the walk, test itself
        // included, cancels the barrier.
        if (nav.getChildCount(test) == 2) {
          for (int i = test; i != root; i = nav.getNext(i)) {
            switch (nav.getOpcode(i)) {
              case 137:
              case 145:
              case 147:
              case 149:
              case 211:
                return;
            }
          }
        }
        else {
          // Otherwise child 1's string ref is matched against child 0 of each opcode-148 node on
          // the walk; an equal ref cancels the barrier.
          int caseId = nav.getStringRef(nav.getChild(test, 1));
          for (int i = test; i != root; i = nav.getNext(i)) {
            switch (nav.getOpcode(i)) {
              case 148:
                if (nav.getStringRef(nav.getChild(i, 0)) == caseId) {
                  return;
                }
            }
          }
        }
        barr.add(test);
        break;
      case 85:
        barr.add(test);
        break;
      default:
        for (int i = 0, len = nav.getChildCount(test); i < len; i++) {
          collectBarrier(nav, nav.getChild(test, i), root, barr);
        }
    }
  }

  /**
   * Post-order: children are visited before the node itself, so inner variables enter preDefs
   * first.
   */
  private void collectDefsUpTo(BytecodeNavigator nav, int test, int root,
                               IntHashSet visitedDefs, IntArrayList preDefs) {
    for (int i = 0, len = nav.getChildCount(test); i < len; i++) {
      collectDefsUpTo(nav, nav.getChild(test, i), root, visitedDefs, preDefs);
    }

    if (nav.getOpcode(test) == 1) {
      if (nav.getFirstSlot(test) == 2) {
        int varId = nav.getSecondSlot(test);
        if (!visitedDefs.contains(varId)) {
          visitedDefs.add(varId);
          preDefs.add(varId);
        }
      }

      // A slot-3 variable counts only if an opcode-122 node lies between this node and root; the
      // return ends only this call, its children are already done.
      if (nav.getFirstSlot(test) == 3) {
        for (int i = test; i != root; i = nav.getNext(i)) {
          if (nav.getOpcode(i) == 122) {
            int varId = nav.getSecondSlot(test);
            if (!visitedDefs.contains(varId)) {
              visitedDefs.add(varId);
              preDefs.add(varId);
            }

            return;
          }
        }
      }
    }
  }

  /**
   * Adds slot-2 variables of opcode-1 nodes; opcode-133 nodes choose which children to visit from
   * innerAssign, innerCall and the path set defs, and return without the generic descent at the
   * bottom.
   */
  private void collectVars(BytecodeNavigator nav, int test, IntArrayList root,
                           IntHashSet defs, boolean innerCall, boolean innerAssign, IntHashSet vars) {
    if (nav.getOpcode(test) == 1) {
      if (nav.getFirstSlot(test) == 2) {
        vars.add(nav.getSecondSlot(test));
      }
      return;
    }
    else if (nav.getOpcode(test) == 133) {
      // With both flags set, the selected run of children is visited with innerAssign off and the
      // selection's uses are added too; the selection must be consecutive siblings starting at
      // root.get(0).
      if (innerAssign) {
        if (innerCall) {
          for (int i = 0, len = nav.getChildCount(test); i < len; i++) {
            if (nav.getChild(test, i) == root.get(0)) {
              for (int j = 0; j < root.size(); j++) {
                collectVars(nav, nav.getChild(test, i), root, defs, innerCall, false, vars);
                i++;
              }
              vars.addAllSet(collectUses(nav, root));
            }

            if (i < len)
              collectVars(nav, nav.getChild(test, i), root, defs, innerCall, false, vars);
          }
        }
        else {
          // Without innerCall, children before the first path child are ignored; after it the
          // selected run is jumped over, e.g. a 3-node selection at child 2 moves i to 4 and the
          // loop step resumes at child 5.
          int i = 0, len = nav.getChildCount(test);
          for (; i < len; i++) {
            if (defs.contains(nav.getChild(test, i))) {
              break;
            }
          }
          for (; i < len; i++) {
            if (root.get(0) == nav.getChild(test, i)) i += root.size() - 1;
            else
              collectVars(nav, nav.getChild(test, i), root, defs, innerCall, defs.contains(nav.getChild(test, i)), vars);
          }
        }
      }
      else {
        for (int i = 0, len = nav.getChildCount(test); i < len; i++) {
          collectVars(nav, nav.getChild(test, i), root, defs, innerCall, false, vars);
        }
      }

      return;
    }
    else {
      // innerCall is a parameter, so setting it here affects only this node's descendants.
      switch (nav.getOpcode(test)) {
        case 137:
        case 145:
        case 149:
        case 211:
          innerCall = true;
          break;
      }
    }

    for (int i = 0, len = nav.getChildCount(test); i < len; i++) {
      collectVars(nav, nav.getChild(test, i), root, defs, innerCall, innerAssign, vars);
    }
  }

  private void collectPreDefs(BytecodeNavigator nav, int test, IntHashSet defs) {
    for (int i = 0, len = nav.getChildCount(test); i < len; i++) {
      collectPreDefs(nav, nav.getChild(test, i), defs);
    }

    // A slot-2 variable counts as a literal first definition when the node after it has exactly
    // one child and is a literal value.
    if (nav.getOpcode(test) == 1 &&
        nav.getFirstSlot(test) == 2 &&
        nav.getChildCount(nav.getNext(test)) == 1 &&
        nav.isLiteralValue(nav.getNext(test))) {
      defs.add(nav.getSecondSlot(test));
    }
  }

  private void collectPostDefs(BytecodeNavigator nav, int test, IntHashSet defs) {
    for (int i = 0, len = nav.getChildCount(test); i < len; i++) {
      collectPostDefs(nav, nav.getChild(test, i), defs);
    }

    // Slot 1 on an opcode-1 node marks a use.
    if (nav.getOpcode(test) == 1 &&
        nav.getFirstSlot(test) == 1) {
      defs.add(nav.getSecondSlot(test));
    }
  }
}
