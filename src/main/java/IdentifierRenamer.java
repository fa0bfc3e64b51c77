/*
 * Collects candidate names and edits for an identifier operation by combining a parsed file with a
 * symbol graph, and delivers every result through abstract callbacks that a subclass implements.
 * Each public entry point calls reset, resolves the caller's name to a file id with
 * nameIndex.resolvePath, and then walks either the graph's package tree or the parsed tree upward
 * from the cursor. On normal return it calls addEdit with that id. processPosition picks a
 * strategy from the opcode of the node above the name under the cursor, and many of its branches
 * fall back to processScope. The only state is the five collaborators set in the constructor.
 */
import java.io.IOException;

abstract public class IdentifierRenamer {
	/**
	 * Turns string refs from the graph and the parse tree into text, both for filtering
	 * identifiers and for naming occurrences.
	 */
	private final StringTable symbols;
	/**
	 * Only resolvePath is used here; it turns the caller's name into the file id that every entry
	 * point passes to the parser and to addEdit.
	 */
	private final BuildTask nameIndex;
	/**
	 * Symbol graph queried for packages, types, members, ownership, visibility and reachability. A
	 * LoadException from it is caught everywhere, so a failed lookup just contributes nothing.
	 */
	private final ExtendedSession graph;
	/**
	 * Supplies the parsed file. renameAt uses acquire, while processPosition uses fetchRegion and
	 * calls release on every normal path out.
	 */
	private final PageCache parser;
	/**
	 * Receives the parsed file through visit before the member and scope walks use it.
	 */
	private final Listener editor;
	
	/**
	 * Result sinks: the walks below only call these, so whatever is stored, filtered or applied is
	 * decided by the subclass.
	 */
	abstract public void emitName(String name);
	abstract public void reset();
	abstract public void skipNode(int id);
	abstract public void addRange(int fid, int id, boolean override);
	abstract public void removeRange(int fid, int id);
	abstract public void markNode(int fid, boolean mark);
	abstract public void removeReference(int fid);
	abstract public void collectNode(int fid);
	abstract public void addOccurrence(String name, int id, int fid, int line, int start, int end);
	abstract public void addName(String name);
	abstract public void addEdit(int id, int line, int col, boolean scopeOnly, boolean topLevel);
	
	public IdentifierRenamer(StringTable symbols, BuildTask nameIndex, ExtendedSession graph, PageCache parser, Listener editor) {
		this.symbols = symbols;
		this.nameIndex = nameIndex;
		this.graph = graph;
		this.parser = parser;
		this.editor = editor;
	}
	
	public void processName(String name) {
		reset();
		
		int id;
		
		try {
			id = nameIndex.resolvePath(name);
		} catch(IOException e) {
			// The checked IOException is rethrown unchecked carrying only its toString text, so
			// the original exception is not attached as the cause.
			throw new RuntimeException(e.toString());
		}
		
		collectReferences(graph.getRootNode());
		
		addEdit(id, 1, 1, false, true);
	}
	
	/**
	 * Depth-first walk of the package tree. For each run of equal keys in a package's file map, it
	 * calls collectNode once with the first value seen, and only when the key's string is a valid
	 * Java identifier; then it recurses into each child package.
	 */
	private void collectReferences(int root) {
		IntIntMap occurrences = graph.getPackageFiles(root);
		
		occurrences.iterator.reset();
		
		int lastId = -1;
		
		while(occurrences.iterator.hasNext()) {
			int node = occurrences.iterator.next();
			
			// lastId holds the previous key, so consecutive repeats of a key trigger collectNode
			// only once. For example, keys 4, 4, 7 give two calls.
			if(lastId != occurrences.iterator.key()) {
				lastId = occurrences.iterator.key();
				
				if(isJavaIdentifier(symbols.getString(lastId))) {
					collectNode(node);
				}
			}
		}
		
		IntMap declared = graph.getChildNodes(root);
		
		declared.iterator.reset();
		
		while(declared.iterator.hasNext()) {
			collectReferences(declared.iterator.value());
		}
	}
	
	/**
	 * Uses Character's Java identifier tests. Empty text is rejected, "_x1" passes and "1x" fails
	 * on its first character; keywords such as "class" are not rejected here.
	 */
	private boolean isJavaIdentifier(String s) {
		if(s.length() == 0) return false;
		
		if(!Character.isJavaIdentifierStart(s.charAt(0))) return false;
		
		for(int i = 1; i < s.length(); i ++) {
			if(!Character.isJavaIdentifierPart(s.charAt(i))) return false;
		}
		
		return true;
	}
	
	/**
	 * Works from a full parse. If no statement contains the point, it only records the edit.
	 * Otherwise it resolves the type of the statement's parent and reports, through removeRange
	 * with that type's context, the inherited overridable methods and, for a nested type, the
	 * outer type's non-private methods.
	 */
	public void renameAt(String name, int line, int column) {
		reset();
		
		int id;
		
		try {
			id = nameIndex.resolvePath(name);
		} catch(IOException e) {
			throw new RuntimeException(e.toString());
		}
		
		BytecodeNavigator p = parser.acquire(id, true, true);
		
		// Start and end are the same point, so this finds the statement containing the cursor; -1
		// means there is none.
		int stmt = p.findStatementAt(line, column, line, column);
		
		if(stmt == -1) {
			addEdit(id, line, column, true, false);
			
			return;
		}
		
		editor.visit(p);
		
		try {
			// The operand of the statement's parent names the type, resolved relative to
			// p.getDepth(). A LoadException skips all member reporting but still reaches the final
			// addEdit.
			int t = graph.resolveSymbol(p.getDepth(), p.getOperand(p.getNext(stmt)));

			IntHashSet uses = graph.getMemberMethods(t);
			
			uses.iterator.reset();
			
			while(uses.iterator.hasNext()) {
				int ref = uses.iterator.next();
				
				// Inherited methods that the class does not override yet and can.
				if(graph.isOverridable(ref) && graph.getOwner(ref) != t) {
					removeRange(ref, graph.getTypeContext(t));
				}
			}
			
			// For a nested class, the outer class's methods that are not private too.
			if(!graph.isTopLevel(t)) {
				IntHashSet members = graph.getMemberMethods(graph.getOuterType(t));
				
				members.iterator.reset();
				
				while(members.iterator.hasNext()) {
					int member = members.iterator.currentKey();
					
					if(!graph.isPrivate(member)) {
						removeRange(member, graph.getTypeContext(t));
					}
				}
			}	
		} catch(LoadException ex) {
		}
		
		addEdit(id, line, column, true, false);
	}
	
	/**
	 * Finds the name node at the cursor and, from its parent's opcode, either evaluates the
	 * qualifier expression before it and lists that type's members, or falls back to processScope.
	 * Each handled branch releases the parsed file and records the edit with scopeOnly and
	 * topLevel false.
	 */
	public void processPosition(String name, int line, int column) {
		reset();
		
		int id;
		
		try {
			id = nameIndex.resolvePath(name);
		} catch(IOException e) {
			throw new RuntimeException(e.toString());
		}
		
		BytecodeNavigator p = parser.fetchRegion(id, line, column);
		
		editor.visit(p);
		
		// -1 means no name lies at the cursor, which leads straight to processScope at the end.
		int nameNode = p.findNameInRange(line, column);
		
		if(nameNode != -1) {
			int parent = p.getNext(nameNode);

			switch(p.getOpcode(parent)) {
			case 155:
			case 159:
				// When child 0 has a value, its link slot is taken as the type. A non-primitive
				// type other than 9 gets its members through processNode plus the file's own
				// names; otherwise the whole scope is offered.
				if(p.hasAnyValue(p.getChild(parent, 0))) {
					int target = findCallTarget(p, parent);
					int sym = p.getLinkSlot(p.getChild(parent, 0));
					
					if(!graph.isPrimitive(sym) && sym != 9) {
						skipNode(sym);
						// processNode's second and third arguments carry a position and an
						// enclosing type for reachability, not cursor coordinates.
						processNode(sym, sym, target);
						processChildren(p, p.getRoot(), line, column, new IntHashSet());
					} else {
						processScope(p, line, column);
					}
				} else {
					processScope(p, line, column);
				}
				
				parser.release(id);
				
				addEdit(id, line, column, false, false);
				
				return;
			case 161:
				// If the name is not child 0, its qualifier sits two children earlier: a name at
				// child 4 evaluates child 2. A name at child 1 matches no loop step, so only the
				// release and the edit happen.
				if(p.getChild(parent, 0) != nameNode) {
					int count = p.getChildCount(parent);
					
					for(int j = 2; j < count; j++) {
						if(nameNode == p.getChild(parent, j)) {
							processExpression(p, p.getChild(parent, j - 2), line, column);
							
							break;
						}
					}
				} else {
					processScope(p, line, column);
				}
				
				parser.release(id);
				
				addEdit(id, line, column, false, false);
				
				return;
			case 162:
				// Only a three-child parent whose last child is the name uses the enclosing type's
				// superclass, with the enclosing type's own type as position. A missing enclosing
				// type or a LoadException leaves just the edit.
				if(p.getChildCount(parent) == 3 && p.getChild(parent, 2) == nameNode) {
					int target = findCallTarget(p, parent);
					
					if(target != -1) {
						try {
							skipNode(graph.getSuperclass(target));
							processNode(graph.getSuperclass(target), graph.getTypeOf(target), target);
						} catch(LoadException ex) {
						}
					}
				} else {
					processScope(p, line, column);
				}
				
				parser.release(id);
				
				addEdit(id, line, column, false, false);
				
				return;
			case 180:
				// When this parent is child 1 of a four-child 176 node and the name is its first
				// child, only processStatements runs. Otherwise the qualifier sits three children
				// before the name, so a name at child 5 uses child 2.
				if(p.getOpcode(p.getNext(parent)) == 176 && p.getChildCount(p.getNext(parent)) == 4 && parent == p.getChild(p.getNext(parent), 1) && p.getChild(parent, 0) == nameNode) {
					processStatements(p, parent, p.findStatementAt(line, column, line, column));
				} else if(p.getChild(parent, 0) != nameNode) {
					int count = p.getChildCount(parent);
					
					for(int j = 3; j < count; j++) {
						if(nameNode == p.getChild(parent, j)) {
							processExpression(p, p.getChild(parent, j - 3), line, column);
							
							break;
						}
					}
				} else {
					processScope(p, line, column);
				}
				
				parser.release(id);
				
				addEdit(id, line, column, false, false);
				
				return;
			case 213:
			case 214:
				// The bare form is a name at child 2. A name at child j ≥ 4 is qualified by child
				// j - 2, so child 6 uses child 4.
				if(p.getChild(parent, 2) != nameNode) {
					int count = p.getChildCount(parent);
					
					for(int j = 4; j < count; j++) {
						if(nameNode == p.getChild(parent, j)) {
							processExpression(p, p.getChild(parent, j - 2), line, column);
							
							break;
						}
					}
				} else {
					processScope(p, line, column);
				}
				
				parser.release(id);
				
				addEdit(id, line, column, false, false);
				
				return;
			case 225:
			case 226:
				// The bare form is a name at child 1. From child 3 on, the qualifier is child j -
				// 2, so a name at child 3 uses child 1.
				if(p.getChild(parent, 1) != nameNode) {
					int count = p.getChildCount(parent);
					
					for(int j = 3; j < count; j++) {
						if(nameNode == p.getChild(parent, j)) {
							processExpression(p, p.getChild(parent, j - 2), line, column);
							
							break;
						}
					}
				} else {
					processScope(p, line, column);
				}
				
				parser.release(id);
				
				addEdit(id, line, column, false, false);
				
				return;
			}
		}
		
		// Reached when no name is at the cursor or the parent's opcode matches no case above.
		processScope(p, line, column);
		
		parser.release(id);
		
		addEdit(id, line, column, false, false);
	}
	/**
	 * Chooses what to list by the qualifier's first slot. Kinds 2, 3 and 16 use the node's link
	 * slot as a type when hasAnyValue holds. Kind 6 lists a package's contents. Kinds 8, 9, 10 and
	 * 17 list the static side of a class within an enclosing type. Any other kind falls back to
	 * processScope.
	 */
	private void processExpression(BytecodeNavigator p, int node, int line, int column) {
		switch(p.getFirstSlot(node)) {
		case 2:
		case 3:
		case 16:
			if(p.hasAnyValue(node)) {
				int target = findCallTarget(p, node);
				int sym = p.getLinkSlot(node);
				
				if(!graph.isPrimitive(sym) && sym != 9) {
					skipNode(sym);
					processNode(sym, sym, target);
					processChildren(p, p.getRoot(), line, column, new IntHashSet());
				} else {
					processScope(p, line, column);
				}
			} else {
				processScope(p, line, column);
			}
			
			break;
		case 6:
			{
				int operand = p.getSecondSlot(node);
				
				skipNode(operand);
				
				// The package's classes and subpackages; the file's package sees its classes that are not public.
				processSymbol(operand, graph.getTypeParent(p.getDepth()));
			}
			
			break;
		case 8:
		case 9:
		case 10:
		case 17:
			{
				int target = findCallTarget(p, node);
				int operand = p.getSecondSlot(node);
				
				// Needs both an enclosing type for the reachability checks and a class operand;
				// otherwise this kind adds nothing.
				if(target != -1 && graph.isClass(operand)) {
					skipNode(operand);
					processMembers(operand, operand, target);
				}
			}
			
			break;
		default:
			processScope(p, line, column);
		}
	}
	/**
	 * Classes list their members directly, and arrays list Object's members plus "length". Any
	 * other id retries with its outer id, recursing until a class or array is found or getOuterId
	 * returns the node itself. The parameters named line and column pass through unchanged as
	 * position and scope.
	 */
	private void processNode(int node, int line, int column) {
		if(graph.isClass(node)) {
			processAccess(node, line, column);
		} else if(graph.isArray(node)) {
			try {
				// Arrays have the members of Object, and "length" is passed to addName.
				processAccess(graph.getObjectType(), line, column);
				
				addName("length");
			} catch(LoadException ex) {
			}
		} else {
			try {
				if(graph.getOuterId(node) != node) {
					processNode(graph.getOuterId(node), line, column);
				}
			} catch(LoadException ex) {
			}
		}
	}
	/**
	 * Reports each inherited method and field of owner that the scope type can reach. The third
	 * addRange argument is true when the member is declared somewhere other than owner itself.
	 */
	private void processAccess(int owner, int pos, int scope) {
		IntIntMultiMap writers = graph.getInheritedMethodsByName(owner);
		
		writers.iterator.reset();
		
		while(writers.iterator.hasNext()) {
			int ref = writers.iterator.next();
			
			if(graph.isReachable(scope, ref, scope)) {
				addRange(ref, pos, graph.getMethodOwner(ref) != owner);
			}
		}
		
		IntIntMultiMap readers = graph.getInheritedFieldsByName(owner);
		
		readers.iterator.reset();
		
		while(readers.iterator.hasNext()) {
			int ref = readers.iterator.next();
			
			if(graph.isReachable(scope, ref, scope)) {
				addRange(ref, pos, graph.getOwner(ref) != owner);
			}
		}
	}
	/**
	 * Static counterpart of processAccess: reachable entries from getNestedTypes go to
	 * removeReference, then only static methods and static fields are added, with the same
	 * declared-elsewhere flag.
	 */
	private void processMembers(int owner, int pos, int scope) {
		IntIntMultiMap overriders = graph.getNestedTypes(owner);
		
		overriders.iterator.reset();
		
		while(overriders.iterator.hasNext()) {
			int ref = overriders.iterator.next();
			
			if(graph.isReachable(scope, ref, scope)) {
				removeReference(ref);
			}
		}
		
		IntIntMultiMap methods = graph.getInheritedMethodsByName(owner);
		
		methods.iterator.reset();
		
		while(methods.iterator.hasNext()) {
			int ref = methods.iterator.next();
			
			if(graph.isStaticMethod(ref) && graph.isReachable(scope, ref, scope)) {
				addRange(ref, pos, graph.getMethodOwner(ref) != owner);
			}
		}
		
		IntIntMultiMap inner = graph.getInheritedFieldsByName(owner);
		
		inner.iterator.reset();
		
		while(inner.iterator.hasNext()) {
			int ref = inner.iterator.next();
			
			if(graph.isStaticField(ref) && graph.isReachable(scope, ref, scope)) {
				addRange(ref, pos, graph.getOwner(ref) != owner);
			}
		}
	}
	/**
	 * Passes the Javadoc block tags to addName, each with its trailing space. processScope does
	 * only this when findChildIndexAt finds the cursor.
	 */
	private void skipJavadocTags() {
		addName("@author ");
		addName("@deprecated ");
		addName("@exception ");
		addName("@param ");
		addName("@return ");
		addName("@see ");
		addName("@serial ");
		addName("@serialData ");
		addName("@serialField ");
		addName("@since ");
		addName("@throws ");
		addName("@version ");
	}
	/**
	 * Handles the unqualified case. It walks up from the enclosing node collecting members and
	 * declared names, then walks enclosing types for fields, and finally runs processStatements,
	 * processLabels, skipKeywords and processChildren in that order.
	 */
	private void processScope(BytecodeNavigator p, int line, int column) {
		if(p.findChildIndexAt(line, column) != -1) {
			skipJavadocTags();
			
			return;
		}
		
		int stmt = p.findStatementAt(line, column, line, column);
		int enclosing = p.findEnclosingNode(line, column, line, column);
		
		// Without an enclosing node the statement is used instead; if both are -1, the first walk
		// does nothing.
		if(enclosing == -1) enclosing = stmt;
		
		if(enclosing != -1) {
			editor.visit(p);
		} else {
			editor.visit(p);
		}
		
		IntHashSet seen = new IntHashSet();
		
		/*
		 * Walk up from the enclosing node to the root and collect the
		 * names declared along the way.
		 */
		
		int cur = enclosing;
		// prev remembers the child just climbed out of, so a 133 node contributes only the
		// siblings before it on the path.
		int prev = cur;
		while(cur != -1) {
			if(p.getOpcode(cur) == 122) {
				try {
					int t = graph.resolveSymbol(p.getDepth(), p.getOperand(p.getNext(cur)));
					
					IntIntMultiMap writers = graph.getInheritedMethodsByName(t);
					
					writers.iterator.reset();
					
					while(writers.iterator.hasNext()) {
						if(!seen.contains(writers.iterator.currentKey())) {
							int ref = writers.iterator.next();
							
							if(graph.getMethodFileId(ref) != p.getDepth() || graph.getStartLine(ref) != line || graph.getStartColumn(ref) > column || graph.getEndColumn(ref) < column) {
								addRange(ref, graph.getTypeContext(t), graph.getMethodOwner(ref) != t);
							}
								
							seen.add(writers.iterator.currentKey());
						}
					}
				} catch(LoadException ex) {
				}
			} else if(p.getOpcode(cur) == 133) {
				int count = p.getChildCount(cur);
				
				for(int k = 0; k < count; k++) {
					int child = p.getChild(cur, k);
					
					if(child == prev) break;
					// A 151 child holds entries at odd positions from 3, each with its name as
					// child 0. Names whose range covers the cursor's line and column are skipped.
					if(p.getOpcode(child) == 151) {
						int count1 = p.getChildCount(child);
						
						for(int m = 3; m < count1; m += 2) {
							int grand = p.getChild(p.getChild(child, m), 0);
							int sym = p.getStringRef(grand);
							
							if(!seen.contains(sym) && p.hasAnyValue(grand) && (p.getStartLine(grand) != line || p.getStartColumn(grand) > column || p.getEndColumn(grand) < column)) {
								addOccurrence(symbols.getString(sym), p.getLinkSlot(grand), p.getDepth(), p.getStartLine(grand), p.getStartColumn(grand), p.getEndColumn(grand));
							}
						}
					}
				}
			} else if(p.getOpcode(cur) == 124) {
				// Child 5 holds entries at odd indices from 1 to count - 2, so a count of 5 visits
				// indices 1 and 3. Entries with opcode 16 are skipped and the name is child 3.
				int child = p.getChild(cur, 5);
				int count = p.getChildCount(child);
				
				for(int k = 1; k < count - 1; k += 2) {
					int grand = p.getChild(child, k);
					
					if(p.getOpcode(grand) == 16) continue;
					
					int operand = p.getChild(grand, 3);
					int sym = p.getStringRef(operand);
					
					if(!seen.contains(sym) && p.hasAnyValue(operand)) {
						addOccurrence(symbols.getString(sym), p.getLinkSlot(operand), p.getDepth(), p.getStartLine(operand), p.getStartColumn(operand), p.getEndColumn(operand));
					}
				}
			} else if(p.getOpcode(cur) == 123) {
				// Same layout as the 124 case, but read from child 3.
				int child = p.getChild(cur, 3);
				int count = p.getChildCount(child);
				
				for(int k = 1; k < count - 1; k += 2) {
					int grand = p.getChild(child, k);
					int operand = p.getChild(grand, 3);
					
					if(p.getOpcode(grand) == 16) continue;
					
					int sym = p.getStringRef(operand);
					
					if(!seen.contains(sym) && p.hasAnyValue(operand)) {
						addOccurrence(symbols.getString(sym), p.getLinkSlot(operand), p.getDepth(), p.getStartLine(operand), p.getStartColumn(operand), p.getEndColumn(operand));
					}
				}
			} else if(p.getOpcode(cur) == 204) {
				// For opcodes 204 and 211, the single name sits at child 4.
				int child = p.getChild(cur, 4);
				int sym = p.getStringRef(child);
				
				if(!seen.contains(sym) && p.hasAnyValue(child)) {
					addOccurrence(symbols.getString(sym), p.getLinkSlot(child), p.getDepth(), p.getStartLine(child), p.getStartColumn(child), p.getEndColumn(child));
				}
			} else if(p.getOpcode(cur) == 211) {
				int child = p.getChild(cur, 4);
				int sym = p.getStringRef(child);
				
				if(!seen.contains(sym) && p.hasAnyValue(child)) {
					addOccurrence(symbols.getString(sym), p.getLinkSlot(child), p.getDepth(), p.getStartLine(child), p.getStartColumn(child), p.getEndColumn(child));
				}
			} else if(p.getOpcode(cur) == 149) {
				// The 151 node is child 0 of child 2. Its entries are read as in the 133 case but
				// without the cursor-range filter.
				int child = p.getChild(p.getChild(cur, 2), 0);

				if(p.getOpcode(child) == 151) {
					int count = p.getChildCount(child);
					
					for(int k = 3; k < count; k += 2) {
						int grand = p.getChild(p.getChild(child, k), 0);
						int sym = p.getStringRef(grand);
						
						if(!seen.contains(sym) && p.hasAnyValue(grand)) {
							addOccurrence(symbols.getString(sym), p.getLinkSlot(grand), p.getDepth(), p.getStartLine(grand), p.getStartColumn(grand), p.getEndColumn(grand));
						}
					}
				}
			}
			
			prev = cur;
			cur = p.getNext(cur);
			
			// Stopping at the root keeps the root itself out of the walk.
			if(cur == p.getRoot()) cur = -1;
		}
		
		/*
		 * Walk up from the statement and make the readers of each resolved
		 * symbol outside the cursor position distinct.
		 */
		
		IntHashSet seen2 = new IntHashSet();
		
		// Each step resolves the operand of the current node's parent. After the first step, the
		// current node is always an ancestor with opcode 122, and the inherited fields found are
		// those not covering the cursor.
		cur = stmt;
		while(cur != -1) {
			try {
				int t = graph.resolveSymbol(p.getDepth(), p.getOperand(p.getNext(cur)));
				
				IntIntMultiMap uses = graph.getInheritedFieldsByName(t);
				
				uses.iterator.reset();
				
				while(uses.iterator.hasNext()) {
					if(!seen2.contains(uses.iterator.currentKey())) {
						int ref = uses.iterator.next();
							
						if(graph.getFieldFileId(ref) != p.getDepth() || graph.getStartLine(ref) != line || graph.getStartColumn(ref) > column || graph.getEndColumn(ref) < column) {
							addRange(ref, graph.getTypeContext(t), graph.getOwner(ref) != t);
						}
					}
				}
				
				// Keys are marked seen only after the report loop, so an outer type does not
				// report a name that an inner type already reported.
				uses.iterator.reset();
				
				while(uses.iterator.hasNext()) seen2.add(uses.iterator.currentKey());
			} catch(LoadException ex) {
			}
			
			// Climbs to the next 122 ancestor, or sets -1 on reaching the root.
			do {
				cur = p.getNext(cur);
				
				if(cur == p.getRoot()) cur = -1;
			} while(cur != -1 && p.getOpcode(cur) != 122);
		}
		
		// Gets the same enclosing node and statement as the walks above; a -1 start makes the
		// matching walk empty.
		processStatements(p, enclosing, stmt);
		
		processLabels(p);
		
		skipKeywords();
		
		/*
		 * Recursively process child nodes.
		 */
		
		processChildren(p, p.getRoot(), line, column, new IntHashSet());
	}
	/**
	 * Post-order walk of the whole tree. It emits the text of each node with opcode 1 and slot 0
	 * once per string ref, except nodes starting on the cursor's line; seen is shared through the
	 * recursion, so repeats anywhere in the file are dropped.
	 */
	private void processChildren(BytecodeNavigator p, int node, int line, int column, IntHashSet seen) {
		int count = p.getChildCount(node);
		
		for(int i = 0; i < count; i++) {
			processChildren(p, p.getChild(node, i), line, column, seen);
		}
		
		if(p.getOpcode(node) == 1 && p.getFirstSlot(node) == 0 && !seen.contains(p.getStringRef(node)) && p.getStartLine(node) != line) {
			emitName(p.getStringConstant(node));
			
			seen.add(p.getStringRef(node));
		}
	}
	/**
	 * Scans only the root's direct children. For 213 nodes whose second-to-last child has slot 20
	 * or 16, it marks that child's second slot. For 214 nodes whose fourth-to-last child has slot
	 * 8, it marks that type's static fields and static methods.
	 */
	private void processLabels(BytecodeNavigator p) {
		int root = p.getRoot();
		IntHashSet seen = new IntHashSet();
		
		int count = p.getChildCount(root);
		
		for(int i = 0; i < count; i++) {
			int child = p.getChild(root, i);
			
			if(p.getOpcode(child) == 213) {
				// Index count - 2 picks the second-to-last child, for example child 3 of five.
				int last = p.getChild(child, p.getChildCount(child) - 2);
				
				if(p.getFirstSlot(last) == 20 || p.getFirstSlot(last) == 16) {
					int operand = p.getSecondSlot(last);
					
					if(!seen.contains(operand)) {
						markNode(operand, true);
						
						seen.add(p.getStringRef(last));
					}
				}
			}
		}
		
		int count1 = p.getChildCount(root);
		
		for(int i = 0; i < count1; i++) {
			int child = p.getChild(root, i);
			
			if(p.getOpcode(child) == 214) {
				int last = p.getChild(child, p.getChildCount(child) - 4);
				
				if(p.getFirstSlot(last) == 8) {
					int operand = p.getSecondSlot(last);
					IntIntMultiMap uses = graph.getInheritedFieldsByName(operand);
					
					uses.iterator.reset();
					
					while(uses.iterator.hasNext()) {
						if(!seen.contains(uses.iterator.currentKey())) {
							int ref = uses.iterator.next();
							
							if(graph.isStaticField(ref)) markNode(ref, true);
						}
					}
					
					uses.iterator.reset();
					
					while(uses.iterator.hasNext()) seen.add(uses.iterator.currentKey());
					
					IntIntMultiMap writers = graph.getInheritedMethodsByName(operand);
					
					writers.iterator.reset();
					
					while(writers.iterator.hasNext()) {
						if(!seen.contains(writers.iterator.currentKey())) {
							int ref = writers.iterator.next();
							
							if(graph.isStaticMethod(ref)) {
								markNode(ref, true);
								
								seen.add(writers.iterator.currentKey());
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Reports visible types and packages. It first takes the 128/222/129 children of each 133
	 * ancestor before the path, then nested types of each enclosing type from the statement up.
	 * Next come the classes of the file's own package, the root's 225, 226 and 120/220/121
	 * children, and finally every top-level package. One seen set spans these steps.
	 */
	private void processStatements(BytecodeNavigator p, int from, int to) {
		int root = p.getRoot();
		IntHashSet seen = new IntHashSet();
		
		int cur = from;
		int prev = cur;
		while(cur != -1) {
			if(p.getOpcode(cur) == 133) {
				int count = p.getChildCount(cur);
				
				for(int k = 0; k < count; k++) {
					int child = p.getChild(cur, k);
					
					// Stops at the child the walk came up through, so only earlier siblings count.
					if(child == prev) break;
					if(p.getOpcode(child) == 128 || p.getOpcode(child) == 222 || p.getOpcode(child) == 129) {
						try {
							int t = graph.resolveSymbol(p.getDepth(), p.getOperand(child));
							
							if(!seen.contains(t)) {
								removeReference(t);
								
								seen.add(t);
							}
						} catch(LoadException ex) {
						}
					}
				}
			}
			
			prev = cur;
			cur = p.getNext(cur);
			
			if(cur == root) cur = -1;
		}
		
		cur = to;
		// Same climb as the second walk in processScope, but it adds nested types instead of
		// fields.
		while(cur != -1) {
			try {
				int t = graph.resolveSymbol(p.getDepth(), p.getOperand(p.getNext(cur)));
				
				IntIntMultiMap overriders = graph.getNestedTypes(t);
				
				overriders.iterator.reset();
				
				while(overriders.iterator.hasNext()) {
					if(!seen.contains(overriders.iterator.currentKey())) {
						removeReference(overriders.iterator.next());
						
						seen.add(overriders.iterator.currentKey());
					}
				}
			} catch(LoadException ex) {
			}
			
			do {
				cur = p.getNext(cur);
				
				if(cur == root) cur = -1;
			} while(cur != -1 && p.getOpcode(cur) != 122);
		}
		
		// The classes of the file's own package.
		processSymbolUses(graph.getTypeParent(p.getDepth()), graph.getTypeParent(p.getDepth()), seen);
		
		int count = p.getChildCount(root);
		
		for(int k = 0; k < count; k++) {
			int child = p.getChild(root, k);
			
			if(p.getOpcode(child) == 225) {
				// Second-to-last child; slot 8 or 17 holds a type id in its second slot.
				int last = p.getChild(child, p.getChildCount(child) - 2);
				
				if(p.getFirstSlot(last) == 8 || p.getFirstSlot(last) == 17) {
					int operand = p.getSecondSlot(last);
					
					if(!seen.contains(operand)) {
						removeReference(operand);
						
						seen.add(p.getStringRef(last));
					}
				}
			}
		}
		
		int count1 = p.getChildCount(root);
		
		for(int k = 0; k < count1; k++) {
			int child = p.getChild(root, k);
			
			if(p.getOpcode(child) == 226) {
				// Fourth-to-last child: slot 6 names a package whose visible classes are added,
				// while slot 8 or 17 names a type whose nested types are added.
				int last = p.getChild(child, p.getChildCount(child) - 4);
				
				if(p.getFirstSlot(last) == 6) {
					processSymbolUses(p.getSecondSlot(last), graph.getTypeParent(p.getDepth()), seen);
				} else if(p.getFirstSlot(last) == 8 || p.getFirstSlot(last) == 17) {
					int operand = p.getSecondSlot(last);
					IntIntMultiMap overriders = graph.getNestedTypes(operand);
					
					overriders.iterator.reset();
					
					while(overriders.iterator.hasNext()) {
						if(!seen.contains(overriders.iterator.currentKey())) {
							removeReference(overriders.iterator.next());
							
							seen.add(overriders.iterator.currentKey());
						}
					}
				}
			}
		}
		
		// count1 is still the root's child count, so this loop revisits the same children.
		for(int k = 0; k < count1; k++) {
			int child = p.getChild(root, k);
			
			if(p.getOpcode(child) == 120 || p.getOpcode(child) == 220 || p.getOpcode(child) == 121) {
				try {
					int t = graph.resolveSymbol(p.getDepth(), p.getOperand(child));
					
					if(!seen.contains(t)) {
						removeReference(t);
						
						seen.add(t);
					}
				} catch(LoadException ex) {
				}
			}
		}
		
		ExtendedSession g = graph;
		int rootId = g.getRootNode();
		// All top-level packages are passed on without consulting seen.
		IntMap declared = g.getChildNodes(rootId);
		
		declared.iterator.reset();
		while(declared.iterator.hasNext()) {
			removeReference(declared.iterator.value());
		}
	}
	/**
	 * Climbs from node and returns the graph id resolved from the parent operand of the first 122
	 * node. A 122 node that fails to resolve is passed over, the root itself is never tested, and
	 * -1 means none was found.
	 */
	private int findCallTarget(BytecodeNavigator p, int node) {
		while(node != p.getRoot()) {
			if(p.getOpcode(node) == 122) {
				try {
					return graph.resolveSymbol(p.getDepth(), p.getOperand(p.getNext(node)));
				} catch(LoadException ex) {
				}
			}
			
			node = p.getNext(node);
		}
		
		return -1;
	}
	private void processSymbol(int symbol, int scope) {
		// A fresh seen set is used here, so results from other steps do not filter this package's
		// files.
		IntHashSet seen = new IntHashSet();
		
		IntIntMap occurrences = graph.getPackageFiles(symbol);
		
		occurrences.iterator.reset();
		
		while(occurrences.iterator.hasNext()) {
			// Each file name is handled once. Its class is passed on when it is in scope's package or public.
			if(!seen.contains(occurrences.iterator.key())) {
				seen.add(occurrences.iterator.key());
				
				int site = graph.getElementOfType(occurrences.iterator.next());
				
				if(graph.getPackage(site) == scope || !graph.isHidden(site)) {
					removeReference(site);
				}
			}
		}
		
		// The subpackages are passed on without de-duplication.
		IntMap declared = graph.getChildNodes(symbol);
		
		declared.iterator.reset();
		
		while(declared.iterator.hasNext()) removeReference(declared.iterator.value());
	}
	/**
	 * Same per-file filtering as processSymbol, but without subpackages. Keys go into the caller's
	 * set, which the later steps of processStatements also consult.
	 */
	private void processSymbolUses(int symbol, int scope, IntHashSet seen) {
		IntIntMap occurrences = graph.getPackageFiles(symbol);
		
		occurrences.iterator.reset();
		
		while(occurrences.iterator.hasNext()) {
			if(!seen.contains(occurrences.iterator.key())) {
				seen.add(occurrences.iterator.key());
				
				int site = graph.getElementOfType(occurrences.iterator.next());
				
				if(graph.getPackage(site) == scope || !graph.isHidden(site)) {
					removeReference(site);
				}
			}
		}
	}
	/**
	 * Offers Java's reserved words and the literals true, false and null through addName, in a
	 * fixed order; goto and const are not included.
	 */
	private void skipKeywords() {
		addName("assert");
		addName("abstract");
		addName("boolean");
		addName("break");
		addName("byte");
		addName("case");
		addName("catch");
		addName("char");
		addName("class");
		addName("continue");
		addName("default");
		addName("do");
		addName("double");
		addName("else");
		addName("enum");
		addName("extends");
		addName("false");
		addName("final");
		addName("finally");
		addName("float");
		addName("for");
		addName("if");
		addName("import");
		addName("implements");
		addName("instanceof");
		addName("int");
		addName("interface");
		addName("long");
		addName("native");
		addName("new");
		addName("null");
		addName("package");
		addName("private");
		addName("protected");
		addName("public");
		addName("return");
		addName("short");
		addName("static");
		addName("strictfp");
		addName("super");
		addName("switch");
		addName("synchronized");
		addName("this");
		addName("throw");
		addName("throws");
		addName("transient");
		addName("true");
		addName("try");
		addName("void");
		addName("volatile");
		addName("while");
	}
}
